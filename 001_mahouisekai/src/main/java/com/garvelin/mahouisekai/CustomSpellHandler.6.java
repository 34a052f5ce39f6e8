/*
 * Holds server-side state for six spells: a recall anchor, a time-stop zone, a mana link chain, a
 * chargeable annihilation sphere, a chrono stasis tag and a toggled mana shield. Most cast methods
 * check or pay for the spell, then record a state object in one of the static maps or lists, and
 * play a sound or send a message. The matching tick method then advances that state, applies its
 * effects and particles, and usually drops it once its tick counter runs out. All state sits in
 * shared static collections keyed or filled by UUIDs, so a tick method only acts on entries that
 * an earlier cast added.
 */
package com.garvelin.mahouisekai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "mahouisekai")
public class CustomSpellHandler {

    /**
     * Keyed by player UUID. A present entry means an anchor is set, so the next castRecall returns
     * the player to it instead of setting a new one.
     */
    private static final Map<UUID, SavedState> RECALL_STATES = new HashMap<>();
    /**
     * Zones are never merged; each cast adds a separate zone with its own countdown.
     */
    private static final List<TimeStopZone> TIME_STOP_ZONES = new ArrayList<>();
    private static final List<ActiveLink> ACTIVE_LINKS = new ArrayList<>();
    /**
     * Spheres stay in this list both while charging and while in flight, until their flight ticks
     * run out.
     */
    private static final List<AnnihilationSphere> ACTIVE_SPHERES = new ArrayList<>();
    /**
     * One shield per player UUID; an entry stays until toggleManaShield is called with turningOn
     * false.
     */
    private static final Map<UUID, ActiveManaShield> ACTIVE_SHIELDS = new HashMap<>();

    /**
     * The anchor's level, position and health, plus the ticks left before tickRecall drops the
     * unused anchor.
     */
    private static class SavedState { final ServerLevel level; final Vec3 pos; final float health; int ticksLeft; SavedState(ServerLevel l, Vec3 p, float h, int t) { this.level = l; this.pos = p; this.health = h; this.ticksLeft = t; } }
    /**
     * tookDamage is only read when the shield is turned off, to decide whether a cooldown packet
     * is sent.
     */
    private static class ActiveManaShield { ServerLevel level; UUID owner; boolean tookDamage = false; ActiveManaShield(ServerLevel l, UUID o) { this.level = l; this.owner = o; } }

    /**
     * Works in two phases. The first call pays mana, saves the anchor and returns false; a second
     * call within the anchor's lifetime restores it and returns true.
     */
    private static boolean castRecall(ServerPlayer player) {
        UUID uuid = player.m_20148_();
        if (!RECALL_STATES.containsKey(uuid)) {
            // Mana is charged only when the anchor is set, so the return trip is free.
            if (!consumeMana(player, 300)) return false;
            // 20 * 10 = 200 ticks of lifetime, counted down by tickRecall.
            RECALL_STATES.put(uuid, new SavedState((ServerLevel) player.m_9236_(), player.m_20182_(), player.m_21223_(), 20 * 10));
            sendMsg(player, Component.m_237115_("message.mahouisekai.recall_set"));
            if (player.m_9236_() instanceof ServerLevel serverLevel) serverLevel.m_5594_(null, player.m_20183_(), SoundEvents.f_12490_.m_203334_(), SoundSource.PLAYERS, 1.5F, 1.4F);
            // Setting the anchor does not count as a completed cast
            return false; 
        } else {
            // Removing the entry uses the anchor up, so a third cast sets a fresh one and pays
            // again.
            SavedState state = RECALL_STATES.remove(uuid);
            ServerLevel level = state.level;
            Vec3 oldPos = player.m_20182_();
            // When the saved level differs from the current one, the call that takes a level and
            // the current rotation is used; otherwise the plain same-level position call is
            // enough.
            if (player.m_9236_() != state.level) player.m_8999_(state.level, state.pos.f_82479_, state.pos.f_82480_, state.pos.f_82481_, player.m_146908_(), player.m_146909_());
            else player.m_6021_(state.pos.f_82479_, state.pos.f_82480_, state.pos.f_82481_);
            // The saved health value is applied, so damage or healing taken since the anchor was
            // set is undone.
            player.m_21153_(state.health);
            level.m_5594_(null, BlockPos.m_274446_(state.pos), SoundEvents.f_11757_, SoundSource.PLAYERS, 1.5F, 1.0F);
            // i runs from 0 to 30 inclusive, giving 31 points from the departure point (i = 0) to
            // the anchor (i = 30). For example, i = 15 lands halfway, raised one block by the +1
            // on y.
            for (int i=0; i<=30; i++) {
                Vec3 p = oldPos.m_82549_(state.pos.m_82546_(oldPos).m_82490_(i/30.0));
                level.m_8767_(ParticleTypes.f_175827_, p.f_82479_, p.f_82480_+1, p.f_82481_, 2, 0.1, 0.1, 0.1, 0.01);
            }
            sendMsg(player, Component.m_237115_("message.mahouisekai.recall_triggered"));
            return true;
        }
    }

    private static void tickRecall() {
        if (RECALL_STATES.isEmpty()) return;
        // Each call decrements before testing, so an anchor set with 200 lasts through 199 calls
        // and is removed on the 200th.
        RECALL_STATES.entrySet().removeIf(entry -> { entry.getValue().ticksLeft--; return entry.getValue().ticksLeft <= 0; });
    }

    /**
     * frozenMobs records which mobs this zone froze, so the same mobs can be unfrozen when it
     * expires.
     */
    private static class TimeStopZone {
        final ServerLevel level; final Vec3 center; final UUID caster; int ticksLeft; final List<UUID> frozenMobs = new ArrayList<>();
        TimeStopZone(ServerLevel l, Vec3 c, UUID ca, int t) { this.level = l; this.center = c; this.caster = ca; this.ticksLeft = t; }
    }

    /**
     * There is no mana check here. The zone is centred where the caster stood and does not follow
     * them.
     */
    private static boolean castTimeStop(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.m_9236_();
        TIME_STOP_ZONES.add(new TimeStopZone(level, player.m_20182_(), player.m_20148_(), 200));
        sendMsg(player, Component.m_237115_("message.mahouisekai.time_stop_start"));
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12563_, SoundSource.PLAYERS, 1.0F, 0.5F);
        return true;
    }

    private static void tickTimeStop() {
        if (TIME_STOP_ZONES.isEmpty()) return;
        Iterator<TimeStopZone> it = TIME_STOP_ZONES.iterator();
        while (it.hasNext()) {
            TimeStopZone zone = it.next();
            zone.ticksLeft--;
            
            // On expiry each recorded mob is looked up again by UUID; mobs that can no longer be
            // found are skipped.
            if (zone.ticksLeft <= 0) {
                for (UUID uuid : zone.frozenMobs) {
                    Entity e = zone.level.m_8791_(uuid);
                    if (e instanceof Mob mob) mob.m_21557_(false);
                }
                zone.level.m_5594_(null, BlockPos.m_274446_(zone.center), SoundEvents.f_11699_, SoundSource.PLAYERS, 2.0F, 1.5F);
                it.remove(); continue;
            }
            
            // The box is a cube reaching 25 blocks from the centre on every axis, so entities in
            // its corners are affected even though the particles mark a sphere of radius 25.
            AABB box = new AABB(zone.center, zone.center).m_82400_(25);
            for (Entity entity : zone.level.m_45933_(null, box)) {
                // The caster is the only entity exempt from the freeze.
                if (entity.m_20148_().equals(zone.caster)) continue;
                // Velocity is zeroed on every call while the zone lives, so movement is cancelled
                // continuously rather than once.
                entity.m_20334_(0, 0, 0);
                entity.f_19864_ = true;
                if (entity instanceof Mob mob) {
                    // The contains check keeps each mob listed once, so it is unfrozen once at
                    // expiry.
                    if (!zone.frozenMobs.contains(mob.m_20148_())) { zone.frozenMobs.add(mob.m_20148_()); mob.m_21557_(true); }
                } else if (entity instanceof ServerPlayer p) {
                    // Players get two effects at amplifier 255 for only 5 ticks, so they wear off
                    // soon after the player leaves the zone or the zone ends.
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5, 255, false, false, false));
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 5, 255, false, false, false));
                }
            }
            
            // Particles on the surface of the zone's sphere
            if (zone.ticksLeft % 4 == 0) {
                for (int i = 0; i < 40; i++) {
                    // theta is uniform in angle, and phi = acos(2u - 1) spreads points evenly over
                    // the sphere's surface instead of bunching them at the poles. For example, u =
                    // 0.5 gives phi = π/2, which is the equator.
                    double theta = 2 * Math.PI * zone.level.f_46441_.m_188500_(), phi = Math.acos(2 * zone.level.f_46441_.m_188500_() - 1);
                    double x = zone.center.f_82479_ + 25 * Math.sin(phi) * Math.cos(theta), y = zone.center.f_82480_ + 25 * Math.sin(phi) * Math.sin(theta), z = zone.center.f_82481_ + 25 * Math.cos(phi);
                    zone.level.m_8767_(ParticleTypes.f_123790_, x, y, z, 1, 0, 0, 0, 0);
                    zone.level.m_8767_(ParticleTypes.f_123785_, x, y, z, 1, 0, 0, 0, 0);
                }
            }
            
            // Particles scattered inside the zone
            if (zone.ticksLeft % 3 == 0) {
                double radius = 25.0;
                for (int i = 0; i < 40; i++) {
                    // Offsets are drawn uniformly within the cube around the centre. The test
                    // below keeps only those inside the sphere, about 52% of them (π/6), so fewer
                    // than 40 particles appear per pass.
                    double offsetX = (zone.level.f_46441_.m_188500_() - 0.5) * radius * 2;
                    double offsetY = (zone.level.f_46441_.m_188500_() - 0.5) * radius * 2;
                    double offsetZ = (zone.level.f_46441_.m_188500_() - 0.5) * radius * 2;
                    
                    if (offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ <= radius * radius) {
                        zone.level.m_8767_(ParticleTypes.f_123783_, zone.center.f_82479_ + offsetX, zone.center.f_82480_ + offsetY, zone.center.f_82481_ + offsetZ, 1, 0, 0, 0, 0);
                        // Indices 0, 5, …, 35 add a second particle type, but only when that
                        // sample passed the sphere test.
                        if (i % 5 == 0) {
                            zone.level.m_8767_(ParticleTypes.f_123809_, zone.center.f_82479_ + offsetX, zone.center.f_82480_ + offsetY, zone.center.f_82481_ + offsetZ, 1, 0, 0, 0, 0);
                        }
                    }
                }
            }
        }
    }

    private static class ActiveLink {
        final ServerLevel level; final List<UUID> targetIds; int ticksLeft;
        ActiveLink(ServerLevel l, List<UUID> t, int ti) { this.level = l; this.targetIds = t; this.ticksLeft = ti; }
    }

    private static boolean castManaLink(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.m_9236_();
        // The first target must be found within 25 blocks; if not, the cast fails and no state is
        // kept.
        LivingEntity mainTarget = getRaytraceTarget(player, 25.0); if (mainTarget == null) { sendMsg(player, Component.m_237115_("message.mahouisekai.mana_link_fail")); return false; }
        // Extra candidates are living entities within 8 blocks of the main target's box, excluding
        // the caster and the main target itself.
        AABB box = mainTarget.m_20191_().m_82400_(8); List<LivingEntity> candidates = level.m_6443_(LivingEntity.class, box, e -> e != player && e != mainTarget);
        // The chain holds at most 5 UUIDs: the main target plus up to four others. With six
        // candidates, count reaches 5 and the loop stops.
        List<UUID> linkIds = new ArrayList<>(); linkIds.add(mainTarget.m_20148_()); int count = 1; for (LivingEntity target : candidates) { linkIds.add(target.m_20148_()); count++; if (count >= 5) break; }
        // count < 2 means no second entity was found, and a link needs at least two ends.
        if (count < 2) { player.m_213846_(Component.m_237115_("message.mahouisekai.mana_link_fail")); return false; }
        // The link lasts 20 * 10 = 200 ticks, and the success message reports how many entities
        // are linked.
        ACTIVE_LINKS.add(new ActiveLink(level, linkIds, 20 * 10)); sendMsg(player, Component.m_237110_("message.mahouisekai.mana_link_success", count)); level.m_5594_(null, player.m_20183_(), SoundEvents.f_11823_, SoundSource.PLAYERS, 1.5F, 1.0F); return true;
    }

    private static void tickLinks() {
        if (ACTIVE_LINKS.isEmpty()) return;
        Iterator<ActiveLink> it = ACTIVE_LINKS.iterator();
        while (it.hasNext()) {
            ActiveLink link = it.next(); link.ticksLeft--;
            if (link.ticksLeft <= 0) { it.remove(); continue; }
            List<Vec3> positions = new ArrayList<>();
            // Missing or dead targets are skipped on each call, so the chain shrinks as linked
            // entities die.
            for (UUID uuid : link.targetIds) { Entity e = link.level.m_8791_(uuid); if (e instanceof LivingEntity lv && lv.m_6084_()) positions.add(lv.m_20182_().m_82520_(0, 1, 0)); }
            // If fewer than two living targets remain, the link is removed early in the else
            // branch below.
            if (positions.size() >= 2) {
                // Draw a closed chain of particles between the linked targets
                for (int i = 0; i < positions.size(); i++) {
                    // The modulo wraps the last position back to the first, closing the loop. With
                    // exactly two targets, the same segment is drawn in both directions.
                    Vec3 start = positions.get(i); Vec3 end = positions.get((i + 1) % positions.size());
                    // Two particles per block of distance, with at least one step. For example,
                    // 3.7 blocks gives (int) 7.4 = 7 steps, which is 8 particles including both
                    // ends.
                    int steps = Math.max(1, (int) (start.m_82554_(end) * 2));
                    for (int s = 0; s <= steps; s++) {
                        Vec3 p = start.m_82549_(end.m_82546_(start).m_82490_((double) s / steps));
                        link.level.m_8767_(ParticleTypes.f_123784_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
                    }
                }
            } else { it.remove(); }
        }
    }

    private static class AnnihilationSphere {
        /**
         * A new sphere starts charging with radius 1.0 and damage 6.0. It fires once charging
         * stops, and wasFired keeps the firing step from running twice.
         */
        final ServerLevel level; Vec3 pos; Vec3 dir; final UUID owner; int flightTicks; boolean isCharging = true; boolean wasFired = false; double radius = 1.0; float damage = 6.0f;
        AnnihilationSphere(ServerLevel l, Vec3 p, Vec3 d, UUID o, int t) { this.level = l; this.pos = p; this.dir = d; this.owner = o; this.flightTicks = t; }
    }

    private static boolean castAnnihilationSphere(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.m_9236_();
        // The sphere starts 2 blocks ahead of the eye. This dir is only used if the owner cannot
        // be found when the sphere fires.
        Vec3 start = player.m_146892_().m_82549_(player.m_20154_().m_82490_(2.0)); Vec3 dir = player.m_20154_().m_82541_().m_82490_(0.35);
        // 20 * 8 = 160 flight ticks, which are counted only after the sphere fires.
        ACTIVE_SPHERES.add(new AnnihilationSphere(level, start, dir, player.m_20148_(), 20 * 8));
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11894_, SoundSource.PLAYERS, 1.5F, 0.8F);
        sendMsg(player, Component.m_237115_("message.mahouisekai.annihilation_start"));
        return true;
    }

    private static void tickSpheres() {
        if (ACTIVE_SPHERES.isEmpty()) return;
        Iterator<AnnihilationSphere> it = ACTIVE_SPHERES.iterator();
        while (it.hasNext()) {
            // The owner is looked up in the sphere's own level. If they are not found there,
            // charging stops on this call.
            AnnihilationSphere sphere = it.next(); ServerPlayer owner = (ServerPlayer) sphere.level.m_46003_(sphere.owner);
            // The sphere grows while its owner keeps crouching and paying mana
            if (sphere.isCharging) {
                if (owner != null && owner.m_6047_()) {
                    // 200 mana is charged on calls where the owner's tick counter is a multiple of
                    // 5. A failed payment ends charging at once.
                    if (owner.f_19797_ % 5 == 0 && !consumeMana(owner, 200)) { sphere.isCharging = false; }
                    if (sphere.isCharging) { 
                        // Each charging call adds 0.05 radius and 0.5 damage until the radius
                        // reaches 8. Growing from 1.0 takes about 140 calls, which adds about 70
                        // damage, for a total of about 76.
                        if (sphere.radius < 8.0) { sphere.radius += 0.05; sphere.damage += 0.5f; } 
                        // The sphere stays ahead of the owner's eyes at its radius plus 1.5, so it
                        // does not overlap the owner as it grows.
                        sphere.pos = owner.m_146892_().m_82549_(owner.m_20154_().m_82490_(sphere.radius + 1.5)); 
                        sphere.dir = owner.m_20154_().m_82541_(); 
                    }
                } else { sphere.isCharging = false; }
            }
            if (!sphere.isCharging && !sphere.wasFired) {
                sphere.wasFired = true;
                // Larger spheres travel slower
                double speedMod = sphere.radius <= 1.05 ? 1.5 : Math.max(0.15, 1.2 - (sphere.radius / 6.0)); 
                // The launch direction comes from where the owner is looking at release, not from
                // the direction stored while charging.
                sphere.dir = (owner != null ? owner.m_20154_().m_82541_() : sphere.dir.m_82541_()).m_82490_(speedMod);
                
                if (owner != null) {
                    owner.m_9236_().m_5594_(null, owner.m_20183_(), SoundEvents.f_12558_, SoundSource.PLAYERS, 2.0F, 0.5F);
                    owner.m_5661_(Component.m_237110_("message.mahouisekai.annihilation_fired", sphere.damage), true);
                    
                    // The cooldown packet goes only to the owner, and only when the sphere fires.
                    PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> owner), new PacketHandler.SyncCooldownPacket(24, 400));
                }
            }
            if (!sphere.isCharging) {
                // The sphere moves by dir on each call. With 160 flight ticks it travels 160 times
                // its speed, for example 240 blocks at speed 1.5.
                sphere.pos = sphere.pos.m_82549_(sphere.dir); sphere.flightTicks--;
                if (sphere.flightTicks <= 0) { it.remove(); continue; }
                
                // Blocks are scanned in a cube reaching ceil(radius) from the centre block. The
                // check below then keeps those whose squared distance is within radius squared,
                // which gives a sphere of blocks.
                int radInt = (int) Math.ceil(sphere.radius); BlockPos centerBlock = BlockPos.m_274446_(sphere.pos);
                for (BlockPos p : BlockPos.m_121940_(centerBlock.m_7918_(-radInt,-radInt,-radInt), centerBlock.m_7918_(radInt,radInt,radInt))) {
                    if (p.m_123331_(centerBlock) <= sphere.radius * sphere.radius) {
                        BlockState state = sphere.level.m_8055_(p);
                        if (!state.m_60795_()) {
                            float hardness = state.m_60800_(sphere.level, p);
                            // Only blocks with hardness from 0 to 2 are replaced. Negative
                            // hardness is excluded, and so are blocks for which the extra state
                            // check returns true.
                            if (hardness >= 0 && hardness <= 2.0f && !state.m_60834_()) {
                                sphere.level.m_46597_(p, Blocks.f_50016_.m_49966_());
                            }
                        }
                    }
                }
                
                // The hit box reaches radius + 0.5 on each axis, so it is a cube slightly wider
                // than the visible sphere.
                AABB bounds = new AABB(sphere.pos, sphere.pos).m_82400_(sphere.radius + 0.5);
                for (LivingEntity target : sphere.level.m_45976_(LivingEntity.class, bounds)) {
                    // Everyone except the owner takes damage on every flight call while inside the
                    // box, so large, slow spheres hit repeatedly.
                    if (!target.m_20148_().equals(sphere.owner)) { target.m_6469_(sphere.level.m_269111_().m_269425_(), sphere.damage); }
                }
            }

            // Evenly spread particles over the sphere's surface (golden-angle spiral)
            int particles = Math.min(800, (int)(100 * sphere.radius));
            // The golden angle, about 2.39996 radians. Turning by it for each point spreads the
            // points in a spiral with no visible rows.
            double phi = Math.PI * (3.0 - Math.sqrt(5.0));
            for (int i = 0; i < particles; i++) {
                // y steps evenly from 1 down to -1. rAtY is the ring radius at that height, so
                // every point lies on a unit sphere that is then scaled by the sphere's radius.
                double y = 1.0F - (float)i / (particles - 1) * 2.0F;
                double rAtY = Math.sqrt(1.0 - y * y); double theta = phi * i;
                double x = Math.cos(theta) * rAtY; double z = Math.sin(theta) * rAtY;
                // Each third point uses a different particle, giving a mixed shell. The count is
                // 100 times the radius, capped at 800, so radius 1 draws 100 points and radius 8
                // draws 800.
                if (i % 3 == 0) { 
                    sphere.level.m_8767_(ParticleTypes.f_123765_, sphere.pos.f_82479_ + x * sphere.radius, sphere.pos.f_82480_ + y * sphere.radius, sphere.pos.f_82481_ + z * sphere.radius, 1, 0,0,0,0); 
                } else { 
                    sphere.level.m_8767_(ParticleTypes.f_123799_, sphere.pos.f_82479_ + x * sphere.radius, sphere.pos.f_82480_ + y * sphere.radius, sphere.pos.f_82481_ + z * sphere.radius, 1, 0,0,0,0); 
                }
            }
        }
    }

    private static boolean castChronoStasis(ServerPlayer player) {
        // Writes a count of 200 under this key in the player's persistent data; no tick method in
        // this class reads or decrements it.
        player.getPersistentData().m_128405_("IsekaiChronoStasis", 200); 
        sendMsg(player, Component.m_237115_("message.mahouisekai.chrono_stasis_start"));
        if(player.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_5594_(null, player.m_20183_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.5F, 0.8F);
            serverLevel.m_8767_(ParticleTypes.f_123767_, player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), 30, 0.5, 0.5, 0.5, 0.1);
        }
        return true;
    }

    /**
     * Turning on does nothing if a shield already exists for the player, and turning off does
     * nothing if none exists. It returns true in every case.
     */
    private static boolean toggleManaShield(ServerPlayer player, boolean turningOn) {
        if (turningOn) { 
            if (!ACTIVE_SHIELDS.containsKey(player.m_20148_())) { 
                ACTIVE_SHIELDS.put(player.m_20148_(), new ActiveManaShield((ServerLevel)player.m_9236_(), player.m_20148_())); 
                sendMsg(player, Component.m_237115_("message.mahouisekai.mana_shield_start")); 
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.0F, 2.0F); 
            } 
        } else { 
            ActiveManaShield shield = ACTIVE_SHIELDS.remove(player.m_20148_()); 
            if (shield != null) { 
                sendMsg(player, Component.m_237115_("message.mahouisekai.mana_shield_end")); 
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 1.0F, 2.0F); 
                
                // The cooldown packet is sent only if the shield was marked as having taken
                // damage; a shield that took none ends with no cooldown.
                if (shield.tookDamage) {
                    PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new PacketHandler.SyncCooldownPacket(26, 300));
                }
            } 
        }
        return true;
    }

    private static void tickManaShields() {
        // Shields have no duration here. If the owner is missing or dead, only the drawing is
        // skipped and the entry stays.
        for (ActiveManaShield shield : ACTIVE_SHIELDS.values()) {
            ServerPlayer player = (ServerPlayer) shield.level.m_46003_(shield.owner);
            if (player != null && player.m_6084_()) { 
                // Curved particle plane in front of the player's view
                Vec3 look = player.m_20154_(); Vec3 center = player.m_146892_().m_82549_(look.m_82490_(2.0));
                // right is the cross product of look and world up, and up is then rebuilt from
                // right and look, so the particle plane faces the view.
                Vec3 right = look.m_82537_(new Vec3(0, 1, 0)).m_82541_(); Vec3 up = right.m_82537_(look).m_82541_();
                // The grid is drawn on even owner ticks. The second particle type is added only on
                // ticks that are multiples of 4, which is every other drawing pass.
                if (player.f_19797_ % 2 == 0) { 
                    for (double x = -1.5; x <= 1.5; x += 0.3) { 
                        for (double y = -1.5; y <= 1.5; y += 0.3) { 
                            // Each point is pulled back toward the player by 0.15 × (x² + y²),
                            // which curves the plane's edges. The centre stays 2 blocks out, and
                            // the corner (1.5, 1.5) is pulled back 0.675.
                            Vec3 p = center.m_82549_(right.m_82490_(x)).m_82549_(up.m_82490_(y)).m_82546_(look.m_82490_((x*x + y*y) * 0.15)); 
                            shield.level.m_8767_(ParticleTypes.f_175827_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0,0,0,0); 
                            if (player.f_19797_ % 4 == 0) { shield.level.m_8767_(ParticleTypes.f_175830_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0,0,0,0); } 
                        } 
                    } 
                } 
            }
        }
    }
}
