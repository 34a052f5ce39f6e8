// Stand-in for Mahou Tsukai: guidebook Page, written from the mod's calls.
package stepsword.mahoutsukai.item.guide;

import net.minecraft.network.chat.Component;

/** One page of the guidebook; title and description are translated text. */
public abstract class Page {
    public abstract String getTitle();

    public abstract String getDescription();

    protected static String translate(String key) {
        return key == null || key.isEmpty() ? "" : Component.m_237115_(key).getString();
    }
}
