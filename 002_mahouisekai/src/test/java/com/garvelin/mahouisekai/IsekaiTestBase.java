package com.garvelin.mahouisekai;

import java.util.ArrayList;

import com.garvelin.mahouisekai.client.ClientMagicUI;
import com.garvelin.mahouisekai.util.GrimoireManager;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;

import standin.launcher.Game;
import standin.launcher.Launcher;
import stepsword.mahoutsukai.capability.mahou.IMahou;
import stepsword.mahoutsukai.util.Utils;

/**
 * Boots the launcher once per test JVM (Surefire forks one per test class) and gives every test the
 * same player in a known state: no Isekai data, no effects, full health, 100000 mana, empty hands,
 * survival, at 0.5 64 0.5 looking along +z, no other entities, no screen open.
 */
public abstract class IsekaiTestBase {
    protected static final Game game = Launcher.boot();
    protected ServerPlayer player;

    @BeforeEach
    void resetPlayer() {
        if (game.player().m_21224_()) {
            game.run("respawn");
        }
        game.run("close");
        game.run("sneak off");
        game.run("/kill @e");
        game.run("/effect clear");
        game.run("/gamemode survival");
        game.run("/tp 0.5 64 0.5");
        game.run("look 0 0");
        player = game.player();
        CompoundTag data = player.getPersistentData();
        for (String key : new ArrayList<>(data.keys())) {
            data.m_128473_(key);
        }
        player.m_150109_().m_6211_();
        player.m_21153_(player.m_21233_());
        player.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        IMahou mahou = Utils.getPlayerMahou(player);
        mahou.setMaxMana(100000);
        mahou.setStoredMana(100000);
        GrimoireManager.sync(player);
        ClientMagicUI.currentSpellPointer = 0;
        game.takeOutput();
    }

    protected CompoundTag data() {
        return player.getPersistentData();
    }

    protected int mana() {
        return Utils.getPlayerMahou(player).getStoredMana();
    }

    /** Runs console lines in order and returns all that was shown. */
    protected String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            out.append(game.run(line));
        }
        return out.toString();
    }

    /**
     * The player knows every spell at level 100, with the grimoire unlocked and exactly the given spells
     * in the loadout, the first one selected on the client.
     */
    protected void loadout(int... spellIds) {
        run("/isekaidebug learn all");
        data().m_128405_("IsekaiMaxLevel", 100);
        GrimoireManager.updateLoadout(player, spellIds);
        ClientMagicUI.currentSpellPointer = 0;
        game.takeOutput();
    }

    /** Puts the spell alone in the loadout and casts it with the cast key (press and release). */
    protected String cast(int spellId) {
        loadout(spellId);
        return run("key cast_magic");
    }
}
