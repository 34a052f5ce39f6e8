// Stand-in for Minecraft 1.20.1: Registry, written from the mod's calls.
package net.minecraft.core;

/** Only named as the type of a registry key (Registries.*); Forge's IForgeRegistry holds the values. */
public interface Registry<T> {
}
