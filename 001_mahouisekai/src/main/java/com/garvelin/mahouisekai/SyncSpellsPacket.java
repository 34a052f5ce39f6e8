/*
 * Carries the spell-id array from server to client as one int array. On arrival, enqueueWork
 * passes it to ClientMagicUI.setLearnedSpells on the client's main thread, and the packet is
 * marked handled.
 */
package com.garvelin.mahouisekai;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class SyncSpellsPacket {
    private final int[] spells;

    public SyncSpellsPacket(int[] spells) { this.spells = spells; }
    public SyncSpellsPacket(FriendlyByteBuf buf) { this.spells = buf.m_130100_(); }
    public void toBytes(FriendlyByteBuf buf) { buf.m_130089_(spells); }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> ClientMagicUI.setLearnedSpells(spells));
        context.setPacketHandled(true);
    }
}
