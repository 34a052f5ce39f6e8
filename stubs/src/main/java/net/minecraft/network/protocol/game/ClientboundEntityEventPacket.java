// Stand-in for Minecraft 1.20.1: ClientboundEntityEventPacket, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** Tells a client that an entity plays an event (a byte code, e.g. the mod's 3 for the death animation). */
public class ClientboundEntityEventPacket implements Packet<ClientGamePacketListener> {
    private final int entityId;
    private final byte eventId;

    public ClientboundEntityEventPacket(Entity entity, byte eventId) {
        this.entityId = entity.m_19879_();
        this.eventId = eventId;
    }

    public int entityId() {
        return entityId;
    }

    public byte eventId() {
        return eventId;
    }

    @Override
    public String toString() {
        return "EntityEvent id=" + entityId + " event=" + eventId;
    }
}
