// Stand-in for Mahou Tsukai: guidebook InfoPage, written from the mod's calls.
package stepsword.mahoutsukai.item.guide;

public class InfoPage extends Page {
    String pageTitleLang;
    String pageDescLang;
    String pageImage;

    public InfoPage(String pageTitleLang, String pageDescLang, String pageImage) {
        this.pageTitleLang = pageTitleLang;
        this.pageDescLang = pageDescLang;
        this.pageImage = pageImage;
    }

    @Override
    public String getTitle() {
        return translate(pageTitleLang);
    }

    @Override
    public String getDescription() {
        return translate(pageDescLang);
    }

    public String getImage() {
        return pageImage;
    }
}
