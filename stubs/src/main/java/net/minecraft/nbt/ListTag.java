// Stand-in for Minecraft 1.20.1: ListTag, written from the mod's calls.
package net.minecraft.nbt;

import java.util.ArrayList;

/** A list of tags. */
public class ListTag extends ArrayList<Tag> implements Tag {
    @Override
    public Tag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag t : this) {
            copy.add(t.m_6426_());
        }
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < size(); i++) {
            sb.append(i == 0 ? "" : ",").append(get(i));
        }
        return sb.append(']').toString();
    }
}
