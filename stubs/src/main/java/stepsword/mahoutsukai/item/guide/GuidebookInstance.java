// Stand-in for Mahou Tsukai: GuidebookInstance, written from the mod's calls.
package stepsword.mahoutsukai.item.guide;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stepsword.mahoutsukai.block.BlockBase;
import stepsword.mahoutsukai.block.spells.MahoujinRecipeRegistrar;
import stepsword.mahoutsukai.util.UnorderedList;

/** The pages of MT's guidebook: contents pages first, then info pages and one page per circle recipe. */
public class GuidebookInstance {
    private static final int ENTRIES_PER_CONTENTS_PAGE = 28;

    private ArrayList<Page> pages = new ArrayList<>();
    private int contentsCount;

    public GuidebookInstance() {
        createPages();
    }

    public void createPages() {
        pages = new ArrayList<>();
        pages.add(new InfoPage("mahoutsukai.book.intro.name", "mahoutsukai.book.intro.desc", ""));
        pages.add(new InfoPage("mahoutsukai.book.mahoujin.name", "mahoutsukai.book.mahoujin.desc", ""));
        pages.add(new InfoPage("mahoutsukai.book.mystic_code.name", "mahoutsukai.book.mystic_code.desc", ""));
        pages.add(new InfoPage("mahoutsukai.book.mystic_code_first_sorcery.name",
                "mahoutsukai.book.mystic_code_first_sorcery.desc", ""));
        for (Map.Entry<UnorderedList, BlockBase> recipe : MahoujinRecipeRegistrar.recipes.entrySet()) {
            String name = recipe.getValue().getName();
            pages.add(new SpellPage("block.mahoutsukai." + name, recipe.getKey(), "mahoutsukai.book." + name + ".desc"));
        }
        List<ContentsPage> contents = new ArrayList<>();
        for (int start = 0; start < pages.size(); start += ENTRIES_PER_CONTENTS_PAGE) {
            contents.add(new ContentsPage(pages, start, Math.min(start + ENTRIES_PER_CONTENTS_PAGE, pages.size())));
        }
        pages.addAll(0, contents);
        contentsCount = contents.size();
    }

    public ArrayList<Page> getPages() {
        return pages;
    }

    public int getContentsCount() {
        return contentsCount;
    }
}
