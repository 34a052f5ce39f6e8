// Stand-in for Minecraft 1.20.1: Font, written from the mod's calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Fixed-width text metrics: every visible character is 6 px wide, a line is 9 px high. A
 * section sign and the character after it (a formatting code) take no width.
 */
public class Font {
    public static final int CHAR_WIDTH = 6;
    /** lineHeight */
    public final int f_92710_ = 9;

    /** width of a component's text */
    public int m_92852_(Component text) {
        return m_92895_(text.getString());
    }

    /** width of a string */
    public int m_92895_(String text) {
        if (text == null) return 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) {
                i++;
            } else {
                width += CHAR_WIDTH;
            }
        }
        return width;
    }

    /** plainSubstrByWidth: the longest start of text that fits in maxWidth */
    public String m_92834_(String text, int maxWidth) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) {
                i++;
                continue;
            }
            width += CHAR_WIDTH;
            if (width > maxWidth) return text.substring(0, i);
        }
        return text;
    }

    /** split: word-wraps the text into lines no wider than maxWidth (a too-long word is cut). */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            for (String line : wrap(paragraph, Math.max(CHAR_WIDTH, maxWidth))) {
                lines.add(FormattedCharSequence.of(line));
            }
        }
        return lines;
    }

    private List<String> wrap(String paragraph, int maxWidth) {
        List<String> lines = new ArrayList<>();
        String rest = paragraph;
        while (m_92895_(rest) > maxWidth) {
            String head = m_92834_(rest, maxWidth);
            int cut = head.lastIndexOf(' ');
            if (cut > 0 && rest.charAt(head.length()) != ' ') {
                head = head.substring(0, cut);
            }
            lines.add(head.stripTrailing());
            rest = rest.substring(head.length()).stripLeading();
        }
        lines.add(rest);
        return lines;
    }
}
