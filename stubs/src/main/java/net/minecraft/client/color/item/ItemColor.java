// Stand-in for Minecraft 1.20.1: ItemColor, written from the mod's calls.
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

/** Tint for one layer (tintIndex) of an item stack's model, as 0xRRGGBB. */
@FunctionalInterface
public interface ItemColor {
    int getColor(ItemStack stack, int tintIndex);
}
