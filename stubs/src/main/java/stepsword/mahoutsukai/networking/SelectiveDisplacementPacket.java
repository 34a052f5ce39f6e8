// Stand-in for Mahou Tsukai: SelectiveDisplacementPacket, written from the mod's calls.
package stepsword.mahoutsukai.networking;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

import stepsword.mahoutsukai.config.MTConfig;
import stepsword.mahoutsukai.potion.ModEffects;
import stepsword.mahoutsukai.util.EffectUtil;

/** Client -> server: swap places between two entities (id 0 or unknown second id = the caster). */
public class SelectiveDisplacementPacket {
    private final int firstId;
    private final int secondId;

    public SelectiveDisplacementPacket(int firstId, int secondId) {
        this.firstId = firstId;
        this.secondId = secondId;
    }

    public SelectiveDisplacementPacket(FriendlyByteBuf buf) {
        this(buf.readInt(), buf.readInt());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(firstId);
        buf.writeInt(secondId);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            if (sender != null) handleAbilitySelectiveDisplacement(sender, firstId, secondId);
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Needs the SELECTIVE_DISPLACEMENT effect and no SELECTIVE_DISPLACEMENT_COOLDOWN. Swaps the
     * positions of the two entities, then puts the caster on cooldown and ends the effect.
     */
    public static void handleAbilitySelectiveDisplacement(ServerPlayer player, int firstId, int secondId) {
        MobEffect active = ModEffects.SELECTIVE_DISPLACEMENT.get();
        MobEffect cooldown = ModEffects.SELECTIVE_DISPLACEMENT_COOLDOWN.get();
        if (!player.m_21023_(active) || player.m_21023_(cooldown)) return;
        Entity first = player.m_9236_().m_6815_(firstId);
        Entity second = secondId == 0 ? player : player.m_9236_().m_6815_(secondId);
        if (second == null) second = player;
        if (first == null || first == second || !first.m_6084_() || !second.m_6084_()) return;
        if (first.m_20275_(player.m_20185_(), player.m_20186_(), player.m_20189_())
                > MTConfig.GLOBAL_LOOK_RANGE * MTConfig.GLOBAL_LOOK_RANGE) return;
        double fx = first.m_20185_(), fy = first.m_20186_(), fz = first.m_20189_();
        first.m_6021_(second.m_20185_(), second.m_20186_(), second.m_20189_());
        second.m_6021_(fx, fy, fz);
        EffectUtil.buff(player, ModEffects.SELECTIVE_DISPLACEMENT_COOLDOWN, false, MTConfig.SELECTIVE_DISPLACEMENT_TIME);
        player.m_21195_(active);
    }
}
