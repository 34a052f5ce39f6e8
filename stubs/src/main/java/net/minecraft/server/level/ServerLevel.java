// Stand-in for Minecraft 1.20.1: ServerLevel, written from the mod's calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private BlockPos sharedSpawn = new BlockPos(0, 64, 0);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : liveEntities()) {
            if (e instanceof ServerPlayer p) out.add(p);
        }
        return out;
    }

    @Nullable
    public Entity m_8791_(UUID uuid) {
        for (Entity e : liveEntities()) {
            if (e.m_20148_().equals(uuid)) return e;
        }
        return null;
    }

    /** getAllEntities: a copy of the live entity list (for the host's tick loop). */
    public Iterable<Entity> m_8583_() {
        return new ArrayList<>(liveEntities());
    }

    /** addNewPlayer: a player logging in to this level. */
    public void m_8834_(ServerPlayer player) {
        m_7967_(player);
    }

    /** addDuringTeleport: an entity arriving from another level. */
    public void m_143334_(Entity entity) {
        m_7967_(entity);
    }

    public BlockPos m_220360_() {
        return sharedSpawn;
    }

    public void m_8615_(long time) {
        this.dayTime = time;
    }

    /** tick: advances game time and day time by one (entities are ticked by the host's loop). */
    public void m_8793_(BooleanSupplier hasTimeLeft) {
        gameTime++;
        dayTime++;
        liveEntities();
    }

    /** sendParticles: reported as one line; returns how many players in this level would see them. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                  double dx, double dy, double dz, double speed) {
        effectSink.accept(String.format(Locale.ROOT, "[particle] %s x%d at %.1f %.1f %.1f", particle, count, x, y, z));
        return m_6907_().size();
    }

    /** sendParticles to one player: reported as one line; true when the player is in this level. */
    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T particle, boolean longDistance, double x, double y,
                                                      double z, int count, double dx, double dy, double dz, double speed) {
        effectSink.accept(String.format(Locale.ROOT, "[particle] %s x%d at %.1f %.1f %.1f (to %s)", particle, count, x, y, z,
                player.m_7755_().getString()));
        return player.m_9236_() == this;
    }

    @Override
    public String toString() {
        return "ServerLevel[" + m_46472_().m_135782_() + "]";
    }
}
