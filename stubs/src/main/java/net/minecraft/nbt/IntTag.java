// Stand-in for Minecraft 1.20.1: IntTag, written from the mod's calls.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    private final int value;

    public IntTag(int value) {
        this.value = value;
    }

    @Override
    public Number number() {
        return value;
    }

    @Override
    public String toString() {
        return value + "";
    }
}
