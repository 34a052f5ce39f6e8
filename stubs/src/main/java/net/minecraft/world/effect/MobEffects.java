// Stand-in for Minecraft 1.20.1: MobEffects, written from the mod's calls.
package net.minecraft.world.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** Fields the mod names. Ids come from the mod's comments where it states them, else the field name. */
public class MobEffects {
    /**
     * Registers each effect under a minecraft id when the class loads; several use the field name
     * as that id's path, so their registry ids and description ids differ from Minecraft's.
     */
    public static final MobEffect f_19596_ = make("f_19596_", MobEffectCategory.BENEFICIAL, 0x7CAFC6);
    public static final MobEffect f_19597_ = make("slowness", MobEffectCategory.HARMFUL, 0x5A6C81);
    public static final MobEffect f_19598_ = make("f_19598_", MobEffectCategory.BENEFICIAL, 0xD9C043);
    public static final MobEffect f_19600_ = make("strength", MobEffectCategory.BENEFICIAL, 0x932423);
    public static final MobEffect f_19603_ = make("jump_boost", MobEffectCategory.BENEFICIAL, 0x22FF4C);
    public static final MobEffect f_19605_ = make("regeneration", MobEffectCategory.BENEFICIAL, 0xCD5CAB);
    public static final MobEffect f_19606_ = make("f_19606_", MobEffectCategory.BENEFICIAL, 0x99453A);
    public static final MobEffect f_19609_ = make("invisibility", MobEffectCategory.BENEFICIAL, 0x7F8392);
    public static final MobEffect f_19612_ = make("f_19612_", MobEffectCategory.HARMFUL, 0x4A4217);
    public static final MobEffect f_19613_ = make("f_19613_", MobEffectCategory.HARMFUL, 0x484D48);
    public static final MobEffect f_19615_ = make("f_19615_", MobEffectCategory.HARMFUL, 0x352A27);
    public static final MobEffect f_19619_ = make("glowing", MobEffectCategory.NEUTRAL, 0x94A061);
    public static final MobEffect f_19620_ = make("f_19620_", MobEffectCategory.HARMFUL, 0xCEFFFF);

    private static MobEffect make(String path, MobEffectCategory category, int color) {
        MobEffect effect = new MobEffect(category, color);
        ForgeRegistries.MOB_EFFECTS.register(new ResourceLocation("minecraft", path), effect);
        return effect;
    }
}
