// Stand-in for Minecraft 1.20.1: ClientboundPlayerInfoRemovePacket, written from the mod's calls.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.UUID;
import net.minecraft.network.protocol.Packet;

/** Tells a client to drop tab-list entries, by profile id. */
public class ClientboundPlayerInfoRemovePacket implements Packet<ClientGamePacketListener> {
    private final List<UUID> profileIds;

    public ClientboundPlayerInfoRemovePacket(List<UUID> profileIds) {
        this.profileIds = List.copyOf(profileIds);
    }

    @Override
    public String toString() {
        return "PlayerInfoRemove " + profileIds;
    }
}
