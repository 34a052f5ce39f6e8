// Stand-in for Minecraft 1.20.1: NumericTag, written from the mod's calls.
package net.minecraft.nbt;

/** Base of the number tags; CompoundTag reads any of them as any number type, as the game does. */
public abstract class NumericTag implements Tag {
    public abstract Number number();

    @Override
    public Tag m_6426_() {
        return this; // immutable
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NumericTag) o).number().equals(number());
    }

    @Override
    public int hashCode() {
        return number().hashCode();
    }
}
