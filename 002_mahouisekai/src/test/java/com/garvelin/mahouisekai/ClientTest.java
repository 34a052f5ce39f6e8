/*
 * Runs the client against a booted game and checks each client job through typed commands, key
 * presses, clicks and drags. The results are read from the rendered HUD lines, the open screens,
 * vertex counts per render type, the config JSON on disk and the player's server-side data.
 * FreshGameDir gives each test class an emptied game folder before boot and points the
 * mahouisekai.gameDir property at it, which configFile later reads. closeScreens runs before each
 * test so that screens left open by an earlier test do not swallow its keys. Click and drag
 * coordinates assume the default GUI layout and grimoire scale.
 */
package com.garvelin.mahouisekai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;

import com.garvelin.mahouisekai.client.ClientMagicUI;
import com.garvelin.mahouisekai.client.VirtualTargetRenderer;
import com.garvelin.mahouisekai.client.screen.GrimoireScreen;
import com.garvelin.mahouisekai.client.screen.MahouIsekaiConfigScreen;
import com.garvelin.mahouisekai.config.ManaProgressionConfig;
import com.garvelin.mahouisekai.config.TitleChanceConfig;
import com.garvelin.mahouisekai.item.registry.ModItems;
import com.garvelin.mahouisekai.network.PacketHandler;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.extension.ExtensionContext;

import stepsword.mahoutsukai.render.overlay.RenderSelectedEntity;

/** The client jobs K1-K8, driven by keys, the HUD and screens; each run starts with a fresh game folder. */
@ExtendWith(ClientTest.FreshGameDir.class)
class ClientTest extends IsekaiTestBase {

    /** Before the game boots: the class's own empty folder under the given game folder. */
    static class FreshGameDir implements BeforeAllCallback {
        /**
         * Resolves the folder from the mahouisekai.gameDir property (run when unset) plus the test
         * class's simple name, so each class gets its own folder.
         */
        @Override
        public void beforeAll(ExtensionContext context) throws IOException {
            Path dir = Path.of(System.getProperty("mahouisekai.gameDir", "run"),
                context.getRequiredTestClass().getSimpleName()).toAbsolutePath();
            if (Files.exists(dir)) {
                try (Stream<Path> walk = Files.walk(dir)) {
                    // Reverse order visits children before their parent, because Files.delete
                    // fails on a directory that still has entries.
                    for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                        Files.delete(p);
                    }
                }
            }
            Files.createDirectories(dir.resolve("config/mahouisekai"));
            // Overwritten with the absolute folder so that configFile and later reads use this
            // class's folder.
            System.setProperty("mahouisekai.gameDir", dir.toString());
            prepare(dir.resolve("config/mahouisekai"));
        }

        /**
         * Hook for subclasses to write config files into the emptied folder before the game reads
         * it; it is empty here, so the plain test starts with no config files.
         */
        void prepare(Path configDir) throws IOException {
        }
    }

    /**
     * Reads a config file from the current game folder as a JSON object; an IOException becomes an
     * AssertionError so the test fails without checked exceptions.
     */
    static JsonObject configFile(String name) {
        try {
            Path dir = Path.of(System.getProperty("mahouisekai.gameDir"), "config/mahouisekai");
            return JsonParser.parseString(Files.readString(dir.resolve(name))).getAsJsonObject();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Renders one HUD frame at partial tick 0 and returns the first drawn text that starts with
     * the prefix once § formatting codes are stripped. It returns null when nothing matches, which
     * is how tests check that an element is hidden.
     */
    static GuiGraphics.Drawn hudLine(String start) {
        return game.minecraft().renderHud(0.0F).drawn().stream()
            .filter(d -> d.text().replaceAll("\u00a7.", "").startsWith(start)).findFirst().orElse(null);
    }

    /** Vertices drawn per render type while the lines ran. */
    private Map<String, Integer> drawn(String... lines) {
        MultiBufferSource.BufferSource buffers = game.minecraft().m_91269_().m_110104_();
        // Counts are cleared first so that only vertices from these lines are counted, and the
        // copy keeps later draws from changing the returned map.
        buffers.clearDrawn();
        run(lines);
        return Map.copyOf(buffers.drawnVertices());
    }

    /**
     * Matches by substring because each render type key carries the texture path inside a wider
     * name, such as emissive[...].
     */
    private static boolean any(Map<String, Integer> drawn, String part) {
        return drawn.keySet().stream().anyMatch(k -> k.contains(part));
    }

    @BeforeEach
    void closeScreens() {
        // Capped at five closes so that a screen that keeps reopening cannot loop forever.
        for (int i = 0; i < 5 && game.minecraft().f_91080_ != null; i++) {
            run("close");
        }
    }

    @Test
    void K1_keys() {
        // At the start the grimoire key only prints the 11-spell requirement and opens no screen.
        assertTrue(run("key open_grimoire").contains("[actionbar] Your grimoire opens once you know 11 spells."));
        assertNull(game.minecraft().f_91080_);

        loadout(14, 12);
        // With two spells the pointer wraps: forward goes 0 to 1 to 0, and backward from 0 goes to
        // 1, so the cast uses spell 12 in slot 1.
        run("key switch_magic");
        assertEquals(1, ClientMagicUI.currentSpellPointer);
        run("key switch_magic");
        assertEquals(0, ClientMagicUI.currentSpellPointer);
        run("key switch_magic_backward");
        assertEquals(1, ClientMagicUI.currentSpellPointer);
        run("key cast_magic");
        assertTrue(data().m_128441_("IsekaiSummonCooldown_12"));
        assertFalse(data().m_128441_("IsekaiSummonCooldown_14"));

        run("key open_config");
        assertInstanceOf(MahouIsekaiConfigScreen.class, game.minecraft().f_91080_);
        // While the config screen is open the switch and cast keys do nothing, so the pointer
        // stays at 1.
        run("key switch_magic", "key cast_magic");
        assertEquals(1, ClientMagicUI.currentSpellPointer);
        run("close", "key open_grimoire");
        assertInstanceOf(GrimoireScreen.class, game.minecraft().f_91080_);
    }

    @Test
    void K2_hud() {
        run("/isekaidebug settitle hero");
        loadout(16);
        run("key cast_magic", "tick 10");
        GuiGraphics.Drawn title = hudLine("Rank: Hero");
        GuiGraphics.Drawn spell = hudLine("[1/1] Spell: Aether Walk");
        GuiGraphics.Drawn timer = hudLine("Aether Walk:");
        assertNotNull(title);
        assertNotNull(spell);
        assertNotNull(timer);
        // The timer readout shows seconds with one decimal.
        assertTrue(run("hud").matches("(?s).*\\[hud\\] \\d+\\.\\ds @.*"));
        assertNotNull(hudLine("Press R to cast"));
        // Default layout: spell bottom left, timers right, title above.
        assertTrue(spell.x() < 60 && spell.y() > 180, spell.toString());
        assertTrue(timer.x() > 250, timer.toString());
        assertTrue(title.y() < spell.y(), title.toString());
        // The hints fade after the hint duration (8 s).
        run("tick 170");
        assertNull(hudLine("Press R to cast"));
        run("tick 400");
    }

    @Test
    void K3_grimoire() {
        loadout(14);
        run("key open_grimoire");
        assertTrue(run("screen").contains("[screen] 1/2 @"));
        // Displacement tab: 11, 12, 13, ... on one page; select flash step (second cell).
        run("click 66 90", "click 97 67");
        String screen = run("screen");
        assertTrue(screen.contains("[screen] 1/1 @"), screen);
        assertTrue(screen.contains("[screen] Flash Step @"), screen);
        // Drag it to the second hotbar slot: sent to the server.
        run("drag 97 67 169 177");
        // The stored loadout keeps slot order, so slot 1 now holds 12 after 14.
        assertEquals("[I;14,12]", String.valueOf(data().m_128423_("IsekaiSpellLoadout")));
        run("close", "key switch_magic", "key cast_magic");
        assertTrue(data().m_128441_("IsekaiSummonCooldown_12"));
    }

    @Test
    void grimoireHotbarRules() {
        loadout(14, 12);
        run("key open_grimoire", "click 66 90");
        // Dragging a spell already on the bar moves it instead of duplicating it.
        run("drag 97 67 157 177");
        // Slot positions on the bar: about 157 for slot 0 and 169 for slot 1, while 192 lands in
        // slot 3; grimoire cell 97 67 is spell 12 and cell 83 67 is spell 11.
        assertEquals("[I;12,14]", String.valueOf(data().m_128423_("IsekaiSpellLoadout")));
        // Right-click removes, but never the last spell.
        run("click 157 177 right");
        assertEquals("[I;14]", String.valueOf(data().m_128423_("IsekaiSpellLoadout")));
        // The second right-click and the drag off the bar both leave the single remaining spell in
        // place.
        run("click 157 177 right", "drag 157 177 157 100");
        assertEquals("[I;14]", String.valueOf(data().m_128423_("IsekaiSpellLoadout")));
        // A full bar: a new spell dropped on slot 3 replaces that slot.
        loadout(0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
        run("close", "key open_grimoire", "click 66 90", "drag 83 67 192 177");
        assertEquals("[I;0,1,2,11,4,5,6,7,8,9]", String.valueOf(data().m_128423_("IsekaiSpellLoadout")));
    }

    @Test
    void K4_configHub() {
        loadout(14);
        run("key open_config", "click Client Settings", "click Show spell: On");
        assertFalse(configFile("client-settings.json").get("showSpellHud").getAsBoolean());
        assertNull(hudLine("[1/1]"));
        run("click Reset to Defaults");
        assertTrue(configFile("client-settings.json").get("showSpellHud").getAsBoolean());

        // HUD editor: drag the spell box to the top of the screen; saved and followed by the HUD.
        run("click Done", "click Edit HUD", "drag 8 205 8 40", "click Done");
        JsonObject spell = configFile("hud-layout.json").getAsJsonObject("elements").getAsJsonObject("spell");
        assertFalse(spell.get("automatic").getAsBoolean());
        // Layout positions are stored as fractions of the screen, 0 at the top and 1 at the
        // bottom, so a y below 0.3 is well above the default spot.
        assertTrue(spell.get("y").getAsDouble() < 0.3, spell.toString());
        assertTrue(hudLine("[1/1]").y() < 80);
        run("click Edit HUD", "click Reset Layout", "click Done");
        assertTrue(hudLine("[1/1]").y() > 180);

        // Grimoire scale: the slider's right end is 200 %, saved and used by the grimoire.
        run("click Grimoire Size", "click 359 30", "click Done");
        assertEquals(200, configFile("client-settings.json").get("grimoireScalePercent").getAsInt());
        run("close", "key open_grimoire");
        // At 200 percent the grimoire is no longer drawn at the position it has at the default
        // 150.
        assertFalse(run("screen").contains("@81,65"));
        run("close", "key open_config", "click Grimoire Size", "click Reset to Default", "close");
        assertEquals(150, configFile("client-settings.json").get("grimoireScalePercent").getAsInt());
    }

    @Test
    void K5_titleChancesOnServer() {
        run("key open_config", "click Title Chances", "tick 1");
        assertTrue(run("screen").contains("[screen] Loaded from the server. @"));
        run("type 50", "click Save", "tick 1");
        assertTrue(run("screen").contains("[screen] Saved on the server. @"));
        double hero = configFile("title-chances.json").getAsJsonObject("title_chances_percent").get("hero").getAsDouble();
        // Saved chances are scaled to a total of 100. The defaults sum to 100 with hero at 0.1, so
        // typing 50 for hero makes the sum 149.9, and hero becomes 50 * 100 / 149.9, about 33.36.
        assertEquals(5000.0 / 149.9, hero, 0.001);
        assertEquals(hero, TitleChanceConfig.getChances()[0], 1e-9);
        run("click Defaults", "click Save", "tick 1");
        assertEquals(0.1, TitleChanceConfig.getChances()[0], 1e-9);
    }

    @Test
    void K5_manaProgressionLocally() {
        // Mana progression opens from the mods list and edits the local file; 200 replaces the
        // default 150 mana per level for levels 1 to 30.
        assertTrue(run("mods", "click Mana Progression", "screen").contains("[screen] Editing the local settings. @"));
        run("type 200", "click Save");
        assertTrue(run("screen").contains("[screen] Saved. @"));
        assertEquals(200, configFile("mana-progression.json").getAsJsonObject("mana_per_level")
            .get("levels_1_30").getAsInt());
        assertEquals(200, ManaProgressionConfig.getManaPerLevel()[0]);
        run("click Defaults", "click Save", "close");
        assertEquals(150, ManaProgressionConfig.getManaPerLevel()[0]);
    }

    @Test
    void configNeedsPermission() {
        // The finally block restores level 4 so that later tests keep operator rights.
        player.standinPermissionLevel = 0;
        try {
            String screen = run("key open_config", "screen");
            assertTrue(screen.contains("[screen] Requires operator permission. @"), screen);
            assertTrue(screen.contains("[widget] Title Chances (inactive)"), screen);
            // Opened before the permission was lost: the save is refused on both sides.
            player.standinPermissionLevel = 4;
            run("close", "key open_config", "click Title Chances", "tick 1");
            player.standinPermissionLevel = 0;
            run("type 90", "click Save", "tick 1");
            assertTrue(run("screen").contains("[screen] Requires operator permission. @"));
            // A save packet sent directly, bypassing the screen, checks that the server refuses it
            // too; the chances stay at the default 0.1 afterwards.
            PacketHandler.INSTANCE.sendToServer(new PacketHandler.SaveTitleConfigPacket(new double[9]));
            run("tick 1");
        } finally {
            player.standinPermissionLevel = 4;
        }
        assertEquals(0.1, TitleChanceConfig.getChances()[0], 1e-9);
    }

    @Test
    void K6_systemMessageFilter() {
        run("key open_config", "click Client Settings", "click System messages: On", "close");
        assertFalse(configFile("client-settings.json").get("showSystemMessages").getAsBoolean());
        // Turning messages off in client settings also sets the server-side mute flag.
        assertTrue(data().m_128471_("IsekaiMessagesMuted"));
        // The client hides the mod's messages even when the server sends them.
        data().m_128473_("IsekaiMessagesMuted");
        String out = run("/isekaidebug restore");
        assertFalse(out.contains("An operator restored your mana.") || out.contains("Restored the mana of 1 player(s)."), out);
        // ... but never the grimoire unlock message.
        game.minecraft().receiveSystemMessage(net.minecraft.network.chat.Component.m_237110_(
            "message.mahouisekai.grimoire.unlocked", "G"), false);
        assertTrue(game.takeOutput().contains("Your grimoire has awakened! Press G to open it."));
        // The preference is sent at login.
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(game.localPlayer()));
        run("tick 1");
        assertTrue(data().m_128471_("IsekaiMessagesMuted"));
        run("click Client Settings", "click Reset to Defaults", "close");
        assertFalse(data().m_128471_("IsekaiMessagesMuted"));
        assertTrue(run("/isekaidebug restore").contains("An operator restored your mana."));
    }

    @Test
    void K7_spellRenderers() {
        run("/summon minecraft:zombie 0.5 64 4.5");
        loadout(30);
        // Each spell is checked by the texture of a render type it draws: 30 while held, 13 on
        // cast, the forced awakening beam, and 24 only while sneaking.
        assertTrue(any(drawn("hold cast_magic", "tick 10"), "emissive[mahouisekai:textures/entity/annihilation_arc.png]"));
        run("release cast_magic", "/kill @e", "tick 40");
        loadout(13);
        assertTrue(any(drawn("key cast_magic"), "entity_translucent[mahouisekai:textures/entity/annihilation_mote.png]"));
        run("tick 60");
        assertTrue(any(drawn("/isekaidebug forceawaken 40", "tick 20"), "beam/awakening_energy.png"));
        run("tick 200");
        loadout(24);
        assertFalse(any(drawn("tick 1"), "annihilation_sphere.png"));
        assertTrue(any(drawn("sneak on", "hold cast_magic", "tick 30", "release cast_magic"), "annihilation_sphere.png"));
        run("sneak off", "tick 200");
    }

    @Test
    void K7_domainDarkensLightmap() {
        run("/summon minecraft:zombie 0.5 64 4.5");
        loadout(20);
        // Lightmap pixel (0, 15) is sampled before the domain; its low byte must drop by more than
        // 50 while the domain holds and must return exactly after 420 ticks.
        int lit = game.minecraft().f_91063_.lightTexture().pixels().m_84985_(0, 15);
        assertTrue(any(drawn("key cast_magic", "tick 30"), "domain_void.png"));
        int dark = game.minecraft().f_91063_.lightTexture().pixels().m_84985_(0, 15);
        assertTrue((dark & 0xFF) < (lit & 0xFF) - 50, Integer.toHexString(dark));
        run("tick 420");
        assertEquals(lit, game.minecraft().f_91063_.lightTexture().pixels().m_84985_(0, 15));
        assertFalse(any(drawn("tick 1"), "domain_void.png"));
    }

    @Test
    void K7_targetPreviewAndLeyLines() {
        run("/summon minecraft:zombie 0.5 64 4.5");
        loadout(17);
        run("tick 1");
        // One tick after the loadout, spell 17 picks the summoned zombie as its preview target,
        // and the same entity reaches the shared selected-entity renderer.
        assertNotNull(VirtualTargetRenderer.currentVirtualSelected);
        assertEquals("minecraft:zombie", EntityType.m_20613_(VirtualTargetRenderer.currentVirtualSelected.m_6095_()).toString());
        assertSame(VirtualTargetRenderer.currentVirtualSelected, RenderSelectedEntity.lastRendered);
        run("key open_config", "click Client Settings", "click Target previews: On", "close", "close", "tick 1");
        assertNull(VirtualTargetRenderer.currentVirtualSelected);
        run("key open_config", "click Client Settings", "click Reset to Defaults", "close", "close");
        loadout(0);
        run("tick 1");
        // The ley lines readout shows only after spell 0 is cast.
        assertFalse(run("hud").contains("[hud] Ley lines"));
        run("key cast_magic");
        assertTrue(run("hud").contains("[hud] Ley lines"));
    }

    @Test
    void K8_titleOnNamesAndSealColour() {
        run("/isekaidebug settitle hero");
        // The title is placed before the player name, with § codes stripped for the comparison.
        assertEquals("Hero Dev", game.localPlayer().m_5446_().getString().replaceAll("\u00a7.", ""));
        run("/isekaidebug settitle villager");
        assertEquals("Villager Dev", game.localPlayer().m_5446_().getString().replaceAll("\u00a7.", ""));

        ItemStack seal = new ItemStack(ModItems.SEAL_OF_REBIRTH.get());
        int gold = game.minecraft().itemColor(seal, 0);
        // Colour checks compare channels: gold needs red above blue by more than 60, and a seal
        // tagged IsekaiSealFromRank 3 flips this to blue above red; layer 1 stays white.
        assertTrue(gold >> 16 > (gold & 0xFF) + 60, Integer.toHexString(gold));
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("IsekaiSealFromRank", 3);
        seal.m_41751_(tag);
        int blue = game.minecraft().itemColor(seal, 0);
        assertTrue((blue & 0xFF) > (blue >> 16) + 60, Integer.toHexString(blue));
        assertEquals(0xFFFFFF, game.minecraft().itemColor(seal, 1));
    }
}
