/*
 * Works in two steps. The first cast marks a living target within 30 blocks and stores its UUID,
 * dimension, expiry tick and position in the caster's persistent data. A second cast before the
 * expiry, in the same dimension, moves the target back to the stored position. This return step
 * tries nearby free spots, draws a trail, hits entities around the spot the target left, clears
 * the mark and, unless the cast came from a scroll, starts the cooldown for id 17. A cast made
 * when the mark has expired or belongs to another dimension starts over with a new mark.
 */
package com.garvelin.mahouisekai.spell;

import com.garvelin.mahouisekai.item.scroll.ScrollCastContext;
import com.garvelin.mahouisekai.util.MagicUtil;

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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class TranspositionSpell implements ISpell {
    /**
     * Six persistent-data keys, all written together when a target is marked and all removed
     * together by clearAnchor.
     */
    private static final String TARGET_TAG = "IsekaiTranspositionTarget";
    private static final String DIMENSION_TAG = "IsekaiTranspositionDimension";
    private static final String EXPIRES_TAG = "IsekaiTranspositionExpires";
    private static final String X_TAG = "IsekaiTranspositionX";
    private static final String Y_TAG = "IsekaiTranspositionY";
    private static final String Z_TAG = "IsekaiTranspositionZ";

    @Override
    public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        if (!isPressed) {
            return false;
        }

        // A second cast while the anchor is still valid pulls the target back to it.
        if (hasValidAnchor(player, level)) {
            return collapseAnchor(player, level);
        }
        // A stale mark, or one from another dimension, is cleared before a new target is chosen,
        // so old coordinates never pair with a new UUID.
        clearAnchor(player);

        LivingEntity target = MagicUtil.getRaytraceTarget(player, 30.0);
        // The caster cannot mark itself.
        if (target == null || target == player) {
            MagicUtil.sendMsg(player, Component.m_237115_("message.mahouisekai.no_target"));
            return false;
        }

        player.getPersistentData().m_128362_(TARGET_TAG, target.m_20148_());
        player.getPersistentData().m_128359_(DIMENSION_TAG, level.m_46472_().m_135782_().toString());
        // The expiry is 240 ticks ahead (12 seconds). hasValidAnchor uses >=, so a mark made at
        // tick 1000 can still be recalled at tick 1240 but not at 1241.
        player.getPersistentData().m_128356_(EXPIRES_TAG, level.m_46467_() + 240L);
        // The return point is where the target stood when marked, not the caster's position.
        player.getPersistentData().m_128347_(X_TAG, target.m_20185_());
        player.getPersistentData().m_128347_(Y_TAG, target.m_20186_());
        player.getPersistentData().m_128347_(Z_TAG, target.m_20189_());

        level.m_8767_(ParticleTypes.f_123808_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(),
                28, 0.4, 0.6, 0.4, 0.04);
        level.m_8767_(ParticleTypes.f_123789_, target.m_20185_(), target.m_20186_() + 0.1, target.m_20189_(),
                20, 0.6, 0.08, 0.6, 0.03);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12376_,
                SoundSource.PLAYERS, 0.8f, 1.35f);
        MagicUtil.sendMsg(player,
                Component.m_237110_("message.mahouisekai.transposition_anchor_set", target.m_5446_()), true);
        return true;
    }

    /**
     * True only when a target entry exists, the expiry is not before the current game time, and
     * the stored dimension string equals the current level's.
     */
    private boolean hasValidAnchor(ServerPlayer player, ServerLevel level) {
        return player.getPersistentData().m_128403_(TARGET_TAG)
                && player.getPersistentData().m_128454_(EXPIRES_TAG) >= level.m_46467_()
                && player.getPersistentData().m_128461_(DIMENSION_TAG)
                        .equals(level.m_46472_().m_135782_().toString());
    }

    private boolean collapseAnchor(ServerPlayer player, ServerLevel level) {
        UUID targetId = player.getPersistentData().m_128342_(TARGET_TAG);
        // The target is searched for only in the caster's current level. If it is not found, is
        // not a LivingEntity, or fails m_6084_, the mark is dropped and the cast fails.
        Entity marked = level.m_8791_(targetId);
        if (!(marked instanceof LivingEntity target) || !target.m_6084_()) {
            clearAnchor(player);
            MagicUtil.sendMsg(player, Component.m_237115_("message.mahouisekai.transposition_anchor_lost"), true);
            return false;
        }

        Vec3 anchor = new Vec3(player.getPersistentData().m_128459_(X_TAG),
                player.getPersistentData().m_128459_(Y_TAG),
                player.getPersistentData().m_128459_(Z_TAG));
        // A blocked destination keeps the mark, so the caster can try again before it expires.
        Vec3 destination = findSafeDestination(level, target, anchor);
        if (destination == null) {
            MagicUtil.sendMsg(player, Component.m_237115_("message.mahouisekai.transposition_anchor_blocked"), true);
            return false;
        }

        // Captured before the move, so the trail and the aftershock start where the target stood,
        // not where it lands.
        Vec3 abandoned = target.m_20182_();
        drawTrail(level, abandoned.m_82520_(0.0, target.m_20206_() * 0.5, 0.0),
                destination.m_82520_(0.0, target.m_20206_() * 0.5, 0.0));

        // A player target goes through m_8999_ with its current m_146908_ and m_146909_ values
        // passed through; any other living entity goes through m_6021_.
        if (target instanceof ServerPlayer targetPlayer) {
            targetPlayer.m_8999_(level, destination.f_82479_, destination.f_82480_, destination.f_82481_,
                    targetPlayer.m_146908_(), targetPlayer.m_146909_());
        } else {
            target.m_6021_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
        }
        target.m_20256_(Vec3.f_82478_);
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 2));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 0));

        spatialAftershock(player, level, abandoned);
        clearAnchor(player);
        // The cooldown for id 17, this spell's key in SpellRegistry, is set only on the return
        // step. Marking sets none, and a scroll cast skips it.
        if (!ScrollCastContext.isScrollCast(player, 17)) {
            MagicUtil.setCooldown(player, 17, 400);
        }
        MagicUtil.sendMsg(player, Component.m_237115_("message.mahouisekai.transposition_anchor_collapsed"), true);
        return true;
    }

    /**
     * Tries the anchor and its four side neighbours one block away, each at vertical offsets 0,
     * +1, -1 and +2, in that order, so 20 candidates at most. The first candidate whose box passes
     * both level tests is returned; the box is built from the target's own box and the gap between
     * the candidate and the target's current position. Null means all 20 failed.
     */
    private Vec3 findSafeDestination(ServerLevel level, LivingEntity target, Vec3 anchor) {
        Vec3[] offsets = {Vec3.f_82478_, new Vec3(1, 0, 0), new Vec3(-1, 0, 0), new Vec3(0, 0, 1), new Vec3(0, 0, -1)};
        for (Vec3 offset : offsets) {
            for (int y : new int[]{0, 1, -1, 2}) {
                Vec3 candidate = anchor.m_82549_(offset).m_82520_(0.0, y, 0.0);
                AABB box = target.m_20191_().m_82383_(candidate.m_82546_(target.m_20182_()));
                if (level.m_45756_(target, box) && level.m_6857_().m_61935_(box)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    private void spatialAftershock(ServerPlayer player, ServerLevel level, Vec3 center) {
        level.m_8767_(ParticleTypes.f_123789_, center.f_82479_, center.f_82480_ + 1.0, center.f_82481_,
                65, 1.1, 1.0, 1.1, 0.16);
        level.m_8767_(ParticleTypes.f_123745_, center.f_82479_, center.f_82480_ + 1.0, center.f_82481_,
                28, 0.8, 0.8, 0.8, 0.08);
        level.m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_12377_.m_203334_(),
                SoundSource.PLAYERS, 1.0f, 1.4f);

        // The area reaches 4 blocks each way from the abandoned spot. The caster, entities for
        // which m_7307_ is true, and players for which m_7099_ is false are skipped.
        AABB area = new AABB(center, center).m_82400_(4.0);
        for (LivingEntity victim : level.m_45976_(LivingEntity.class, area)) {
            if (victim == player || player.m_7307_(victim)) continue;
            if (victim instanceof ServerPlayer other && !player.m_7099_(other)) continue;

            victim.m_6469_(level.m_269111_().m_269425_(), 8.0f);
            Vec3 push = victim.m_20182_().m_82546_(center);
            // Skips a victim at the exact center, where the direction has no length to normalize.
            if (push.m_82556_() > 0.001) {
                // The strength is max(0.2, 1 − d / 24), where d is m_20238_ to the center. For
                // example, d = 6 gives 0.75, and any d of 19.2 or more gives the 0.2 floor.
                push = push.m_82541_().m_82490_(Math.max(0.2, 1.0 - victim.m_20238_(center) / 24.0));
                // The vertical part is always 0.25, whatever the direction.
                victim.m_5997_(push.f_82479_, 0.25, push.f_82481_);
                victim.f_19864_ = true;
            }
        }
    }

    private void drawTrail(ServerLevel level, Vec3 from, Vec3 to) {
        // Five steps per unit of m_82554_, with a minimum of 8; the loop draws steps + 1 points,
        // so both ends are included. Example: 3.0 gives 15 steps and 16 points, and anything up to
        // 1.6 uses the minimum.
        int steps = Math.max(8, (int) Math.ceil(from.m_82554_(to) * 5));
        for (int i = 0; i <= steps; i++) {
            Vec3 point = from.m_165921_(to, (double) i / (double) steps);
            // Every third point, starting with the first, uses one particle type; the rest use the
            // other.
            level.m_8767_(i % 3 == 0 ? ParticleTypes.f_123745_ : ParticleTypes.f_123810_,
                    point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.015, 0.015, 0.015, 0.0);
        }
    }

    /**
     * Removes all six keys, so hasValidAnchor is false on the next cast and a new target is
     * marked.
     */
    private void clearAnchor(ServerPlayer player) {
        player.getPersistentData().m_128473_(TARGET_TAG);
        player.getPersistentData().m_128473_(DIMENSION_TAG);
        player.getPersistentData().m_128473_(EXPIRES_TAG);
        player.getPersistentData().m_128473_(X_TAG);
        player.getPersistentData().m_128473_(Y_TAG);
        player.getPersistentData().m_128473_(Z_TAG);
    }

    @Override public int getManaCost() { return 400; }
    /**
     * The same 400 ticks that collapseAnchor passes to MagicUtil.setCooldown.
     */
    @Override public int getCooldownTicks() { return 400; }
    @Override public int getRequiredLevel() { return 35; }
    @Override public String getTranslationKey() { return "spell.mahouisekai.transposition"; }
    @Override public String getIconItemPath() { return "minecraft:respawn_anchor"; }
    @Override public int getSpellWeight() { return 10; }
    @Override public boolean canEcho() { return false; }
}
