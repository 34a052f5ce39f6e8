// Stand-in for Mahou Tsukai: BakuretsuPacket, written from the mod's calls.
package stepsword.mahoutsukai.networking;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/** Tells a client that a big explosion went off at (x, y, z) and pushes its player by the knockback. */
public class BakuretsuPacket {
    public final double x;
    public final double y;
    public final double z;
    public final int size;
    public final float knockbackX;
    public final float knockbackY;
    public final float knockbackZ;

    public BakuretsuPacket(double x, double y, double z, int size, float knockbackX, float knockbackY, float knockbackZ) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.size = size;
        this.knockbackX = knockbackX;
        this.knockbackY = knockbackY;
        this.knockbackZ = knockbackZ;
    }

    public BakuretsuPacket(FriendlyByteBuf buf) {
        this(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readInt(), buf.readFloat(), buf.readFloat(),
                buf.readFloat());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeInt(size);
        buf.writeFloat(knockbackX);
        buf.writeFloat(knockbackY);
        buf.writeFloat(knockbackZ);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            Player player = Minecraft.m_91087_().f_91074_;
            if (player != null) {
                player.m_20256_(player.m_20184_().m_82549_(new Vec3(knockbackX, knockbackY, knockbackZ)));
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
