/*
 * Turns all of a caster's mana into a delayed explosion centred on them. cast drains the pool and
 * adds a charge record to a static list shared by every level. onServerTick counts each record
 * down once per tick, holds the caster in place with particles, then detonates, applies exhaustion
 * effects and drops the record. While a player has a record in the list, onLivingHurt cancels
 * every hurt event for that player.
 */
package com.garvelin.mahouisekai.spell;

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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mahouisekai")
public class SelfSacrificeSpell implements ISpell {

    /**
     * One pending sacrifice: the level to search, the caster's UUID used to find them again each
     * tick, ticks until detonation, and the mana drained at cast time, which later sets the blast
     * size.
     */
    private static class ChargingExplosion {
        ServerLevel level;
        UUID ownerId;
        int ticksLeft;
        int storedMana;

        ChargingExplosion(ServerLevel l, UUID o, int t, int m) {
            this.level = l;
            this.ownerId = o;
            this.ticksLeft = t;
            this.storedMana = m;
        }
    }

    /**
     * Static so that both event handlers see the same charges; entries leave only through removal
     * in onServerTick.
     */
    private static final List<ChargingExplosion> CHARGING_EXPLOSIONS = new ArrayList<>();

    @Override
    public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        if (!isPressed) return false;

        int currentMana = MagicUtil.getMahouMana(player);
        // Below 100 mana the spell refuses and reports why. This threshold also gives the smallest
        // possible blast, a radius of 1.0.
        if (currentMana < 100) {
            MagicUtil.sendManaMsg(player, Component.m_237115_("message.mahouisekai.sacrifice_no_mana"));
            return false;
        }

        // Drains the full current amount, then pins the pool at zero so nothing is left while
        // charging.
        MagicUtil.consumeRawMana(player, currentMana);
        MagicUtil.setMana(player, 0);

        // 60 ticks of charge, three seconds at 20 ticks per second; the drained amount is kept for
        // the radius.
        CHARGING_EXPLOSIONS.add(new ChargingExplosion(level, player.m_20148_(), 60, currentMana));
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_215772_, SoundSource.PLAYERS, 2.0f, 0.5f);
        MagicUtil.sendMsg(player, Component.m_237115_("message.mahouisekai.sacrifice_start"));

        return true;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Tick events fire in both phases, so acting only at END keeps the countdown to one step
        // per tick.
        if (event.phase != TickEvent.Phase.END || CHARGING_EXPLOSIONS.isEmpty()) return;

        Iterator<ChargingExplosion> it = CHARGING_EXPLOSIONS.iterator();
        while (it.hasNext()) {
            ChargingExplosion exp = it.next();
            ServerPlayer player = (ServerPlayer) exp.level.m_46003_(exp.ownerId);

            // A charge whose owner cannot be found in its level, or fails the state check, is
            // dropped without exploding. The iterator's remove keeps the loop valid.
            if (player == null || !player.m_6084_()) {
                it.remove();
                continue;
            }

            // Decremented before the check, so a record started at 60 explodes on its 60th tick.
            exp.ticksLeft--;
            
            // 棒立ちにして魔力提供
            player.m_20334_(0, 0, 0);
            player.f_19864_ = true;

            // パーティクル演出
            double radius = 5.0;
            for (int i = 0; i < 10; i++) {
                double angle = exp.level.f_46441_.m_188500_() * Math.PI * 2;
                // The distance is uniform from 0 to 5 blocks, so particles gather nearer the
                // centre than a uniform disc would.
                double dist = exp.level.f_46441_.m_188500_() * radius;
                double x = player.m_20185_() + Math.cos(angle) * dist;
                double z = player.m_20189_() + Math.sin(angle) * dist;
                exp.level.m_8767_(ParticleTypes.f_123799_, x, player.m_20186_() + 0.1, z, 1, 0, 0, 0, 0.05);
            }

            // The radius grows with the square root of stored mana: 100 gives 1.0 and 10,000 gives
            // 10.0, so quadrupling the mana only doubles the blast.
            if (exp.ticksLeft <= 0) {
                // 爆発
                float explodeRadius = (float) (Math.sqrt(exp.storedMana) * 0.1); // 吸収した魔力に応じた巨大化
                exp.level.m_5594_(null, player.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 4.0f, 0.5f);
                exp.level.m_5594_(null, player.m_20183_(), SoundEvents.f_11891_, SoundSource.PLAYERS, 2.0f, 0.5f);
                exp.level.m_254849_(player, player.m_20185_(), player.m_20186_(), player.m_20189_(), explodeRadius, Level.ExplosionInteraction.BLOCK);

                // 魔術使用後の枯渇デバフ
                player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 200, 4)); // 10秒間の鈍足
                player.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 200, -5)); // 10秒間の跳躍不能
                player.m_213846_(Component.m_237115_("message.mahouisekai.magic_exhaustion"));

                // Removal comes after the blast, so the record is still listed while the explosion
                // deals damage, and onLivingHurt cancels any hurt event raised for the caster
                // then.
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // A single matching record is enough to cancel the event, whatever the damage source,
        // hence the break.
        if (event.getEntity() instanceof ServerPlayer player) {
            for (ChargingExplosion exp : CHARGING_EXPLOSIONS) {
                if (exp.ownerId.equals(player.m_20148_())) {
                    event.setCanceled(true); // チャージ中は被ダメージを無効化
                    break;
                }
            }
        }
    }

    @Override public int getManaCost() { return 0; } // 既に全ての魔力を捧げているためコスト0
    @Override public int getCooldownTicks() { return 24000; } // 20分
    @Override public int getRequiredLevel() { return 60; }
    @Override public String getTranslationKey() { return "spell.mahouisekai.self_sacrifice"; }
    @Override public String getIconItemPath() { return "minecraft:tnt"; }
    @Override public int getSpellWeight() { return 30; }
    @Override public boolean canEcho() { return false; }
}
