/*
 * Runs timed freeze zones. cast records a TimeStopZone in the shared static TIME_STOP_ZONES list.
 * The server tick handler then counts each zone down, acts on every entity in a box 25 blocks out
 * from the zone's center except the caster, and draws sphere and ring particles. Mobs that are
 * caught lose their AI, get the IsekaiTimeStopped tag and are listed by UUID on the zone so its
 * end can restore them. onEntityJoin frees tagged mobs that load while no zone of their level
 * lists them. Zones exist only in this in-memory list.
 */
package com.garvelin.mahouisekai.spell;

import com.garvelin.mahouisekai.util.MagicUtil;
import com.garvelin.mahouisekai.util.TemporaryMagicCircle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mahouisekai")
public class TimeStopSpell implements ISpell {

    /**
     * One active zone. ticksLeft is its only field that changes after construction; frozenMobs
     * grows as mobs are caught and is read when the zone ends.
     */
    public static class TimeStopZone {
        public final ServerLevel level;
        public final Vec3 center;
        public final UUID caster;
        public int ticksLeft;
        public final boolean fromScroll;
        /**
         * Null unless the zone was cast from a scroll.
         */
        public final net.minecraft.core.BlockPos circlePos;
        public final List<UUID> frozenMobs = new ArrayList<>();

        TimeStopZone(ServerLevel l, Vec3 c, UUID ca, int t, boolean fs, net.minecraft.core.BlockPos cp) {
            this.level = l; this.center = c; this.caster = ca; this.ticksLeft = t; this.fromScroll = fs; this.circlePos = cp;
        }
    }

    /**
     * Shared by cast and both event handlers. A zone is removed only by onServerTick, once its
     * ticks run out.
     */
    public static final List<TimeStopZone> TIME_STOP_ZONES = new ArrayList<>();

    @Override
    public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        // Only a press casts; a release returns false without side effects.
        if (!isPressed) return false;

        // 200 ticks is 10 seconds at the standard 20 ticks per second.
        int baseDuration = 200;
        int finalDuration = baseDuration;
        
        boolean fromScroll = player.getPersistentData().m_128471_("IsekaiCastFromScroll");

        net.minecraft.core.BlockPos circlePos = null;
        Vec3 center = player.m_20182_();

        // A scroll cast needs the player on the ground and a placeable circle at the player's
        // block. The zone's center is then taken from that block instead of the player's exact
        // position.
        if (fromScroll) {
            net.minecraft.core.BlockPos candidate = player.m_20183_();
            if (!player.m_20096_() || !TemporaryMagicCircle.canPlace(level, candidate)) {
                MagicUtil.sendMsg(player, Component.m_237115_("message.mahouisekai.scroll_requires_ground"), true);
                return false;
            }
            circlePos = candidate;
            center = Vec3.m_82539_(candidate);
        }

        // A pending echo extends the duration by half.
        if (player.getPersistentData().m_128441_("IsekaiPendingEchoSpell")) {
            // The key is removed before the duration changes, so one pending echo lengthens only
            // this cast. Example: 200 + 200 / 2 gives a 300-tick zone.
            player.getPersistentData().m_128473_("IsekaiPendingEchoSpell");
            finalDuration += (baseDuration / 2);
            MagicEchoSpell.triggerEchoVisuals(player);
            player.m_213846_(Component.m_237115_("message.mahouisekai.echo.time_stop_extended"));
        }

        // If the circle cannot be placed, no zone is added and the cast reports failure.
        if (circlePos != null && !TemporaryMagicCircle.place(level, circlePos)) return false;

        // The caster's UUID is stored so that every tick can skip the caster.
        TIME_STOP_ZONES.add(new TimeStopZone(level, center, player.m_20148_(), finalDuration, fromScroll, circlePos));
        MagicUtil.sendMsg(player, Component.m_237115_("message.mahouisekai.time_stop_start"));
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12563_, SoundSource.PLAYERS, 1.0f, 0.5f);
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Works once per server tick, in the END phase. The isEmpty test avoids creating an
        // iterator when no zone is active.
        if (event.phase != TickEvent.Phase.END || TIME_STOP_ZONES.isEmpty()) return;

        // An explicit Iterator lets it.remove() drop an expired zone during the loop.
        Iterator<TimeStopZone> it = TIME_STOP_ZONES.iterator();
        while (it.hasNext()) {
            TimeStopZone zone = it.next();
            // The decrement comes before the test. A 200-tick zone acts while ticksLeft runs from
            // 199 down to 1, which is 199 ticks, and ends on the 200th call.
            zone.ticksLeft--;

            if (zone.ticksLeft <= 0) {
                TemporaryMagicCircle.release(zone.level, zone.circlePos);
                // Mobs are looked up by UUID in the zone's own level. Any that can no longer be
                // found, such as one in an unloaded chunk, are skipped here and freed by
                // onEntityJoin when they load again.
                for (UUID uuid : zone.frozenMobs) {
                    Entity e = zone.level.m_8791_(uuid);
                    if (e instanceof Mob m) { m.m_21557_(false); m.getPersistentData().m_128473_("IsekaiTimeStopped"); }
                }
                zone.level.m_5594_(null, BlockPos.m_274446_(zone.center), SoundEvents.f_11699_, SoundSource.PLAYERS, 2.0f, 1.5f);
                it.remove();
                continue;
            }

            // The box is a cube, not a sphere: 25 blocks out from the center on each axis, so its
            // corners are about 43.3 blocks away (25 × √3).
            AABB box = new AABB(zone.center, zone.center).m_82400_(25.0);
            for (Entity entity : zone.level.m_45933_(null, box)) {
                // The caster is matched by UUID and never acted on.
                if (entity.m_20148_().equals(zone.caster)) continue;
                entity.m_20334_(0.0, 0.0, 0.0);
                entity.f_19864_ = true;
                
                if (entity instanceof Mob m) {
                    // The contains check lists each mob once. A mob that leaves the box stays
                    // listed, and keeps m_21557_(true), until the zone ends. A mob that had no AI
                    // already is not listed, so the zone's end leaves it as it was.
                    if (!zone.frozenMobs.contains(m.m_20148_()) && !m.m_21525_()) {
                        zone.frozenMobs.add(m.m_20148_());
                        m.m_21557_(true);
                        m.getPersistentData().m_128379_("IsekaiTimeStopped", true);
                    }
                } else if (entity instanceof ServerPlayer p) {
                    // Both effects use amplifier 255 but last only 5 ticks, so they lapse soon
                    // after the player leaves the box or the zone ends. Ambient, visible and
                    // showIcon are all false.
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5, 255, false, false, false));
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 5, 255, false, false, false));
                }
            }

            // Every 4th tick, 40 points go on the sphere surface of radius 25. Theta is uniform in
            // [0, 2π) and phi is acos of a uniform value in [-1, 1], which spreads the points
            // evenly over the surface instead of crowding them at the poles.
            if (zone.ticksLeft % 4 == 0) {
                for (int i = 0; i < 40; i++) {
                    double theta = zone.level.f_46441_.m_188500_() * 2 * Math.PI;
                    double phi = Math.acos(2 * zone.level.f_46441_.m_188500_() - 1);
                    double x = zone.center.f_82479_ + 25.0 * Math.sin(phi) * Math.cos(theta);
                    double y = zone.center.f_82480_ + 25.0 * Math.sin(phi) * Math.sin(theta);
                    double z = zone.center.f_82481_ + 25.0 * Math.cos(phi);
                    zone.level.m_8767_(ParticleTypes.f_123790_, x, y, z, 1, 0, 0, 0, 0);
                    zone.level.m_8767_(ParticleTypes.f_123785_, x, y, z, 1, 0, 0, 0, 0);
                }
            }

            // Every 3rd tick, 40 random offsets are drawn in a cube of side 50, and only those
            // within radius 25 are drawn, about π/6 ≈ 52% of them. Accepted points whose index is
            // a multiple of 5 get a second particle. On ticks that are multiples of 12, both this
            // pattern and the surface pattern appear.
            if (zone.ticksLeft % 3 == 0) {
                double radius = 25.0;
                for (int i = 0; i < 40; i++) {
                    double offsetX = (zone.level.f_46441_.m_188500_() - 0.5) * radius * 2;
                    double offsetY = (zone.level.f_46441_.m_188500_() - 0.5) * radius * 2;
                    double offsetZ = (zone.level.f_46441_.m_188500_() - 0.5) * radius * 2;
                    if (offsetX*offsetX + offsetY*offsetY + offsetZ*offsetZ <= radius*radius) {
                        zone.level.m_8767_(ParticleTypes.f_123783_, zone.center.f_82479_ + offsetX, zone.center.f_82480_ + offsetY, zone.center.f_82481_ + offsetZ, 1, 0, 0, 0, 0);
                        if (i % 5 == 0) {
                            zone.level.m_8767_(ParticleTypes.f_123809_, zone.center.f_82479_ + offsetX, zone.center.f_82480_ + offsetY, zone.center.f_82481_ + offsetZ, 1, 0, 0, 0, 0);
                        }
                    }
                }
                // Scroll zones also draw a flat ring of 120 points, 3 degrees apart, at the full
                // radius and 0.2 above the center.
                if (zone.fromScroll) {
                    int circleParticles = 120;
                    for(int i = 0; i < circleParticles; i++) {
                        double angle = 2 * Math.PI * i / circleParticles;
                        double x = zone.center.f_82479_ + radius * Math.cos(angle);
                        double z = zone.center.f_82481_ + radius * Math.sin(angle);
                        zone.level.m_8767_(ParticleTypes.f_123809_, x, zone.center.f_82480_ + 0.2, z, 1, 0, 0, 0, 0);
                        zone.level.m_8767_(ParticleTypes.f_123790_, x, zone.center.f_82480_ + 0.2, z, 1, 0, 0.1, 0, 0.01);
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // A frozen mob saved while its zone ran (chunk unloaded or server stopped) comes back with
        // no AI and the tag. Unless an active zone of its level still lists it, it is freed.
        if (event.getEntity() instanceof Mob m && m.getPersistentData().m_128471_("IsekaiTimeStopped")
                && TIME_STOP_ZONES.stream().noneMatch(z -> z.level == event.getLevel() && z.frozenMobs.contains(m.m_20148_()))) {
            // Restoring the AI and removing the tag means the mob is not checked again when it
            // loads later. The level is compared by reference, so a zone in another level never
            // keeps the mob frozen.
            m.m_21557_(false);
            m.getPersistentData().m_128473_("IsekaiTimeStopped");
        }
    }

    @Override public int getManaCost() { return 7500; } 
    /**
     * 1200 ticks is 60 seconds at 20 ticks per second.
     */
    @Override public int getCooldownTicks() { return 1200; }
    @Override public int getRequiredLevel() { return 90; }
    @Override public String getTranslationKey() { return "spell.mahouisekai.time_stop"; }
    @Override public String getIconItemPath() { return "minecraft:clock"; }
    @Override public int getSpellWeight() { return 25; }
    @Override public boolean canEcho() { return true; }
    /**
     * cast itself removes IsekaiPendingEchoSpell and lengthens the zone by half.
     */
    @Override public boolean handlesOwnEcho() { return true; }
}
