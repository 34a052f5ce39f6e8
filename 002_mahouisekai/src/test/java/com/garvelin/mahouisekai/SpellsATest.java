/*
 * Casts spells 11 to 29, one per test, through the cast key, and checks each by its effect on the
 * world, the player or summoned zombies, by its mana cost out of the 100000 the player has, and by
 * its per-spell cooldown key. Zombies are summoned by command and found again by scanning the
 * level's entities. Several tests run extra ticks at the end, so that summoned effects, zones and
 * rages finish before the next test in the same game.
 */
package com.garvelin.mahouisekai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.inventory.ChestMenu;

import org.junit.jupiter.api.Test;

/** Spells 11-29, each cast with the cast key and checked by its effect. */
class SpellsATest extends SpellCastingTestBase {
    private ServerLevel level() {
        // The player is in a server level, so the cast holds.
        return (ServerLevel) player.m_9236_();
    }

    /** Summons a zombie at the spot and returns it. */
    private Mob zombie(String at) {
        run("/summon minecraft:zombie " + at);
        Mob found = null;
        // Keeps the last living mob the scan yields, right after the command has summoned one.
        for (Entity e : level().m_8583_()) {
            if (e instanceof Mob m && m.m_6084_()) found = m;
        }
        assertNotNull(found);
        return found;
    }

    private Mob zombie() {
        // The default spot is five blocks from the player's start along z.
        return zombie("0.5 64 5.5");
    }

    private String cooldown(int id) {
        // The key holds the tick at which the spell's cooldown ends.
        return "IsekaiSummonCooldown_" + id;
    }

    @Test
    void S11_pocketDimension() {
        String out = cast(11);
        // The pocket dimension opens the ender chest menu.
        assertTrue(player.f_36096_ instanceof ChestMenu, out);
        assertTrue(out.contains("[menu] container.enderchest"), out);
        assertEquals(100000 - 200, mana());
        // Closes the menu so it does not stay open into the next test.
        player.m_6915_();
    }

    @Test
    void S12_flashStep() {
        cast(12);
        run("tick 5");
        // From a start near z 0.5, the dash carries the player past z 5 within 5 ticks.
        assertTrue(player.m_20189_() > 5.0, "dashed forward to z " + player.m_20189_());
        assertEquals(100000 - 200, mana());
        assertTrue(data().m_128441_(cooldown(12)));
    }

    @Test
    void S13_invisibility() {
        cast(13);
        assertNotNull(player.m_21124_(MobEffects.f_19609_));
        assertTrue(player.m_21124_(MobEffects.f_19609_).m_19557_() > 190);
        assertEquals(100000 - 300, mana());
        assertTrue(data().m_128441_(cooldown(13)));
    }

    @Test
    void S14_lightningStrike() {
        // Looking 60 degrees down makes the targeted block the nearby ground.
        run("look 0 60");
        cast(14);
        List<Entity> bolts = new ArrayList<>();
        for (Entity e : level().m_8583_()) {
            if (e instanceof LightningBolt && e.m_6084_()) bolts.add(e);
        }
        assertEquals(3, bolts.size(), "three bolts at the looked-at block");
        assertEquals(100000 - 800, mana());
        assertTrue(data().m_128441_(cooldown(14)));
        // Removes the bolts before the next test.
        run("/kill @e");
    }

    @Test
    void S15_gravityWell() {
        Mob z = zombie();
        run("look 0 60");
        cast(15);
        run("tick 10");
        // The zombie started at z 5.5 and has been pulled below z 4.
        assertTrue(z.m_20189_() < 4.0, "pulled toward the well, z " + z.m_20189_());
        assertEquals(100000 - 1200, mana());
        run("tick 100");
    }

    @Test
    void S16_aetherWalk() {
        // Starts 16 blocks above the ground at 64.
        run("/tp 0.5 80 0.5");
        cast(16);
        run("tick 40");
        // Feet at 79 stand on top of the floor block at y 78.
        assertEquals(79.0, player.m_20186_(), 0.01, "held up by the floor");
        assertFalse(level().m_8055_(BlockPos.m_274561_(0.5, 78, 0.5)).m_60795_(), "a floor block under the player");
        assertEquals(100000 - 200, mana());
        run("tick 200");
        // 200 ticks later the floor is gone and the player has fallen to the ground at 64.
        assertEquals(64.0, player.m_20186_(), 0.01, "the floor is gone after the walk ends");
    }

    @Test
    void S17_transposition() {
        Mob z = zombie();
        cast(17);
        assertTrue(data().m_128441_("IsekaiTranspositionTarget"), "the first cast marks the zombie");
        assertFalse(data().m_128441_(cooldown(17)), "no cooldown on marking");
        // The zombie is moved away so the second press can pull it back.
        z.m_6021_(8.5, 64, 8.5);
        run("key cast_magic");
        assertEquals(5.5, z.m_20189_(), 0.01, "pulled back to where it was marked");
        assertEquals(0.5, z.m_20185_(), 0.01);
        assertEquals(100000 - 800, mana());
        // The cooldown ends 399 ticks after now, give or take 2.
        assertEquals(level().m_46467_() + 399, data().m_128454_(cooldown(17)), 2);
    }

    @Test
    void S18_frostNova() {
        Mob z = zombie();
        cast(18);
        // 20 health minus 6 damage leaves 14.
        assertEquals(14.0F, z.m_21223_(), 0.01F);
        assertTrue(z.m_21023_(MobEffects.f_19597_), "slowed");
        assertEquals(100000 - 600, mana());
        assertTrue(data().m_128441_(cooldown(18)));
    }

    @Test
    void S19_railgunCharge() {
        Mob z = zombie();
        cast(19);
        assertTrue(player.m_21023_(MobEffects.f_19597_), "held in place while spooling");
        run("tick 25");
        // No damage after 25 ticks; the zombie is dead by tick 30.
        assertEquals(20.0F, z.m_21223_(), 0.01F, "not fired yet");
        run("tick 5");
        assertFalse(z.m_6084_(), "the beam kills the zombie");
        assertEquals(100000 - 1500, mana());
    }

    @Test
    void S20_domainExpansion() {
        Mob z = zombie();
        cast(20);
        run("tick 2");
        assertTrue(z.m_21023_(MobEffects.f_19612_), "the target is weakened");
        assertTrue(player.m_21023_(MobEffects.f_19598_) && player.m_21023_(MobEffects.f_19600_), "the owner is buffed");
        assertEquals(100000 - 5000, mana());
        assertTrue(data().m_128441_(cooldown(20)));
        run("tick 400");
    }

    @Test
    void S21_recall() {
        cast(21);
        assertEquals(100000 - 300, mana(), "arming costs 300");
        run("/tp 6.5 64 6.5");
        // Low health lets the test show the recall healing the player.
        player.m_21153_(5.0F);
        run("key cast_magic");
        assertEquals(0.5, player.m_20185_(), 0.01);
        assertEquals(0.5, player.m_20189_(), 0.01);
        assertEquals(20.0F, player.m_21223_(), 0.01F, "health restored");
        assertTrue(data().m_128441_(cooldown(21)));
    }

    @Test
    void recallReturnsToTheDimensionItWasArmedIn() {
        ServerLevel overworld = level();
        cast(21);
        for (ServerLevel other : overworld.m_7654_().m_129785_()) {
            // Moves the player into each other dimension in turn, so it ends up in whichever comes
            // last.
            if (other != overworld) player.m_8999_(other, 0.5, 64, 0.5, 0, 0);
        }
        run("key cast_magic");
        assertEquals(overworld, player.m_9236_());
    }

    @Test
    void S22_timeStop() {
        Mob z = zombie();
        Mob unloaded = zombie("3.5 64 5.5");
        cast(22);
        run("tick 2");
        assertTrue(z.m_21525_(), "the zombie is frozen");
        assertEquals(100000 - 7500, mana());
        // The second zombie's chunk unloads while the zone runs, and loads again after it ended.
        unloaded.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        run("tick 200");
        assertFalse(z.m_21525_(), "released when the zone ends");
        unloaded.standinUnsetRemoved();
        // Added back to the level after the zone ended, as a chunk load would.
        level().m_7967_(unloaded);
        assertFalse(unloaded.m_21525_(), "released when it loads again");
    }

    @Test
    void S23_manaLink() {
        Mob a = zombie();
        Mob b = zombie("3.5 64 5.5");
        cast(23);
        assertEquals(100000 - 600, mana());
        a.m_6469_(level().m_269111_().m_269425_(), 4.0F);
        // 4 damage to the first zombie leaves the second at 20 - 4 = 16.
        assertEquals(16.0F, b.m_21223_(), 0.01F, "damage to one is shared with the other");
        run("tick 200");
    }

    @Test
    void S24_annihilationSphere() {
        Mob z = zombie("0.5 64 8.5");
        loadout(24);
        // Sneaking while holding the cast key charges the sphere instead of firing it.
        run("sneak on", "hold cast_magic", "tick 20");
        assertTrue(mana() < 100000 - 750, "charging costs mana: " + mana());
        assertFalse(data().m_128441_(cooldown(24)), "no cooldown while charging");
        run("release cast_magic", "tick 10");
        assertTrue(z.m_21223_() < 20.0F, "the fired sphere hits the zombie");
        assertTrue(data().m_128441_(cooldown(24)), "cooldown set when fired");
        run("tick 200");
    }

    @Test
    void S25_chronoStasis() {
        cast(25);
        assertEquals(100000 - 5000, mana());
        // The stasis should keep the player alive through /kill.
        String out = run("/kill");
        assertTrue(player.m_6084_(), out);
        assertEquals(player.m_21233_(), player.m_21223_(), 0.01F, "saved at full health");
        assertFalse(data().m_128441_("IsekaiChronoStasis"), "used up");
    }

    @Test
    void S26_manaShield() {
        Mob z = zombie("0.5 64 2.5");
        loadout(26);
        run("hold cast_magic");
        // A 5-damage hit from the zombie standing in front of the player.
        player.m_6469_(level().m_269111_().m_269333_(z), 5.0F);
        assertEquals(20.0F, player.m_21223_(), 0.01F, "the frontal hit is blocked");
        // 300 to raise the shield plus 5 damage × 200 = 1000.
        assertEquals(100000 - 300 - 1000, mana(), "paid 200 mana per damage");
        assertFalse(data().m_128441_(cooldown(26)));
        run("release cast_magic");
        // The cooldown starts only on release and ends 299 ticks later.
        assertEquals(level().m_46467_() + 299, data().m_128454_(cooldown(26)), 2);
    }

    @Test
    void S27_bloodRage() {
        float max = player.m_21233_();
        cast(27);
        // The rage halves maximum health.
        assertEquals(max / 2, player.m_21233_(), 0.01F);
        assertTrue(data().m_128451_("IsekaiBloodRage") > 390);
        assertEquals(100000 - 2000, mana());
        run("tick 400");
        assertEquals(max, player.m_21233_(), 0.01F, "max health comes back after the rage");
    }

    @Test
    void S28_spatialSlash() {
        Mob z = zombie();
        cast(28);
        run("tick 36");
        // Nothing happens during the 36-tick warmup; by tick 42 the slash has landed.
        assertEquals(20.0F, z.m_21223_(), 0.01F, "nothing during the warmup");
        run("tick 6");
        assertFalse(z.m_6084_(), "the slash kills the zombie");
        assertEquals(100000 - 3500, mana());
        run("tick 20");
    }

    @Test
    void S29_fortuneGift() {
        String out = cast(29);
        // The gift value is set to at least 5999.
        assertTrue(data().m_128451_("IsekaiFortuneGift") >= 5999, out);
        assertEquals(100000 - 1000, mana());
    }
}
