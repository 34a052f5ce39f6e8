// Stand-in for Minecraft 1.20.1: ByteTag, written from the mod's calls.
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    private final byte value;

    public ByteTag(byte value) {
        this.value = value;
    }

    @Override
    public Number number() {
        return value;
    }

    @Override
    public String toString() {
        return value + "b";
    }
}
