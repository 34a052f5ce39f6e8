/*
 * Carries a cast request, made of a spell id and whether the key is pressed, from client to
 * server. The buffer constructor decodes what toBytes wrote. handle runs the cast on the server
 * thread only if the sender's loadout permits that spell.
 */
package com.garvelin.mahouisekai.network;

import com.garvelin.mahouisekai.spell.SpellDispatcher;
import com.garvelin.mahouisekai.util.GrimoireManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class CastSpellPacket {
    private final int spellId;
    private final boolean isPressed;

    public CastSpellPacket(int spellId, boolean isPressed) {
        this.spellId = spellId;
        this.isPressed = isPressed;
    }

    /**
     * Fields are read in the order toBytes writes them, int then boolean; changing one side alone
     * corrupts the packet.
     */
    public CastSpellPacket(FriendlyByteBuf buf) {
        this.spellId = buf.readInt();
        this.isPressed = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeInt(spellId);
        buf.writeBoolean(isPressed);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // getSender is null when the packet did not come from a client, and then nothing is
            // cast.
            if (player != null && GrimoireManager.canCastFromLoadout(player, spellId)) {
                SpellDispatcher.executeSpell(player, spellId, isPressed);
            }
        });
        context.setPacketHandled(true);
    }
}
