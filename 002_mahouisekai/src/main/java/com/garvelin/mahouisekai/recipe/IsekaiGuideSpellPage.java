/*
 * A guide page for an Isekai scroll that shortens the inherited title and adds the spell's
 * required level to the description.
 */
package com.garvelin.mahouisekai.recipe;

import net.minecraft.network.chat.Component;

import stepsword.mahoutsukai.item.guide.SpellPage;
import stepsword.mahoutsukai.util.UnorderedList;

public final class IsekaiGuideSpellPage extends SpellPage {
    private final int requiredLevel;

    public IsekaiGuideSpellPage(String nameKey, UnorderedList recipe,
                                String descriptionKey, int requiredLevel) {
        super(nameKey, recipe, descriptionKey);
        // Negative levels are stored as 0.
        this.requiredLevel = Math.max(0, requiredLevel);
    }

    @Override
    public String getTitle() {
        String baseTitle = super.getTitle();
        // Example: "Scroll: Ember [II]" is cut at '[' to "Scroll: Ember", then after the colon to
        // "Ember"; a colon at the very end, as in "Ember:", is left in place.
        int modifierStart = baseTitle.indexOf('[');
        if (modifierStart >= 0) {
            baseTitle = baseTitle.substring(0, modifierStart).trim();
        }

        int separator = baseTitle.indexOf(':');
        if (separator >= 0 && separator + 1 < baseTitle.length()) {
            baseTitle = baseTitle.substring(separator + 1).trim();
        }
        return baseTitle;
    }

    @Override
    public String getDescription() {
        return super.getDescription() + "\n\n" + Component.m_237110_(
                "guide.mahouisekai.required_level",
                requiredLevel
        ).getString();
    }
}
