// Stand-in for Minecraft 1.20.1: ParticleTypes, written from the mod's calls.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

/** The particle types the mod names. Their ids are the field names (the code does not say which particle each is). */
public final class ParticleTypes {
    /** Takes a BlockParticleOption (the mod pairs it with a block state). */
    public static final ParticleType<BlockParticleOption> f_123794_ = new ParticleType<>(new ResourceLocation("f_123794_"));
    public static final SimpleParticleType f_123744_ = simple("f_123744_");
    public static final SimpleParticleType f_123745_ = simple("f_123745_");
    public static final SimpleParticleType f_123746_ = simple("f_123746_");
    public static final SimpleParticleType f_123747_ = simple("f_123747_");
    public static final SimpleParticleType f_123748_ = simple("f_123748_");
    public static final SimpleParticleType f_123749_ = simple("f_123749_");
    public static final SimpleParticleType f_123750_ = simple("f_123750_");
    public static final SimpleParticleType f_123755_ = simple("f_123755_");
    public static final SimpleParticleType f_123756_ = simple("f_123756_");
    public static final SimpleParticleType f_123759_ = simple("f_123759_");
    public static final SimpleParticleType f_123760_ = simple("f_123760_");
    public static final SimpleParticleType f_123762_ = simple("f_123762_");
    public static final SimpleParticleType f_123765_ = simple("f_123765_");
    public static final SimpleParticleType f_123766_ = simple("f_123766_");
    public static final SimpleParticleType f_123767_ = simple("f_123767_");
    public static final SimpleParticleType f_123771_ = simple("f_123771_");
    public static final SimpleParticleType f_123783_ = simple("f_123783_");
    public static final SimpleParticleType f_123784_ = simple("f_123784_");
    public static final SimpleParticleType f_123785_ = simple("f_123785_");
    public static final SimpleParticleType f_123789_ = simple("f_123789_");
    public static final SimpleParticleType f_123790_ = simple("f_123790_");
    public static final SimpleParticleType f_123796_ = simple("f_123796_");
    public static final SimpleParticleType f_123797_ = simple("f_123797_");
    public static final SimpleParticleType f_123798_ = simple("f_123798_");
    public static final SimpleParticleType f_123799_ = simple("f_123799_");
    public static final SimpleParticleType f_123803_ = simple("f_123803_");
    public static final SimpleParticleType f_123808_ = simple("f_123808_");
    public static final SimpleParticleType f_123809_ = simple("f_123809_");
    public static final SimpleParticleType f_123810_ = simple("f_123810_");
    public static final SimpleParticleType f_123812_ = simple("f_123812_");
    public static final SimpleParticleType f_123813_ = simple("f_123813_");
    public static final SimpleParticleType f_175821_ = simple("f_175821_");
    public static final SimpleParticleType f_175827_ = simple("f_175827_");
    public static final SimpleParticleType f_175829_ = simple("f_175829_");
    public static final SimpleParticleType f_175830_ = simple("f_175830_");
    public static final SimpleParticleType f_175833_ = simple("f_175833_");
    public static final SimpleParticleType f_175834_ = simple("f_175834_");
    public static final SimpleParticleType f_235898_ = simple("f_235898_");
    public static final SimpleParticleType f_235900_ = simple("f_235900_");
    public static final SimpleParticleType f_235902_ = simple("f_235902_");
    public static final SimpleParticleType f_276452_ = simple("f_276452_");

    private ParticleTypes() {
    }

    /**
     * Each type here is a bare object and is never registered. In the game, each particle type is
     * an entry in the particle type registry.
     */
    private static SimpleParticleType simple(String path) {
        return new SimpleParticleType(new ResourceLocation(path));
    }
}
