// Stand-in for Minecraft 1.20.1: EnchantmentHelper, written from the mod's calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Reads and writes the "Enchantments" list of an item's tag: entries {id:"minecraft:mending", lvl:1}. */
public class EnchantmentHelper {
    public static CompoundTag m_182443_(ResourceLocation id, int level) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("id", String.valueOf(id));
        tag.m_128405_("lvl", level);
        return tag;
    }

    /**
     * Reads the id that Enchantments sets instead of looking it up in the registry, so any other
     * enchantment gives null here.
     */
    public static ResourceLocation m_182432_(Enchantment enchantment) {
        return enchantment.id == null ? null : new ResourceLocation(enchantment.id);
    }

    public static int m_44843_(Enchantment enchantment, ItemStack stack) {
        if (stack.m_41619_() || enchantment.id == null) return 0;
        ResourceLocation wanted = new ResourceLocation(enchantment.id);
        for (Tag t : stack.m_41785_()) {
            if (t instanceof CompoundTag entry && entry.m_128441_("id")) {
                ResourceLocation id = ResourceLocation.m_135820_(entry.m_128461_("id"));
                if (wanted.equals(id)) return Math.max(0, Math.min(255, entry.m_128451_("lvl")));
            }
        }
        return 0;
    }
}
