// Stand-in for Minecraft 1.20.1: Enchantment, written from the mod's calls.
package net.minecraft.world.item.enchantment;

public class Enchantment {
    /** Registry id set by Enchantments for the vanilla enchantments. */
    String id;
    private final int maxLevel;

    protected Enchantment(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    /** getMaxLevel */
    public int m_6586_() {
        return maxLevel;
    }

    @Override
    public String toString() {
        return "Enchantment{" + id + "}";
    }
}
