/*
 * Rebuilds the guidebook's page list at the end of createPages. It drops the contents pages at the
 * front and replaces spell pages for the registry's custom recipes with IsekaiGuideSpellPage
 * entries. It then appends a fixed series of info pages and generates fresh contents pages for the
 * resulting list. The method rewrites both the shadowed pages list and contentsCount. The
 * stripping loop depends on contentsCount naming exactly how many leading pages are contents
 * pages.
 */
package com.garvelin.mahouisekai.mixin;

import com.garvelin.mahouisekai.recipe.IsekaiGuideSpellPage;
import com.garvelin.mahouisekai.recipe.IsekaiMahoujinRecipeRegistry;

import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import stepsword.mahoutsukai.item.guide.ContentsPage;
import stepsword.mahoutsukai.item.guide.GuidebookInstance;
import stepsword.mahoutsukai.item.guide.InfoPage;
import stepsword.mahoutsukai.item.guide.Page;
import stepsword.mahoutsukai.item.guide.SpellPage;

@Mixin(value = GuidebookInstance.class, remap = false)
public abstract class MixinGuidebookInstance {
    /**
     * Each contents page covers at most 28 entries of the page list.
     */
    private static final int ENTRIES_PER_CONTENTS_PAGE = 28;

    @Shadow
    private ArrayList<Page> pages;

    @Shadow
    private int contentsCount;

    @Inject(
        method = "createPages",
        at = @At("TAIL"),
        remap = false
    )
    private void mahouisekai$replaceRecipesAndAddPages(CallbackInfo ci) {
        // Removes the leading contentsCount pages. The isEmpty check stops early if the list is
        // shorter than the count, instead of removing from an empty list.
        for (int i = 0; i < contentsCount && !pages.isEmpty(); i++) {
            pages.remove(0);
        }

        // Removes original spell pages whose recipe the registry reports as custom, before the
        // registry's own definitions are appended.
        pages.removeIf(page -> page instanceof SpellPage spellPage
            && IsekaiMahoujinRecipeRegistry.isCustomRecipe(spellPage.getRecipe()));

        // Pages follow the registry's iteration order. Each one carries its name key, catalysts,
        // description key and required level.
        for (IsekaiMahoujinRecipeRegistry.RecipeDefinition recipe : IsekaiMahoujinRecipeRegistry.getRecipes()) {
            pages.add(new IsekaiGuideSpellPage(recipe.nameKey(), recipe.catalysts(), recipe.descriptionKey(),
                recipe.requiredLevel()));
        }

        // Info pages are appended in this fixed order, after every page already in the list. Each
        // has a name key, a description key and an empty third argument.
        pages.add(new InfoPage(
            "guide.mahouisekai.rebirth_seal.name",
            "guide.mahouisekai.rebirth_seal.desc",
            ""
        ));
        pages.add(new InfoPage(
            "guide.mahouisekai.rebirth_seal_cost.name",
            "guide.mahouisekai.rebirth_seal_cost.desc",
            ""
        ));
        pages.add(new InfoPage(
            "guide.mahouisekai.rebirth_ritual.name",
            "guide.mahouisekai.rebirth_ritual.desc",
            ""
        ));
        pages.add(new InfoPage(
            "guide.mahouisekai.rebirth_activation.name",
            "guide.mahouisekai.rebirth_activation.desc",
            ""
        ));
        pages.add(new InfoPage(
            "guide.mahouisekai.rebirth_result.name",
            "guide.mahouisekai.rebirth_result.desc",
            ""
        ));
        pages.add(new InfoPage(
            "guide.mahouisekai.crushed_seal.name",
            "guide.mahouisekai.crushed_seal.desc",
            ""
        ));
        pages.add(new InfoPage(
            "guide.mahouisekai.scroll_mastery.name",
            "guide.mahouisekai.scroll_mastery.desc",
            ""
        ));
        pages.add(new InfoPage(
            "guide.mahouisekai.scroll_mastery_progress.name",
            "guide.mahouisekai.scroll_mastery_progress.desc",
            ""
        ));
        pages.add(new InfoPage(
            "guide.mahouisekai.scroll_mastery_result.name",
            "guide.mahouisekai.scroll_mastery_result.desc",
            ""
        ));
        pages.add(new InfoPage(
            "guide.mahouisekai.grimoire.name",
            "guide.mahouisekai.grimoire.desc",
            ""
        ));
        pages.add(new InfoPage(
            "guide.mahouisekai.grimoire_loadout.name",
            "guide.mahouisekai.grimoire_loadout.desc",
            ""
        ));
        pages.add(new InfoPage(
            "guide.mahouisekai.grimoire_navigation.name",
            "guide.mahouisekai.grimoire_navigation.desc",
            ""
        ));
        pages.add(new InfoPage(
            "guide.mahouisekai.unbound_magic.name",
            "guide.mahouisekai.unbound_magic.desc",
            ""
        ));
        pages.add(new InfoPage(
            "guide.mahouisekai.mana_mending_info.name",
            "guide.mahouisekai.mana_mending_info.desc",
            ""
        ));
        pages.add(new InfoPage(
            "guide.mahouisekai.recall_info.name",
            "guide.mahouisekai.recall_info.desc",
            ""
        ));
        pages.add(new InfoPage(
            "guide.mahouisekai.mana_shield_info.name",
            "guide.mahouisekai.mana_shield_info.desc",
            ""
        ));
        pages.add(new InfoPage(
            "guide.mahouisekai.fortune_gift_info.name",
            "guide.mahouisekai.fortune_gift_info.desc",
            ""
        ));
        pages.add(new InfoPage(
            "guide.mahouisekai.vampiric_touch_info.name",
            "guide.mahouisekai.vampiric_touch_info.desc",
            ""
        ));
        pages.add(new InfoPage(
            "guide.mahouisekai.self_sacrifice_info.name",
            "guide.mahouisekai.self_sacrifice_info.desc",
            ""
        ));
        pages.add(new InfoPage(
            "guide.mahouisekai.shadow_monarch_info.name",
            "guide.mahouisekai.shadow_monarch_info.desc",
            ""
        ));
        pages.add(new InfoPage(
            "guide.mahouisekai.shadow_modes_info.name",
            "guide.mahouisekai.shadow_modes_info.desc",
            ""
        ));

        // The ranges are taken over the list before any contents page is inserted. With 60 pages
        // this yields [0,28), [28,56) and [56,60), so three contents pages.
        List<ContentsPage> contents = new ArrayList<>();
        for (int start = 0; start < pages.size(); start += ENTRIES_PER_CONTENTS_PAGE) {
            contents.add(new ContentsPage(pages, start, Math.min(start + ENTRIES_PER_CONTENTS_PAGE, pages.size())));
        }

        // Inserting at index 0 from the last contents page backwards leaves them in forward order
        // at the head. In the 60-page example the list becomes the three contents pages followed
        // by the 60 others.
        for (int i = contents.size() - 1; i >= 0; i--) {
            pages.add(0, contents.get(i));
        }
        // Set equal to the number of prepended pages, which is what the stripping loop at the top
        // relies on.
        contentsCount = contents.size();
    }
}
