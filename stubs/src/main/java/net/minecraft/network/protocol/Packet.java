// Stand-in for Minecraft 1.20.1: Packet, written from the mod's calls.
package net.minecraft.network.protocol;

/** A message to a client (T names the listener side). toString() is one short line. */
public interface Packet<T> {
}
