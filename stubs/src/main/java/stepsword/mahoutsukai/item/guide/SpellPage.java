// Stand-in for Mahou Tsukai: guidebook SpellPage, written from the mod's calls.
package stepsword.mahoutsukai.item.guide;

import stepsword.mahoutsukai.util.UnorderedList;

public class SpellPage extends Page {
    private final String nameLang;
    private final UnorderedList recipe;
    private final String descLang;

    public SpellPage(String nameLang, UnorderedList recipe, String descLang) {
        this.nameLang = nameLang;
        this.recipe = recipe;
        this.descLang = descLang;
    }

    @Override
    public String getTitle() {
        return translate(nameLang);
    }

    @Override
    public String getDescription() {
        return translate(descLang);
    }

    public UnorderedList getRecipe() {
        return recipe;
    }
}
