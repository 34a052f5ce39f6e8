// Stand-in for Minecraft 1.20.1: ClientboundRemoveEntitiesPacket, written from the mod's calls.
package net.minecraft.network.protocol.game;

import java.util.Arrays;
import net.minecraft.network.protocol.Packet;

/** Tells a client that entities are gone, by their ids. */
public class ClientboundRemoveEntitiesPacket implements Packet<ClientGamePacketListener> {
    private final int[] entityIds;

    public ClientboundRemoveEntitiesPacket(int... entityIds) {
        this.entityIds = entityIds.clone();
    }

    @Override
    public String toString() {
        return "RemoveEntities ids=" + Arrays.toString(entityIds);
    }
}
