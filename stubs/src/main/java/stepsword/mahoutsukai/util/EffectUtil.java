// Stand-in for Mahou Tsukai: EffectUtil, written from the mod's calls.
package stepsword.mahoutsukai.util;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.RegistryObject;

public class EffectUtil {
    /** Gives the effect (level I) for the duration, replacing a shorter one. */
    public static void buff(LivingEntity entity, MobEffect effect, boolean visible, int duration, boolean ambient) {
        if (entity == null || effect == null) return;
        entity.m_7292_(new MobEffectInstance(effect, duration, 0, ambient, visible));
    }

    @SuppressWarnings("rawtypes")
    public static void buff(LivingEntity entity, RegistryObject effect, boolean visible, int duration) {
        buff(entity, (MobEffect) effect.get(), visible, duration, false);
    }
}
