// Stand-in for Mahou Tsukai: ManaSyncPacket (server -> client mana), written for PlayerManaManager.updateClientMahou.
package stepsword.mahoutsukai.networking;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkEvent;

import stepsword.mahoutsukai.capability.mahou.IMahou;
import stepsword.mahoutsukai.util.Utils;

public class ManaSyncPacket {
    private final int maxMana;
    private final int storedMana;

    public ManaSyncPacket(int maxMana, int storedMana) {
        this.maxMana = maxMana;
        this.storedMana = storedMana;
    }

    public ManaSyncPacket(FriendlyByteBuf buf) {
        this(buf.readInt(), buf.readInt());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(maxMana);
        buf.writeInt(storedMana);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            Player player = Minecraft.m_91087_().f_91074_;
            IMahou mahou = Utils.getPlayerMahou(player);
            if (mahou != null) {
                mahou.setMaxMana(maxMana);
                mahou.setStoredMana(storedMana);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
