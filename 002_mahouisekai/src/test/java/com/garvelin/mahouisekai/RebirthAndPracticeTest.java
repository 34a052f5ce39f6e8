/*
 * Tests rebirth, the Reality Marble return, Mystic Codes and spell practice by placing blocks and
 * item entities in the test world, acting as the player, and checking data keys, mana, levels and
 * chat output. Setup places two mahoujin circles three blocks apart along x. Catalysts dropped on
 * one of them craft a Seal of Rebirth, a sneak-use with an empty hand on that circle arms the
 * seal, and the ascension ritual is started from the other circle. Practice counts live in a
 * compound tag keyed by spell id, and the holding helper replaces the inventory with just the
 * items under test.
 */
package com.garvelin.mahouisekai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import com.garvelin.mahouisekai.client.ClientMagicUI;
import com.garvelin.mahouisekai.item.SealOfRebirthItem;
import com.garvelin.mahouisekai.item.registry.ModItems;
import com.garvelin.mahouisekai.spell.SpellRegistry;
import com.garvelin.mahouisekai.util.SpellPracticeManager;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs P7-P10: rebirth seal and ascension ritual, reality marble return, mystic codes, spell practice. */
class RebirthAndPracticeTest extends IsekaiTestBase {
    /**
     * The circle the ascension ritual is started from; the player must stand in the middle of its
     * block.
     */
    private static final String RITUAL = "10 64 10";
    /**
     * The circle where catalysts are dropped and the seal lies while it is armed.
     */
    private static final String SEAL_CIRCLE = "13 64 10";

    @BeforeEach
    void setUp() {
        // Time 5000 and zero levels give every test the same start, and both circles are placed
        // fresh each time.
        run("/time set 5000", "/xp add Dev -1000 levels", "/setblock " + RITUAL + " mahoutsukai:mahoujin",
                "/setblock " + SEAL_CIRCLE + " mahoutsukai:mahoujin");
        game.takeOutput();
    }

    private static Item item(String id) {
        // Looks the item up in the Forge item registry by its full id.
        return ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
    }

    private ItemEntity dropAt(ItemStack stack, double x, double y, double z) {
        ItemEntity entity = new ItemEntity(player.m_9236_(), x, y, z, stack);
        // The stack starts with no motion, so it stays on the circle instead of scattering.
        entity.m_20256_(Vec3.f_82478_);
        player.m_9236_().m_7967_(entity);
        return entity;
    }

    private List<ItemEntity> items() {
        // Counts the living item entities within 16 blocks of the player's box, which shows which
        // catalysts were used up.
        return player.m_9236_().m_6443_(ItemEntity.class, player.m_20191_().m_82400_(16), ItemEntity::m_6084_);
    }

    private void dropCatalysts() {
        for (String id : new String[] {"nether_star", "diamond", "gold_block", "mahoutsukai:spell_cloth"}) {
            // Bare ids get the minecraft: prefix, and each stack lands just above the middle of
            // the seal circle's block at 13 64 10.
            dropAt(new ItemStack(item(id.contains(":") ? id : "minecraft:" + id)), 13.5, 64.2, 10.5);
        }
    }

    private void noviceAt(int level) {
        run("/isekaidebug settitle novice_mage", "/xp add Dev " + level + " levels");
        // The highest level is recorded as well, so the levels just added are not new highest
        // levels.
        data().m_128405_("IsekaiMaxLevel", level);
    }

    @Test
    void P7_sealCraftingAndAscension() {
        noviceAt(50);
        run("/tp 13.5 64 13.5");
        dropCatalysts();
        // Ten ticks let the dropped catalysts be noticed on the circle.
        String out = run("tick 10");
        // A novice mage at level 50 gets a seal toward Gifted, and the next seal is set at level
        // 60.
        assertTrue(out.contains("Seal of Rebirth for Gifted created. Your next seal will need level 60."), out);
        List<ItemEntity> left = items();
        assertEquals(1, left.size(), "the four inputs are used up");
        ItemEntity seal = left.get(0);
        assertEquals(ModItems.SEAL_OF_REBIRTH.get(), seal.m_32055_().m_41720_());

        // Sneaking and using the seal circle with an empty hand arms the seal lying on it.
        out = run("sneak on", "useon " + SEAL_CIRCLE);
        assertTrue(out.contains("Seal armed. Now start the ritual from another circle."), out);
        out = run("/tp 10.5 64 10.5", "useon " + RITUAL);
        assertTrue(out.contains("The ascension ritual toward Gifted has begun. Stay in the circle."), out);
        // The ritual takes 10000 of the 100000 mana the player has here.
        assertEquals(100000 - 10000, mana());
        // Starting the ritual turns the seal's item entity into a crushed crystal where it lies.
        assertEquals(ModItems.CRUSHED_REBIRTH_CRYSTAL.get(), seal.m_32055_().m_41720_());

        // 200 ticks carry the ritual through to completion.
        out = run("tick 200");
        assertTrue(out.contains("Ascension complete! You are now Gifted at level 21 with "), out);
        assertEquals("title.mahouisekai.gifted", data().m_128461_("IsekaiTitle"));
        assertEquals("ascended", data().m_128461_("IsekaiTitleOrigin"));
        assertEquals(1, data().m_128451_("IsekaiAscensions"));
        // Ascension sets the player to level 21 and resets the highest-level record to match.
        assertEquals(21, player.f_36078_);
        assertEquals(21, data().m_128451_("IsekaiMaxLevel"));
        assertTrue(data().m_128465_("IsekaiSpells").length >= 3);
        assertTrue(ClientMagicUI.playerTitleAscended);
        assertFalse(data().m_128441_("IsekaiAscensionRitual"));
    }

    @Test
    void P7_craftAndRitualGates() {
        noviceAt(49);
        run("/tp 13.5 64 13.5");
        dropCatalysts();
        String out = run("tick 10");
        assertTrue(out.contains("You need level 50 to craft a Seal of Rebirth."), out);
        // Below level 50 all four catalysts stay on the ground.
        assertEquals(4, items().size(), "nothing consumed below the level");
        // Removes the leftover catalysts before the seal is placed.
        run("/kill @e");

        // The seal is made directly for the current novice rank and dropped on the seal circle,
        // not yet armed.
        ItemEntity seal = dropAt(SealOfRebirthItem.createFor(player, ModItems.SEAL_OF_REBIRTH.get()), 13.5, 64.45, 10.5);
        out = run("sneak on", "/tp 10.5 64 10.5", "useon " + RITUAL);
        assertTrue(out.contains("Arm the seal first: sneak-click its circle with an empty hand."), out);
        run("useon " + SEAL_CIRCLE);
        // x 11.9 is in the block east of the ritual circle's block at x 10, so the player is off
        // the circle.
        out = run("/tp 11.9 64 10.5", "useon " + RITUAL);
        assertTrue(out.contains("Stand in the middle of the circle."), out);
        out = run("/tp 10.5 64 10.5", "useon " + RITUAL);
        // 49 levels are still short of 50.
        assertTrue(out.contains("You need level 50 to perform the ritual."), out);
        // With the gifted title and 69 levels the level check passes, but the seal was made for
        // the novice rank.
        run("/isekaidebug settitle gifted", "/xp add Dev 20 levels");
        out = run("useon " + RITUAL);
        assertTrue(out.contains("This seal is not for your current rank."), out);
        // None of the refused attempts took any mana.
        assertEquals(100000, mana(), "no mana taken by a refused ritual");

        // Leaving the circle interrupts the ritual; the seal is spent and the rank stays.
        run("/isekaidebug settitle novice_mage");
        // Back at novice with 69 levels the ritual starts, and moving to 15.5 15.5 leaves the
        // circle before the next tick.
        out = run("useon " + RITUAL, "/tp 15.5 64 15.5", "tick 1");
        assertTrue(out.contains("The ascension ritual was interrupted."), out);
        assertEquals("title.mahouisekai.novice_mage", data().m_128461_("IsekaiTitle"));
        assertEquals(ModItems.CRUSHED_REBIRTH_CRYSTAL.get(), seal.m_32055_().m_41720_());
    }

    private ServerLevel marble() {
        // Looks up the server level of the mahoutsukai reality_marble dimension by its key.
        return game.server().m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                new ResourceLocation("mahoutsukai", "reality_marble")));
    }

    @Test
    void P8_realityMarbleReturnsToEntryPoint() {
        // This is the entry position and the yaw of 90 that the return must restore.
        run("/tp 20.5 64 20.5", "look 90 10");
        cast(10);
        assertEquals(marble(), player.m_9236_());
        // Clearing cooldowns lets the same spell be cast again at once.
        run("/isekaidebug nocooldown");
        // Entering stores the entry point and dimension in the player data.
        assertEquals(20.5, data().m_128459_("IsekaiMarbleX"));
        assertEquals("minecraft:overworld", data().m_128461_("IsekaiMarbleDim"));

        // Pressing the reality marble spell inside the marble exits it.
        String out = cast(10);
        assertTrue(out.contains("You have left the Reality Marble."), out);
        assertEquals(Level.f_46428_, player.m_9236_().m_46472_());
        assertEquals(new Vec3(20.5, 64, 20.5), player.m_20182_());
        assertEquals(90.0F, player.m_146908_());
        assertFalse(data().m_128441_("IsekaiMarbleX"));
    }

    @Test
    void P8_leavingOtherwiseFindsSafeSpotNearEntry() {
        // The entry spot is walled up (in the overworld) while the player is away.
        run("/tp 30.5 64 30.5", "/setblock 30 64 30 stone", "/setblock 30 65 30 stone");
        // The player enters the marble and is then moved straight to a far overworld spot without
        // the spell, the other way of leaving.
        player.m_8999_(marble(), 0.5, 80, 0.5, 0, 0);
        player.m_8999_(game.server().m_129783_(), 200.5, 64, 200.5, 0, 0);
        Vec3 pos = player.m_20182_();
        // The player is placed within 2 blocks of the walled-up entry at 30.5 64 30.5, not at
        // 200.5 64 200.5.
        assertTrue(pos.m_82554_(new Vec3(30.5, 64, 30.5)) <= 2.0, pos.toString());
        assertTrue(player.m_9236_().m_8055_(player.m_20183_()).m_60795_(), "not inside the block");
        assertFalse(data().m_128441_("IsekaiMarbleX"));
        // Removes the wall again for the tests that follow.
        run("/setblock 30 64 30 air", "/setblock 30 65 30 air");
    }

    @Test
    void P9_mysticCodeIsPassive() {
        run("/give Dev mahoutsukai:mystic_code");
        String out = run("use");
        // With no use output, the only thing using the code does is show the notice.
        assertFalse(out.contains("[use]"), out);
        assertTrue(out.contains("[actionbar] Mystic Codes work on their own: just hold one."), out);
        // The effects come from holding the code for 10 ticks.
        run("tick 10");
        assertTrue(player.m_21023_(MobEffects.f_19606_));
        assertTrue(player.m_21023_(MobEffects.f_19598_));

        // Invisibility costs 300 with 600 ticks of cooldown: the plain code takes 10% off the cost only.
        run("offhand");
        cast(13);
        // 300 less 10 percent is 270.
        assertEquals(100000 - 270, mana());
        long left = data().m_128454_("IsekaiSummonCooldown_13") - player.m_9236_().m_46467_();
        // The cooldown key holds an end tick; end minus now is 600 less any ticks already run, so
        // the full 600 shows the plain code leaves the cooldown uncut.
        assertTrue(left > 590 && left <= 600, "cooldown " + left);
    }

    @Test
    void P9_firstSorceryTierWinsAndCutsCooldown() {
        run("/give Dev mahoutsukai:mystic_code", "/give Dev mahoutsukai:mystic_code_first_sorcery");
        // Slot 1 holds the first sorcery code, and the first use shows the notice.
        run("select 1", "use");
        String out = run("use");
        // A second use right after it shows nothing.
        assertFalse(out.contains("just hold"), "notice throttled: " + out);
        run("tick 10");
        assertTrue(player.m_21023_(MobEffects.f_19600_));
        assertTrue(player.m_21023_(MobEffects.f_19596_));
        assertFalse(player.m_21023_(MobEffects.f_19598_));

        // Both codes held: first sorcery's 15% applies alone (not 25%), and its 10% cooldown cut.
        run("offhand", "select 0");
        cast(13);
        // 15 percent of 300 is 45, which leaves 255; both discounts added to 25 percent would have
        // left 225.
        assertEquals(100000 - 255, mana());
        long left = data().m_128454_("IsekaiSummonCooldown_13") - player.m_9236_().m_46467_();
        // 600 cut by 10 percent is 540.
        assertTrue(left > 530 && left <= 540, "cooldown " + left);
    }

    private int practice(int spellId) {
        // Each count is stored under the spell id written as a decimal string.
        return data().m_128469_("IsekaiScrollPractice").m_128451_(Integer.toString(spellId));
    }

    private void holding(String... ids) {
        // The inventory is cleared first, so only the listed items are held.
        player.m_150109_().m_6211_();
        for (String id : ids) {
            run("/give Dev " + id);
        }
    }

    @Test
    void P10_practiceCountsScrollsStaffGauntletAndKeys() {
        data().m_128379_("IsekaiAwakened", true);
        holding("mahouisekai:scroll_invisibility");
        String out = run("use");
        assertEquals(1, practice(13));
        assertTrue(out.contains("Practicing Invisibility: 1/30 casts"), out);

        holding("mahoutsukai:scroll_rho_aias");
        run("use");
        assertEquals(1, practice(2));

        holding("mahoutsukai:mystic_staff");
        // The staff counts one cast once use is held for 45 ticks.
        run("use hold 45");
        assertEquals(1, practice(7));

        holding("mahoutsukai:treasury_projection_gauntlet", "netherite_sword");
        run("use hold 10");
        assertEquals(1, practice(46));

        holding("mahoutsukai:proximity_projection_keys");
        // The zombie is summoned two blocks away so that the attack reaches it.
        run("/summon zombie 0.5 64 2.5", "attack");
        assertEquals(1, practice(53));
    }

    @Test
    void P10_spellLearnedAtThreshold() {
        // The threshold is read from the practice manager, so the test follows its setting.
        int required = SpellPracticeManager.getRequiredCasts(SpellRegistry.getSpell(13));
        data().m_128379_("IsekaiAwakened", true);
        data().m_128385_("IsekaiSpells", new int[] {0});
        CompoundTag practice = new CompoundTag();
        // The count is set two casts short of mastery.
        practice.m_128405_("13", required - 2);
        data().m_128365_("IsekaiScrollPractice", practice);
        // Three scrolls cover the three uses below.
        holding("mahouisekai:scroll_invisibility 3");

        run("use");
        assertEquals(required - 1, practice(13));
        assertFalse(SpellPracticeManager.isPracticed(player, 13));
        String out = run("use");
        assertTrue(out.contains("You have mastered Invisibility and can now cast it without a scroll!"), out);
        assertTrue(SpellPracticeManager.isPracticed(player, 13));
        assertTrue(Arrays.stream(data().m_128465_("IsekaiSpells")).anyMatch(id -> id == 13));
        // Mastering the spell removes its counter entry.
        assertFalse(data().m_128469_("IsekaiScrollPractice").m_128441_("13"));
        var adv = game.server().m_129889_().m_136041_(new ResourceLocation("mahouisekai:silent_casting"));
        assertTrue(player.m_8960_().m_135996_(adv).m_8193_());

        // Once learned, further casts no longer count.
        run("use");
        // A third use does not create the entry again.
        assertFalse(data().m_128469_("IsekaiScrollPractice").m_128441_("13"));
    }
}
