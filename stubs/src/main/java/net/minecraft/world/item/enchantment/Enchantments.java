// Stand-in for Minecraft 1.20.1: Enchantments (only the one the mod names), written from the mod's calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class Enchantments {
    /** Mending: mana mending looks for it on damaged items. */
    public static final Enchantment f_44962_ = reg("mending", new Enchantment(1));

    private static Enchantment reg(String path, Enchantment enchantment) {
        enchantment.id = "minecraft:" + path;
        ForgeRegistries.ENCHANTMENTS.register(new ResourceLocation("minecraft", path), enchantment);
        return enchantment;
    }
}
