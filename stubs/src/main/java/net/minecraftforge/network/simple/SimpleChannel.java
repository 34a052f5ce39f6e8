// Stand-in for Forge 47: SimpleChannel, written from the mod's calls.
package net.minecraftforge.network.simple;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Messages by index. Single player in one process: every send encodes the message (index byte,
 * then the encoder's bytes) into a FriendlyByteBuf, decodes it on the receiving side and calls
 * the handler. The one client is the first real (non-fake) player of the server: a message to
 * clients reaches it only when that player is among the receivers; sendToServer sends as it.
 */
public class SimpleChannel {
    private final ResourceLocation name;
    private final String protocolVersion;
    private final Map<Integer, Message<?>> byIndex = new ConcurrentHashMap<>();
    private final Map<Class<?>, Message<?>> byClass = new ConcurrentHashMap<>();
    private static final Queue<Runnable> IN_FLIGHT = new ConcurrentLinkedQueue<>();

    private record Message<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
            Optional<NetworkDirection> direction) {
    }

    public SimpleChannel(ResourceLocation name, String protocolVersion) {
        this.name = name;
        this.protocolVersion = protocolVersion;
    }

    public ResourceLocation getName() {
        return name;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
        registerMessage(index, messageType, encoder, decoder, messageConsumer, Optional.empty());
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer,
            Optional<NetworkDirection> networkDirection) {
        if (index < 0 || index > 255) {
            throw new IllegalArgumentException("Message index " + index + " out of range 0..255 on " + name);
        }
        Message<?> old = byIndex.get(index);
        if (old != null && old.type() != messageType) {
            throw new IllegalArgumentException("Message index " + index + " on " + name + " is already "
                    + old.type().getName());
        }
        Message<M> message = new Message<>(index, messageType, encoder, decoder, messageConsumer, networkDirection);
        byIndex.put(index, message);
        byClass.put(messageType, message);
    }

    /** Server to the clients the target names, or client to server for PacketDistributor.SERVER. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        if (target.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            sendToServer(message);
            return;
        }
        byte[] bytes = encode(message);
        ServerPlayer client = localPlayer();
        if (client == null) {
            return;
        }
        List<ServerPlayer> receivers = target.getReceivers();
        if (receivers.contains(client)) {
            receive(bytes, NetworkDirection.PLAY_TO_CLIENT, null);
        }
    }

    /**
     * Client to server, sent as the server's (single) player. As over a connection, the server reads it
     * later: when the launcher calls {@link #deliverToServer()} (each server tick and after each console line).
     */
    public <M> void sendToServer(M message) {
        byte[] bytes = encode(message);
        ServerPlayer sender = localPlayer();
        if (sender == null) {
            return;
        }
        IN_FLIGHT.add(() -> receive(bytes, NetworkDirection.PLAY_TO_SERVER, sender));
    }

    /** Handles on the server every client message sent since the last call. */
    public static void deliverToServer() {
        for (Runnable delivery = IN_FLIGHT.poll(); delivery != null; delivery = IN_FLIGHT.poll()) {
            delivery.run();
        }
    }

    public <M> void sendTo(M message, ServerPlayer player) {
        send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    @SuppressWarnings("unchecked")
    private <M> byte[] encode(M message) {
        Message<M> registered = (Message<M>) byClass.get(message.getClass());
        if (registered == null) {
            throw new IllegalArgumentException("Invalid message " + message.getClass().getName() + " on " + name);
        }
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.writeByte(registered.index());
        registered.encoder().accept(message, buf);
        return buf.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private <M> void receive(byte[] bytes, NetworkDirection direction, ServerPlayer sender) {
        FriendlyByteBuf buf = new FriendlyByteBuf(bytes);
        int index = buf.readByte() & 0xFF;
        Message<M> registered = (Message<M>) byIndex.get(index);
        if (registered == null) {
            System.err.println("[" + name + "] received unknown message index " + index + "; dropped");
            return;
        }
        if (registered.direction().isPresent() && registered.direction().get() != direction) {
            System.err.println("[" + name + "] " + registered.type().getSimpleName() + " received in the wrong direction "
                    + direction + "; dropped");
            return;
        }
        try {
            M decoded = registered.decoder().apply(buf);
            NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
            registered.handler().accept(decoded, () -> context);
        } catch (RuntimeException e) {
            // The receiving side's failure does not reach the sender's code; it is logged.
            System.err.println("[" + name + "] error handling " + registered.type().getSimpleName() + ": " + e);
            e.printStackTrace();
        }
    }

    /** The player whose client runs in this process: the first real player on the server. */
    private static ServerPlayer localPlayer() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return null;
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (!(player instanceof FakePlayer)) {
                return player;
            }
        }
        return null;
    }
}
