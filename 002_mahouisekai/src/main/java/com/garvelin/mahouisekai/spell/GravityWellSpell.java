/*
 * Creates pull zones where the caster's 30-block look ray hits a block. Each zone is queued in the
 * static ACTIVE_WELLS list and advanced once per server tick by onServerTick. Each tick it draws
 * particles and sets every living entity in an 8-block box, except the owner and ender dragons,
 * moving toward the center. A scroll cast must hit the top face of a block while the caster stands
 * on ground, and it places a temporary magic circle that is released when the well expires. An
 * echo adds 40 ticks and splits the cast into two side-by-side wells.
 */
package com.garvelin.mahouisekai.spell;

import com.garvelin.mahouisekai.util.MagicUtil;
import com.garvelin.mahouisekai.util.TemporaryMagicCircle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mahouisekai")
public class GravityWellSpell implements ISpell {
    
    /**
     * One queued zone: ticksLeft is its only mutable field and counts down to expiry, and
     * circlePos stays null when no circle was placed.
     */
    private static class ActiveWell {
        /**
         * Each well keeps its own level, so wells in different dimensions are searched and drawn
         * in the right one.
         */
        final ServerLevel level;
        final Vec3 center;
        final UUID ownerId;
        int ticksLeft;
        final boolean fromScroll; 
        final BlockPos circlePos; // Magic Circle position

        ActiveWell(ServerLevel l, Vec3 c, UUID o, int t, boolean fs, BlockPos cp) {
            this.level = l; this.center = c; this.ownerId = o; this.ticksLeft = t; this.fromScroll = fs; this.circlePos = cp;
        }
    }

    /**
     * Shared by every cast and player; addWell adds entries and onServerTick removes them only
     * when they expire.
     */
    private static final List<ActiveWell> ACTIVE_WELLS = new ArrayList<>();

    @Override
    public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        if (!isPressed) return false;

        BlockHitResult hitResult = (BlockHitResult) player.m_19907_(30.0, 0, false);
        // A miss ends the cast before the scroll flag or the echo tag is read.
        if (hitResult.m_6662_() == HitResult.Type.MISS) return false;

        int duration = 80;
        boolean isEcho = false;
        boolean fromScroll = player.getPersistentData().m_128471_("IsekaiCastFromScroll");
        BlockPos baseCirclePos = null;

        if (fromScroll) {
            BlockPos targetGround = hitResult.m_82425_();
            // The circle goes in the block above the one hit.
            baseCirclePos = targetGround.m_7494_();
            
            // Strict check: needs ground + empty space for circle
            if (!player.m_20096_() || hitResult.m_82434_() != Direction.UP || !TemporaryMagicCircle.canPlace(level, baseCirclePos)) {
                MagicUtil.sendMsg(player, Component.m_237115_("message.mahouisekai.scroll_requires_ground"), true);
                return false;
            }
        }

        // The echo tag is consumed only after the scroll checks pass, so a failed scroll cast
        // keeps it.
        if (player.getPersistentData().m_128441_("IsekaiPendingEchoSpell")) {
            player.getPersistentData().m_128473_("IsekaiPendingEchoSpell");
            isEcho = true;
            duration += 40; 
            MagicEchoSpell.triggerEchoVisuals(player);
            player.m_213846_(Component.m_237115_("message.mahouisekai.echo.gravity_well_doubled"));
        }

        // Scroll wells are centered on the circle block rather than on the exact hit point; both
        // kinds are then raised 0.5.
        Vec3 center = fromScroll ? Vec3.m_82539_(baseCirclePos).m_82520_(0, 0.5, 0) : hitResult.m_82450_().m_82520_(0, 0.5, 0);

        if (isEcho) {
            // Crossing the look vector with up gives a horizontal sideways axis of length 2.5;
            // looking straight up or down makes it near zero, so the Z axis is crossed instead.
            Vec3 rightOffset = player.m_20154_().m_82537_(new Vec3(0, 1, 0)).m_82541_().m_82490_(2.5);
            if (rightOffset.m_82556_() < 1.0E-4) rightOffset = player.m_20154_().m_82537_(new Vec3(0, 0, 1)).m_82541_().m_82490_(2.5);
            // The two echo wells sit 5 blocks apart, each with the full 120 ticks.
            addWell(level, center.m_82549_(rightOffset), player.m_20148_(), duration, fromScroll);
            addWell(level, center.m_82546_(rightOffset), player.m_20148_(), duration, fromScroll);
        } else {
            addWell(level, center, player.m_20148_(), duration, fromScroll);
        }
        
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so each well advances once per server tick.
        if (event.phase != TickEvent.Phase.END || ACTIVE_WELLS.isEmpty()) return;

        var it = ACTIVE_WELLS.iterator();
        while (it.hasNext()) {
            ActiveWell well = it.next();
            
            // A well given 80 ticks pulls for 80 ticks and is removed on the next tick, once
            // ticksLeft reaches 0.
            if (well.ticksLeft <= 0) {
                // RELEASE CIRCLE
                TemporaryMagicCircle.release(well.level, well.circlePos);
                
                well.level.m_5594_(null, BlockPos.m_274446_(well.center), SoundEvents.f_12011_, SoundSource.PLAYERS, 1.0f, 1.5f);
                // Removal goes through the iterator, so the list can shrink during the loop
                // without a ConcurrentModificationException.
                it.remove();
                continue;
            }

            // Particles spawn only on even counts, which halves their rate; the ring's second
            // particle kind appears only on every fourth count.
            if (well.ticksLeft % 2 == 0) {
                // Core Spell Effect
                well.level.m_8767_(ParticleTypes.f_123765_, well.center.f_82479_, well.center.f_82480_, well.center.f_82481_, 35, 0.8, 0.8, 0.8, 0.05);
                well.level.m_8767_(ParticleTypes.f_123755_, well.center.f_82479_, well.center.f_82480_, well.center.f_82481_, 15, 0.5, 0.5, 0.5, 0.02);
                well.level.m_8767_(ParticleTypes.f_123760_, well.center.f_82479_, well.center.f_82480_, well.center.f_82481_, 20, 0.5, 0.5, 0.5, 0.1);

                // Magic Circle Effect (Scroll only)
                if (well.fromScroll) {
                    double radius = 8.0;
                    int particleCount = 60; 
                    for (int i = 0; i < particleCount; i++) {
                        // Sixty evenly spaced points, 6 degrees apart, trace a ring of radius 8 at
                        // the center's height plus 0.1.
                        double angle = 2 * Math.PI * i / particleCount;
                        double px = well.center.f_82479_ + radius * Math.cos(angle);
                        double pz = well.center.f_82481_ + radius * Math.sin(angle);
                        well.level.m_8767_(ParticleTypes.f_123760_, px, well.center.f_82480_ + 0.1, pz, 1, 0, 0, 0, 0.0);
                        
                        if (well.ticksLeft % 4 == 0) {
                            well.level.m_8767_(ParticleTypes.f_123809_, px, well.center.f_82480_ + 0.1, pz, 1, 0, 0, 0, 0.0);
                        }
                    }
                }
            }

            // The pull area is a 16-block cube, not a sphere, so corners up to about 13.9 blocks
            // from the center are still pulled.
            AABB searchBox = new AABB(
                well.center.f_82479_ - 8.0, well.center.f_82480_ - 8.0, well.center.f_82481_ - 8.0,
                well.center.f_82479_ + 8.0, well.center.f_82480_ + 8.0, well.center.f_82481_ + 8.0
            );
            
            for (Entity entity : well.level.m_45933_(null, searchBox)) {
                if (entity instanceof LivingEntity living && !(living instanceof EnderDragon) && !living.m_20148_().equals(well.ownerId)) {
                    Vec3 direction = well.center.m_82546_(entity.m_20182_());
                    // Entities within 0.3 of the center are left alone, which also avoids
                    // normalizing a near-zero vector.
                    if (direction.m_82553_() > 0.3) {
                        // Motion is replaced, not added to, with speed 0.25 toward the center on
                        // every tick, and f_19864_ is set along with it.
                        Vec3 motion = direction.m_82541_().m_82490_(0.25);
                        entity.m_20334_(motion.f_82479_, motion.f_82480_, motion.f_82481_);
                        entity.f_19864_ = true;
                    }
                }
            }
            well.ticksLeft--;
        }
    }

    private static void addWell(ServerLevel level, Vec3 center, UUID ownerId, int duration, boolean fromScroll) {
        BlockPos circlePos = null;
        if (fromScroll) {
            // The candidate is the block 0.5 below the center; if placement fails the well still
            // runs, with a null circlePos.
            BlockPos candidate = BlockPos.m_274561_(center.f_82479_, center.f_82480_ - 0.5, center.f_82481_);
            if (TemporaryMagicCircle.place(level, candidate)) {
                circlePos = candidate;
            }
        }
        ACTIVE_WELLS.add(new ActiveWell(level, center, ownerId, duration, fromScroll, circlePos));
    }

    @Override public int getManaCost() { return 1200; }
    @Override public int getCooldownTicks() { return 1200; }
    @Override public int getRequiredLevel() { return 50; }
    @Override public String getTranslationKey() { return "spell.mahouisekai.gravity_well"; }
    @Override public String getIconItemPath() { return "minecraft:ender_pearl"; }
    @Override public int getSpellWeight() { return 8; }
    @Override public boolean canEcho() { return true; }
    @Override public boolean handlesOwnEcho() { return true; }
}
