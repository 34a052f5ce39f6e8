// Stand-in for Minecraft 1.20.1: ParticleOptions, written from the mod's calls.
package net.minecraft.core.particles;

/** What a particle looks like: its type and any extra data; toString() is one short line. */
public interface ParticleOptions {
    ParticleType<?> type();
}
