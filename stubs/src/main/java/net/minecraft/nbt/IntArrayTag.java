// Stand-in for Minecraft 1.20.1: IntArrayTag, written from the mod's calls.
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * Wraps the caller's int array without copying it; the deep copy clones it, and equality compares
 * contents.
 */
public class IntArrayTag implements Tag {
    private final int[] value;

    public IntArrayTag(int[] value) {
        this.value = value;
    }

    public int[] value() {
        return value;
    }

    @Override
    public Tag m_6426_() {
        return new IntArrayTag(value.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntArrayTag t && Arrays.equals(t.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[I;");
        for (int i = 0; i < value.length; i++) {
            sb.append(i == 0 ? "" : ",").append(value[i]);
        }
        return sb.append(']').toString();
    }
}
