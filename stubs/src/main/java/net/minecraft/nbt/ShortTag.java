// Stand-in for Minecraft 1.20.1: ShortTag, written from the mod's calls.
package net.minecraft.nbt;

public class ShortTag extends NumericTag {
    private final short value;

    public ShortTag(short value) {
        this.value = value;
    }

    @Override
    public Number number() {
        return value;
    }

    @Override
    public String toString() {
        return value + "s";
    }
}
