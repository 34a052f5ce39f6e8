// Stand-in for Minecraft 1.20.1: FormattedCharSequence, written from the mod's calls.
package net.minecraft.util;

/** One laid-out line of text (Font splits components into these; GuiGraphics draws them). */
public interface FormattedCharSequence {
    /** The plain text of the line. */
    String text();

    static FormattedCharSequence of(String text) {
        return () -> text;
    }
}
