// Stand-in for Mahou Tsukai: guidebook ContentsPage, written from the mod's calls.
package stepsword.mahoutsukai.item.guide;

import java.util.ArrayList;
import java.util.List;

/** Lists the titles of pages[start, end) of the book. */
public class ContentsPage extends Page {
    private final ArrayList<Page> pages;
    private final int start;
    private final int end;

    public ContentsPage(ArrayList<Page> pages, int start, int end) {
        this.pages = pages;
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    /** The titles listed: entries start..end-1 of the book's non-contents pages, read when asked. */
    public List<String> getEntries() {
        List<Page> entries = new ArrayList<>();
        for (Page page : pages) {
            if (!(page instanceof ContentsPage)) entries.add(page);
        }
        List<String> titles = new ArrayList<>();
        for (Page page : entries.subList(Math.min(start, entries.size()), Math.min(end, entries.size()))) {
            titles.add(page.getTitle());
        }
        return titles;
    }

    @Override
    public String getTitle() {
        return translate("mahoutsukai.book.contents");
    }

    @Override
    public String getDescription() {
        return String.join("\n", getEntries());
    }
}
