/*
 * Runs a chargeable destructive sphere. A press creates one sphere, or a side-by-side pair when an
 * echo for this spell id is pending; the sphere grows in front of its owner while charging
 * continues and flies off once charging ends. All spheres live in one shared list that the server
 * tick walks through the stages of charging, flight, return to the spot where charging ended,
 * collapse and a lingering burst, clearing weak blocks and damaging entities along the way. After
 * each tick, every sphere's state is packed into snapshots and sent per level to clients for
 * drawing. invertProjectiles lets other code turn flying spheres around and hand them to a new
 * owner.
 */
package com.garvelin.mahouisekai.spell;

import com.garvelin.mahouisekai.item.scroll.ScrollCastContext;
import com.garvelin.mahouisekai.network.PacketHandler;
import com.garvelin.mahouisekai.util.MagicUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "mahouisekai")
public class AnnihilationSphereSpell implements ISpell {

    /**
     * State of one sphere; its stage flags are set in the order charging, fired, returning,
     * collapsing, burst, and the server tick checks them from the last stage back.
     */
    public static class AnnihilationSphere {
        final int renderId;
        final ServerLevel level;
        UUID owner;
        final boolean fromScroll;
        final boolean echoPair;
        final int side;
        Vec3 pos, dir;
        Vec3 ringPos;
        int flightTicks, chargeTicks, collapseTicks, burstTicks;
        boolean isCharging = true, wasFired;
        boolean echo;
        boolean returnToRing, returning, collapsing, burst;
        double radius = 1.0;
        double collapseStartRadius;
        float damage = 6.0F;

        AnnihilationSphere(ServerLevel level, Vec3 pos, Vec3 dir, UUID owner, boolean fromScroll, boolean echoPair, int side, boolean echo) {
            // Ids start at 1 and wrap from Integer.MAX_VALUE back to 1, so a render id is never
            // zero or negative.
            this.renderId = NEXT_RENDER_ID.getAndUpdate(i -> i == Integer.MAX_VALUE ? 1 : i + 1);
            this.level = level;
            this.pos = pos;
            this.dir = dir;
            this.ringPos = pos;
            this.owner = owner;
            this.fromScroll = fromScroll;
            this.echoPair = echoPair;
            this.side = side;
            this.echo = echo;
            this.flightTicks = echoPair ? ECHO_FLIGHT_TICKS : NORMAL_FLIGHT_TICKS;
        }
    }

    /**
     * Every live sphere across all levels; entries leave only through the server tick's iterator.
     */
    public static final List<AnnihilationSphere> ACTIVE_SPHERES = new ArrayList<>();
    private static final int SPELL_ID = 24;
    private static final int NORMAL_FLIGHT_TICKS = 160;
    /**
     * An echo pair flies twice as long as a single sphere, 320 ticks instead of 160.
     */
    private static final int ECHO_FLIGHT_TICKS = 320;
    /**
     * Minimum charge ticks an echo pair needs to come back to its ring point instead of vanishing
     * when flight ends.
     */
    private static final int RETURN_CHARGE_TICKS = 10;
    private static final int COLLAPSE_TICKS = 18;
    private static final int BURST_LINGER_TICKS = 22;
    private static final AtomicInteger NEXT_RENDER_ID = new AtomicInteger(1);

    // Reverses flying spheres of other owners within the radius and hands them to the new owner
    public static boolean invertProjectiles(ServerLevel level, Vec3 center, double radius, UUID newOwner, double strengthMult) {
        boolean inverted = false;
        // Squared distances are compared, so no square root is taken per sphere.
        double r2 = radius * radius;
        for (AnnihilationSphere s : ACTIVE_SPHERES) {
            // Only flying spheres in the same level that belong to another owner are affected;
            // charging, returning, collapsing or bursting ones are skipped.
            if (s.level != level || s.owner.equals(newOwner) || s.isCharging || s.returning || s.collapsing || s.burst) continue;
            if (s.pos.m_82557_(center) > r2) continue;
            // Reverses the sphere and speeds it up by 1.5 times the multiplier, capped at 2 times
            // it: with multiplier 1, a speed of 0.7 becomes 1.05, while 1.5 would give 2.25 and is
            // cut to 2.0.
            Vec3 rev = s.dir.m_82490_(-1.5 * strengthMult);
            double maxSpeed = 2.0 * strengthMult;
            if (rev.m_82553_() > maxSpeed) rev = rev.m_82541_().m_82490_(maxSpeed);
            s.dir = rev;
            s.owner = newOwner;
            // The taken-over sphere no longer returns to the old ring point, so it is removed when
            // its remaining flight ticks run out.
            s.returnToRing = false;
            level.m_8767_(ParticleTypes.f_235902_, s.pos.f_82479_, s.pos.f_82480_, s.pos.f_82481_, 1, 0, 0, 0, 0);
            inverted = true;
        }
        return inverted;
    }

    @Override
    public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        // A release ends charging for all of this player's charging spheres, and the server tick
        // then fires them; the result tells whether any were charging.
        if (!isPressed) {
            boolean released = false;
            for (AnnihilationSphere s : ACTIVE_SPHERES) {
                if (s.owner.equals(player.m_20148_()) && s.isCharging) {
                    s.isCharging = false;
                    released = true;
                }
            }
            return released;
        }

        Vec3 look = player.m_20154_().m_82541_();
        // Spawns two blocks ahead of the eyes along the look direction.
        Vec3 start = player.m_146892_().m_82549_(look.m_82490_(2.0));
        boolean fromScroll = ScrollCastContext.isScrollCast(player, SPELL_ID);
        // The echo applies only when the pending entry holds this spell's id.
        boolean echo = player.getPersistentData().m_128451_("IsekaiPendingEchoSpell") == SPELL_ID;
        if (echo) {
            player.getPersistentData().m_128473_("IsekaiPendingEchoSpell");
            Vec3 side = rightVector(look);
            // With the starting radius of 1.0, the two spheres sit 1.75 blocks to each side of the
            // start point.
            double spacing = pairSpacing(1.0);
            ACTIVE_SPHERES.add(new AnnihilationSphere(level, start.m_82549_(side.m_82490_(-spacing)), look, player.m_20148_(), fromScroll, true, -1, false));
            // Only the right-hand sphere has echo set, so the left-hand one is the sphere that
            // pays mana, sets the cooldown and sends the fired message for the pair.
            ACTIVE_SPHERES.add(new AnnihilationSphere(level, start.m_82549_(side.m_82490_(spacing)), look, player.m_20148_(), fromScroll, true, 1, true));
        } else {
            ACTIVE_SPHERES.add(new AnnihilationSphere(level, start, look, player.m_20148_(), fromScroll, false, 0, false));
        }

        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11894_, SoundSource.PLAYERS, 1.5F, 0.8F);
        MagicUtil.sendMsg(player, Component.m_237115_(fromScroll ? "message.mahouisekai.annihilation_scroll_start" : "message.mahouisekai.annihilation_start"));
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Returns early on an empty list, so no sync packet is sent in that case.
        if (event.phase != TickEvent.Phase.END || ACTIVE_SPHERES.isEmpty()) return;

        Iterator<AnnihilationSphere> it = ACTIVE_SPHERES.iterator();
        while (it.hasNext()) {
            AnnihilationSphere s = it.next();
            // The owner is null when that player is not in the sphere's level; the stage methods
            // handle null.
            ServerPlayer owner = (ServerPlayer) s.level.m_46003_(s.owner);

            tickCharging(s, owner);
            // A sphere fires on the first tick after charging ends, whichever way charging ended.
            if (!s.isCharging && !s.wasFired) startFlight(s, owner);
            if (s.burst) {
                // After the burst, the sphere stays listed for BURST_LINGER_TICKS so clients keep
                // drawing it, and is then removed.
                if (--s.burstTicks <= 0) it.remove();
                continue;
            }
            if (s.collapsing) {
                tickCollapse(s);
                continue;
            }
            if (s.returning) {
                tickReturn(s);
                // The tick that reaches the ring point switches to collapse, so effects stop as
                // soon as the sphere arrives.
                if (!s.collapsing) applySphereEffects(s);
                continue;
            }
            if (s.isCharging) continue;

            s.pos = s.pos.m_82549_(s.dir);
            // When flight ends, a sphere marked to return starts returning and still applies
            // effects this tick; any other sphere is removed.
            if (--s.flightTicks <= 0) {
                if (s.returnToRing) s.returning = true;
                else {
                    it.remove();
                    continue;
                }
            }
            applySphereEffects(s);
        }
        syncVisuals();
    }

    private static void tickCharging(AnnihilationSphere s, ServerPlayer owner) {
        if (!s.isCharging) return;
        // Charging lasts while the owner is present and either the sphere came from a scroll or
        // the owner passes m_6047_; otherwise charging ends and the sphere fires.
        boolean canCharge = owner != null && (s.fromScroll || owner.m_6047_());
        if (!canCharge) {
            s.isCharging = false;
            return;
        }
        // Every fifth owner tick, the non-echo sphere takes 200 mana. If that fails, every
        // charging sphere of this owner stops, which is why isCharging is tested again below.
        if (!s.echo && owner.f_19797_ % 5 == 0) {
            if (!MagicUtil.consumeMana(owner, 200)) {
                stopChargingForOwner(s.owner);
                return;
            }
        }
        if (!s.isCharging) return;

        s.chargeTicks++;
        // Each charge tick adds 0.05 radius and 0.5 damage until the radius reaches 8: 20 ticks
        // give radius 2.0 and damage 16, and about 140 ticks reach the cap.
        if (s.radius < 8.0) {
            s.radius += 0.05;
            s.damage += 0.5F;
        }
        Vec3 look = owner.m_20154_().m_82541_();
        // The sphere is held radius plus 1.5 ahead of the eyes so it grows away from the owner; a
        // pair member is also pushed sideways by its side times the spacing for the current
        // radius.
        Vec3 pos = owner.m_146892_().m_82549_(look.m_82490_(s.radius + 1.5));
        if (s.echoPair) pos = pos.m_82549_(rightVector(look).m_82490_(s.side * pairSpacing(s.radius)));
        s.pos = pos;
        // ringPos keeps the last held position, which becomes the return target after firing.
        s.ringPos = pos;
        s.dir = look;
    }

    private static void startFlight(AnnihilationSphere s, ServerPlayer owner) {
        s.wasFired = true;
        // Only an echo pair charged for at least 10 ticks returns; a single sphere is removed when
        // its flight ends.
        s.returnToRing = s.echoPair && s.chargeTicks >= RETURN_CHARGE_TICKS;
        s.flightTicks = s.echoPair ? ECHO_FLIGHT_TICKS : NORMAL_FLIGHT_TICKS;
        // Bigger spheres fly slower: a radius up to 1.05 flies at 1.5, radius 3 at 1.2 - 0.5 =
        // 0.7, and from radius 6.3 on the speed stays at the floor of 0.15.
        double speed = s.radius <= 1.05 ? 1.5 : Math.max(0.15, 1.20 - (s.radius / 6.0));
        // With no owner present, the sphere keeps its last direction.
        Vec3 look = owner != null ? owner.m_20154_().m_82541_() : s.dir.m_82541_();
        s.dir = look.m_82490_(speed);
        if (owner != null && !s.echo) {
            // Scroll casts set no cooldown.
            if (!s.fromScroll) MagicUtil.setCooldown(owner, SPELL_ID, cooldownForRadius(s.radius));
            owner.m_9236_().m_5594_(null, owner.m_20183_(), SoundEvents.f_12558_, SoundSource.PLAYERS, 2.0F, 0.5F);
            MagicUtil.sendMsg(owner, Component.m_237110_("message.mahouisekai.annihilation_fired", s.damage), true);
        }
    }

    private static int cooldownForRadius(double radius) {
        // Maps radius 1..8 to t in 0..1 and grows the cooldown with t squared: radius 1 gives 100
        // ticks, radius 4.5 gives 100 + 1475 = 1575, and radius 8 gives 6000.
        double t = Math.max(0.0, Math.min(1.0, (radius - 1.0) / 7.0));
        return 100 + (int) Math.round(5900 * (t * t));
    }

    private static void tickReturn(AnnihilationSphere s) {
        Vec3 delta = s.ringPos.m_82546_(s.pos);
        double distance = delta.m_82553_();
        // Returns at 1.35 times its flight speed, but no slower than 0.30 per tick.
        double speed = Math.max(0.30, s.dir.m_82553_() * 1.35);
        // Snaps to the ring point once the next step would reach it, so the sphere does not
        // overshoot and swing back and forth.
        if (distance <= speed + 0.08) {
            s.pos = s.ringPos;
            s.returning = false;
            s.collapsing = true;
            s.collapseTicks = COLLAPSE_TICKS;
            s.collapseStartRadius = s.radius;
            return;
        }
        // Scales the delta to a step exactly speed long.
        s.pos = s.pos.m_82549_(delta.m_82490_(speed / distance));
    }

    private static void tickCollapse(AnnihilationSphere s) {
        s.pos = s.ringPos;
        s.collapseTicks--;
        if (s.collapseTicks <= 0) {
            triggerCollapseBurst(s);
            return;
        }
        // The radius shrinks with the square of the remaining fraction: starting at 4, after 9 of
        // 18 ticks it is 4 * 0.25 = 1.0, and it never drops below 0.035 before the burst.
        double ratio = s.collapseTicks / (double) COLLAPSE_TICKS;
        s.radius = Math.max(0.035, s.collapseStartRadius * ratio * ratio);
    }

    private static void triggerCollapseBurst(AnnihilationSphere s) {
        s.collapsing = false;
        s.burst = true;
        s.burstTicks = BURST_LINGER_TICKS;
        s.radius = 0.01;
        s.level.m_5594_(null, BlockPos.m_274446_(s.ringPos), SoundEvents.f_11913_, SoundSource.PLAYERS, 1.8F, s.echo ? 1.25F : 0.85F);
        // The repel range grows with the size at collapse and is capped at 12: a start radius of 4
        // gives 8.4, and 8 gives 11.8.
        double repelRange = Math.min(12.0, 5.0 + (s.collapseStartRadius * 0.85));
        AABB repelArea = new AABB(s.ringPos, s.ringPos).m_82400_(repelRange);
        for (LivingEntity e : s.level.m_45976_(LivingEntity.class, repelArea)) {
            // Dead entities and the current owner are not pushed.
            if (!e.m_6084_() || e.m_20148_().equals(s.owner)) continue;
            // Distance is measured from 0.45 of the entity's height above its position, so the
            // push is aimed at its middle.
            Vec3 delta = e.m_20182_().m_82520_(0, e.m_20206_() * 0.45, 0).m_82546_(s.ringPos);
            double distance = delta.m_82553_();
            // Skips entities exactly at the centre, where the direction is undefined, and those at
            // or beyond the range.
            if (distance <= 0.001 || distance >= repelRange) continue;
            double strength = 1.0 - (distance / repelRange);
            // Strength falls linearly from 1 at the centre to 0 at the edge; at half range the
            // push is 1.075 outward plus 0.39 upward.
            Vec3 impulse = delta.m_82541_().m_82490_(2.15 * strength).m_82520_(0, 0.18 + (0.42 * strength), 0);
            e.m_20256_(e.m_20184_().m_82549_(impulse));
            e.f_19864_ = true;
        }
    }

    private static void applySphereEffects(AnnihilationSphere s) {
        // Scans the cube of half-size ceil(radius) around the centre and keeps only positions
        // within the radius by squared distance; radius 1.5 scans a 5x5x5 cube.
        int bx = (int) Math.ceil(s.radius);
        BlockPos center = BlockPos.m_274446_(s.pos);
        for (BlockPos bp : BlockPos.m_121940_(center.m_7918_(-bx, -bx, -bx), center.m_7918_(bx, bx, bx))) {
            if (bp.m_123331_(center) > s.radius * s.radius) continue;
            BlockState state = s.level.m_8055_(bp);
            if (state.m_60795_()) continue;
            float hardness = state.m_60800_(s.level, bp);
            // Only blocks with hardness from 0 to 2 inclusive that fail m_60834_ are removed;
            // negative hardness is excluded.
            if (hardness >= 0 && hardness <= 2.0F && !state.m_60834_()) {
                s.level.m_46597_(bp, Blocks.f_50016_.m_49966_());
            }
        }
        // Entities in a box of radius plus 0.5 take the sphere's damage on every tick that effects
        // apply, except the current owner.
        AABB area = new AABB(s.pos, s.pos).m_82400_(s.radius + 0.5);
        for (LivingEntity e : s.level.m_45976_(LivingEntity.class, area)) {
            if (!e.m_20148_().equals(s.owner)) e.m_6469_(s.level.m_269111_().m_269425_(), s.damage);
        }
    }

    private static void stopChargingForOwner(UUID owner) {
        for (AnnihilationSphere s : ACTIVE_SPHERES) if (s.owner.equals(owner) && s.isCharging) s.isCharging = false;
    }

    private static Vec3 rightVector(Vec3 look) {
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        // A look straight up or down has no horizontal part, so a fixed x axis is used instead of
        // a zero-length cross product.
        if (flat.m_82556_() < 1.0e-8) return new Vec3(1, 0, 0);
        // The cross product of the up axis with the flat look gives a horizontal vector
        // perpendicular to it.
        return new Vec3(0, 1, 0).m_82537_(flat.m_82541_()).m_82541_();
    }

    /**
     * Spacing grows with radius so the pair never overlaps: radius 1 gives 1.75 and radius 8 gives
     * 9.8, each more than the radius.
     */
    private static double pairSpacing(double radius) { return radius * 1.15 + 0.60; }

    private static void syncVisuals() {
        // Groups snapshots by level so each dimension gets one packet listing its spheres.
        Map<ServerLevel, List<PacketHandler.SphereSnapshot>> byLevel = new HashMap<>();
        for (AnnihilationSphere s : ACTIVE_SPHERES) {
            // Each snapshot carries the render id, position, ring point, radius, stage flags,
            // direction and owner entity id, which is -1 when the owner is not in the level.
            byLevel.computeIfAbsent(s.level, ignored -> new ArrayList<>()).add(new PacketHandler.SphereSnapshot(
                    s.renderId,
                    s.pos.f_82479_, s.pos.f_82480_, s.pos.f_82481_,
                    s.ringPos.f_82479_, s.ringPos.f_82480_, s.ringPos.f_82481_,
                    (float) s.radius,
                    s.echo,
                    s.isCharging,
                    (float) s.dir.f_82479_, (float) s.dir.f_82480_, (float) s.dir.f_82481_,
                    s.returnToRing,
                    s.burst,
                    s.level.m_46003_(s.owner) == null ? -1 : s.level.m_46003_(s.owner).m_19879_(),
                    s.echoPair));
        }
        byLevel.forEach((level, snapshots) -> PacketHandler.INSTANCE.send(
                PacketDistributor.DIMENSION.with(level::m_46472_),
                new PacketHandler.SyncAnnihilationSpheresPacket(snapshots)));
    }

    @Override public int getManaCost() { return 750; }
    @Override public int getCooldownTicks() { return 0; }
    @Override public int getRequiredLevel() { return 55; }
    @Override public String getTranslationKey() { return "spell.mahouisekai.annihilation_sphere"; }
    @Override public String getIconItemPath() { return "minecraft:dragon_breath"; }
    @Override public int getSpellWeight() { return 20; }
    @Override public boolean canEcho() { return true; }
    @Override public boolean handlesOwnEcho() { return true; }
}
