// Stand-in for Minecraft 1.20.1: ArmorItem (a marker for worn armour), written from the mod's calls.
package net.minecraft.world.item;

public class ArmorItem extends Item {
    public ArmorItem(Item.Properties properties) {
        super(properties);
    }
}
