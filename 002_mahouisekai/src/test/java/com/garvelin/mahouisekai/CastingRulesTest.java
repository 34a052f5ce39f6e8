/*
 * Checks the server-side gates a cast passes through. Each test sets a spell loadout, presses the
 * cast and switch keys, then reads stored mana, the player's data tags and a summoned zombie's
 * health. The assertions assume each test starts with 100000 mana. Frost nova (id 18) costs 600
 * and takes 6 health, the echo (33) costs 1000, and lightning (14) costs 800.
 */
package com.garvelin.mahouisekai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvelin.mahouisekai.client.ClientMagicData;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.Test;

import stepsword.mahoutsukai.util.Utils;

/** S0: the dispatcher's rules, driven through the cast key (CastSpellPacket -> SpellDispatcher). */
class CastingRulesTest extends SpellCastingTestBase {
    /**
     * Summons a zombie at fixed coordinates and returns the first Mob among the server level's
     * entities that passes the check, failing the test when none does; the health checks rely on
     * that Mob being the summoned zombie.
     */
    private Mob zombie() {
        run("/summon minecraft:zombie 0.5 64 5.5");
        for (Entity e : ((ServerLevel) player.m_9236_()).m_8583_()) {
            if (e instanceof Mob z && z.m_6084_()) return z;
        }
        throw new AssertionError("no zombie");
    }

    /**
     * Game time of the player's level in ticks, used to bound the stored cooldown end.
     */
    private long now() {
        return player.m_9236_().m_46467_();
    }

    @Test
    void S0_echoPaysTwiceAndRepeatsOnce() {
        loadout(33, 18);
        run("key cast_magic");
        assertTrue(data().m_128471_("IsekaiMagicEchoActive"), "magic echo arms the echo");
        assertEquals(100000 - 1000, mana());

        // Worked numbers: 100000 - 1000 for the echo, then 2 * 600 because the echoed nova is paid
        // twice, leaving 97800; the zombie goes from 20 to 14 at once and from 14 to 8 on the
        // repeat.
        Mob z = zombie();
        run("key switch_magic", "key cast_magic");
        assertEquals(100000 - 1000 - 2 * 600, mana(), "the echoed frost nova pays twice");
        assertFalse(data().m_128471_("IsekaiMagicEchoActive"), "the echo is used up");
        assertEquals(14.0F, z.m_21223_(), 0.01F);
        long cooldownEnd = data().m_128454_("IsekaiSummonCooldown_18");

        // 20 ticks covers the 15-tick delay of the repeat, and the later 40 ticks show that no
        // second repeat follows.
        run("tick 20");
        assertEquals(8.0F, z.m_21223_(), 0.01F, "the nova repeats once, 15 ticks later");
        assertEquals(100000 - 1000 - 2 * 600, mana(), "the repeat is free");
        assertEquals(cooldownEnd, data().m_128454_("IsekaiSummonCooldown_18"), "the repeat sets no new cooldown");
        run("tick 40");
        assertEquals(8.0F, z.m_21223_(), 0.01F, "only one repeat");
    }

    @Test
    void S0_failedCastRefundsCostAndEcho() {
        // Lightning looking at the sky finds no block and fails.
        loadout(14);
        run("key cast_magic");
        assertEquals(100000, mana(), "a failed cast refunds its cost");
        assertFalse(data().m_128441_("IsekaiSummonCooldown_14"), "a failed cast sets no cooldown");

        // Echo first, then a switch to lightning cast at the sky: the lightning fails, so only the
        // echo's own 1000 is kept and the doubled lightning cost comes back.
        loadout(33, 14);
        run("key cast_magic", "key switch_magic", "key cast_magic");
        assertEquals(100000 - 1000, mana(), "both the cost and the echo cost come back");
        assertTrue(data().m_128471_("IsekaiMagicEchoActive"), "the echo is re-armed");
        assertFalse(data().m_128441_("IsekaiPendingEchoSpell"));

        // With the view turned away from the sky the lightning finds a block, so this cast
        // succeeds and pays 2 * 800 through the echo that is still armed.
        run("look 0 60", "key cast_magic");
        assertEquals(100000 - 1000 - 2 * 800, mana(), "the echo is still there for the next cast");
        assertFalse(data().m_128471_("IsekaiMagicEchoActive"));
    }

    @Test
    void S0_cooldownBlocksRecastAndReachesClient() {
        loadout(18);
        Mob z = zombie();
        run("key cast_magic");
        long end = data().m_128454_("IsekaiSummonCooldown_18");
        // 300 ticks is 15 seconds at 20 ticks per second, the same window the client shows as
        // between 14 and 15 seconds remaining.
        assertTrue(end > now() && end <= now() + 300, "cooldown end " + end + " at " + now());
        double shown = ClientMagicData.getRemainingCooldownSeconds(18);
        assertTrue(shown > 14.0 && shown <= 15.0, "client cooldown " + shown);

        run("tick 20", "key cast_magic");
        assertEquals(100000 - 600, mana(), "no cost while on cooldown");
        assertEquals(14.0F, z.m_21223_(), 0.01F, "no effect while on cooldown");

        // After 20 + 300 ticks the cooldown has ended; 1200 is two paid casts of 600, and the
        // zombie drops again, to 8.
        run("tick 300", "key cast_magic");
        assertEquals(100000 - 1200, mana(), "castable again once the cooldown ends");
        assertEquals(8.0F, z.m_21223_(), 0.01F);
    }

    @Test
    void S0_levelPracticeManaAndLoadoutGates() {
        loadout(18);
        Mob z = zombie();

        // Level 19 is one below the 20 this spell needs, and the cast is refused before any mana
        // is taken.
        data().m_128405_("IsekaiMaxLevel", 19);
        String out = run("key cast_magic");
        assertTrue(out.contains("You need level 20 to cast this spell."), out);
        assertEquals(100000, mana());
        assertEquals(20.0F, z.m_21223_(), 0.01F, "below the level nothing happens");

        // 500 stored mana is below the 600 cost, so the mana gate refuses the cast and no cooldown
        // is written.
        Utils.getPlayerMahou(player).setStoredMana(500);
        data().m_128405_("IsekaiMaxLevel", 20);
        out = run("key cast_magic");
        assertTrue(out.contains("Not enough mana (600 needed)."), out);
        assertEquals(20.0F, z.m_21223_(), 0.01F);
        assertFalse(data().m_128441_("IsekaiSummonCooldown_18"), "a refused cast sets no cooldown");

        // The client still offers 18, but the server's loadout no longer holds it.
        Utils.getPlayerMahou(player).setStoredMana(100000);
        data().m_128385_("IsekaiSpellLoadout", new int[] {13});
        run("key cast_magic");
        assertEquals(100000, mana());
        assertEquals(20.0F, z.m_21223_(), 0.01F, "a spell outside the loadout is refused");

        // A practiced spell passes the level gate.
        data().m_128385_("IsekaiSpellLoadout", new int[] {18});
        data().m_128405_("IsekaiMaxLevel", 1);
        data().m_128385_("IsekaiPracticedSpells", new int[] {18});
        run("key cast_magic");
        assertEquals(100000 - 600, mana());
        assertEquals(14.0F, z.m_21223_(), 0.01F, "practice lifts the level gate");
    }
}
