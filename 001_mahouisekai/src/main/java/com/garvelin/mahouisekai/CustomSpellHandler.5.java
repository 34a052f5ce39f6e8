/*
 * Implements several spells. Lightning, Transposition and Frost Nova act at once when cast. The
 * others store an entry in a static list or map, and a matching tick method advances it. Each kind
 * of entry has its own collection: gravity wells, Aether Walk timers, temporary blocks, pending
 * railgun shots and domains. Cast methods add entries with a starting count. A tick method
 * decrements each entry once per call, applies that call's effect and drops the entry when the
 * count runs out. Removal goes through the iterator, so a list can shrink while it is being
 * walked.
 */
package com.garvelin.mahouisekai;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mahouisekai")
public class CustomSpellHandler {

    /**
     * Filled by castGravityWell and drained by tickGravityWells; an entry stays only as long as
     * its ticksLeft.
     */
    private static final List<ActiveWell> ACTIVE_WELLS = new ArrayList<>();
    /**
     * Maps a caster UUID to its remaining count. While a key is present, a second cast by that
     * caster is refused.
     */
    private static final Map<UUID, Integer> AETHER_WALKERS = new HashMap<>();
    private static final List<TempBlock> TEMP_BLOCKS = new ArrayList<>();
    /**
     * Holds the ServerPlayer object itself, not a UUID, until tickRailguns fires the shot.
     */
    private static final List<PendingRailgun> PENDING_RAILGUNS = new ArrayList<>();
    private static final List<ActiveDomain> ACTIVE_DOMAINS = new ArrayList<>();

    /**
     * Returns false without spawning anything when the 50-block hit result is a MISS. Otherwise it
     * spawns three LightningBolt entities around the hit block. Each bolt gets its own x and z
     * offset of (r - 0.5) * 4, drawn from level.f_46441_, so an r between 0 and 1 places it up to
     * 2 blocks either way; y stays at the block.
     */
    private static boolean castLightningStrike(ServerPlayer p) {
        ServerLevel level = (ServerLevel) p.m_9236_();
        BlockHitResult rt = (BlockHitResult) p.m_19907_(50, 0, false);
        if (rt.m_6662_() == HitResult.Type.MISS) return false;

        for (int i = 0; i < 3; i++) {
            LightningBolt b = EntityType.f_20465_.m_20615_(level);
            // A null result from m_20615_ is skipped, so only created bolts are positioned and
            // added.
            if (b != null) {
                b.m_20219_(Vec3.m_82539_(rt.m_82425_()).m_82520_((level.f_46441_.m_188500_() - 0.5) * 4, 0, (level.f_46441_.m_188500_() - 0.5) * 4));
                level.m_7967_(b);
            }
        }
        return true;
    }

    /**
     * One running well: its world, the fixed pull point, the caster who is exempt from the pull,
     * and the count of tick calls left.
     */
    private static class ActiveWell {
        final ServerLevel level;
        final Vec3 center;
        final UUID ownerId;
        int ticksLeft;
        ActiveWell(ServerLevel level, Vec3 center, UUID ownerId, int ticksLeft) {
            this.level = level; this.center = center; this.ownerId = ownerId; this.ticksLeft = ticksLeft;
        }
    }

    private static boolean castGravityWell(ServerPlayer p) {
        BlockHitResult rt = (BlockHitResult) p.m_19907_(30, 0, false);
        if (rt.m_6662_() == HitResult.Type.MISS) return false;
        // The well sits half a block above the hit location and starts with a count of 80.
        ACTIVE_WELLS.add(new ActiveWell((ServerLevel) p.m_9236_(), rt.m_82450_().m_82520_(0, 0.5, 0), p.m_20148_(), 80));
        return true;
    }

    private static void tickGravityWells() {
        if (ACTIVE_WELLS.isEmpty()) return;
        Iterator<ActiveWell> it = ACTIVE_WELLS.iterator();
        while (it.hasNext()) {
            ActiveWell w = it.next();
            // An expired well plays its closing sound and is removed through the iterator, which
            // keeps the walk over ACTIVE_WELLS valid.
            if (w.ticksLeft <= 0) {
                w.level.m_5594_(null, BlockPos.m_274446_(w.center), SoundEvents.f_12011_, SoundSource.PLAYERS, 1f, 1.5f);
                it.remove(); continue;
            }
            // Particles are sent only on even counts, so on every other call.
            if (w.ticksLeft % 2 == 0) {
                w.level.m_8767_(ParticleTypes.f_123765_, w.center.f_82479_, w.center.f_82480_, w.center.f_82481_, 35, 0.8, 0.8, 0.8, 0.05);
                w.level.m_8767_(ParticleTypes.f_123755_, w.center.f_82479_, w.center.f_82480_, w.center.f_82481_, 15, 0.5, 0.5, 0.5, 0.02);
                w.level.m_8767_(ParticleTypes.f_123760_, w.center.f_82479_, w.center.f_82480_, w.center.f_82481_, 20, 0.5, 0.5, 0.5, 0.1);
            }
            // Entities are gathered from a 16-block cube centred on the well.
            AABB box = new AABB(w.center.f_82479_ - 8, w.center.f_82480_ - 8, w.center.f_82481_ - 8, w.center.f_82479_ + 8, w.center.f_82480_ + 8, w.center.f_82481_ + 8);
            for (Entity e : w.level.m_45933_(null, box)) {
                // Only living entities are pulled, excluding EnderDragon instances and the caster,
                // who is matched by UUID.
                if (e instanceof LivingEntity le && !(le instanceof EnderDragon) && !le.m_20148_().equals(w.ownerId)) {
                    Vec3 toCenter = w.center.m_82546_(e.m_20182_());
                    // Entities within 0.3 of the centre are left alone. Any entity farther out
                    // gets the same 0.25 step toward the centre, whatever its distance: one 8
                    // blocks away and one 1 block away move equally per call.
                    if (toCenter.m_82553_() > 0.3) {
                        Vec3 pull = toCenter.m_82541_().m_82490_(0.25);
                        e.m_20334_(pull.f_82479_, pull.f_82480_, pull.f_82481_);
                        e.f_19864_ = true;
                    }
                }
            }
            // The count drops after the pull, so a new well pulls on 80 calls before its expiry
            // branch runs.
            w.ticksLeft--;
        }
    }

    /**
     * A block position that tickAetherWalk clears once its ticks count down to zero.
     */
    private static class TempBlock {
        ServerLevel level; BlockPos pos; int ticks;
        TempBlock(ServerLevel l, BlockPos p, int t) { level = l; pos = p; ticks = t; }
    }

    private static boolean castAetherWalk(ServerPlayer p) {
        // A caster already present in AETHER_WALKERS gets a message and false, so recasting never
        // resets the count.
        if (AETHER_WALKERS.containsKey(p.m_20148_())) {
            sendMsg(p, Component.m_237115_("message.mahouisekai.aether_walk_active"));
            return false;
        }
        AETHER_WALKERS.put(p.m_20148_(), 200);
        sendMsg(p, Component.m_237115_("message.mahouisekai.aether_walk_start"));
        return true;
    }

    private static void tickAetherWalk() {
        // Each value is decremented inside the removeIf predicate, so one pass both counts down
        // and drops finished entries. A fresh entry of 200 is removed on the 200th call.
        AETHER_WALKERS.entrySet().removeIf(e -> { e.setValue(e.getValue() - 1); return e.getValue() <= 0; });
        Iterator<TempBlock> it = TEMP_BLOCKS.iterator();
        while (it.hasNext()) {
            TempBlock tb = it.next();
            tb.ticks--;
            if (tb.ticks <= 0) {
                // The block is reset only if the position still holds f_50203_, so a block that
                // was changed meanwhile is left as it is. The entry is dropped either way.
                if (tb.level.m_8055_(tb.pos).m_60713_(Blocks.f_50203_)) {
                    tb.level.m_46597_(tb.pos, Blocks.f_50016_.m_49966_());
                    tb.level.m_8767_(ParticleTypes.f_123810_, tb.pos.m_123341_() + 0.5, tb.pos.m_123342_() + 0.5, tb.pos.m_123343_() + 0.5, 3, 0.2, 0.2, 0.2, 0.05);
                }
                it.remove();
            }
        }
    }

    private static boolean castTransposition(ServerPlayer p) {
        ServerLevel level = (ServerLevel) p.m_9236_();
        // A null result from getRaytraceTarget within 30 blocks takes the else branch.
        LivingEntity target = getRaytraceTarget(p, 30);

        if (target != null) {
            Vec3 v1 = p.m_20182_();
            Vec3 v2 = target.m_20182_();

            // Places one particle every fifth of a block. Two points 10 blocks apart give points =
            // 50, and with the inclusive loop that means 51 particles from v1 to v2.
            int points = (int)(v1.m_82554_(v2) * 5);
            for (int i = 0; i <= points; i++) {
                Vec3 pt = v1.m_82549_(v2.m_82546_(v1).m_82490_((double)i / points));
                level.m_8767_(ParticleTypes.f_123810_, pt.f_82479_, pt.f_82480_ + 1, pt.f_82481_, 1, 0, 0, 0, 0.0);
                // Every third point also gets two extra particle types.
                if (i % 3 == 0) {
                    level.m_8767_(ParticleTypes.f_123745_, pt.f_82479_, pt.f_82480_ + 1, pt.f_82481_, 1, 0.02, 0.02, 0.02, 0.0);
                    level.m_8767_(ParticleTypes.f_123808_, pt.f_82479_, pt.f_82480_ + 1, pt.f_82481_, 1, 0, 0, 0, 0.0);
                }
            }
            level.m_5594_(null, BlockPos.m_274446_(v1), SoundEvents.f_11757_, SoundSource.PLAYERS, 1f, 1f);
            level.m_5594_(null, BlockPos.m_274446_(v2), SoundEvents.f_11757_, SoundSource.PLAYERS, 1f, 1f);

            // Both positions were captured before either move, so the player takes the target's
            // old spot and the target takes the player's.
            p.m_6021_(v2.f_82479_, v2.f_82480_, v2.f_82481_);
            target.m_6021_(v1.f_82479_, v1.f_82480_, v1.f_82481_);
            return true;
        } else {
            // With no target, the caster gets m_6749_(3) and a message, and the cast reports
            // false.
            p.m_6749_(3);
            p.m_213846_(Component.m_237115_("message.mahouisekai.no_target"));
            return false;
        }
    }

    private static boolean castFrostNova(ServerPlayer player) {
        ServerLevel serverLevel = (ServerLevel) player.m_9236_();
        BlockPos center = player.m_20183_();

        // The entity box reaches 7 blocks from the player's block along each axis. It is therefore
        // a cube, unlike the round block pass below.
        AABB boundingBox = new AABB(center).m_82400_(7.0);
        for (LivingEntity target : serverLevel.m_6443_(LivingEntity.class, boundingBox, (e) -> e != player)) {
            target.m_6469_(serverLevel.m_269111_().m_269109_(), 6.0F);
            // The same effect is applied twice: first at amplifier 9 for 40 ticks, then at
            // amplifier 2 for 100 ticks.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 9));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 2));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 1));
        }

        // Blocks are scanned in a 15 by 5 by 15 box and kept only within squared distance 49 of
        // the centre, a radius of 7. An offset of (7,0,0) gives 49 and passes, while (5,0,5) gives
        // 50 and is skipped.
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-7, -2, -7), center.m_7918_(7, 2, 7))) {
            if (pos.m_123331_(center) <= 49) {
                BlockState state = serverLevel.m_8055_(pos);

                // Only level 0 of f_49990_ is replaced. f_49991_ becomes f_50080_ at level 0 and
                // f_50652_ at any other level.
                if (state.m_60734_() == Blocks.f_49990_ && state.m_61143_(LiquidBlock.f_54688_) == 0) {
                    serverLevel.m_46597_(pos, Blocks.f_50126_.m_49966_());
                } else if (state.m_60734_() == Blocks.f_49991_) {
                    serverLevel.m_46597_(pos, state.m_61143_(LiquidBlock.f_54688_) == 0 ? Blocks.f_50080_.m_49966_() : Blocks.f_50652_.m_49966_());
                } else if (serverLevel.m_8055_(pos.m_7494_()).m_60795_() && state.m_60804_(serverLevel, pos)) {
                    if (serverLevel.f_46441_.m_188501_() < 0.6F) {
                        serverLevel.m_46597_(pos.m_7494_(), Blocks.f_50125_.m_49966_());
                    }
                }
            }
        }

        serverLevel.m_5594_(null, center, SoundEvents.f_11983_, SoundSource.PLAYERS, 1.0F, 0.5F);

        // Draws 200 random points in a box 14 wide, from the centre up to 3 blocks above it. Only
        // points within squared distance 49 emit particles, so corner samples are dropped and the
        // cloud is round.
        for (int i = 0; i < 200; i++) {
            double x = center.m_123341_() + (serverLevel.f_46441_.m_188500_() - 0.5) * 14;
            double y = center.m_123342_() + serverLevel.f_46441_.m_188500_() * 3;
            double z = center.m_123343_() + (serverLevel.f_46441_.m_188500_() - 0.5) * 14;
            if (center.m_203198_(x, y, z) <= 49) {
                serverLevel.m_8767_(ParticleTypes.f_175821_, x, y, z, 1, 0.0, 0.0, 0.0, 0.05);
                serverLevel.m_8767_(ParticleTypes.f_123796_, x, y, z, 1, 0.0, 0.0, 0.0, 0.02);
            }
        }
        return true;
    }

    /**
     * A delayed shot: the caster, the direction captured at cast time, and a fuse of 30 counts.
     */
    private static class PendingRailgun {
        ServerPlayer p; Vec3 look; int ticks;
        PendingRailgun(ServerPlayer p, Vec3 l) { this.p = p; look = l; ticks = 30; }
    }

    private static boolean castRailgunCharge(ServerPlayer player) {
        // The caster gets f_19597_ at amplifier 255 for 30 ticks, matching the fuse length.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 255, false, false, false));
        // Storing m_20154_ now fixes the firing direction, so turning during the delay does not
        // move the shot.
        PENDING_RAILGUNS.add(new PendingRailgun(player, player.m_20154_()));
        sendMsg(player, Component.m_237115_("message.mahouisekai.reloading_line"));
        return true;
    }

    private static void tickRailguns() {
        Iterator<PendingRailgun> it = PENDING_RAILGUNS.iterator();
        while (it.hasNext()) {
            PendingRailgun rg = it.next();
            rg.ticks--;
            if (rg.ticks <= 0) {
                // The entry is removed before the liveness check. A shot whose caster fails
                // m_6084_ or passes m_213877_ is therefore dropped, not retried.
                it.remove();
                if (!rg.p.m_6084_() || rg.p.m_213877_()) continue;

                ServerLevel level = (ServerLevel) rg.p.m_9236_();
                Vec3 start = rg.p.m_146892_();
                Vec3 look = rg.look;

                ClipContext ctx = new ClipContext(start, start.m_82549_(look.m_82490_(50)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, rg.p);
                BlockHitResult bhr = level.m_45547_(ctx);
                double dist = 50;
                Vec3 end = start.m_82549_(look.m_82490_(50));
                // When a block is hit, the end point moves 3 past the hit and dist is capped at
                // 50. With a unit look, a wall 20 away gives an end at 23 and dist = 23.
                if (bhr.m_6662_() != HitResult.Type.MISS) {
                    end = bhr.m_82450_().m_82549_(look.m_82490_(3.0D));
                    dist = start.m_82554_(end);
                    if (dist > 50) dist = 50;
                }

                level.m_5594_(null, BlockPos.m_274446_(start), SoundEvents.f_215771_, SoundSource.PLAYERS, 3.0f, 1.0f);
                level.m_5594_(null, BlockPos.m_274446_(start), SoundEvents.f_12090_, SoundSource.PLAYERS, 2.0f, 2.0f);

                // Steps of 0.5, taken dist * 2 times, cover the whole beam. Every fourth step,
                // i.e. every 2 blocks, adds a third particle type.
                for (int i = 0; i < dist * 2; i++) {
                    Vec3 pt = start.m_82549_(look.m_82490_(i * 0.5));
                    level.m_8767_(ParticleTypes.f_175830_, pt.f_82479_, pt.f_82480_, pt.f_82481_, 3, 0.2, 0.2, 0.2, 0.05);
                    level.m_8767_(ParticleTypes.f_123810_, pt.f_82479_, pt.f_82480_, pt.f_82481_, 1, 0.1, 0.1, 0.1, 0.01);
                    if (i % 4 == 0) level.m_8767_(ParticleTypes.f_235902_, pt.f_82479_, pt.f_82480_, pt.f_82481_, 1, 0, 0, 0, 0.0);
                }

                // Candidates come from the caster's box stretched along the beam and grown by 2.
                // Each candidate is then checked exactly by clipping the start-end segment against
                // its box grown by 0.5. A hit deals 30 damage and calls m_20254_(5).
                AABB box = rg.p.m_20191_().m_82369_(look.m_82490_(dist)).m_82400_(2.0);
                for (LivingEntity target : level.m_6443_(LivingEntity.class, box, e -> e != rg.p)) {
                    Optional<Vec3> hit = target.m_20191_().m_82400_(0.5).m_82371_(start, end);
                    if (hit.isPresent()) {
                        target.m_6469_(level.m_269111_().m_269425_(), 30f);
                        target.m_20254_(5);
                    }
                }
            }
        }
    }

    /**
     * A domain fixed at the caster's block position at cast time. It binds the caster and one
     * target, both by UUID, for ticks counts.
     */
    private static class ActiveDomain {
        final ServerLevel level; final BlockPos center; final UUID owner; final UUID target; int ticks;
        ActiveDomain(ServerLevel l, BlockPos c, UUID o, UUID t, int tk) { level=l; center=c; owner=o; target=t; ticks=tk; }
    }

    private static boolean castDomainExpansion(ServerPlayer p) {
        ServerLevel level = (ServerLevel) p.m_9236_();
        LivingEntity target = getRaytraceTarget(p, 20);
        // Without a target within 20, no domain is created.
        if (target == null) { p.m_213846_(Component.m_237115_("message.mahouisekai.no_target_zone")); return false; }

        ACTIVE_DOMAINS.add(new ActiveDomain(level, p.m_20183_(), p.m_20148_(), target.m_20148_(), 400));
        sendMsg(p, Component.m_237115_("message.mahouisekai.expansion_territory"));
        return true;
    }

    private static void tickDomains() {
        if (ACTIVE_DOMAINS.isEmpty()) return;
        Iterator<ActiveDomain> it = ACTIVE_DOMAINS.iterator();
        while (it.hasNext()) {
            ActiveDomain d = it.next();
            d.ticks--;
            // On expiry, the domain plays a sound at its centre and is removed.
            if (d.ticks <= 0) { d.level.m_5594_(null, d.center, SoundEvents.f_11738_, SoundSource.PLAYERS, 2f, 1f); it.remove(); continue; }

            // golden-angle spiral spreading the points evenly over a sphere
            double phi = Math.PI * (3.0 - Math.sqrt(5.0));
            double radDyn = 18.0;
            // phase runs through 0.0 to 0.9 as ticks mod 10 changes. This shifts the sphere's
            // points by 0.1 radians per call and wraps every 10 calls.
            double phase = (d.ticks % 10) * 0.1;
            int points = 800;

            for (int i = 0; i < points; i++) {
                // y runs from 1 at i = 0 down to -1 at i = 799, and radiusAtY keeps each point on
                // the unit sphere. At i = 0, radiusAtY is 0, which is the top pole.
                double y = 1 - (i / (float) (points - 1)) * 2;
                double radiusAtY = Math.sqrt(1 - y * y);
                double theta = phi * i + phase;

                double x = Math.cos(theta) * radiusAtY;
                double z = Math.sin(theta) * radiusAtY;

                // The unit sphere is scaled to radius 18 around the centre block's corner
                // coordinates.
                double px = d.center.m_123341_() + (x * radDyn);
                double py = d.center.m_123342_() + (y * radDyn);
                double pz = d.center.m_123343_() + (z * radDyn);

                // Multiples of 7 take the first particle type, including those also divisible by
                // 13, such as 91. The second type takes only the remaining multiples of 13.
                if (i % 7 == 0) d.level.m_8767_(ParticleTypes.f_123810_, px, py, pz, 1, 0, 0, 0, 0.01);
                else if (i % 13 == 0) d.level.m_8767_(ParticleTypes.f_175827_, px, py, pz, 1, 0, 0, 0, 0.0);
                else d.level.m_8767_(ParticleTypes.f_123765_, px, py, pz, 1, 0.1, 0.1, 0.1, 0.0);
            }

            // Entities are searched in a box reaching 20 from the centre, 2 beyond the sphere.
            // Only entities inside it get effects or the pull-back.
            AABB bounds = new AABB(d.center).m_82400_(radDyn + 2.0);
            for (LivingEntity e : d.level.m_45976_(LivingEntity.class, bounds)) {
                if (e.m_20148_().equals(d.owner)) {
                    // The 20-tick effects are reapplied on each call that finds the entity in the
                    // box.
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19598_, 20, 1, false, false, false));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 20, 1, false, false, false));
                } else if (e.m_20148_().equals(d.target)) {
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19612_, 20, 1, false, false, false));
                }

                // An owner or target whose squared distance exceeds 324 (18 squared) is teleported
                // to the centre. For example, one 19 away gives 361 and is pulled back.
                if ((e.m_20148_().equals(d.owner) || e.m_20148_().equals(d.target)) && e.m_20275_(d.center.m_123341_(), d.center.m_123342_(), d.center.m_123343_()) > radDyn * radDyn) {
                    e.m_6021_(d.center.m_123341_(), d.center.m_123342_(), d.center.m_123343_());
                    d.level.m_5594_(null, d.center, SoundEvents.f_11852_, SoundSource.PLAYERS, 1f, 0.5f);
                }
            }
        }
    }

    private static class SavedState {
        final Vec3 pos; final float health; int ticksLeft;
        SavedState(Vec3 p, float h, int t) { pos = p; health = h; ticksLeft = t; }
    }

}
