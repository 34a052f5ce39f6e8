// Stand-in for Mahou Tsukai: PacketHandler, written from the mod's calls.
package stepsword.mahoutsukai.networking;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public class PacketHandler {
    private static final String PROTOCOL_VERSION = "1";
    public static final SimpleChannel INSTANCE = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("mahoutsukai", "main"),
            () -> PROTOCOL_VERSION, PROTOCOL_VERSION::equals, PROTOCOL_VERSION::equals);
    private static boolean registered;

    public static synchronized void register() {
        if (registered) return;
        registered = true;
        int id = 0;
        INSTANCE.registerMessage(id++, ManaSyncPacket.class, ManaSyncPacket::encode, ManaSyncPacket::new,
                ManaSyncPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(id++, BakuretsuPacket.class, BakuretsuPacket::encode, BakuretsuPacket::new,
                BakuretsuPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        INSTANCE.registerMessage(id++, SelectiveDisplacementPacket.class, SelectiveDisplacementPacket::encode,
                SelectiveDisplacementPacket::new, SelectiveDisplacementPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
    }

    public static void sendTo(ServerPlayer player, Object message) {
        register();
        INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static void sendToServer(Object message) {
        register();
        INSTANCE.sendToServer(message);
    }
}
