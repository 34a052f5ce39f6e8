// Stand-in for Minecraft 1.20.1: ClientboundPlayerInfoUpdatePacket, written from the mod's calls.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/** Tells a client about a player's tab-list entry (ADD_PLAYER carries the profile). */
public class ClientboundPlayerInfoUpdatePacket implements Packet<ClientGamePacketListener> {
    private final Action action;
    private final GameProfile profile;

    public ClientboundPlayerInfoUpdatePacket(Action action, ServerPlayer player) {
        this.action = action;
        this.profile = player.m_36316_();
    }

    public Action action() {
        return action;
    }

    public GameProfile profile() {
        return profile;
    }

    @Override
    public String toString() {
        return "PlayerInfoUpdate " + action + " " + profile.getName() + " (" + profile.getId() + ")";
    }

    public enum Action {
        ADD_PLAYER
    }
}
