/*
 * Checks that the two JSON config files are read, repaired and rewritten on the server, and that
 * the config and loadout packets from the client are applied or refused. A test writes a file and
 * clears the config class's loaded field. It then sends a request packet and reads what the sync
 * left in ClientConfigState. Saves are checked on the client copy, the server config, the file
 * and, for mana, the player's mana. A refused packet shows as a revision counter that did not
 * move.
 */
package com.garvelin.mahouisekai;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvelin.mahouisekai.client.ClientMagicUI;
import com.garvelin.mahouisekai.client.config.ClientConfigState;
import com.garvelin.mahouisekai.config.ManaProgressionConfig;
import com.garvelin.mahouisekai.config.TitleChanceConfig;
import com.garvelin.mahouisekai.network.PacketHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.simple.SimpleChannel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stepsword.mahoutsukai.util.Utils;

/**
 * The config files under config/mahouisekai/ (read, clamped, normalised, rewritten) and the client-to-server
 * packets of network/PacketHandler with the syncs they send back.
 */
class ConfigAndPacketTest extends IsekaiTestBase {
    private static final Path DIR = FMLPaths.CONFIGDIR.get().resolve("mahouisekai");
    private static final Path TITLES = DIR.resolve("title-chances.json");
    private static final Path MANA = DIR.resolve("mana-progression.json");
    /**
     * Index 0 is hero, 1 archmage, 2 high_mage and 8 villager, as the tests' arrays show; the nine
     * add up to 100 (0.1 + 0.4 + 1.5 + 3 + 5 + 10 + 20 + 30 + 30).
     */
    private static final double[] DEFAULT_CHANCES = {0.1, 0.4, 1.5, 3, 5, 10, 20, 30, 30};

    /**
     * Runs even when a test fails, so a lowered permission level or a saved config never carries
     * into the next test.
     */
    @AfterEach
    void restoreDefaults() {
        player.standinPermissionLevel = 4;
        TitleChanceConfig.setChances(null);
        ManaProgressionConfig.setManaPerLevel(null);
    }

    /** Writes the file and drops the loaded values, so the next read loads it as at a fresh start. */
    private static void reloadFrom(Path file, String json, Class<?> config, String field) throws Exception {
        Files.createDirectories(DIR);
        Files.writeString(file, json);
        // The field is found by name, so renaming it in the config class makes this throw
        // NoSuchFieldException; nulling it is what sends the next read back to the file.
        var f = config.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** What the config screens show: the server's reply to their request packet. */
    private static double[] requestTitles() {
        // The sync reply is handled inside send, so the client state already holds the server's
        // values here.
        send(new PacketHandler.RequestTitleConfigPacket());
        return ClientConfigState.getTitleChances();
    }

    private static int[] requestMana() {
        send(new PacketHandler.RequestManaConfigPacket());
        return ClientConfigState.getManaPerLevel();
    }

    @Test
    void titleChancesFileIsNormalised() throws Exception {
        // Worked example: the positive weights hero 1, archmage 1 and high_mage 2 sum to 4, so
        // they become 25, 25 and 50 percent; the negative mage_master ends at 0 like the zeros.
        reloadFrom(TITLES, "{\"title_chances_percent\":{\"hero\":1,\"archmage\":1,\"high_mage\":2,\"mage_master\":-5,"
            + "\"adept_mage\":0,\"adventurer\":0,\"gifted\":0,\"novice_mage\":0,\"villager\":0}}",
            TitleChanceConfig.class, "chances");
        assertArrayEquals(new double[] {25, 25, 50, 0, 0, 0, 0, 0, 0}, requestTitles(), 1e-9);
        assertTrue(Files.readString(TITLES).contains("\"high_mage\": 50.0"), "rewritten normalised");

        // With no positive weight there is nothing to scale to 100, so the defaults come back.
        reloadFrom(TITLES, "{\"title_chances_percent\":{\"hero\":-1,\"villager\":0,\"gifted\":0,\"novice_mage\":0,"
            + "\"adventurer\":0,\"adept_mage\":0,\"mage_master\":0,\"high_mage\":0,\"archmage\":0}}",
            TitleChanceConfig.class, "chances");
        assertArrayEquals(DEFAULT_CHANCES, requestTitles(), 1e-9, "nothing valid: defaults");

        reloadFrom(TITLES, "{ not json", TitleChanceConfig.class, "chances");
        assertArrayEquals(DEFAULT_CHANCES, requestTitles(), 1e-9, "unreadable: defaults");
        assertEquals("{ not json", Files.readString(TITLES), "an unreadable file is left as it is");
        assertEquals(100.0, Arrays.stream(requestTitles()).sum(), 1e-9);
    }

    @Test
    void manaProgressionFileIsClamped() throws Exception {
        // Here -5 is raised to 0 and 2000000 lowered to 1000000, while the missing levels_81_100
        // takes its default 40; the array order is levels_1_30, levels_31_80, levels_81_100,
        // levels_101_plus.
        reloadFrom(MANA, "{\"mana_per_level\":{\"levels_1_30\":-5,\"levels_31_80\":2000000,\"levels_101_plus\":7}}",
            ManaProgressionConfig.class, "manaPerLevel");
        assertArrayEquals(new int[] {0, 1_000_000, 40, 7}, requestMana(), "clamped, missing key at default");
        String saved = Files.readString(MANA);
        assertTrue(saved.contains("\"levels_31_80\": 1000000") && saved.contains("\"levels_81_100\": 40"), saved);

        reloadFrom(MANA, "[1,2", ManaProgressionConfig.class, "manaPerLevel");
        assertArrayEquals(new int[] {150, 80, 40, 10}, requestMana(), "unreadable: defaults");
        assertEquals("[1,2", Files.readString(MANA), "an unreadable file is left as it is");
    }

    @Test
    void saveTitleConfigRoundTrip() throws Exception {
        // A larger revision after the send proves the server answered with a sync.
        int revision = ClientConfigState.getRevision();
        // The weights 1 and 3 sum to 4, so the last two entries become 25 and 75 percent.
        send(new PacketHandler.SaveTitleConfigPacket(
            new double[] {0, 0, 0, 0, 0, 0, 0, 1, 3}));
        assertTrue(ClientConfigState.getRevision() > revision, "sync came back");
        double[] expected = {0, 0, 0, 0, 0, 0, 0, 25, 75};
        assertArrayEquals(expected, ClientConfigState.getTitleChances(), 1e-9);
        assertArrayEquals(expected, TitleChanceConfig.getChances(), 1e-9);
        assertTrue(Files.readString(TITLES).contains("\"villager\": 75.0"));

        // refused: wrong count, then a sender without permission 2; no reply either time
        revision = ClientConfigState.getRevision();
        send(new PacketHandler.SaveTitleConfigPacket(new double[] {50, 50}));
        player.standinPermissionLevel = 0;
        send(new PacketHandler.SaveTitleConfigPacket(DEFAULT_CHANCES));
        // At permission level 0 even the plain request gets no answer, which is why the revision
        // stays put.
        send(new PacketHandler.RequestTitleConfigPacket());
        assertEquals(revision, ClientConfigState.getRevision());
        assertArrayEquals(expected, TitleChanceConfig.getChances(), 1e-9);
    }

    @Test
    void saveManaConfigRoundTrip() throws Exception {
        run("/isekaidebug settitle adventurer");
        data().m_128405_("IsekaiMaxLevel", 40);
        // 5300 is the level-40 maximum under the default brackets: 30 × 150 + 10 × 80.
        Utils.getPlayerMahou(player).setMaxMana(5300);
        Utils.getPlayerMahou(player).setStoredMana(1000);

        // The negative last bracket is clamped to 0 before saving and syncing.
        send(new PacketHandler.SaveManaConfigPacket(new int[] {200, 80, 40, -3}));
        int[] expected = {200, 80, 40, 0};
        assertArrayEquals(expected, ClientConfigState.getManaPerLevel(), "sync came back");
        assertArrayEquals(expected, ManaProgressionConfig.getManaPerLevel());
        assertTrue(Files.readString(MANA).contains("\"levels_1_30\": 200"));
        // level 40: 30 levels at +50 each
        assertEquals(5300 + 1500, Utils.getPlayerMahou(player).getMaxMana());
        // Stored mana rises by the same 1500 as the maximum: levels 1 to 30 each gain 200 − 150 =
        // 50, while levels 31 to 40 keep 80.
        assertEquals(1000 + 1500, mana());

        int revision = ClientConfigState.getManaRevision();
        send(new PacketHandler.SaveManaConfigPacket(new int[] {1, 2, 3}));
        player.standinPermissionLevel = 0;
        send(new PacketHandler.SaveManaConfigPacket(new int[] {1, 2, 3, 4}));
        send(new PacketHandler.RequestManaConfigPacket());
        assertEquals(revision, ClientConfigState.getManaRevision(), "refused without reply");
        assertArrayEquals(expected, ManaProgressionConfig.getManaPerLevel());
        // 6800 = 30 × 200 + 10 × 80, unchanged by the refused saves.
        assertEquals(6800, Utils.getPlayerMahou(player).getMaxMana());
    }

    @Test
    void updateSpellLoadoutRefusedOrAccepted() {
        // grimoire locked: refused
        data().m_128385_("IsekaiSpells", new int[] {13, 14});
        run("/isekaidebug learn 13");
        send(new PacketHandler.UpdateSpellLoadoutPacket(new int[] {14}));
        assertArrayEquals(new int[] {13, 14}, data().m_128465_("IsekaiSpellLoadout"));

        // unlocked: accepted and synced back
        run("/isekaidebug learn all");
        send(new PacketHandler.UpdateSpellLoadoutPacket(new int[] {40, 12}));
        assertArrayEquals(new int[] {40, 12}, data().m_128465_("IsekaiSpellLoadout"));
        assertArrayEquals(new int[] {40, 12}, ClientMagicUI.getSpellLoadout());

        // unknown id, repeat, too many: refused, the client is set back
        for (int[] bad : new int[][] {{40, 999}, {12, 12}, {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}}) {
            // The client is first set to {1} so the next check proves the server pushed its stored
            // loadout back.
            ClientMagicUI.setSpellLoadout(new int[] {1}, true, false);
            send(new PacketHandler.UpdateSpellLoadoutPacket(bad));
            assertArrayEquals(new int[] {40, 12}, data().m_128465_("IsekaiSpellLoadout"), Arrays.toString(bad));
            assertArrayEquals(new int[] {40, 12}, ClientMagicUI.getSpellLoadout(), Arrays.toString(bad));
        }
    }

    /** A client message, read by the server as over a connection. */
    private static void send(Object message) {
        // Delivery happens at once, so the server's handling and any reply finish before send
        // returns; every assertion after a send depends on this.
        PacketHandler.INSTANCE.sendToServer(message);
        SimpleChannel.deliverToServer();
    }
}
