// Stand-in for Mahou Tsukai: ModEffects, written from the mod's calls.
package stepsword.mahoutsukai.potion;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModEffects {
    public static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "mahoutsukai");

    public static final RegistryObject<MobEffect> FAY_SIGHT_EYES =
            EFFECTS.register("fay_sight_eyes", () -> new MahouEffect(MobEffectCategory.BENEFICIAL, 0x66CC66));
    public static final RegistryObject<MobEffect> SELECTIVE_DISPLACEMENT =
            EFFECTS.register("selective_displacement", () -> new MahouEffect(MobEffectCategory.BENEFICIAL, 0x8844CC));
    public static final RegistryObject<MobEffect> SELECTIVE_DISPLACEMENT_COOLDOWN =
            EFFECTS.register("selective_displacement_cooldown", () -> new MahouEffect(MobEffectCategory.NEUTRAL, 0x444444));

    public static void register(IEventBus bus) {
        EFFECTS.register(bus);
    }

    public static class MahouEffect extends MobEffect {
        public MahouEffect(MobEffectCategory category, int color) {
            super(category, color);
        }
    }
}
