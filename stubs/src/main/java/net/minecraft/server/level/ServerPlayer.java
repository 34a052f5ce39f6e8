// Stand-in for Minecraft 1.20.1: ServerPlayer, written from the mod's calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * The server side of the player. Messages it is sent are shown the way the client would: Forge's
 * ClientChatReceivedEvent.System is posted (cancel = hidden) and the text goes to the console as
 * "[chat] text" or "[actionbar] text" through Level.effectSink; every shown line is kept in
 * {@link #shownMessages}.
 */
public class ServerPlayer extends Player {
    /** server */
    public final MinecraftServer f_8924_;
    /** gameMode */
    public final ServerPlayerGameMode f_8941_;
    /** connection */
    public ServerGamePacketListenerImpl f_8906_;
    /** containerMenu: the menu open now, or null. */
    @Nullable public AbstractContainerMenu f_36096_;
    /** Lines shown to this player, prefixed "[chat] " or "[actionbar] ". */
    public final List<String> shownMessages = new ArrayList<>();
    /** Operator permission level (single player with cheats: 4). */
    public int standinPermissionLevel = 4;
    private final PlayerAdvancements advancements;
    @Nullable private Component tabListDisplayName;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), 0.0F, profile);
        this.f_8924_ = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
        this.f_8906_ = new ServerGamePacketListenerImpl(server, this);
        this.advancements = new PlayerAdvancements(this);
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    @Override public MinecraftServer m_20194_() { return f_8924_; }

    public PlayerAdvancements m_8960_() { return advancements; }

    @Override public boolean m_20310_(int level) { return standinPermissionLevel >= level; }

    @Override public boolean m_7500_() { return f_8941_.m_9290_() == GameType.CREATIVE; }

    @Override public boolean m_5833_() { return f_8941_.m_9290_() == GameType.SPECTATOR; }

    /** setGameMode: false when unchanged. */
    public boolean m_143403_(GameType mode) { return f_8941_.m_143473_(mode); }

    // ---- experience -----------------------------------------------------------------------

    /** setExperienceLevels */
    public void m_9174_(int level) {
        m_6749_(level - f_36078_);
    }

    /** setExperiencePoints: the progress inside the current level. */
    public void m_8985_(int points) {
        float needed = m_36323_();
        float max = (needed - 1.0F) / needed;
        f_36080_ = Math.max(0.0F, Math.min(max, points / needed));
    }

    // ---- names ----------------------------------------------------------------------------

    /** Forge: the tab-list name chosen by PlayerEvent.TabListNameFormat (null = the display name). */
    @Nullable public Component getTabListDisplayName() { return tabListDisplayName; }

    /** Forge: asks PlayerEvent.TabListNameFormat again for the tab-list name. */
    public void refreshTabListName() {
        PlayerEvent.TabListNameFormat event = new PlayerEvent.TabListNameFormat(this);
        MinecraftForge.EVENT_BUS.post(event);
        tabListDisplayName = event.getDisplayName();
    }

    // ---- messages and menus ---------------------------------------------------------------

    @Override
    public void m_5661_(Component message, boolean overlay) { standinShow(message, overlay); }

    @Override
    public void m_213846_(Component message) { standinShow(message, false); }

    /** Shows a system line as the client would: the client event may hide it, else it is printed and kept. */
    protected void standinShow(Component message, boolean overlay) {
        ClientChatReceivedEvent.System event = new ClientChatReceivedEvent.System(message, overlay);
        if (MinecraftForge.EVENT_BUS.post(event) || event.getMessage() == null) return;
        String line = (overlay ? "[actionbar] " : "[chat] ") + event.getMessage().getString();
        shownMessages.add(line);
        Level.effectSink.accept(line);
    }

    /** openMenu: builds the provider's menu and keeps it as the open one. */
    @Override
    public OptionalInt m_5893_(@Nullable MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.m_7208_(containerCounter, m_150109_(), this);
        if (menu == null) return OptionalInt.empty();
        f_36096_ = menu;
        Level.effectSink.accept("[menu] " + provider.m_5446_().getString());
        return OptionalInt.of(containerCounter);
    }

    /** closeContainer */
    public void m_6915_() { f_36096_ = null; }

    // ---- movement -------------------------------------------------------------------------

    /**
     * teleportTo(level, x, y, z, yRot, xRot). Into another level: Forge's EntityTravelToDimensionEvent
     * (cancel = stay), the move, then PlayerChangedDimensionEvent.
     */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        m_8127_();
        if (level == m_9236_()) {
            m_7678_(x, y, z, yRot, xRot);
            return;
        }
        if (MinecraftForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, level.m_46472_()))) return;
        ResourceKey<Level> from = m_9236_().m_46472_();
        standinSetLevel(level);
        m_7678_(x, y, z, yRot, xRot);
        level.m_143334_(this);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from, level.m_46472_()));
    }

    @Override
    public String toString() {
        return "ServerPlayer['" + m_36316_().getName() + "'/" + m_19879_() + ", l='" + m_9236_().m_46472_() + "']";
    }
}
