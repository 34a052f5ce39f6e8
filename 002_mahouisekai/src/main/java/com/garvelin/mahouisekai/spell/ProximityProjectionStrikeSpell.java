/*
 * Lets a player jump next to a living creature they are looking at within 40 blocks and strike it.
 * cast picks the target by raycast and asks findDestination for a free spot beside it. It then
 * teleports the player there, attacks the target and plays effects. Casts not made from a scroll
 * count uses under USES_TAG in the player's persistent data; the third such use clears the count,
 * sets a 3600-tick cooldown on spell id 53 and reports exhaustion.
 */
package com.garvelin.mahouisekai.spell;

import com.garvelin.mahouisekai.item.scroll.ScrollCastContext;
import com.garvelin.mahouisekai.util.MagicUtil;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import stepsword.mahoutsukai.config.MTConfig;

public class ProximityProjectionStrikeSpell implements ISpell {
    /**
     * Persistent-data key that counts casts since the last exhaustion; a missing key reads as 0,
     * so a fresh player starts at zero uses.
     */
    private static final String USES_TAG = "IsekaiProximityProjectionUses";

    @Override
    public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        // Only the press edge casts; a release does nothing and reports no cast.
        if (!isPressed) {
            return false;
        }

        LivingEntity target = MagicUtil.getRaytraceTarget(player, 40.0);
        if (target == null || !target.m_6084_()) {
            MagicUtil.sendMsg(player, Component.m_237115_("message.mahouisekai.proximity_projection.no_target"), true);
            return false;
        }

        // No open spot around the target means the cast fails before any teleport, particles or
        // use counting happen.
        Vec3 destination = findDestination(player, target);
        if (destination == null) {
            MagicUtil.sendMsg(player, Component.m_237115_("message.mahouisekai.proximity_projection.no_space"), true);
            return false;
        }

        level.m_8767_(ParticleTypes.f_123760_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                24, 0.35, 0.7, 0.35, 0.08);

        // Yaw is set to the target's yaw turned by 180 degrees, and the player's current pitch is
        // kept.
        player.m_8999_(level, destination.f_82479_, destination.f_82480_, destination.f_82481_,
                target.m_146908_() + 180.0F, player.m_146909_());
        // Fall distance is cleared so any fall built up before the jump does not count when the
        // player lands at the new spot.
        player.m_183634_();
        player.m_5706_(target);
        player.m_21011_(InteractionHand.MAIN_HAND, true);

        level.m_8767_(ParticleTypes.f_123797_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55,
                target.m_20189_(), 18, 0.35, 0.45, 0.35, 0.12);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12316_, SoundSource.PLAYERS, 1.0F, 1.15F);

        // Scroll casts of spell id 53 return here, so they never touch the three-use counter or
        // the cooldown.
        if (ScrollCastContext.isScrollCast(player, 53)) {
            return true;
        }

        // Example: a stored 0 becomes 1, is saved, and the message says 2 are left; a stored 2
        // becomes 3, which removes the key and starts the cooldown.
        int uses = player.getPersistentData().m_128451_(USES_TAG) + 1;
        if (uses >= 3) {
            player.getPersistentData().m_128473_(USES_TAG);
            // 3600 ticks is three minutes at 20 ticks per second, and it is applied only after the
            // third counted use.
            MagicUtil.setCooldown(player, 53, 3600);
            MagicUtil.sendMsg(player, Component.m_237115_("message.mahouisekai.proximity_projection.exhausted"), true);
        } else {
            player.getPersistentData().m_128405_(USES_TAG, uses);
            MagicUtil.sendMsg(player, Component.m_237110_(
                    "message.mahouisekai.proximity_projection.uses_left", 3 - uses), true);
        }
        return true;
    }

    /**
     * Builds a flat frame from the target's look direction and tries seven offsets in order:
     * behind, both sides and front at 1.6 blocks, then behind and both sides at 2.4 blocks. Each
     * offset is tried at heights 0, +1, -1 and +2. It returns the first spot where the player's
     * box has no collisions and lies inside the world border, or null after all 28 checks fail.
     */
    private Vec3 findDestination(ServerPlayer player, LivingEntity target) {
        Vec3 facing = target.m_20154_();
        Vec3 horizontal = new Vec3(facing.f_82479_, 0.0, facing.f_82481_);
        // A target looking straight up or down leaves almost no flat component, which cannot be
        // normalized, so +Z is used instead.
        if (horizontal.m_82556_() < 0.001) {
            horizontal = new Vec3(0.0, 0.0, 1.0);
        }
        horizontal = horizontal.m_82541_();
        // Rotates the flat direction a quarter turn about the vertical axis: facing (0,0,1) gives
        // a side of (-1,0,0).
        Vec3 side = new Vec3(-horizontal.f_82481_, 0.0, horizontal.f_82479_);

        Vec3[] offsets = new Vec3[]{
                horizontal.m_82490_(-1.6),
                side.m_82490_(1.6),
                side.m_82490_(-1.6),
                horizontal.m_82490_(1.6),
                horizontal.m_82490_(-2.4),
                side.m_82490_(2.4),
                side.m_82490_(-2.4)
        };

        for (Vec3 offset : offsets) {
            for (int y : new int[]{0, 1, -1, 2}) {
                Vec3 pos = target.m_20182_().m_82520_(offset.f_82479_, y, offset.f_82481_);
                // The box is shifted by the gap between the candidate and the player's current
                // feet, so the check uses the player's real size at the new spot.
                AABB box = player.m_20191_().m_82386_(
                        pos.f_82479_ - player.m_20185_(),
                        pos.f_82480_ - player.m_20186_(),
                        pos.f_82481_ - player.m_20189_());
                if (player.m_9236_().m_45756_(player, box) && player.m_9236_().m_6857_().m_61935_(box)) {
                    return pos;
                }
            }
        }
        return null;
    }

    @Override
    public int getManaCost() {
        return MTConfig.PROXIMITY_PROJECTION_MANA_COST;
    }

    @Override
    public int getCooldownTicks() {
        // Zero because this spell's cooldown is set through MagicUtil.setCooldown after the third
        // use rather than here.
        return 0;
    }

    @Override
    public int getRequiredLevel() {
        return 45;
    }

    @Override
    public String getTranslationKey() {
        return "spell.mahouisekai.proximity_projection";
    }

    @Override
    public String getIconItemPath() {
        return "mahoutsukai:scroll_proximity_projection";
    }

    @Override
    public int getSpellWeight() {
        return 12;
    }

    @Override
    public boolean canEcho() {
        return false;
    }
}
