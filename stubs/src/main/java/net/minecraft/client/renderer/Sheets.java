// Stand-in for Minecraft 1.20.1: Sheets, written from the mod's calls.
package net.minecraft.client.renderer;

public class Sheets {
    private static final RenderType TRANSLUCENT_SHEET = new RenderType("sheet_translucent", null) { };

    /** the translucent item/block sheet layer */
    public static RenderType m_110791_() {
        return TRANSLUCENT_SHEET;
    }
}
