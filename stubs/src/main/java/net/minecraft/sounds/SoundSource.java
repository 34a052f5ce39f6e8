// Stand-in for Minecraft 1.20.1: SoundSource, written from the mod's calls.
package net.minecraft.sounds;

/** The volume category a sound plays in. */
public enum SoundSource {
    BLOCKS, HOSTILE, NEUTRAL, PLAYERS
}
