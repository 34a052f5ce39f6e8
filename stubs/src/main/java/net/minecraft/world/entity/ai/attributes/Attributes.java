// Stand-in for Minecraft 1.20.1: Attributes, written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
    /** Max health (the mod reads and modifies it as max HP). */
    public static final Attribute f_22276_ = new Attribute("attribute.name.generic.max_health", 20.0D, 1.0D, 1024.0D);
    /** Attack damage. */
    public static final Attribute f_22281_ = new Attribute("attribute.name.generic.attack_damage", 2.0D, 0.0D, 2048.0D);
}
