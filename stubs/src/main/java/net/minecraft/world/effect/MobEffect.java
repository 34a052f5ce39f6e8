// Stand-in for Minecraft 1.20.1: MobEffect, written from the mod's calls.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    /** Id path or full id ("minecraft:slowness"); set by MobEffects or by the registry that holds it. */
    public String standinId;

    public MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffectCategory m_19483_() { return category; }

    public int m_19484_() { return color; }

    /** isBeneficial */
    public boolean m_19486_() { return category == MobEffectCategory.BENEFICIAL; }

    public String m_19481_() {
        String id = standinId == null ? "unknown" : standinId;
        int colon = id.indexOf(':');
        String ns = colon < 0 ? "minecraft" : id.substring(0, colon);
        return "effect." + ns + "." + id.substring(colon + 1);
    }

    public Component m_19482_() { return Component.m_237115_(m_19481_()); }

    @Override
    public String toString() { return standinId == null ? super.toString() : standinId; }
}
