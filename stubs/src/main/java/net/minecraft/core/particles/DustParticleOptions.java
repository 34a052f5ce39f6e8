// Stand-in for Minecraft 1.20.1: DustParticleOptions, written from the mod's calls.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;
import org.joml.Vector3f;

/** Coloured dust: an RGB colour (0..1 each) and a size. */
public class DustParticleOptions implements ParticleOptions {
    public static final ParticleType<DustParticleOptions> TYPE = new ParticleType<>(new ResourceLocation("dust"));
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = new Vector3f(color);
        // The scale is stored exactly as given. The game clamps it to the range 0.01 to 4.0.
        this.scale = scale;
    }

    public Vector3f color() {
        return color;
    }

    public float scale() {
        return scale;
    }

    @Override
    public ParticleType<?> type() {
        return TYPE;
    }

    @Override
    public String toString() {
        return TYPE + String.format(java.util.Locale.ROOT, " %.2f %.2f %.2f %.2f", color.x, color.y, color.z, scale);
    }
}
