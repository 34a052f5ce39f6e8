/*
 * Casts spells through key, hold and tick commands, then checks mana, cooldown NBT, health,
 * effects and entity tags on the server side. Every cost check measures from 100000 mana, and a
 * cooldown counts as running while the stored IsekaiSummonCooldown_<id> tick is ahead of the
 * level's current tick. Targets come from summon, which waits 21 ticks, summons, then takes the
 * last living mob listed, so a test needing two mobs summons the second after the first. The spell
 * tests check one result each; the later tests cover refunds, level, mana and cooldown gates, the
 * echo and use counters.
 */
package com.garvelin.mahouisekai;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

import stepsword.mahoutsukai.block.ModBlocks;
import stepsword.mahoutsukai.potion.ModEffects;
import stepsword.mahoutsukai.util.Utils;

/** Spells 30-45, 53, 58 and 60 cast with the cast key, and the rules they rest on. */
class SpellsBTest extends IsekaiTestBase {

    private ServerLevel level() {
        return (ServerLevel) player.m_9236_();
    }

    /**
     * Keeps the level's listing order; summon and the Desync test read the last entry as the
     * newest mob, and S39 later expects the list to hold only the golem.
     */
    private List<Mob> mobs() {
        List<Mob> list = new ArrayList<>();
        for (Entity e : level().m_8583_()) {
            if (e instanceof Mob m && m.m_6084_()) list.add(m);
        }
        return list;
    }

    /** Summons a mob at x 0.5, y 64 and the given z, in front of the player. */
    private Mob summon(String type, double z) {
        run("tick 21"); // the bodies of mobs killed by the reset go
        run("/summon minecraft:" + type + " 0.5 64 " + z);
        List<Mob> all = mobs();
        // Throws when no living mob is listed, e.g. if the summon command did not spawn one.
        return all.get(all.size() - 1);
    }

    private boolean onCooldown(int id) {
        // A key that was never written reads as 0 here, which is not ahead of any tick after the
        // first, so it counts as no cooldown.
        return data().m_128454_("IsekaiSummonCooldown_" + id) > level().m_46467_();
    }

    private void assertCast(int cost, int id) {
        // Assumes the test began at 100000 mana; a cost of 400 must leave exactly 99600.
        assertEquals(100000 - cost, mana(), "mana taken by " + id);
        assertTrue(onCooldown(id), "cooldown of " + id);
    }

    private void assertRefused(int id) {
        // A refused cast must leave mana untouched, whether the spell charged nothing or refunded
        // its cost.
        assertEquals(100000, mana(), "mana kept by " + id);
        assertFalse(onCooldown(id), "no cooldown for " + id);
    }

    private void hurt(Entity e, float amount) {
        // Builds the source without the player, unlike the kill in the Shadow Monarch absorb test,
        // which passes the player twice.
        e.m_6469_(level().m_269111_().m_269425_(), amount);
    }

    // ---- one test per spell job ----------------------------------------------------------

    @Test
    void S30_vampiricTouchDrainsWhileHeld() {
        loadout(30);
        Mob zombie = summon("zombie", 3.5);
        player.m_21153_(10.0F);
        run("hold cast_magic", "tick 40", "release cast_magic");
        // 40 held ticks take the zombie from 20 to 16 and the player from 10 to 11, for 2000 mana.
        assertEquals(16.0F, zombie.m_21223_(), 0.01F);
        assertEquals(11.0F, player.m_21223_(), 0.01F);
        assertEquals(98000, mana());
        // Ticks after the release must change neither health nor mana.
        run("tick 40");
        assertEquals(16.0F, zombie.m_21223_(), 0.01F, "the release ends the drain");
        assertEquals(98000, mana());
    }

    @Test
    void S31_elementalStrikeHitsWithTheAffinity() {
        // The affinity picks the strike's element; WATER deals 4 (20 to 16) and adds the slowness
        // checked below.
        run("/isekaidebug affinity WATER");
        Mob zombie = summon("zombie", 5.5);
        cast(31);
        run("tick 10");
        assertEquals(16.0F, zombie.m_21223_(), 0.01F);
        assertTrue(zombie.m_21023_(MobEffects.f_19597_));
        assertCast(400, 31);
    }

    @Test
    void airStrikeLeavesUnbreakableBlocks() {
        // Standing on bedrock and looking straight down aims the AIR strike at a block it must not
        // remove.
        run("/isekaidebug affinity AIR", "/tp 30.5 64 30.5", "look 0 90", "/setblock 30 63 30 minecraft:bedrock");
        cast(31);
        run("tick 3");
        assertFalse(level().m_46859_(new BlockPos(30, 63, 30)), "the bedrock stays");
    }

    @Test
    void S32_spatialShiftTeleportsToTheLookedAtBlock() {
        // The stone is one block up at z 12; the player lands at z 11.5 on its near side, at floor
        // height 64, not inside or on top of it.
        run("/setblock 0 65 12 minecraft:stone");
        cast(32);
        assertEquals(0.5, player.m_20185_(), 0.01);
        assertEquals(64.0, player.m_20186_(), 0.01);
        assertEquals(11.5, player.m_20189_(), 0.01);
        assertCast(500, 32);
    }

    @Test
    void S33_magicEchoRepeatsTheNextSpell() {
        run("/isekaidebug affinity WATER");
        loadout(33, 31);
        Mob zombie = summon("zombie", 5.5);
        run("key cast_magic");
        assertTrue(data().m_128471_("IsekaiMagicEchoActive"));
        assertCast(1000, 33);
        // Switching to spell 31 and casting pays 400, then 400 again for the echo: 100000 - 1000 -
        // 800 = 98200.
        run("key switch_magic", "key cast_magic");
        assertEquals(100000 - 1000 - 800, mana(), "the echo pays the cost once more");
        assertFalse(data().m_128471_("IsekaiMagicEchoActive"));
        // Both strikes must land by now: 20 - 4 - 4 = 12.
        run("tick 40");
        assertEquals(12.0F, zombie.m_21223_(), 0.01F, "two strikes hit");
    }

    @Test
    void S34_manaMendingRepairsWhileHeld() {
        // The sword starts at 100 damage; after 40 held ticks at least 36 must be repaired (below
        // 65), for 200 mana.
        run("/give @s minecraft:netherite_sword{Damage:100}", "/enchant @s minecraft:mending");
        ItemStack sword = player.m_21205_();
        loadout(34);
        run("hold cast_magic", "tick 40", "release cast_magic");
        int damage = sword.m_41773_();
        assertTrue(damage < 65, "repaired to " + damage);
        assertEquals(99800, mana());
        // Repair stops at release: 20 more ticks leave the damage value as it was.
        run("tick 20");
        assertEquals(damage, sword.m_41773_(), "the release ends the repair");
    }

    @Test
    void S35_rejuvenationAuraHealsAndCleanses() {
        loadout(35);
        run("/effect give @s minecraft:slowness 60");
        player.m_21153_(10.0F);
        // 62 held ticks lift health from 10 to at least 19 and clear slowness; the mana drawn is
        // only bounded, between 1 and 1999.
        run("hold cast_magic", "tick 62", "release cast_magic");
        assertTrue(player.m_21223_() >= 19.0F, "health " + player.m_21223_());
        assertFalse(player.m_21023_(MobEffects.f_19597_));
        int left = mana();
        assertTrue(left < 100000 && left > 98000, "mana " + left);
        run("tick 20");
        assertEquals(left, mana(), "the release ends the aura");
    }

    @Test
    void S36_vectorInversionReversesTheTarget() {
        Mob zombie = summon("zombie", 5.5);
        // Motion toward the player (negative z) must come out positive, so the sign is flipped.
        zombie.m_20334_(0.0, 0.0, -0.4);
        cast(36);
        assertTrue(zombie.m_20184_().f_82481_ > 0.0, "motion " + zombie.m_20184_());
        assertCast(1000, 36);
    }

    @Test
    void S37_enchantSilenceMarksTheTarget() {
        Mob zombie = summon("zombie", 5.5);
        cast(37);
        assertEquals(120, zombie.getPersistentData().m_128451_("IsekaiSilenced"));
        assertCast(1300, 37);
        // 5 damage with the 40% bonus is 7, so 20 - 7 = 13.
        hurt(zombie, 5.0F);
        assertEquals(13.0F, zombie.m_21223_(), 0.01F, "a silenced target takes 40% more");
    }

    @Test
    void S38_deathHallucinationFakesDeath() {
        Mob zombie = summon("zombie", 5.5);
        // Gives the zombie the player as target so the cast can be seen clearing it.
        zombie.m_6710_(player);
        cast(38);
        assertNull(zombie.m_5448_());
        assertTrue(player.m_21023_(MobEffects.f_19609_));
        assertTrue(data().m_128471_("IsekaiFakeDeath"));
        // The player starts at z 0.5 facing the zombie at 5.5, so a push back ends at negative z.
        assertTrue(player.m_20189_() < 0.0, "pushed back to " + player.m_20189_());
        assertCast(1000, 38);
    }

    @Test
    void S39_desyncSlashRedirectsHitsOnCopies() {
        // An iron golem starts at 100 health, enough to show the 50 cap on redirected damage.
        Mob golem = summon("iron_golem", 5.5);
        cast(39);
        List<Mob> copies = mobs();
        copies.remove(golem);
        assertEquals(3, copies.size());
        assertCast(7500, 39);
        // Two 30-point hits on one copy: the copy keeps 100 while the golem takes 30, then only 20
        // more.
        hurt(copies.get(0), 30.0F);
        run("tick 20");
        hurt(copies.get(0), 30.0F);
        assertEquals(100.0F, copies.get(0).m_21223_(), 0.01F);
        assertEquals(50.0F, golem.m_21223_(), 0.01F, "30 + 20: 50 at most per copy");
        // A tagged copy that nothing tracks, as one loaded from a saved chunk, goes too.
        run("/summon minecraft:zombie 0.5 64 3.5");
        mobs().get(mobs().size() - 1).getPersistentData().m_128362_("DesyncTarget", golem.m_20148_());
        // By then the three copies are gone as well, so the golem is the only living mob.
        run("tick 100");
        assertEquals(List.of(golem), mobs());
    }

    @Test
    void S40_shadowMonarchMarksAndSneakSwitchesMode() {
        loadout(40);
        Mob zombie = summon("zombie", 5.5);
        run("key cast_magic");
        assertEquals(player.m_20148_(), zombie.getPersistentData().m_128342_("IsekaiSoulTargetOwner"));
        // A sneaking press cycles the mode instead of marking; each press follows a 20-tick wait.
        run("tick 20", "sneak on", "key cast_magic");
        assertEquals(1, data().m_128451_("IsekaiShadowMode"));
        // Three more presses go 2, 3, then back to 0 because no shadow is stored; with one stored,
        // mode 4 is reached in the last test.
        run("tick 20", "key cast_magic", "tick 20", "key cast_magic", "tick 20", "key cast_magic");
        assertEquals(0, data().m_128451_("IsekaiShadowMode"), "modes 0-3 wrap with nothing stored");
    }

    @Test
    void S41_leylineNavigationDrawsLinesToSpawners() {
        run("/setblock 6 64 -6 minecraft:spawner");
        cast(41);
        assertCast(650, 41);
        String out = run("tick 10");
        // The spawner at block 6 64 -6 is reported at its centre, 6.5 64.5 -5.5, in the tick
        // output.
        assertTrue(out.contains("at 6.5 64.5 -5.5 (to Dev)"), out);
    }

    @Test
    void S42_harvestAuraHarvestsAndReplants() {
        BlockPos pos = new BlockPos(3, 64, -3);
        CropBlock wheat = (CropBlock) Blocks.VANILLA.get("minecraft:wheat");
        // Age 7 is ripe wheat; after the cast the block must be wheat at age 0 and the drop must
        // sit in inventory slot 0.
        run("/setblock 3 64 -3 minecraft:wheat[age=7]");
        cast(42);
        assertEquals(wheat.m_52289_(0), level().m_8055_(pos));
        ItemStack drop = player.m_150109_().m_8020_(0);
        assertEquals("minecraft:wheat", String.valueOf(ForgeRegistries.ITEMS.getKey(drop.m_41720_())),
                "the drops are pulled to the caster");
        assertCast(300, 42);
    }

    @Test
    void S43_selfSacrificeDrainsAllManaAndExplodes() {
        run("/tp 100.5 64 100.5");
        // Only 2500 mana, to show the spell takes all of it rather than a fixed cost.
        Utils.getPlayerMahou(player).setStoredMana(2500);
        run("/summon minecraft:zombie 100.5 64 103.5");
        Mob zombie = mobs().get(0);
        cast(43);
        assertEquals(0, mana());
        assertTrue(onCooldown(43));
        // After 60 ticks an explosion of power 5.0 kills the zombie and empties the block under
        // the player, while the caster keeps 20 health and gets slowness.
        String out = run("tick 60");
        assertTrue(out.contains("[explosion] 5.0"), out);
        assertFalse(zombie.m_6084_());
        assertEquals(20.0F, player.m_21223_(), 0.01F, "the caster is spared");
        assertTrue(player.m_21023_(MobEffects.f_19597_));
        assertTrue(level().m_46859_(new BlockPos(100, 63, 100)));
    }

    @Test
    void S44_damageDeferralStoresThenReturnsDamage() {
        cast(44);
        assertCast(1000, 44);
        // A 10-block fall from y 74 would hurt, yet health stays 20 while the damage is held.
        run("/tp 0.5 74 0.5", "tick 30");
        assertEquals(20.0F, player.m_21223_(), 0.01F, "the fall is stored");
        // Left unreleased, the stored damage comes back to the caster later.
        run("tick 120");
        assertTrue(player.m_21223_() < 20.0F, "unreleased damage hurts the owner");
    }

    @Test
    void S45_gravityTaxWeighsTheTargetsGear() {
        Mob zombie = summon("zombie", 5.5);
        // The chestplate gives the spell gear to weigh; a gearless zombie makes the cast fail, as
        // failedCasts shows.
        run("/item replace entity @e[type=minecraft:zombie,sort=nearest,limit=1] armor.chest with minecraft:diamond_chestplate");
        cast(45);
        // One diamond chestplate gives 7.5 damage (20 to 12.5) and slowness amplifier 2.
        assertEquals(12.5F, zombie.m_21223_(), 0.01F);
        assertEquals(2, zombie.m_21124_(MobEffects.f_19597_).m_19564_());
        assertCast(600, 45);
    }

    @Test
    void S53_proximityProjectionStrikeMovesBesideTheTarget() {
        Mob zombie = summon("zombie", 5.5);
        cast(53);
        // A squared distance under 4 means within 2 blocks of the zombie's spot.
        assertTrue(player.m_20275_(0.5, 64, 5.5) < 4.0, "moved to " + player.m_20182_());
        assertTrue(zombie.m_21223_() < 20.0F);
        assertEquals(1, data().m_128451_("IsekaiProximityProjectionUses"));
        // Each use costs 100; the counter records the first of three uses.
        assertEquals(99900, mana());
    }

    @Test
    void S58_catalystExchangePlacesTheMahoujin() {
        // Looking 60 degrees down from 50.5 64 50.5 aims at the floor one block ahead, where the
        // circle block must appear at 50 64 51.
        run("/tp 50.5 64 50.5", "look 0 60");
        cast(58);
        assertSame(ModBlocks.catalystExchangeMahoujin.get(), level().m_8055_(new BlockPos(50, 64, 51)).m_60734_());
        assertCast(200, 58);
    }

    @Test
    void S60_selectiveDisplacementSwapsPlaces() {
        Mob zombie = summon("zombie", 5.5);
        cast(60);
        // Player and zombie trade z positions, 0.5 and 5.5.
        assertEquals(5.5, player.m_20189_(), 0.01);
        assertEquals(0.5, zombie.m_20189_(), 0.01);
        assertTrue(player.m_21023_(ModEffects.SELECTIVE_DISPLACEMENT_COOLDOWN.get()));
        assertCast(300, 60);
    }

    // ---- the rules these spells rest on ---------------------------------------------------

    @Test
    void failedCastsRefundTheirManaAndSetNoCooldown() {
        // Looking straight up gives these five spells nothing to act on.
        run("look 0 -90");
        for (int id : new int[] {32, 36, 37, 42, 58}) {
            cast(id);
            assertRefused(id);
        }
        run("look 0 0");
        // A zombie without gear gives spell 45 nothing to tax.
        summon("zombie", 5.5);
        cast(45);
        assertRefused(45);
        // Wheat on the spot where the circle would go makes 58 fail.
        run("/tp 20.5 64 20.5", "look 0 60", "/setblock 20 64 21 minecraft:wheat");
        cast(58);
        assertRefused(58);
    }

    @Test
    void levelManaAndCooldownGateTheCast() {
        Mob golem = summon("iron_golem", 5.5);
        loadout(39);
        // One level below the 75 spell 39 needs: refused before any copy appears.
        data().m_128405_("IsekaiMaxLevel", 74);
        assertTrue(run("key cast_magic").contains("You need level 75 to cast this spell."));
        assertEquals(1, mobs().size());
        assertRefused(39);
        data().m_128405_("IsekaiMaxLevel", 100);
        // The level now suffices, but 7000 is short of the 7500 cost, so nothing spawns and no
        // cooldown starts.
        Utils.getPlayerMahou(player).setStoredMana(7000);
        run("key cast_magic");
        assertEquals(List.of(golem), mobs());
        assertEquals(7000, mana());
        assertFalse(onCooldown(39));
        // Spell 43 drains whatever mana there is, yet 99 is not enough to cast it at all.
        Utils.getPlayerMahou(player).setStoredMana(99);
        cast(43);
        assertEquals(99, mana());
        assertFalse(onCooldown(43));
        Utils.getPlayerMahou(player).setStoredMana(100000);
        // Spell 31 is charged its 400 even when aimed at the sky, unlike the refused spells above;
        // the second press falls in its cooldown.
        run("look 0 -90");
        cast(31);
        run("key cast_magic");
        assertEquals(99600, mana(), "the second cast is on cooldown");
        // 100 ticks later the cooldown is over and a second 400 is taken.
        run("tick 100", "key cast_magic");
        assertEquals(99200, mana());
    }

    @Test
    void echoIsReturnedOnFailureAndUsedUpBySpellsThatHandleIt() {
        loadout(33, 37, 45);
        Mob zombie = summon("zombie", 5.5);
        // Echo (1000), then two switches land on spell 45, which fails on the gearless zombie and
        // refunds.
        run("key cast_magic", "key switch_magic", "key switch_magic", "key cast_magic");
        assertTrue(data().m_128471_("IsekaiMagicEchoActive"), "a failed cast re-arms the echo");
        assertEquals(99000, mana());
        // Two more switches wrap past the end of the three-spell loadout to 37; the echoed cast
        // costs 2 x 1300 and leaves 180 silence instead of a single cast's 120.
        run("key switch_magic", "key switch_magic", "key cast_magic");
        assertEquals(180, zombie.getPersistentData().m_128451_("IsekaiSilenced"));
        assertEquals(99000 - 2600, mana());
        assertFalse(data().m_128471_("IsekaiMagicEchoActive"));
        assertFalse(data().m_128441_("IsekaiPendingEchoSpell"));
        run("tick 20");
        assertEquals(180, zombie.getPersistentData().m_128451_("IsekaiSilenced"), "no second replay");
    }

    @Test
    void proximityStrikeGivesThreeUsesThenACooldown() {
        loadout(53);
        summon("zombie", 5.5);
        // Each round teleports back and faces the zombie so the strike can move beside it again.
        for (int i = 0; i < 3; i++) {
            run("/tp 0.5 64 0.5", "look 0 0", "key cast_magic");
        }
        // After the third use the counter key is removed and a cooldown of about 3599 ticks
        // begins, with 2 ticks of slack.
        assertFalse(data().m_128441_("IsekaiProximityProjectionUses"));
        assertEquals(level().m_46467_() + 3599, data().m_128454_("IsekaiSummonCooldown_53"), 2);
        // A fourth press is blocked: mana stays at 100000 - 3 x 100.
        run("/tp 0.5 64 0.5", "look 0 0", "key cast_magic");
        assertEquals(99700, mana());
    }

    @Test
    void vampiricTouchEndsWhenManaRunsOut() {
        loadout(30);
        Mob zombie = summon("zombie", 3.5);
        Utils.getPlayerMahou(player).setStoredMana(1500);
        // 1500 mana runs out within the 40 held ticks, and this message must appear.
        assertTrue(run("hold cast_magic", "tick 40").contains("Out of mana: Vampiric Touch ends."));
        // Refilling afterwards must not restart the drain: no mana is taken and the zombie stays
        // at 18, 2 below full.
        Utils.getPlayerMahou(player).setStoredMana(100000);
        run("tick 40", "release cast_magic");
        assertEquals(100000, mana());
        assertEquals(18.0F, zombie.m_21223_(), 0.01F);
    }

    @Test
    void damageDeferralReleasesIntoTheNextHit() {
        Mob golem = summon("iron_golem", 3.5);
        cast(44);
        run("/tp 0.5 74 0.5", "tick 100");
        // The attack adds the stored fall of 7 to the fist's 1: 100 - 8 = 92.
        player.m_5706_(golem);
        assertEquals(92.0F, golem.m_21223_(), 0.01F, "the fist's 1 and the stored fall of 7");
        run("tick 60");
        assertEquals(20.0F, player.m_21223_(), 0.01F, "released damage is not returned");
    }

    @Test
    void shadowMonarchAbsorbsAMarkedKillAndSummonsIt() {
        loadout(40);
        Mob zombie = summon("zombie", 5.5);
        run("key cast_magic");
        // The source names the player, and the marked kill is then stored in IsekaiShadowInventory
        // as this string.
        zombie.m_6469_(level().m_269111_().m_269036_(player, player), 100.0F);
        assertEquals("minecraft:zombie#2000#1", data().m_128461_("IsekaiShadowInventory"));
        run("sneak on");
        // With a shadow stored, four sneaking presses reach mode 4, where the empty case wrapped
        // to 0.
        for (int i = 0; i < 4; i++) {
            run("tick 20", "key cast_magic");
        }
        assertEquals(4, data().m_128451_("IsekaiShadowMode"));
        // A plain press in mode 4 summons one shadow tagged with the caster's UUID.
        run("sneak off", "tick 20", "key cast_magic");
        List<Mob> shadows = mobs();
        assertEquals(1, shadows.size());
        assertEquals(player.m_20148_(), shadows.get(0).getPersistentData().m_128342_("IsekaiShadowOwner"));
    }
}
