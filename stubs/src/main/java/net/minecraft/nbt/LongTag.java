// Stand-in for Minecraft 1.20.1: LongTag, written from the mod's calls.
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    private final long value;

    public LongTag(long value) {
        this.value = value;
    }

    @Override
    public Number number() {
        return value;
    }

    @Override
    public String toString() {
        return value + "L";
    }
}
