/*
 * Drives the shared player through console lines such as give, use, useon and tick. It checks the
 * mod's scrolls, seal, scroll circle, creative tab and guidebook pages. It also checks MT
 * behaviour the mod changes: the mana cap, a circle recipe's school and scroll and staff mana
 * costs. Results are read from inventory counts, stored mana, position, health and data tags.
 * Every test starts from the base class's reset, so 100000 mana and an empty inventory underlie
 * each number below.
 */
package com.garvelin.mahouisekai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stepsword.mahoutsukai.block.spells.MahoujinRecipeRegistrar.POWDERED_EMERALD;
import static stepsword.mahoutsukai.block.spells.MahoujinRecipeRegistrar.POWDERED_EYE;
import static stepsword.mahoutsukai.block.spells.MahoujinRecipeRegistrar.POWDERED_GOLD;
import static stepsword.mahoutsukai.block.spells.MahoujinRecipeRegistrar.POWDERED_IRON;
import static stepsword.mahoutsukai.block.spells.MahoujinRecipeRegistrar.POWDERED_QUARTZ;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.garvelin.mahouisekai.block.registry.ModBlocks;
import com.garvelin.mahouisekai.item.SealOfRebirthItem;
import com.garvelin.mahouisekai.item.registry.ModCreativeTabs;
import com.garvelin.mahouisekai.item.registry.ModItems;
import com.garvelin.mahouisekai.recipe.IsekaiGuideSpellPage;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

import stepsword.mahoutsukai.block.spells.Mahoujin;
import stepsword.mahoutsukai.block.spells.MahoujinRecipeRegistrar;
import stepsword.mahoutsukai.config.MTConfig;
import stepsword.mahoutsukai.creativetabs.ModTabs;
import stepsword.mahoutsukai.item.guide.ContentsPage;
import stepsword.mahoutsukai.item.guide.GuidebookInstance;
import stepsword.mahoutsukai.item.guide.Page;
import stepsword.mahoutsukai.item.guide.SpellPage;
import stepsword.mahoutsukai.tile.SingleUseMahoujinTileEntity;
import stepsword.mahoutsukai.util.Utils;

/** The mod's items and blocks, and the MT classes its mixins change. */
class ItemsAndBlocksTest extends IsekaiTestBase {

    /**
     * Sums stack sizes over every slot whose item's registry id equals itemId, so stacks split
     * across slots count together.
     */
    private int count(String itemId) {
        int n = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (itemId.equals(String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_())))) n += stack.m_41613_();
        }
        return n;
    }

    @Test
    void I1_clickScrollCastsAndIsUsedUp() {
        run("/give Dev mahouisekai:scroll_invisibility 3");
        // With only 100 mana the cast fails: no effect, no scroll used, no mana taken.
        Utils.getPlayerMahou(player).setStoredMana(100);
        run("use");
        assertFalse(player.m_21023_(MobEffects.f_19609_));
        assertEquals(3, count("mahouisekai:scroll_invisibility"));
        assertEquals(100, mana());
        Utils.getPlayerMahou(player).setStoredMana(100000);
        run("use");
        assertTrue(player.m_21023_(MobEffects.f_19609_));
        assertEquals(2, count("mahouisekai:scroll_invisibility"));
        // The cast costs 300 mana and one scroll, and scroll practice is counted under the spell
        // id "13".
        assertEquals(100000 - 300, mana());
        assertEquals(1, data().m_128469_("IsekaiScrollPractice").m_128451_("13"));
        // Neither a summon cooldown nor the cast-from-scroll tag stays behind after the cast.
        assertFalse(data().m_128441_("IsekaiSummonCooldown_13"));
        assertFalse(data().m_128441_("IsekaiCastFromScroll"));
        // In creative, after the effects are cleared, the scroll casts again yet the count stays
        // at 2.
        run("/gamemode creative", "/effect clear", "use");
        assertTrue(player.m_21023_(MobEffects.f_19609_));
        assertEquals(2, count("mahouisekai:scroll_invisibility"));
    }

    @Test
    void I1_releaseScrollCastsOnlyWhenCharged() {
        run("/give Dev mahouisekai:scroll_spatial_shift", "look 0 30");
        // A quick press and release is refused with that message, keeps the scroll and leaves z at
        // its starting 0.5.
        assertTrue(run("use", "use release").contains("Not fully charged. Hold the scroll longer."));
        assertEquals(1, count("mahouisekai:scroll_spatial_shift"));
        assertEquals(0.5, player.m_20189_(), 1e-6);
        run("use hold 25");
        // Held 25 ticks, the cast moves the player from z 0.5 to 2.5, two blocks along the +z the
        // player faces.
        assertEquals(2.5, player.m_20189_(), 1e-6);
        assertEquals(0, count("mahouisekai:scroll_spatial_shift"));
        assertEquals(100000 - 500, mana());
    }

    @Test
    void I1_holdScrollRunsWhileHeld() {
        // Starting at health 10 leaves room to heal; 25 ticks held bring it to 13.
        player.m_21153_(10);
        run("/give Dev mahouisekai:scroll_rejuvenation_aura");
        run("use hold 25");
        assertEquals(13, player.m_21223_());
        assertEquals(100000 - 300, mana());
        assertEquals(0, count("mahouisekai:scroll_rejuvenation_aura"));
        assertEquals(1, data().m_128469_("IsekaiScrollPractice").m_128451_("35"));
        run("tick 40"); // the aura ended with the release
        assertEquals(13, player.m_21223_());
        assertEquals(100000 - 300, mana());
    }

    @Test
    void I2_sealOfRebirth() {
        run("/give Dev mahouisekai:seal_of_rebirth");
        // Used alone, outside a ritual, the seal refuses and stays in the inventory.
        assertTrue(run("use").contains("[actionbar] This seal works only in a ritual on a magic circle."));
        assertEquals(1, count("mahouisekai:seal_of_rebirth"));
        Item seal = ModItems.SEAL_OF_REBIRTH.get();
        assertEquals(List.of("Unbound seal", "Ritual cost: 10000 mana",
                "Arm it on one circle, then start the ritual from another", "Crafted on a magic circle with a spell cloth"), tooltip(new ItemStack(seal)));
        // A rank-3 creative variant names its target title but, unlike a seal made for a player,
        // states no fixed level.
        assertEquals("Ascends to: Adept Mage", tooltip(SealOfRebirthItem.createCreativeVariant(3, seal)).get(0));
        assertEquals("Required level depends on your ascensions", tooltip(SealOfRebirthItem.createCreativeVariant(3, seal)).get(1));
        data().m_128405_("IsekaiAscensions", 2);
        data().m_128359_("IsekaiTitle", "title.mahouisekai.hero");
        // createFor reads the player's ascension count and title, here 2 and hero, and the tooltip
        // then gives a fixed required level.
        List<String> own = tooltip(SealOfRebirthItem.createFor(player, seal));
        assertEquals(List.of("Ascends to: Hero", "Requires level 70"), own.subList(0, 2));
        // colour: layer 0 is the rank's colour (pulsing in brightness), other layers white
        int[] bases = {0x9AA3B3, 0xF2F7FF, 0x39FF79, 0x4B7DFF, 0x00D9F2, 0xFF4242, 0xB94CFF, 0xFF3FCE};
        // For each of the eight ranks, layer 1 must be exactly white and layer 0 the rank's base
        // scaled by one brightness factor.
        for (int rank = 0; rank < 8; rank++) {
            ItemStack stack = SealOfRebirthItem.createCreativeVariant(rank, seal);
            assertEquals(0xFFFFFF, game.minecraft().itemColor(stack, 1));
            assertScaled(bases[rank], game.minecraft().itemColor(stack, 0));
        }
        // A seal made without a rank has its own base colour on layer 0.
        assertScaled(0xFFB300, game.minecraft().itemColor(new ItemStack(seal), 0));
        run("/give Dev mahouisekai:crushed_rebirth_crystal 20");
        assertEquals(20, count("mahouisekai:crushed_rebirth_crystal"));
        // The 20 crystals fill slot 1 with 16 and put the other 4 in a further slot, which count
        // sums back to 20.
        assertEquals(16, player.m_150109_().m_8020_(1).m_41613_()); // slot 0 holds the seal
    }

    private List<String> tooltip(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        // Passes the player's level and the flag f_256752_, then maps each line to plain text.
        stack.m_41720_().m_7373_(stack, player.m_9236_(), lines, TooltipFlag.f_256752_);
        return lines.stream().map(Component::getString).toList();
    }

    /** color is base with each channel scaled by one factor between 0.55 and 1. */
    private static void assertScaled(int base, int color) {
        // Shifts 16, 8 and 0 pick the red, green and blue bytes of a packed RGB int.
        int[] shifts = {16, 8, 0};
        int brightest = 0;
        // The factor is read from the brightest base channel, where rounding matters least and the
        // channel is never zero; ties keep the channel already chosen.
        for (int s : shifts) if ((base >> s & 0xFF) > (base >> brightest & 0xFF)) brightest = s;
        // Example: a base with red 200 and green 100 and a colour with red 150 give factor 0.75,
        // so the colour's green must be 75 within 2.
        double factor = (color >> brightest & 0xFF) / (double) (base >> brightest & 0xFF);
        // 0.54 rather than 0.55 leaves room for rounding in the 8-bit channels.
        assertTrue(factor >= 0.54 && factor <= 1.0, Integer.toHexString(color));
        for (int s : shifts) {
            assertEquals((base >> s & 0xFF) * factor, color >> s & 0xFF, 2.0, Integer.toHexString(base) + " -> " + Integer.toHexString(color));
        }
    }

    @Test
    void I3_scrollCircleFromCustomCatalysts() {
        BlockPos at = new BlockPos(0, 64, 0);
        // One powdered eye, two powdered iron and a spell cloth are dropped on a plain circle
        // while looking straight down; useon turns it into the mod's scroll circle.
        run("/setblock 0 64 0 mahoutsukai:mahoujin", "look 0 90", "/give Dev mahoutsukai:powdered_eye", "drop",
                "/give Dev mahoutsukai:powdered_iron 2", "drop", "drop", "/give Dev mahoutsukai:spell_cloth", "drop",
                "useon 0 64 0");
        assertEquals(ModBlocks.ISEKAI_SCROLL_MAHOUJIN.get(), player.m_9236_().m_8055_(at).m_60734_());
        // MT's getClassOfSpell answered the recipe's school (MT alone knows no school for it)
        assertEquals("mahoutsukai_mystic_eyes", ((SingleUseMahoujinTileEntity) player.m_9236_().m_7702_(at)).getSpellClass());
        // A second use and 5 ticks finish the circle: the block is gone and one invisibility
        // scroll is in the inventory.
        run("useon 0 64 0", "tick 5");
        assertTrue(player.m_9236_().m_8055_(at).m_60795_());
        assertEquals(1, count("mahouisekai:scroll_invisibility"));
        // aliases share a school; MT's own recipes keep theirs
        assertEquals("mahoutsukai_familiar", Mahoujin.getClassOfSpell(MahoujinRecipeRegistrar.makeRecipe(
                POWDERED_QUARTZ, POWDERED_IRON, POWDERED_EMERALD)));
        assertEquals("mahoutsukai_mystic_eyes", Mahoujin.getClassOfSpell(MahoujinRecipeRegistrar.makeRecipe(
                POWDERED_EYE, POWDERED_EYE, POWDERED_EYE)));
        assertEquals("mahoutsukai_secret", Mahoujin.getClassOfSpell(MahoujinRecipeRegistrar.makeRecipe(
                POWDERED_EYE, POWDERED_EYE, POWDERED_GOLD)));
    }

    @Test
    void I4_creativeTabListsSealsCrystalAndScrolls() {
        CreativeModeTab tab = ModCreativeTabs.ISEKAI_TAB.get();
        assertEquals("Mahou Isekai", tab.m_40786_().getString());
        assertEquals(List.of(ModTabs.MAHOU_TAB.getKey()), tab.getTabsBefore());
        // The tab's icon is a seal of rank 7.
        assertEquals(7, tab.m_40787_().m_41783_().m_128451_(SealOfRebirthItem.FROM_RANK_TAG));
        List<ItemStack> items = new ArrayList<>(tab.m_260957_());
        // The first eight entries are seals of ranks 0 to 7 in order.
        for (int rank = 0; rank < 8; rank++) {
            assertEquals(rank, items.get(rank).m_41783_().m_128451_(SealOfRebirthItem.FROM_RANK_TAG));
        }
        Set<ResourceLocation> listed = new HashSet<>();
        items.subList(8, items.size()).forEach(stack -> listed.add(ForgeRegistries.ITEMS.getKey(stack.m_41720_())));
        Set<ResourceLocation> expected = new HashSet<>();
        // Every later entry is a registered mahouisekai item other than the seal, each listed
        // once: 29 of them, 37 entries in all.
        ForgeRegistries.ITEMS.getKeys().stream().filter(id -> id.m_135827_().equals("mahouisekai")
                && !id.m_135815_().equals("seal_of_rebirth")).forEach(expected::add);
        assertEquals(29, expected.size());
        assertEquals(expected, listed);
        assertEquals(8 + 29, items.size());
    }

    @Test
    void I5_guidebookGetsTheModsPages() {
        GuidebookInstance book = new GuidebookInstance();
        List<Page> pages = book.getPages();
        // The book starts with two contents pages; the third is an ordinary page.
        assertEquals(2, book.getContentsCount());
        assertTrue(pages.get(0) instanceof ContentsPage && pages.get(1) instanceof ContentsPage);
        assertFalse(pages.get(2) instanceof ContentsPage);
        List<String> titles = pages.stream().map(Page::getTitle).toList();
        // MT's page for the mod's circle block is replaced by one page per recipe
        assertEquals(1, pages.stream().filter(p -> p instanceof SpellPage && !(p instanceof IsekaiGuideSpellPage)).count());
        // 28 pages, one per recipe of the mod's circle block.
        assertEquals(28, pages.stream().filter(p -> p instanceof IsekaiGuideSpellPage).count());
        Page invisibility = pages.get(titles.indexOf("Scroll of Invisibility"));
        // A recipe page's description ends with the spell's required level.
        assertEquals("Makes you invisible for 10 seconds.\n\nRequired level: 20", invisibility.getDescription());
        assertEquals("Works while held: grants Resistance and Haste and cuts spell mana costs by 10 percent."
                + " It can no longer be used with right-click.", pages.get(titles.indexOf("Mystic Code")).getDescription());
        assertEquals("Works while held: grants Resistance, Strength and Speed, cuts spell mana costs by 15 percent"
                + " and cooldowns by 10 percent. It can no longer be used with right-click.",
                pages.get(titles.indexOf("Mystic Code: First Sorcery")).getDescription());
        assertEquals("Shadow Modes", titles.get(titles.size() - 1));
        List<String> second = ((ContentsPage) pages.get(1)).getEntries();
        // By count, the second contents page has one entry per page that is neither a contents
        // page nor a recipe page, and ends with the last page.
        assertEquals(pages.size() - 2 - 28, second.size());
        assertEquals("Shadow Modes", second.get(second.size() - 1));
    }

    @Test
    void I6_manaCapRaisedAfterConfigBake() {
        // After the bake a maximum of 300000 is kept, so the cap now sits at or above 300000.
        MTConfig.bakeConfigServer();
        Utils.getPlayerMahou(player).setMaxMana(300000);
        assertEquals(300000, Utils.getPlayerMahou(player).getMaxMana());
    }

    @Test
    void I7_mtScrollPaysDiscountedCostOrNothingInCreative() {
        run("/give Dev mahoutsukai:mystic_code", "offhand", "/give Dev mahoutsukai:scroll_rho_aias 3");
        run("use");
        assertEquals(100000 - 180, mana()); // 200 less the mystic code's 10%
        assertEquals(2, count("mahoutsukai:scroll_rho_aias"));
        Utils.getPlayerMahou(player).setStoredMana(150);
        // With 150 mana, below the 180 needed, the scroll refuses and neither mana nor scrolls
        // change.
        assertTrue(run("use").contains("Not enough mana (180 needed)."));
        assertEquals(150, mana());
        assertEquals(2, count("mahoutsukai:scroll_rho_aias"));
        run("/gamemode creative", "use");
        // In creative the same 150 mana casts without a charge.
        assertEquals(150, mana());
    }

    @Test
    void I7_creativeDrainsNothing() {
        run("/give Dev mahoutsukai:spatial_disorientation_staff", "look 0 30", "use hold 45");
        // Held 45 ticks, charges fall at ticks 0, 20 and 40: three charges of 20.
        assertEquals(100000 - 3 * 20, mana()); // MT's staff drains 20 a second, from the first tick
        run("/gamemode creative", "use hold 45");
        // Holding just as long in creative leaves mana at 99940.
        assertEquals(100000 - 3 * 20, mana());
    }
}
