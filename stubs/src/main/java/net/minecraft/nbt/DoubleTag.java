// Stand-in for Minecraft 1.20.1: DoubleTag, written from the mod's calls.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    private final double value;

    public DoubleTag(double value) {
        this.value = value;
    }

    @Override
    public Number number() {
        return value;
    }

    @Override
    public String toString() {
        return value + "d";
    }
}
