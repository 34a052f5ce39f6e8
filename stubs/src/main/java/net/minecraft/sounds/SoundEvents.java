// Stand-in for Minecraft 1.20.1: SoundEvents, written from the mod's calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

/** The sounds the mod names. Their ids are the field names (the code does not say which sound each is). */
public final class SoundEvents {
    public static final SoundEvent f_11668_ = sound("f_11668_");
    public static final SoundEvent f_11671_ = sound("f_11671_");
    public static final SoundEvent f_11699_ = sound("f_11699_");
    public static final SoundEvent f_11705_ = sound("f_11705_");
    public static final SoundEvent f_11713_ = sound("f_11713_");
    public static final SoundEvent f_11736_ = sound("f_11736_");
    public static final SoundEvent f_11737_ = sound("f_11737_");
    public static final SoundEvent f_11738_ = sound("f_11738_");
    public static final SoundEvent f_11757_ = sound("f_11757_");
    public static final SoundEvent f_11767_ = sound("f_11767_");
    public static final SoundEvent f_11796_ = sound("f_11796_");
    public static final SoundEvent f_11823_ = sound("f_11823_");
    public static final SoundEvent f_11824_ = sound("f_11824_");
    public static final SoundEvent f_11838_ = sound("f_11838_");
    public static final SoundEvent f_11852_ = sound("f_11852_");
    public static final SoundEvent f_11860_ = sound("f_11860_");
    public static final SoundEvent f_11862_ = sound("f_11862_");
    public static final SoundEvent f_11871_ = sound("f_11871_");
    public static final SoundEvent f_11887_ = sound("f_11887_");
    public static final SoundEvent f_11889_ = sound("f_11889_");
    public static final SoundEvent f_11891_ = sound("f_11891_");
    public static final SoundEvent f_11892_ = sound("f_11892_");
    public static final SoundEvent f_11894_ = sound("f_11894_");
    public static final SoundEvent f_11913_ = sound("f_11913_");
    public static final SoundEvent f_11983_ = sound("f_11983_");
    public static final SoundEvent f_11993_ = sound("f_11993_");
    public static final SoundEvent f_11998_ = sound("f_11998_");
    public static final SoundEvent f_12011_ = sound("f_12011_");
    public static final SoundEvent f_12049_ = sound("f_12049_");
    public static final SoundEvent f_12052_ = sound("f_12052_");
    public static final SoundEvent f_12053_ = sound("f_12053_");
    public static final SoundEvent f_12057_ = sound("f_12057_");
    public static final SoundEvent f_12090_ = sound("f_12090_");
    /**
     * Wrapped as a direct holder, unlike Minecraft, where these holder fields are registry
     * references.
     */
    public static final Holder<SoundEvent> f_12209_ = new Holder.Direct<>(sound("f_12209_"));
    public static final SoundEvent f_12232_ = sound("f_12232_");
    public static final SoundEvent f_12275_ = sound("f_12275_");
    public static final SoundEvent f_12288_ = sound("f_12288_");
    public static final SoundEvent f_12316_ = sound("f_12316_");
    public static final SoundEvent f_12322_ = sound("f_12322_");
    public static final SoundEvent f_12323_ = sound("f_12323_");
    public static final SoundEvent f_12346_ = sound("f_12346_");
    public static final SoundEvent f_12376_ = sound("f_12376_");
    public static final Holder<SoundEvent> f_12377_ = new Holder.Direct<>(sound("f_12377_"));
    public static final SoundEvent f_12442_ = sound("f_12442_");
    public static final Holder<SoundEvent> f_12490_ = new Holder.Direct<>(sound("f_12490_"));
    public static final SoundEvent f_12496_ = sound("f_12496_");
    public static final SoundEvent f_12513_ = sound("f_12513_");
    public static final SoundEvent f_12519_ = sound("f_12519_");
    public static final SoundEvent f_12558_ = sound("f_12558_");
    public static final SoundEvent f_12563_ = sound("f_12563_");
    public static final SoundEvent f_144205_ = sound("f_144205_");
    public static final SoundEvent f_144242_ = sound("f_144242_");
    public static final SoundEvent f_144243_ = sound("f_144243_");
    public static final SoundEvent f_215762_ = sound("f_215762_");
    public static final SoundEvent f_215771_ = sound("f_215771_");
    public static final SoundEvent f_215772_ = sound("f_215772_");

    private SoundEvents() {
    }

    /**
     * Builds an unregistered sound whose id is the given path, whereas Minecraft registers each
     * sound in the sound event registry under its own name.
     */
    private static SoundEvent sound(String path) {
        return new SoundEvent(new ResourceLocation(path));
    }
}
