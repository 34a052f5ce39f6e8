/*
 * Exercises player progression in a running test game: awakening from a mahoutsukai advancement or
 * item, mana and bonus spells from new highest levels, the dawn mana refill, public titles, login
 * migration with death resync, and the Fortune Gift's level cost. Each test sets player data keys
 * directly, issues commands and ticks through run, and asserts on the stored keys, the player's
 * mana and levels, the client-side caches and the chat output that run collects. The setup before
 * each test moves time out of the refill window and strips the player's levels, so every test
 * begins from the same time and level.
 */
package com.garvelin.mahouisekai;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import com.garvelin.mahouisekai.client.ClientMagicData;
import com.garvelin.mahouisekai.client.ClientMagicUI;
import com.garvelin.mahouisekai.client.config.ClientConfigState;
import com.garvelin.mahouisekai.config.TitleChanceConfig;
import com.garvelin.mahouisekai.network.PacketHandler;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stepsword.mahoutsukai.util.Utils;

/** Progression jobs P1-P6: awakening, level growth, daily refill, titles, login/death, Fortune Gift. */
class ProgressionTest extends IsekaiTestBase {

    @BeforeEach
    void outOfRefillWindow() {
        // Time 5000 lies outside the dawn refill window checked in P3, so no refill fires during a
        // test, and taking away 1000 levels leaves the player with none.
        run("/time set 5000", "/xp add Dev -1000 levels");
        // The setup's own output is taken here, so later assertions see only the output of their
        // own test.
        game.takeOutput();
    }

    private int maxMana() {
        // This is the maximum mana that level growth and awakening raise.
        return Utils.getPlayerMahou(player).getMaxMana();
    }

    private boolean advancementDone(String id) {
        // Looks the advancement up on the server by its id, then asks the player's advancement
        // progress whether it is complete.
        var adv = game.server().m_129889_().m_136041_(new ResourceLocation(id));
        return player.m_8960_().m_135996_(adv).m_8193_();
    }

    @Test
    void P1_advancementAwakensPlayer() {
        // Revoking the Isekai advancement first lets the test see it granted again by the
        // awakening.
        run("/advancement revoke Dev only mahouisekai:isekai_awakened");
        try {
            String out = run("/advancement grant Dev only mahoutsukai:mahou_wielder");
            assertTrue(out.contains("[chat] Something within you begins to resonate with magic..."), out);
            // Granting the MT advancement starts a countdown of 100 ticks.
            assertEquals(100, data().m_128451_("AwakeningTimer"));
            // With the pending levels fixed at 45, the title, level and mana below can be asserted
            // exactly.
            data().m_128405_("IsekaiPendingLevels", 45);
            // 110 ticks outlast the 100-tick countdown.
            out = run("tick 110");

            assertTrue(out.contains("Talent assessment: 45 levels, title Adept Mage."), out);
            assertTrue(data().m_128471_("IsekaiAwakened"));
            assertFalse(data().m_128441_("AwakeningTimer"));
            assertEquals("title.mahouisekai.adept_mage", data().m_128461_("IsekaiTitle"));
            // Any of the five affinities is accepted.
            assertTrue(List.of("FIRE", "WATER", "EARTH", "AIR", "VOID").contains(data().m_128461_("IsekaiAffinity")));
            assertEquals(45, player.f_36078_);
            assertEquals(45, data().m_128451_("IsekaiStartLevel"));
            int[] spells = data().m_128465_("IsekaiSpells");
            assertEquals(4, spells.length);
            // Levels 1-30 give 150 each and levels 31-45 give 80 each: 4500 + 1200 = 5700 maximum
            // mana.
            assertEquals(150 * 30 + 80 * 15, maxMana());
            assertTrue(advancementDone("mahouisekai:isekai_awakened"));
            assertEquals("title.mahouisekai.adept_mage", ClientMagicUI.playerTitle);
            assertArrayEquals(spells, ClientMagicUI.getKnownSpells());
        } finally {
            // This runs even after a failed assertion, so the tests that follow find the player
            // awakened and without the MT advancement.
            data().m_128379_("IsekaiAwakened", true);
            run("/advancement revoke Dev only mahoutsukai:mahou_wielder");
        }
    }

    @Test
    void P1_awakeningTriggersAndGuards() {
        // An MT item in the inventory starts the countdown on the 20-tick poll.
        run("/give Dev mahoutsukai:powdered_iron");
        // Twenty ticks reach the inventory poll that notices the held MT item.
        String out = run("tick 20");
        assertTrue(out.contains("[chat] Something within you begins to resonate with magic..."), out);
        // A countdown that starts at 100 and is seen within 20 ticks of starting is still above
        // 80.
        assertTrue(data().m_128451_("AwakeningTimer") > 80);

        // A running countdown is not restarted by the item or by an MT advancement.
        data().m_128405_("AwakeningTimer", 50);
        run("/advancement grant Dev only mahoutsukai:mahou_wielder", "tick 20");
        // 50 minus the 20 ticks that ran is 30, so neither the advancement nor the held item reset
        // the countdown to 100.
        assertEquals(30, data().m_128451_("AwakeningTimer"));

        // An awakened player never starts one.
        data().m_128473_("AwakeningTimer");
        data().m_128379_("IsekaiAwakened", true);
        run("/advancement revoke Dev only mahoutsukai:mahou_wielder");
        // The output is captured across the grant and 40 ticks, so an awakening message from
        // either the advancement or the poll would show up.
        out = run("/advancement grant Dev only mahoutsukai:mahou_wielder", "tick 40");
        run("/advancement revoke Dev only mahoutsukai:mahou_wielder");
        assertFalse(data().m_128441_("AwakeningTimer"));
        assertFalse(out.contains("Something within you begins to resonate with magic..."), out);
    }

    /**
     * Marks the player awakened at the given start and highest level, with no bonus spells earned
     * and the given known spells, without going through the countdown.
     */
    private void awakenedAt(int start, int max, int[] spells) {
        data().m_128379_("IsekaiAwakened", true);
        data().m_128405_("IsekaiStartLevel", start);
        data().m_128405_("IsekaiMaxLevel", max);
        data().m_128405_("IsekaiBonusSpellsEarned", 0);
        data().m_128385_("IsekaiSpells", spells);
    }

    @Test
    void P2_levelGrowthAddsManaAndBonusSpell() {
        awakenedAt(20, 20, new int[] {0});
        Utils.getPlayerMahou(player).setMaxMana(3000);
        Utils.getPlayerMahou(player).setStoredMana(0);
        // From zero this reaches level 35, which is 15 above the recorded highest level of 20.
        run("/xp add Dev 35 levels");
        String out = run("tick 20");

        // Levels 21-30 at 150 and 31-35 at 80 (default mana-progression config).
        int delta = 10 * 150 + 5 * 80;
        assertEquals(3000 + delta, maxMana());
        // Stored mana was 0, so it rose by exactly the growth: each new level adds to the current
        // mana as well as to the maximum.
        assertEquals(delta, mana());
        assertEquals(35, data().m_128451_("IsekaiMaxLevel"));
        // 15 levels gained earn the first bonus spell.
        assertEquals(1, data().m_128451_("IsekaiBonusSpellsEarned"));
        assertEquals(2, data().m_128465_("IsekaiSpells").length);
        assertTrue(out.contains("New spell learned: "), out);
        assertEquals(2, ClientMagicUI.getKnownSpells().length);
    }

    @Test
    void P2_onlyNewHighestLevelGrows() {
        // Levels lost and regained grant nothing; 14 gained levels earn no bonus spell yet.
        awakenedAt(21, 34, new int[] {0});
        Utils.getPlayerMahou(player).setMaxMana(5000);
        // From zero the player only reaches 30, which is below the recorded 34, so nothing is
        // added.
        run("/xp add Dev 30 levels", "tick 20");
        assertEquals(5000, maxMana());
        assertEquals(34, data().m_128451_("IsekaiMaxLevel"));
        // Level 35 is the only new highest level, adding one level at 80 mana; 35 - 21 = 14 levels
        // gained is one short of the first bonus spell.
        run("/xp add Dev 5 levels", "tick 20");
        assertEquals(5000 + 80, maxMana());
        assertEquals(0, data().m_128451_("IsekaiBonusSpellsEarned"));
        assertEquals(1, data().m_128465_("IsekaiSpells").length);
        // Not awakened: no growth at all.
        data().m_128379_("IsekaiAwakened", false);
        // This would take the player to 45, all new highs, yet a player who is not awakened gains
        // nothing.
        run("/xp add Dev 10 levels", "tick 20");
        assertEquals(5080, maxMana());
    }

    @Test
    void P3_dailyRefillAtDawn() {
        Utils.getPlayerMahou(player).setStoredMana(0);
        // 1000 is inside the refill window, and one tick lets the check run.
        String out = run("/time set 1000", "tick 1");
        assertEquals(maxMana(), mana());
        assertTrue(out.contains("[chat] A new day dawns and your mana is fully restored.\n"), out);
    }

    @Test
    void P3_refillOncePerDayAndOnlyInWindow() {
        // The first refill uses up today's once-per-day flag.
        run("/time set 1000", "tick 1");
        Utils.getPlayerMahou(player).setStoredMana(0);
        run("tick 5");
        assertEquals(0, mana(), "second refill in the same window");
        // Stepping out to 1500 and back to 1000 shows that the flag still holds before 2000.
        run("/time set 1500", "tick 1", "/time set 1000", "tick 1");
        assertEquals(0, mana(), "flag cleared before 2000");
        // 1021 is past the end of the window.
        run("/time set 1021", "tick 1");
        assertEquals(0, mana(), "refill outside the window");
        // Passing 3000, after 2000, lets the flag clear; 25000 is 1000 into the next day (25000 -
        // 24000), back inside the window.
        run("/time set 3000", "tick 1", "/time set 25000", "tick 1");
        assertEquals(maxMana(), mana(), "next day's refill");
    }

    @Test
    void P4_titleOnNameTabListAndTrackers() {
        run("/isekaidebug settitle hero");
        // The replaceAll strips section-sign formatting codes, so only the visible text is
        // compared.
        assertEquals("Hero Dev", player.m_5446_().getString().replaceAll("\u00a7.", ""));
        assertEquals("Hero Dev", player.getTabListDisplayName().getString().replaceAll("\u00a7.", ""));
        assertEquals("title.mahouisekai.hero", ClientMagicData.getPlayerTitle(player.m_19879_()).title());

        // The origin is changed directly in the data, so the public title is synced again by hand
        // before the Ascended prefix is checked.
        data().m_128359_("IsekaiTitleOrigin", "ascended");
        PacketHandler.syncPublicTitle(player);
        assertTrue(player.m_5446_().getString().startsWith("Ascended "), player.m_5446_().getString());
        assertTrue(ClientMagicData.getPlayerTitle(player.m_19879_()).ascended());

        // A second player: its title reaches this client as a tracker, and again on start tracking.
        run("join Bob");
        // Bob is whichever online player is not Dev.
        ServerPlayer bob = game.server().m_6846_().m_11314_().stream()
                .filter(p -> p != player).findFirst().orElseThrow();
        run("/isekaidebug settitle gifted Bob");
        assertEquals("title.mahouisekai.gifted", ClientMagicData.getPlayerTitle(bob.m_19879_()).title());
        assertTrue(bob.m_5446_().getString().contains("Gifted"));
        // Clearing the client cache before posting StartTracking shows that the title is sent
        // again when tracking begins.
        ClientMagicData.clear();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, bob));
        assertNotNull(ClientMagicData.getPlayerTitle(bob.m_19879_()));

        // Without the awakened flag the name stays plain and trackers get no title.
        run("/isekaidebug reset");
        assertEquals("Dev", player.m_5446_().getString());
        assertEquals(null, ClientMagicData.getPlayerTitle(player.m_19879_()));
    }

    @Test
    void P5_deathKeepsProgressAndResyncs() {
        // Gives the player a title and every spell, so there is a full spell array to compare
        // after death.
        run("/isekaidebug settitle archmage", "/isekaidebug learn all");
        int[] spells = data().m_128465_("IsekaiSpells");
        data().m_128405_("IsekaiMaxLevel", 77);
        data().m_128405_("IsekaiFortuneGift", 3);
        // Emptying the client spell list lets the assertion below show that it is synced again
        // after the respawn.
        ClientMagicUI.setKnownSpells(new int[0]);
        run("/kill", "respawn");
        // Respawning makes a new player object, so the field is refreshed before its data is read.
        player = game.player();

        assertTrue(data().m_128471_("IsekaiAwakened"));
        assertEquals("title.mahouisekai.archmage", data().m_128461_("IsekaiTitle"));
        assertEquals(77, data().m_128451_("IsekaiMaxLevel"));
        assertArrayEquals(spells, data().m_128465_("IsekaiSpells"));
        // The Fortune Gift is the one key here that death removes.
        assertFalse(data().m_128441_("IsekaiFortuneGift"));
        assertArrayEquals(spells, ClientMagicUI.getKnownSpells());
        assertEquals("title.mahouisekai.archmage", ClientMagicData.getPlayerTitle(player.m_19879_()).title());

        // Leaving the End makes a new player without a death, and that one keeps every key.
        data().m_128405_("IsekaiFortuneGift", 3);
        run("respawn end");
        player = game.player();
        assertEquals("title.mahouisekai.archmage", data().m_128461_("IsekaiTitle"));
        assertArrayEquals(spells, data().m_128465_("IsekaiSpells"));
        assertEquals(3, data().m_128451_("IsekaiFortuneGift"));
    }

    @Test
    void P5_loginMigratesAndSyncs() {
        // Legacy (unversioned) data of an awakened player with a practiced spell.
        data().m_128379_("IsekaiAwakened", true);
        data().m_128359_("IsekaiTitle", "title.mahouisekai.gifted");
        data().m_128385_("IsekaiSpells", new int[] {0});
        data().m_128385_("IsekaiPracticedSpells", new int[] {12});
        run("/xp add Dev 25 levels");
        ClientConfigState.clear();
        ClientMagicUI.setPlayerTitle("", false, 0);
        // Posting the login event directly runs the migration on the legacy keys set above.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));

        // Migration stamps version 4, takes the start and highest level from the 25 current
        // levels, marks the title as natural and folds the practiced spell 12 into the known
        // spells.
        assertEquals(4, data().m_128451_("IsekaiDataVersion"));
        assertEquals(25, data().m_128451_("IsekaiMaxLevel"));
        assertEquals(25, data().m_128451_("IsekaiStartLevel"));
        assertEquals("natural", data().m_128461_("IsekaiTitleOrigin"));
        assertTrue(Arrays.stream(data().m_128465_("IsekaiSpells")).anyMatch(id -> id == 12));
        // Login also pushes the server's title chances and the four-entry mana-per-level table
        // into the client config state that was cleared above.
        assertArrayEquals(TitleChanceConfig.getChances(), ClientConfigState.getTitleChances());
        assertEquals(4, ClientConfigState.getManaPerLevel().length);
        assertEquals("title.mahouisekai.gifted", ClientMagicUI.playerTitle);

        // Data already at the current version is left alone.
        data().m_128473_("IsekaiMaxLevel");
        // A second login at version 4 must not rebuild the highest level that was just removed.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        assertFalse(data().m_128441_("IsekaiMaxLevel"));
    }

    @Test
    void P6_fortuneGiftDoublesXpForLevels() {
        data().m_128405_("IsekaiFortuneGift", 100);
        // Ten levels leave room to pay the gift's level cost.
        run("/xp add Dev 10 levels");
        int before = player.f_36079_;
        run("/summon minecraft:experience_orb ~ ~ ~ {Value:10}", "tick 1");
        // The orb's 10 xp come three times (the orb, this gift for levels, the spell's own handler
        // for mana) after 2 levels are paid: level 8 plus 30 points is level 9; without the level
        // cost it would stay 10.
        assertEquals(before + 30, player.f_36079_);
        assertEquals(9, player.f_36078_, "10 xp costs 2 levels");

        // Without enough levels the gift ends for good.
        run("/xp add Dev -8 levels");
        // Level 9 minus 8 leaves level 1, which cannot pay for a 40-xp orb.
        String out = run("/summon minecraft:experience_orb ~ ~ ~ {Value:40}", "tick 1");
        assertEquals(0, data().m_128451_("IsekaiFortuneGift"));
        assertTrue(out.contains("Fortune Gift has ended early."), out);
    }
}
