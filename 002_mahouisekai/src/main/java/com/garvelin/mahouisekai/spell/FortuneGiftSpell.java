/*
 * Runs a timed buff stored under the persistent tag IsekaiFortuneGift. cast writes a tick count
 * there. onXpPickup, subscribed on the Forge event bus, charges mana for each experience orb
 * picked up while that count is positive and passes the orb's amount to m_6756_. When mana runs
 * out, the tag is removed and the spell is locked for 24000 ticks, and the same cooldown is sent
 * to the client in a packet.
 */
package com.garvelin.mahouisekai.spell;

import com.garvelin.mahouisekai.network.PacketHandler;
import com.garvelin.mahouisekai.util.MagicUtil;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.event.entity.player.PlayerXpEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "mahouisekai")
public class FortuneGiftSpell implements ISpell {
    /**
     * Mana charged per experience point, so an orb worth 7 costs 70.
     */
    private static final int MANA_PER_EXP = 10;
    /**
     * The same id keys the server cooldown and the sync packet, so both sides lock the same entry.
     */
    public static final int SPELL_ID = 29;

    @Override
    public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        if (!isPressed) return false;

        // A positive count means the buff is running, so a recast is refused with false and the
        // timer is not reset.
        if (player.getPersistentData().m_128451_("IsekaiFortuneGift") > 0) {
            player.m_5661_(Component.m_237115_("message.mahouisekai.buff_active"), true);
            return false; 
        }

        // BASE DURATION: 6000t (5 minutes)
        int baseDuration = 6000; 
        int finalDuration = baseDuration;

        // The pending echo flag is removed here, so one echo extends only this cast; integer
        // division adds exactly 2000 ticks.
        if (player.getPersistentData().m_128441_("IsekaiPendingEchoSpell")) {
            player.getPersistentData().m_128473_("IsekaiPendingEchoSpell");
            finalDuration += baseDuration / 3; // +33% (8000 Ticks)
            MagicEchoSpell.triggerEchoVisuals(player);
            player.m_213846_(Component.m_237115_("message.mahouisekai.echo.fortune_gift_extended"));
        }

        player.getPersistentData().m_128405_("IsekaiFortuneGift", finalDuration);
        
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 1.0f, 1.0f);
        MagicUtil.sendMsg(player, Component.m_237115_("message.mahouisekai.fortune_gift_start"));
        return true;
    }

    @SubscribeEvent
    public static void onXpPickup(PlayerXpEvent.PickupXp event) {
        // Client-side and non-player pickups are ignored, so only a server player's tag is read.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_9236_().m_5776_()) return;

        int fortuneTicks = player.getPersistentData().m_128451_("IsekaiFortuneGift");
        
        if (fortuneTicks > 0) {
            int xpAmount = event.getOrb().m_20801_(); 

            // Orbs worth zero skip the mana check and can never end the buff.
            if (xpAmount > 0) {
                int manaCost = xpAmount * MANA_PER_EXP;

                // If consumeMana returns false the buff ends at once; the event itself is not
                // cancelled here.
                if (MagicUtil.consumeMana(player, manaCost)) {
                    player.m_6756_(xpAmount);
                } else {
                    player.getPersistentData().m_128473_("IsekaiFortuneGift");
                    
                    player.m_213846_(Component.m_237115_("message.mahouisekai.fortune_gift_interrupted"));
                    player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11983_, SoundSource.PLAYERS, 1.0f, 0.5f);

                    // The 24000-tick lockout is set on the server and mirrored to the client with
                    // the same id and length.
                    MagicUtil.setCooldown(player, SPELL_ID, 24000);
                    PacketHandler.INSTANCE.send(
                        PacketDistributor.PLAYER.with(() -> player), 
                        new PacketHandler.SyncCooldownPacket(SPELL_ID, 24000)
                    );                    
                }
            }
        }
    }

    @Override public int getManaCost() { return 1000; }
    /**
     * Zero cooldown: after a normal cast, the active-buff check in cast is what blocks reuse.
     */
    @Override public int getCooldownTicks() { return 0; } 
    @Override public int getRequiredLevel() { return 50; }
    @Override public String getTranslationKey() { return "spell.mahouisekai.fortune_gift"; }
    @Override public String getIconItemPath() { return "minecraft:emerald"; } 
    @Override public int getSpellWeight() { return 10; } 
    
    @Override public boolean canEcho() { return true; }
    /**
     * Both flags are true, and cast itself reads and clears the pending echo tag.
     */
    @Override public boolean handlesOwnEcho() { return true; }
}
