/*
 * Boots the client over config files that hold bad values, then checks both what the screens and
 * HUD show and what gets saved back. BadFiles writes the two files into the fresh config folder
 * before the game starts. Each test then reads the result through the config screens, the drawn
 * HUD and the rewritten JSON.
 */
package com.garvelin.mahouisekai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;

import net.minecraft.client.gui.GuiGraphics;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Client config files hand-edited badly before the game starts: read with clamps and defaults, then rewritten. */
@ExtendWith(ClientConfigTest.BadFiles.class)
class ClientConfigTest extends IsekaiTestBase {

    /**
     * Keeps the fresh-folder setup of ClientTest.FreshGameDir and only adds the files, which
     * prepare writes after the folder has been emptied.
     */
    static class BadFiles extends ClientTest.FreshGameDir {
        @Override
        void prepare(Path configDir) throws IOException {
            // showSystemMessages is an object where a boolean belongs, so reading stops there.
            // showTitle false survives, 999 seconds clamps to 60 and -5 percent to 0, while
            // grimoireScalePercent 200 falls back to 150 even though 200 is in range.
            Files.writeString(configDir.resolve("client-settings.json"), "{\"showTitle\": false,"
                + " \"controlHintSeconds\": 999, \"effectDensityPercent\": -5, \"showSystemMessages\": {},"
                + " \"grimoireScalePercent\": 200, \"grimoireScaleConfigVersion\": 2}");
            // Layout cases: spell x 7.5 and y -3 are out of range, timers has a NaN x with a valid
            // y of 0.5, hints is a string, and title is absent.
            Files.writeString(configDir.resolve("hud-layout.json"), "{\"version\": 3, \"elements\": {"
                + "\"spell\": {\"x\": 7.5, \"y\": -3, \"automatic\": false}, \"timers\": {\"x\": NaN, \"y\": 0.5},"
                + " \"hints\": \"oops\"}}");
        }
    }

    @Test
    void clientSettingsFromBadFile() {
        // Values before the unreadable one are kept (clamped); the rest fall back to defaults.
        String screen = run("key open_config", "click Client Settings", "screen");
        assertTrue(screen.contains("[widget] Show title: Off"), screen);
        assertTrue(screen.contains("[widget] Hint duration: 60s"), screen);
        assertTrue(screen.contains("[widget] Effect density: 0%"), screen);
        assertTrue(screen.contains("[widget] System messages: On"), screen);
        JsonObject file = ClientTest.configFile("client-settings.json");
        assertTrue(file.get("showSystemMessages").getAsBoolean());
        assertEquals(150, file.get("grimoireScalePercent").getAsInt());
        assertEquals(60, file.get("controlHintSeconds").getAsInt());
        // A duration past the cycle's end starts it again.
        assertTrue(run("click Hint duration: 60s", "screen").contains("[widget] Hint duration: 3s "));
        assertEquals(3, ClientTest.configFile("client-settings.json").get("controlHintSeconds").getAsInt());
        // showTitle is still off from the file, so setting a title draws no Rank line.
        run("/isekaidebug settitle hero");
        loadout(14);
        assertNull(ClientTest.hudLine("Rank:"));
    }

    @Test
    void hudLayoutClamped() {
        loadout(14);
        // Out-of-range and NaN positions are clamped into the screen; a non-object entry keeps its default.
        GuiGraphics.Drawn spell = ClientTest.hudLine("[1/1]");
        assertTrue(spell.x() > 200 && spell.y() < 40, spell.toString());
        JsonObject elements = ClientTest.configFile("hud-layout.json").getAsJsonObject("elements");
        assertEquals(1.0, elements.getAsJsonObject("spell").get("x").getAsDouble());
        assertEquals(0.0, elements.getAsJsonObject("spell").get("y").getAsDouble());
        assertEquals(0.0, elements.getAsJsonObject("timers").get("x").getAsDouble());
        assertEquals(1.0, elements.getAsJsonObject("hints").get("y").getAsDouble());
        assertTrue(elements.getAsJsonObject("title").get("automatic").getAsBoolean());
        // Dragged past the bottom-left corner in the editor: kept on screen.
        int x = spell.x() - 20;
        // The drag ends 600 pixels left of and 600 below the spell box, beyond the screen corner;
        // it is saved as x 0 and y 1, and timers keeps its 0.5.
        run("key open_config", "click Edit HUD", "drag " + x + " 32 " + (x - 600) + " 632", "click Done");
        JsonObject moved = ClientTest.configFile("hud-layout.json").getAsJsonObject("elements").getAsJsonObject("spell");
        assertEquals(0.0, moved.get("x").getAsDouble());
        assertEquals(1.0, moved.get("y").getAsDouble());
        assertEquals(0.5, ClientTest.configFile("hud-layout.json").getAsJsonObject("elements")
            .getAsJsonObject("timers").get("y").getAsDouble());
        spell = ClientTest.hudLine("[1/1]");
        assertTrue(spell.x() > 0 && spell.x() < 60 && spell.y() > 180 && spell.y() < 240, spell.toString());
    }
}
