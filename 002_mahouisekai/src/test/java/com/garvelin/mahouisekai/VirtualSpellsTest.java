/*
 * Casts the MT spells with key, hold and tick commands and checks mana, the
 * IsekaiSummonCooldown_<id> tick, spell entities and placed blocks. Charged spells are held over
 * ticks and fired or cancelled on release, and the tests check that nothing is paid or put on
 * cooldown before that. Expected costs and cooldowns sit in per-test tables of {id, cost,
 * cooldown}. assertCooldown accepts a 10-tick window because ticks pass between the cast and the
 * check.
 */
package com.garvelin.mahouisekai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.garvelin.mahouisekai.client.ClientMagicUI;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

import stepsword.mahoutsukai.block.ModBlocks;
import stepsword.mahoutsukai.entity.GateChainEntity;
import stepsword.mahoutsukai.entity.mahoujin.FallenDownBeamEntity;
import stepsword.mahoutsukai.entity.mahoujin.FallenDownEntity;
import stepsword.mahoutsukai.entity.mahoujin.GandrEntity;
import stepsword.mahoutsukai.entity.mahoujin.MysticStaffMahoujinEntity;
import stepsword.mahoutsukai.entity.mahoujin.SpatialDisorientationMahoujinEntity;
import stepsword.mahoutsukai.potion.ModEffects;
import stepsword.mahoutsukai.tile.MahoujinTileEntity;
import stepsword.mahoutsukai.util.Utils;

/** The MT item spells (VirtualMahouSpell through VirtualMahouBridge), cast with the cast key. */
class VirtualSpellsTest extends IsekaiTestBase {
    /**
     * Starts holding the cast key and lets one tick pass, enough for a charged spell to spawn its
     * entity.
     */
    private static final String[] CHARGE = {"hold cast_magic", "tick 1"};

    /** Ticks left on the spell's cooldown (0 when none is set). */
    private long cooldown(int id) {
        long end = data().m_128454_("IsekaiSummonCooldown_" + id);
        // An end tick already passed gives 0 or a negative count.
        return end == 0 ? 0 : end - player.m_9236_().m_46467_();
    }

    private void assertCooldown(int id, int ticks) {
        long left = cooldown(id);
        // The window is (ticks - 10, ticks]: for 600, values from 591 to 600 pass.
        assertTrue(left > ticks - 10 && left <= ticks, "cooldown of " + id + ": " + left + ", expected about " + ticks);
    }

    private <T extends Entity> List<T> alive(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Entity e : ((ServerLevel) player.m_9236_()).m_8583_()) {
            if (type.isInstance(e) && !e.m_213877_()) found.add(type.cast(e));
        }
        return found;
    }

    @Test
    void MT0_faySight() {
        cast(0);
        assertEquals(100000 - 50, mana());
        // At least 1191 ticks of the eye effect remain.
        assertTrue(player.m_21124_(ModEffects.FAY_SIGHT_EYES.get()).m_19557_() > 1190);
        assertTrue(Utils.getPlayerMahou(player).getFaeSpawn());
        assertCooldown(0, 2400);
    }

    @Test
    void MT1_gandrChargesAndFiresOnRelease() {
        loadout(1);
        // While held, the bullet exists unfired, and nothing is charged or put on cooldown.
        run("hold cast_magic", "tick 5");
        GandrEntity bullet = alive(GandrEntity.class).get(0);
        assertFalse(bullet.getFired());
        assertEquals(100000, mana());
        assertEquals(0, cooldown(1));
        run("release cast_magic", "tick 1");
        assertTrue(bullet.getFired());
        // Firing keeps the same single bullet.
        assertEquals(1, alive(GandrEntity.class).size());
        assertEquals(100000 - 10000, mana()); // 0.1 of max mana
        assertCooldown(1, 600);
    }

    @Test
    void MT1_gandrShortOfManaLeavesNoBullet() {
        loadout(1);
        // 5000 is half the 10000 the shot needs: release removes the bullet and charges nothing.
        Utils.getPlayerMahou(player).setStoredMana(5000);
        run("hold cast_magic", "tick 5", "release cast_magic", "tick 1");
        assertTrue(alive(GandrEntity.class).isEmpty());
        assertEquals(5000, mana());
        assertEquals(0, cooldown(1));
    }

    @Test
    void MT3_51_52_boundariesPlaceTheirCircle() {
        run("look 0 90");
        // Rows are {spell, cost, cooldown}; each is cast looking straight down from x 4i + 0.5, so
        // its block lands at the feet, 4i 64 0.
        int[][] spells = {{3, 300, 0}, {51, 200, 1200}, {52, 100, 600}};
        Object[] blocks = {ModBlocks.boundaryRaiseEnclosure.get(), ModBlocks.boundaryDisplacement.get(),
                ModBlocks.boundaryAlarm.get()};
        for (int i = 0; i < spells.length; i++) {
            run("/tp " + (4 * i + 0.5) + " 64 0.5");
            int before = mana();
            cast(spells[i][0]);
            BlockPos at = new BlockPos(4 * i, 64, 0);
            assertEquals(blocks[i], player.m_9236_().m_8055_(at).m_60734_(), "spell " + spells[i][0]);
            assertEquals(player.m_20148_(), ((MahoujinTileEntity) player.m_9236_().m_7702_(at)).getCasterUUID());
            assertEquals(before - spells[i][1], mana());
            assertEquals(spells[i][2], cooldown(spells[i][0]), 5);
        }
        // Looking at the sky: nothing placed, the cost comes back.
        run("/tp 20.5 64 0.5", "look 0 -90");
        // Costs so far are 300 + 200 + 100 = 600; spell 3 has no cooldown, so it can be tried
        // again, and its 300 is refunded.
        cast(3);
        assertEquals(100000 - 600, mana());
    }

    @Test
    void MT5_spatialDisorientationSpinsTheTarget() {
        // The pig stands 6 blocks ahead, looked at slightly downward.
        run("/summon pig 0.5 64 6.5", "look 0 10");
        LivingEntity pig = alive(LivingEntity.class).stream().filter(e -> e != player).findFirst().get();
        loadout(5);
        run("hold cast_magic", "tick 30");
        assertEquals(1, alive(SpatialDisorientationMahoujinEntity.class).size());
        // After 30 held ticks the circle is up and the pig's yaw has turned past 90.
        assertTrue(pig.m_146908_() > 90, "yaw " + pig.m_146908_());
        assertEquals(100000 - 20, mana()); // the staff's own drain, once a second
        assertEquals(0, cooldown(5));
        run("release cast_magic", "tick 1");
        assertTrue(alive(SpatialDisorientationMahoujinEntity.class).isEmpty());
        assertCooldown(5, 200);
    }

    @Test
    void MT7_mysticStaffModeGrowsAndStrikes() {
        run("/summon zombie 0.5 64 4", "look 0 30");
        LivingEntity zombie = alive(LivingEntity.class).stream().filter(e -> e != player).findFirst().get();
        loadout(7);
        // A sneaking press switches the mode with no cost and no cooldown.
        assertTrue(run("sneak on", "key cast_magic", "sneak off").contains("Mystic Staff mode: Area"));
        assertEquals(0, cooldown(7));
        run("hold cast_magic", "tick 20");
        // 20 held ticks grow six circles.
        assertEquals(6, alive(MysticStaffMahoujinEntity.class).size());
        run("release cast_magic", "tick 1");
        assertTrue(alive(MysticStaffMahoujinEntity.class).isEmpty());
        // Release costs 21000 / 4 = 5250 and hurts the zombie.
        assertEquals(100000 - 21000 / 4, mana());
        assertTrue(zombie.m_21223_() < zombie.m_21233_());
        assertCooldown(7, 200);
    }

    @Test
    void MT9_fallenDownBeamModeLastsWhileHeld() {
        loadout(9);
        // Beam mode spawns the beam entity while held, not the ordinary Fallen Down entity.
        assertTrue(run("sneak on", "key cast_magic", "sneak off").contains("[chat] Fallen Down mode: Beam"));
        run(CHARGE);
        assertEquals(1, alive(FallenDownBeamEntity.class).size());
        assertTrue(alive(FallenDownEntity.class).isEmpty());
        run("release cast_magic", "tick 1");
        assertTrue(alive(FallenDownBeamEntity.class).isEmpty());
        assertCooldown(9, 1200);
    }

    @Test
    void MT46_treasuryChainsModeShootsWhileHeld() {
        run("/give Dev netherite_sword");
        loadout(46);
        assertTrue(run("sneak on", "key cast_magic", "sneak off").contains("Treasury mode: Chains"));
        // 25 held ticks give 4 chains at 40 mana each, 160 in all.
        run("hold cast_magic", "tick 25");
        assertEquals(4, alive(GateChainEntity.class).size());
        assertEquals(100000 - 4 * 40, mana());
        run("release cast_magic", "tick 1");
        assertCooldown(46, 200);
    }

    @Test
    void MT10_realityMarbleSavesEntryAndExits() {
        run("/tp 5.5 64 7.5");
        cast(10);
        assertEquals(100000 - 5000, mana());
        // The entry point is saved (x 5.5) before the move to the reality_marble dimension.
        assertEquals(5.5, data().m_128459_("IsekaiMarbleX"));
        assertCooldown(10, 1200);
        assertEquals("mahoutsukai:reality_marble", player.m_9236_().m_46472_().m_135782_().toString());
        // Clearing the cooldown lets the same key exit at once; leaving puts the player back at z
        // 7.5 and costs nothing more.
        run("/isekaidebug nocooldown");
        assertTrue(run("key cast_magic").contains("[chat] You have left the Reality Marble."));
        assertEquals(game.server().m_129783_(), player.m_9236_());
        assertEquals(7.5, player.m_20189_(), 0.01);
        assertEquals(100000 - 5000, mana());
    }

    @Test
    void MT47_projectionSneakClearsMemory() {
        loadout(47);
        // The sneaking press clears memory for free; a plain press then costs 200 and starts a
        // 40-tick cooldown.
        assertTrue(run("sneak on", "key cast_magic", "sneak off").contains("Projection memory cleared."));
        assertEquals(100000, mana());
        assertEquals(0, cooldown(47));
        run("key cast_magic");
        assertEquals(100000 - 200, mana());
        assertCooldown(47, 40);
    }

    @Test
    void MT59_retributionHasNoUpFrontCost() {
        // No mana is taken on the cast, but the 1800-tick cooldown still starts.
        cast(59);
        assertEquals(100000, mana());
        assertCooldown(59, 1800);
    }

    /** Plain MT scrolls: the bridge pays the spell's cost and the dispatcher sets its cooldown. */
    @Test
    void MT2_4_6_8_48to50_54to57_plainScrolls() {
        int[][] spells = {{2, 200, 0}, {4, 400, 200}, {6, 600, 1200}, {8, 1000, 400}, {48, 600, 200},
                {49, 1000, 1200}, {50, 1500, 1200}, {54, 300, 400}, {55, 150, 1200}, {56, 250, 1200},
                {57, 400, 800}};
        // before is read per row, so each cost is checked against the running total; a cooldown of
        // 0 means none may be set.
        for (int[] spell : spells) {
            int before = mana();
            cast(spell[0]);
            assertEquals(before - spell[1], mana(), "cost of " + spell[0]);
            if (spell[2] == 0) assertEquals(0, cooldown(spell[0]));
            else assertCooldown(spell[0], spell[2]);
        }
    }

    @Test
    void MT_levelGateStopsPressBeforeCost() {
        loadout(8, 9);
        // Level 69 is one short of the 70 that spell 8 needs.
        data().m_128405_("IsekaiMaxLevel", 69);
        assertTrue(run("key cast_magic").contains("You need level 70 to cast this spell."));
        // Selects the second loadout slot, spell 9, by setting the client pointer directly.
        ClientMagicUI.currentSpellPointer = 1;
        // Charging 9 below its level spawns nothing; release then charges nothing and sets no
        // cooldown on either spell.
        run(CHARGE);
        assertTrue(alive(FallenDownEntity.class).isEmpty());
        run("release cast_magic", "tick 1");
        assertEquals(100000, mana());
        assertEquals(0, cooldown(8));
        assertEquals(0, cooldown(9));
    }
}
