/*
 * Fires a delayed charged beam. cast queues a PendingRailgun in a static list and pins the caster
 * with maximum slowness for the 30-tick spool. Each server tick, onServerTick counts every entry
 * down. When an entry reaches zero it fires a beam of up to 50 blocks along the direction saved at
 * cast time. The beam draws particles and damages living entities it passes through. If the
 * pending-echo flag is set, cast consumes it and queues a second shot with echo visuals 10 ticks
 * after the main one.
 */
package com.garvelin.mahouisekai.spell;

import com.garvelin.mahouisekai.util.EchoProjectileVisuals;
import com.garvelin.mahouisekai.util.MagicUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mahouisekai")
public class RailgunChargeSpell implements ISpell {
    
    /**
     * Holds one queued shot: the caster, the look direction frozen at cast time, ticks left, and
     * whether the echo particle set is drawn.
     */
    private static class PendingRailgun {
        ServerPlayer player;
        Vec3 look;
        int ticks;
        boolean echo;
        PendingRailgun(ServerPlayer p, Vec3 l, int t, boolean e) { this.player = p; this.look = l; this.ticks = t; this.echo = e; }
    }

    /**
     * Static list shared by all casters; an entry leaves it when its countdown ends, whether or
     * not its shot is actually fired.
     */
    private static final List<PendingRailgun> PENDING_RAILGUNS = new ArrayList<>();

    @Override
    public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        if (!isPressed) return false;

        // Ticks before the beam fires
        final int spoolTicks = 30; 
        
        // Handle Echo Override
        if (player.getPersistentData().m_128441_("IsekaiPendingEchoSpell")) {
            // The flag is removed first, so one echo request doubles only this one cast.
            player.getPersistentData().m_128473_("IsekaiPendingEchoSpell");
            // Queue an extra echo shot that fires 10 ticks after the main one
            PENDING_RAILGUNS.add(new PendingRailgun(player, player.m_20154_(), spoolTicks + 10, true));
            MagicEchoSpell.triggerEchoVisuals(player);
            player.m_213846_(Component.m_237115_("message.mahouisekai.echo.railgun_double_shot"));
        }

        // Apply a max amplifier slowness to "lock" the player in place
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, spoolTicks, 255, false, false, false));
        
        // Queue the standard charge-up beam
        PENDING_RAILGUNS.add(new PendingRailgun(player, player.m_20154_(), spoolTicks, false));

        MagicUtil.sendMsg(player, Component.m_237115_("message.mahouisekai.reloading_line"));
        
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase, so each entry loses exactly one tick per server tick.
        if (event.phase == TickEvent.Phase.END && !PENDING_RAILGUNS.isEmpty()) {
            Iterator<PendingRailgun> it = PENDING_RAILGUNS.iterator();
            while (it.hasNext()) {
                PendingRailgun rg = it.next();
                // The count drops before the check, so an entry queued with 30 fires at the end of
                // the 30th server tick after the cast.
                rg.ticks--;
                if (rg.ticks <= 0) {
                    it.remove();
                    // The entry is already removed, so a shot whose caster is dead or gone is
                    // dropped for good rather than kept waiting.
                    if (!rg.player.m_6084_() || rg.player.m_213877_()) continue;
                    
                    ServerLevel level = (ServerLevel) rg.player.m_9236_();
                    Vec3 startPos = rg.player.m_146892_();
                    Vec3 lookVec = rg.look; 
                    // The saved look vector has unit length, so scaling it by 50 puts the far end
                    // 50 blocks out.
                    Vec3 endPos = startPos.m_82549_(lookVec.m_82490_(50.0));
                    
                    BlockHitResult bhr = level.m_45547_(new ClipContext(startPos, endPos, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, rg.player));
                    double beamLength = 50.0;
                    Vec3 hitPos = endPos;
                    
                    if (bhr.m_6662_() != HitResult.Type.MISS) {
                        // The beam goes 3 blocks past the struck block face and is clamped to 50;
                        // a wall 20 blocks away gives a 23-block beam.
                        hitPos = bhr.m_82450_().m_82549_(lookVec.m_82490_(3.0));
                        beamLength = startPos.m_82554_(hitPos);
                        if (beamLength > 50.0) beamLength = 50.0;
                    }
                    
                    level.m_5594_(null, BlockPos.m_274446_(startPos), SoundEvents.f_215771_, SoundSource.PLAYERS, 3.0f, 1.0f);
                    level.m_5594_(null, BlockPos.m_274446_(startPos), SoundEvents.f_12090_, SoundSource.PLAYERS, 2.0f, 2.0f);

                    // Visual laser fire
                    for (int i = 0; i < beamLength * 2; i++) {
                        // One particle point every half block, so a 23-block beam draws 46 points;
                        // every fourth point adds an extra particle.
                        Vec3 p = startPos.m_82549_(lookVec.m_82490_(i * 0.5));
                        level.m_8767_(ParticleTypes.f_175830_, p.f_82479_, p.f_82480_, p.f_82481_, 3, 0.2, 0.2, 0.2, 0.05); 
                        level.m_8767_(ParticleTypes.f_123810_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.1, 0.1, 0.1, 0.01); 
                        if (rg.echo) {
                            level.m_8767_(EchoProjectileVisuals.DUST, p.f_82479_, p.f_82480_, p.f_82481_, 2, 0.16, 0.16, 0.16, 0.015);
                            if (i % 2 == 0) level.m_8767_(ParticleTypes.f_123745_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.08, 0.08, 0.08, 0.005);
                        }
                        if (i % 4 == 0) level.m_8767_(ParticleTypes.f_235902_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
                    }
                    
                    // Damage logic
                    AABB box = rg.player.m_20191_().m_82369_(lookVec.m_82490_(beamLength)).m_82400_(2.0);
                    // Candidates come from the caster's box stretched along the whole beam and
                    // grown by 2, with the caster excluded; the line test below narrows them down.
                    List<LivingEntity> entities = level.m_6443_(LivingEntity.class, box, e -> e != rg.player);
                    for (LivingEntity entity : entities) {
                        // Only hit entities the beam line passes through
                        Optional<Vec3> intersect = entity.m_20191_().m_82400_(0.5).m_82371_(startPos, hitPos);
                        // Only entities whose box, grown by 0.5, is crossed by the start-to-hit
                        // segment take 30 damage and are set on fire for 5 seconds.
                        if (intersect.isPresent()) {
                            entity.m_6469_(level.m_269111_().m_269425_(), 30.0f);
                            entity.m_20254_(5);
                        }
                    }
                }
            }
        }
    }

    @Override public int getManaCost() { return 1500; } 
    @Override public int getCooldownTicks() { return 1200; } 
    @Override public int getRequiredLevel() { return 60; }
    @Override public String getTranslationKey() { return "spell.mahouisekai.railgun_charge"; }
    @Override public String getIconItemPath() { return "minecraft:lightning_rod"; }
    @Override public int getSpellWeight() { return 15; }
    @Override public boolean canEcho() { return true; } 
    /**
     * cast reads and clears the echo flag itself, queuing its own extra shot.
     */
    @Override public boolean handlesOwnEcho() { return true; }
}
