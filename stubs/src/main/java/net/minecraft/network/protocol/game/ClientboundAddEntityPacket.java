// Stand-in for Minecraft 1.20.1: ClientboundAddEntityPacket, written from the mod's calls.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** Tells a client that an entity appeared: its id, UUID, position and rotation at creation. */
public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    private final Entity entity;
    private final int id;
    private final UUID uuid;
    private final double x;
    private final double y;
    private final double z;
    private final float yRot;
    private final float xRot;

    public ClientboundAddEntityPacket(Entity entity) {
        // Keeps the entity object itself; the game's packet holds only copied values and also
        // carries the type, velocity and head rotation left out here.
        this.entity = entity;
        this.id = entity.m_19879_();
        this.uuid = entity.m_20148_();
        this.x = entity.m_20185_();
        this.y = entity.m_20186_();
        this.z = entity.m_20189_();
        this.yRot = entity.m_146908_();
        this.xRot = entity.m_146909_();
    }

    public Entity entity() {
        return entity;
    }

    public int id() {
        return id;
    }

    public UUID uuid() {
        return uuid;
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "AddEntity id=%d uuid=%s at %.1f %.1f %.1f rot %.0f %.0f",
                id, uuid, x, y, z, yRot, xRot);
    }
}
