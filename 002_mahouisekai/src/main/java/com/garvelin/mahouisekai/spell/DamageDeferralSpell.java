/*
 * Lets a player bank incoming damage for a while and then spend it on one hit. cast puts a
 * DamageDeferral into the shared static map under the caster's UUID. While the entry is in phase
 * 0, onLivingHurt cancels the owner's damage and adds it up. In phase 1 it adds the bank to the
 * owner's next hit. onServerTick counts each entry down and moves it from phase 0 to a 40-tick
 * phase 1 window; if that window runs out, it hurts the owner with the bank.
 */
package com.garvelin.mahouisekai.spell;

import com.garvelin.mahouisekai.util.MagicUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge event bus so the static handlers below receive server ticks and hurt
 * events.
 */
@Mod.EventBusSubscriber(modid = "mahouisekai")
public class DamageDeferralSpell implements ISpell {

    // phase 0: incoming damage is stored; phase 1: stored damage must be released on a hit or it hurts the owner
    public static class DamageDeferral { ServerLevel level; UUID ownerId; float storedDamage; int phase; int ticksLeft; DamageDeferral(ServerLevel l, UUID id, int t) { level=l; ownerId=id; storedDamage=0; phase=0; ticksLeft=t; } }
    /**
     * Keyed by owner UUID, so each player has at most one deferral; a new cast replaces the old
     * entry, and whatever it had stored is dropped.
     */
    public static final Map<UUID, DamageDeferral> DAMAGE_DEFERRALS = new HashMap<>();

    @Override public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        if (!isPressed) return false;
        // The base window is 100 ticks; an echo adds half, so 100 + 50 = 150 ticks of storing.
        int dur = 100;
        // The echo flag is cleared here, so only this cast gets the longer window.
        if (player.getPersistentData().m_128441_("IsekaiPendingEchoSpell")) { player.getPersistentData().m_128473_("IsekaiPendingEchoSpell"); dur += dur/2; MagicEchoSpell.triggerEchoVisuals(player); player.m_213846_(Component.m_237115_("message.mahouisekai.echo.damage_deferral_extended")); }
        DAMAGE_DEFERRALS.put(player.m_20148_(), new DamageDeferral(level, player.m_20148_(), dur));
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12053_, SoundSource.PLAYERS, 1, 1.5f);
        MagicUtil.sendMsg(player, Component.m_237115_("message.mahouisekai.deferral_start")); return true;
    }

    /**
     * Works only at the END phase of each server tick; the explicit iterator allows entries to be
     * removed while looping.
     */
    @SubscribeEvent public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && !DAMAGE_DEFERRALS.isEmpty()) {
            Iterator<Map.Entry<UUID, DamageDeferral>> it = DAMAGE_DEFERRALS.entrySet().iterator();
            while (it.hasNext()) {
                // The owner is looked up in the level saved at cast time; if they are not found
                // there or fail the m_6084_ check, the entry is removed and the stored damage is
                // never applied.
                DamageDeferral def = it.next().getValue(); ServerPlayer player = (ServerPlayer) def.level.m_46003_(def.ownerId);
                if (player != null && player.m_6084_()) {
                    // The count drops before the phase is checked, so a 100-tick window switches
                    // to phase 1 on the 100th tick after the cast.
                    def.ticksLeft--;
                    if (def.phase == 0) {
                        // Storing effects follow the player's own tick counter (every 5th tick),
                        // not the deferral's count.
                        if (player.f_19797_ % 5 == 0) { def.level.m_8767_(ParticleTypes.f_123771_, player.m_20185_(), player.m_20186_()+1, player.m_20189_(), 5,0.5,0.5,0.5,0); def.level.m_5594_(null, player.m_20183_(), SoundEvents.f_11796_, SoundSource.PLAYERS, 0.5f, 2f); }
                        // Phase 1 gets a fresh 40-tick count, and the message carries the total
                        // stored so far.
                        if (def.ticksLeft <= 0) { def.phase = 1; def.ticksLeft = 40; MagicUtil.sendMsg(player, Component.m_237110_("message.mahouisekai.deferral_hit_now", new Object[]{def.storedDamage})); }
                    } else if (def.phase == 1) {
                        def.level.m_8767_(ParticleTypes.f_123797_, player.m_20185_(), player.m_20186_()+1, player.m_20189_(), 10,0.3,0.3,0.3,0.1);
                        // Only a bank above zero hurts the owner; either way the entry is removed
                        // once the 40 ticks pass without a released hit.
                        if (def.ticksLeft <= 0) { if (def.storedDamage > 0) { player.m_6469_(def.level.m_269111_().m_269425_(), def.storedDamage); def.level.m_5594_(null, player.m_20183_(), SoundEvents.f_12323_, SoundSource.PLAYERS, 1, 0.8f); player.m_213846_(Component.m_237115_("message.mahouisekai.deferral_failed")); } it.remove(); }
                    }
                } else it.remove();
            }
        }
    }

    @SubscribeEvent public static void onLivingHurt(LivingHurtEvent event) {
        // Hurt events on client-side levels are ignored.
        if (event.getEntity().m_9236_().m_5776_()) return;
        // While storing, the owner's damage is cancelled and its amount added to the bank; in
        // phase 1 the owner takes damage normally and control falls through to the attacker check.
        if (event.getEntity() instanceof ServerPlayer player && DAMAGE_DEFERRALS.containsKey(player.m_20148_())) { DamageDeferral def = DAMAGE_DEFERRALS.get(player.m_20148_()); if (def.phase == 0) { def.storedDamage += event.getAmount(); event.setCanceled(true); ((ServerLevel)player.m_9236_()).m_8767_(ParticleTypes.f_123798_, player.m_20185_(), player.m_20186_()+1, player.m_20189_(), 10, 0.5,0.5,0.5,0.1); return; } }
        // When an owner in phase 1 is the source of a hit, the whole bank is added to it, e.g. 6
        // plus 30 stored gives 36. The entry is then removed so the release happens once.
        if (event.getSource().m_7639_() instanceof ServerPlayer attacker && DAMAGE_DEFERRALS.containsKey(attacker.m_20148_())) { DamageDeferral def = DAMAGE_DEFERRALS.get(attacker.m_20148_()); if (def.phase == 1) { event.setAmount(event.getAmount() + def.storedDamage); ((ServerLevel)attacker.m_9236_()).m_5594_(null, attacker.m_20183_(), SoundEvents.f_12090_, SoundSource.PLAYERS, 1, 1.5f); ((ServerLevel)attacker.m_9236_()).m_8767_(ParticleTypes.f_123813_, event.getEntity().m_20185_(), event.getEntity().m_20186_()+1, event.getEntity().m_20189_(), 2, 0,0,0,0); attacker.m_213846_(Component.m_237115_("message.mahouisekai.damage_released")); DAMAGE_DEFERRALS.remove(attacker.m_20148_()); } }
    }
    @Override public int getManaCost() { return 1000; } @Override public int getCooldownTicks() { return 1200; } @Override public int getRequiredLevel() { return 70; } @Override public String getTranslationKey() { return "spell.mahouisekai.damage_deferral"; } @Override public String getIconItemPath() { return "minecraft:shield"; } @Override public int getSpellWeight() { return 12; }
    /**
     * handlesOwnEcho matches cast, which reads and clears the echo flag itself.
     */
    @Override public boolean canEcho() { return true; } @Override public boolean handlesOwnEcho() { return true; }
}
