package com.garvelin.mahouisekai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.launcher.Game;
import standin.launcher.Launcher;
import stepsword.mahoutsukai.capability.mahou.IMahou;
import stepsword.mahoutsukai.util.Utils;

/** The start works in-process: the launcher loads the mod and a debug command runs as the player. */
class LauncherBootTest {
    @Test
    void restoreFillsManaAndSaysSo() {
        Game game = Launcher.boot();
        IMahou mahou = Utils.getPlayerMahou(game.player());
        mahou.setStoredMana(0);

        String out = game.run("/isekaidebug restore");

        assertTrue(out.contains("[chat] Mana restored admin"), out);
        assertTrue(out.contains("[chat] Mana restored players: 1"), out);
        assertEquals(mahou.getMaxMana(), mahou.getStoredMana());
    }
}
