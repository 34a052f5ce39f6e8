// Stand-in for Minecraft 1.20.1: MutableComponent, written from the mod's calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.LiteralContents;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private final List<ChatFormatting> formats = new ArrayList<>();

    public MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    @Override
    public ComponentContents m_214077_() {
        return contents;
    }

    @Override
    public List<Component> m_7360_() {
        return siblings;
    }

    @Override
    public List<ChatFormatting> formats() {
        return formats;
    }

    /** append */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** append a literal text */
    public MutableComponent m_130946_(String text) {
        return m_7220_(Component.m_237113_(text));
    }

    /** withStyle */
    public MutableComponent m_130940_(ChatFormatting format) {
        formats.add(format);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Formats compare as an ordered list, so the same two formats applied in the other order
        // give unequal components, unlike the game's merged style.
        return o instanceof MutableComponent m && m.contents.equals(contents) && m.siblings.equals(siblings)
                && m.formats.equals(formats);
    }

    @Override
    public int hashCode() {
        return contents.hashCode() * 31 + siblings.hashCode();
    }

    @Override
    public String toString() {
        return getString();
    }
}
