// Stand-in for Forge 47: PacketDistributor, written from the mod's calls.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Picks the receivers of a message: players on the server, or the server itself. */
public class PacketDistributor<T> {
    /** Players see entities within this many chunks (the default view distance). */
    private static final int TRACKING_CHUNKS = 10;

    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(
            (player, all) -> List.of(player.get()), NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(
            (none, all) -> all, NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<ResourceKey<Level>> DIMENSION = new PacketDistributor<>(
            (dimension, all) -> {
                ResourceKey<Level> key = dimension.get();
                return all.stream().filter(p -> p.m_9236_().m_46472_().equals(key)).toList();
            }, NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>(
            (entity, all) -> tracking(entity.get(), all, false), NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(
            (entity, all) -> tracking(entity.get(), all, true), NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(
            (none, all) -> List.of(), NetworkDirection.PLAY_TO_SERVER);

    private final BiFunction<Supplier<T>, List<ServerPlayer>, List<ServerPlayer>> receivers;
    private final NetworkDirection direction;

    private PacketDistributor(BiFunction<Supplier<T>, List<ServerPlayer>, List<ServerPlayer>> receivers,
            NetworkDirection direction) {
        this.receivers = receivers;
        this.direction = direction;
    }

    /**
     * Forge sends to the players that the server's chunk map lists as tracking the entity. This
     * stub instead keeps players whose m_9236_() is the same object as the entity's and whose two
     * compared coordinates, floored and shifted right by 4, each differ from the entity's by at
     * most TRACKING_CHUNKS. For example, 35.5 and -1.2 give 2 and -1, a gap of 3.
     */
    private static List<ServerPlayer> tracking(Entity entity, List<ServerPlayer> all, boolean self) {
        List<ServerPlayer> result = new ArrayList<>();
        for (ServerPlayer player : all) {
            if (player == entity) {
                if (self) {
                    result.add(player);
                }
            } else if (player.m_9236_() == entity.m_9236_()
                    && Math.abs(((int) Math.floor(player.m_20185_()) >> 4) - ((int) Math.floor(entity.m_20185_()) >> 4)) <= TRACKING_CHUNKS
                    && Math.abs(((int) Math.floor(player.m_20189_()) >> 4) - ((int) Math.floor(entity.m_20189_()) >> 4)) <= TRACKING_CHUNKS) {
                result.add(player);
            }
        }
        return result;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(() -> receivers.apply(input, serverPlayers()), direction);
    }

    public PacketTarget noArg() {
        return new PacketTarget(() -> receivers.apply(null, serverPlayers()), direction);
    }

    /** Every player logged in to the running server (none when no server runs). */
    static List<ServerPlayer> serverPlayers() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? List.of() : new ArrayList<>(server.m_6846_().m_11314_());
    }

    public static class PacketTarget {
        private final Supplier<List<ServerPlayer>> receivers;
        private final NetworkDirection direction;

        PacketTarget(Supplier<List<ServerPlayer>> receivers, NetworkDirection direction) {
            this.receivers = receivers;
            this.direction = direction;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        /** The server players this target names (for PLAY_TO_CLIENT). */
        public List<ServerPlayer> getReceivers() {
            return receivers.get();
        }
    }
}
