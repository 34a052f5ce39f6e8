// Stand-in for Minecraft 1.20.1: ClientGamePacketListener, written from the mod's calls.
package net.minecraft.network.protocol.game;

/** The client side of the play connection (the listener type of clientbound packets). */
public interface ClientGamePacketListener {
}
