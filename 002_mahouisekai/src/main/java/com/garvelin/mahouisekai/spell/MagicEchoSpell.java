/*
 * Toggles a per-player echo mode and replays queued spells after a delay. addPendingEcho records a
 * spell id, owner and tick count in a static list. The static onServerTick handler counts each
 * entry down at the end of every server tick. When an entry reaches zero, the handler shows the
 * echo effects and runs the spell again through SpellDispatcher.executeSpell inside
 * EchoProjectileVisuals.runAsEcho, with IsekaiBypassMana set on the owner for just that call.
 */
package com.garvelin.mahouisekai.spell;

import com.garvelin.mahouisekai.util.EchoProjectileVisuals;
import com.garvelin.mahouisekai.util.MagicUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mahouisekai")
public class MagicEchoSpell implements ISpell {

    public static class PendingEcho {
        /**
         * ticksLeft is the only field changed after creation.
         */
        ServerLevel level; UUID owner; int spellId; int ticksLeft;
        PendingEcho(ServerLevel level, UUID owner, int spellId, int ticksLeft) {
            this.level = level;
            this.owner = owner;
            this.spellId = spellId;
            this.ticksLeft = ticksLeft;
        }
    }

    private static final List<PendingEcho> PENDING_ECHOS = new ArrayList<>();
    private static final List<PendingEcho> QUEUED_ECHOS = new ArrayList<>();
    /**
     * True only while onServerTick walks PENDING_ECHOS. Echoes added by a spell being replayed
     * then go to QUEUED_ECHOS instead of changing the list under its iterator, which would throw
     * ConcurrentModificationException.
     */
    private static boolean processingEchoes = false;

    public static void addPendingEcho(ServerLevel level, UUID owner, int spellId, int ticks) {
        // An echo of MagicEchoSpell itself is never queued, so the toggle cannot replay itself.
        if (SpellRegistry.hasSpell(spellId) && SpellRegistry.getSpell(spellId) instanceof MagicEchoSpell) {
            return;
        }
        PendingEcho echo = new PendingEcho(level, owner, spellId, ticks);
        if (processingEchoes) {
            QUEUED_ECHOS.add(echo);
        } else {
            PENDING_ECHOS.add(echo);
        }
    }

    @Override
    public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        if (!isPressed) return false;
        // The stored flag is inverted on each press, so presses alternate between the start and
        // end message and sound.
        boolean active = !player.getPersistentData().m_128471_("IsekaiMagicEchoActive");
        player.getPersistentData().m_128379_("IsekaiMagicEchoActive", active);

        if (active) {
            MagicUtil.sendMsg(player, Component.m_237115_("message.mahouisekai.magic_echo_start"));
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11767_, SoundSource.PLAYERS, 1f, 1f);
        } else {
            MagicUtil.sendMsg(player, Component.m_237115_("message.mahouisekai.magic_echo_end"));
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11824_, SoundSource.PLAYERS, 1f, 1f);
        }
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || PENDING_ECHOS.isEmpty()) return;
        processingEchoes = true;
        try {
            Iterator<PendingEcho> it = PENDING_ECHOS.iterator();
            while (it.hasNext()) {
                PendingEcho echo = it.next();
                // A count of 1 fires at the next tick end. Because the check is <= 0, a count of 0
                // or less also fires on the first pass.
                echo.ticksLeft--;
                if (echo.ticksLeft <= 0) {
                    // The entry is removed before the owner lookup, so an echo whose owner is
                    // absent or fails m_6084_ is discarded, not retried.
                    it.remove();
                    ServerPlayer player = (ServerPlayer) echo.level.m_46003_(echo.owner);
                    if (player != null && player.m_6084_()) {
                        triggerEchoVisuals(player);
                        player.getPersistentData().m_128379_("IsekaiBypassMana", true);
                        try {
                            EchoProjectileVisuals.runAsEcho(() -> SpellDispatcher.executeSpell(player, echo.spellId, true));
                        } finally {
                            player.getPersistentData().m_128473_("IsekaiBypassMana");
                        }
                    }
                }
            }
        } finally {
            processingEchoes = false;
            // Merging in the finally makes queued echoes pending for the next tick even if
            // processing threw; they are not aged during the tick in which they were added.
            if (!QUEUED_ECHOS.isEmpty()) {
                PENDING_ECHOS.addAll(QUEUED_ECHOS);
                QUEUED_ECHOS.clear();
            }
        }
    }

    /**
     * Spells that consume the echo flag themselves also call this. It draws a 15-particle burst
     * half a unit back along player.m_20154_(), a single particle 1.2 above the player's position,
     * and a sound.
     */
    public static void triggerEchoVisuals(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.m_9236_();
        Vec3 back = player.m_20182_().m_82546_(player.m_20154_().m_82490_(0.5));
        level.m_8767_(ParticleTypes.f_123746_, back.f_82479_, back.f_82480_ + 1.2, back.f_82481_, 15, 0.2, 0.4, 0.2, 0.02);
        level.m_8767_(ParticleTypes.f_123747_, player.m_20185_(), player.m_20186_() + 1.2, player.m_20189_(), 1, 0, 0, 0, 0);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11862_, SoundSource.PLAYERS, 1f, 1.2f);
    }

    @Override public int getManaCost() { return 1000; }
    @Override public int getCooldownTicks() { return 24000; }
    @Override public int getRequiredLevel() { return 50; }
    @Override public String getTranslationKey() { return "spell.mahouisekai.magic_echo"; }
    @Override public String getIconItemPath() { return "minecraft:echo_shard"; }
    @Override public int getSpellWeight() { return 15; }
    @Override public boolean canEcho() { return false; }
}
