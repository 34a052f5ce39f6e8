// Stand-in for Minecraft 1.20.1: Tag, written from the mod's calls.
package net.minecraft.nbt;

/** A value stored in a CompoundTag or ListTag. toString() gives an SNBT-like text. */
public interface Tag {
    /** Deep copy (ItemStack and entity copies use it). */
    Tag m_6426_();
}
