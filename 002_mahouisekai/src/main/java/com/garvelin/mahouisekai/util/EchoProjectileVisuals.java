/*
 * Tags entities spawned during Echo casts, recolours the supported entity types and draws a
 * particle trail behind each tagged entity every server tick until it is gone. A thread-local
 * depth counter set by runAsEcho lets onEntityJoin recognise spawns made inside the action. Two
 * static collections carry state between calls and ticks: TRACKED holds the entities to trail, and
 * GANDR_SPREADS holds delayed motion rotations that onServerTick counts down and applies once.
 */
package com.garvelin.mahouisekai.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

import stepsword.mahoutsukai.entity.GateChainEntity;
import stepsword.mahoutsukai.entity.GateWeaponProjectileEntity;
import stepsword.mahoutsukai.entity.mahoujin.GandrEntity;

/**
 * Marks projectiles spawned by Echo executions with a blue tint, draws particle trails behind them
 * and applies delayed yaw rotations to scheduled Gandr shots.
 */
@Mod.EventBusSubscriber(modid = "mahouisekai")
public final class EchoProjectileVisuals {
    /**
     * These four colour values also serve as the Echo signature that isEchoGate reads back from a
     * gate.
     */
    public static final float RED = 0.32F;
    public static final float GREEN = 0.58F;
    public static final float BLUE = 1.0F;
    public static final float ALPHA = 0.72F;

    public static final DustParticleOptions DUST =
            new DustParticleOptions(new Vector3f(RED, GREEN, BLUE), 1.15F);

    /**
     * A counter rather than a flag, so nested runAsEcho calls keep echo mode on until the
     * outermost one returns.
     */
    private static final ThreadLocal<Integer> ECHO_SPAWN_DEPTH =
            ThreadLocal.withInitial(() -> 0);

    /**
     * Keyed by entity UUID, so marking the same entity twice still leaves a single trail entry.
     */
    private static final Map<UUID, TrackedProjectile> TRACKED = new HashMap<>();
    private static final List<PendingGandrSpread> GANDR_SPREADS = new ArrayList<>();

    private record TrackedProjectile(ServerLevel level, UUID entityId) {}

    private static class PendingGandrSpread {
        final ServerLevel level;
        final UUID entityId;
        final float yawRadians;
        int ticks;

        PendingGandrSpread(ServerLevel level, UUID entityId, float yawRadians, int ticks) {
            this.level = level;
            this.entityId = entityId;
            this.yawRadians = yawRadians;
            this.ticks = ticks;
        }
    }

    private EchoProjectileVisuals() {}

    /** Runs {@code action} so that projectiles it spawns on the server are marked as Echo projectiles. */
    public static void runAsEcho(Runnable action) {
        ECHO_SPAWN_DEPTH.set(ECHO_SPAWN_DEPTH.get() + 1);
        try {
            action.run();
        } finally {
            // The decrement runs in finally, so an exception in action still restores the depth;
            // at zero the value is removed from the thread rather than stored.
            int depth = ECHO_SPAWN_DEPTH.get() - 1;
            if (depth <= 0) {
                ECHO_SPAWN_DEPTH.remove();
            } else {
                ECHO_SPAWN_DEPTH.set(depth);
            }
        }
    }

    /** True inside {@link #runAsEcho(Runnable)} or when the caster carries the mana bypass flag. */
    public static boolean isEchoExecution(Entity caster) {
        return ECHO_SPAWN_DEPTH.get() > 0
                || caster.getPersistentData().m_128471_("IsekaiBypassMana");
    }

    /**
     * Tags the entity and recolours gate weapons, chains and Gandr shots while other types keep
     * their colour; the entity is registered for trailing only on a server level.
     */
    public static void markEcho(Entity entity) {
        entity.getPersistentData().m_128379_("IsekaiEchoProjectile", true);

        if (entity instanceof GateWeaponProjectileEntity gate) {
            gate.setColor(RED, GREEN, BLUE, ALPHA, 0.10F, 0.86F, 1.0F);
        } else if (entity instanceof GateChainEntity chain) {
            chain.setColor(RED, GREEN, BLUE, ALPHA);
        } else if (entity instanceof GandrEntity gandr) {
            gandr.setColor(RED, GREEN, BLUE, 0.90F, 0.12F, 0.88F, 1.0F);
        }

        if (!entity.m_9236_().m_5776_()
                && entity.m_9236_() instanceof ServerLevel level) {
            TRACKED.put(entity.m_20148_(), new TrackedProjectile(level, entity.m_20148_()));
        }
    }

    public static boolean isEchoGate(GateWeaponProjectileEntity gate) {
        float[] color = gate.getTColor();
        // Requires at least seven colour components but checks only the first four against the
        // Echo constants, within 0.0001 to allow for float rounding.
        return color != null && color.length >= 7
                && Math.abs(color[0] - RED) < 0.0001F
                && Math.abs(color[1] - GREEN) < 0.0001F
                && Math.abs(color[2] - BLUE) < 0.0001F
                && Math.abs(color[3] - ALPHA) < 0.0001F;
    }

    /**
     * Draws count dust particles plus half as many of a second type, at least 1, over 65% of the
     * spread; count 3 with spread 0.08 gives 3 dust and 1 extra particle within 0.052.
     */
    public static void spawnTrail(ServerLevel level, Vec3 position, int count, double spread) {
        level.m_8767_(DUST, position.f_82479_, position.f_82480_, position.f_82481_,
                count, spread, spread, spread, 0.015D);
        level.m_8767_(ParticleTypes.f_123745_, position.f_82479_,
                position.f_82480_, position.f_82481_, Math.max(1, count / 2),
                spread * 0.65D, spread * 0.65D, spread * 0.65D, 0.005D);
    }

    /** Rotates the Gandr's motion by {@code yawDegrees} once {@code delayTicks} server ticks have passed. */
    public static void scheduleGandrSpread(GandrEntity gandr, float yawDegrees, int delayTicks) {
        // Nothing is scheduled outside a server level.
        if (gandr.m_9236_() instanceof ServerLevel level) {
            GANDR_SPREADS.add(new PendingGandrSpread(level, gandr.m_20148_(),
                    (float) Math.toRadians(yawDegrees), delayTicks));
        }
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Only server-side joins made inside runAsEcho are considered.
        if (event.getLevel().m_5776_() || ECHO_SPAWN_DEPTH.get() <= 0) {
            return;
        }

        Entity entity = event.getEntity();
        // Besides Projectile, Gandr and chain types, any class whose simple name contains
        // Projectile is also marked, which catches types outside that hierarchy.
        String className = entity.getClass().getSimpleName();
        if (entity instanceof Projectile
                || entity instanceof GandrEntity
                || entity instanceof GateChainEntity
                || className.contains("Projectile")) {
            markEcho(entity);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Works once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;

        Iterator<Map.Entry<UUID, TrackedProjectile>> trackedIterator = TRACKED.entrySet().iterator();
        while (trackedIterator.hasNext()) {
            TrackedProjectile tracked = trackedIterator.next().getValue();
            Entity entity = tracked.level().m_8791_(tracked.entityId());
            // An entry is dropped once its UUID no longer resolves or either state check fails;
            // this is the only place TRACKED shrinks.
            if (entity == null || !entity.m_6084_() || entity.m_213877_()) {
                trackedIterator.remove();
                continue;
            }

            // The trail is centred at half the entity's height above its position.
            spawnTrail(tracked.level(),
                    entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.5D, 0.0D),
                    3, 0.08D);
        }

        Iterator<PendingGandrSpread> spreadIterator = GANDR_SPREADS.iterator();
        while (spreadIterator.hasNext()) {
            PendingGandrSpread spread = spreadIterator.next();
            // Delays count down by one per tick, so a delay of 1 fires on the first tick, and 0 or
            // less fires at once as well.
            spread.ticks--;
            if (spread.ticks > 0) continue;

            Entity entity = spread.level.m_8791_(spread.entityId);
            // The motion vector is rotated by the stored angle and f_19812_ is set; the entry is
            // removed whether or not the Gandr was still found.
            if (entity instanceof GandrEntity gandr && gandr.m_6084_()) {
                Vec3 movement = gandr.m_20184_();
                gandr.m_20256_(movement.m_82524_(spread.yawRadians));
                gandr.f_19812_ = true;
            }
            spreadIterator.remove();
        }
    }
}
