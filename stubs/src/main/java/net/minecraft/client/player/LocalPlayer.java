// Stand-in for Minecraft 1.20.1: LocalPlayer, written from the mod's calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The client's player. It has the entity id and profile of its server twin (client and server
 * share one process); held items, the item in use and permissions are read from the twin, the
 * position and rotation are copied from it by syncFromServer(). Its persistent data is its own,
 * as on a real client.
 */
public class LocalPlayer extends Player {
    private final Player twin;

    public LocalPlayer(ClientLevel level, Player twin) {
        super(level, BlockPos.m_274561_(twin.m_20185_(), twin.m_20186_(), twin.m_20189_()), twin.m_146908_(),
                twin.m_36316_());
        this.twin = twin;
        m_20234_(twin.m_19879_());
        syncFromServer();
    }

    /** The server player this client player shows. */
    public Player serverPlayer() {
        return twin;
    }

    /** Copies position, previous position, rotation and motion from the server player. */
    public void syncFromServer() {
        f_19854_ = twin.f_19854_;
        f_19855_ = twin.f_19855_;
        f_19856_ = twin.f_19856_;
        f_19790_ = twin.f_19790_;
        f_19791_ = twin.f_19791_;
        f_19792_ = twin.f_19792_;
        m_6034_(twin.m_20185_(), twin.m_20186_(), twin.m_20189_());
        m_146922_(twin.m_146908_());
        m_146926_(twin.m_146909_());
        m_20256_(twin.m_20184_());
        m_20260_(twin.m_6144_());
        f_19797_ = twin.f_19797_;
    }

    /** displayClientMessage: shown in chat, or on the action bar when overlay is true */
    @Override
    public void m_5661_(Component message, boolean overlay) {
        Minecraft.m_91087_().showMessage(message, overlay);
    }

    @Override
    public boolean m_20310_(int level) {
        return twin.m_20310_(level);
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return twin.m_6844_(slot);
    }

    @Override
    public ItemStack m_21205_() {
        return twin.m_21205_();
    }

    @Override
    public ItemStack m_21206_() {
        return twin.m_21206_();
    }

    @Override
    public boolean m_6117_() {
        return twin.m_6117_();
    }

    @Override
    public ItemStack m_21211_() {
        return twin.m_21211_();
    }
}
