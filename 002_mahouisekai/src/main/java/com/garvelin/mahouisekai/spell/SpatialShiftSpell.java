/*
 * Teleports the caster to the first solid surface along their line of sight, up to 80 blocks away.
 * A ray picks the target, then two bounded searches move it down onto footing and up out of
 * blocks. Trail particles are drawn between the old and new positions before the move, after which
 * fall distance is reset and a sound plays. Returning false on a miss lets the dispatcher refund
 * the mana.
 */
package com.garvelin.mahouisekai.spell;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class SpatialShiftSpell implements ISpell {

    @Override
    public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        if (!isPressed) return false;

        // 1. 空間の解析 (視線 80ブロック)
        Vec3 start = player.m_146892_();
        Vec3 look = player.m_20154_();
        Vec3 dest = start.m_82549_(look.m_82490_(80.0));

        // Only block collision shapes stop the ray; fluids are passed through.
        ClipContext ctx = new ClipContext(start, dest, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player);
        BlockHitResult hit = level.m_45547_(ctx);

        if (hit.m_6662_() == HitResult.Type.MISS) {
            player.m_213846_(Component.m_237115_("message.mahouisekai.shift_too_far"));
            return false;
        }

        // 2. 着地地点の調整
        dest = hit.m_82450_().m_82546_(look.m_82490_(0.5));
        // The hit point was pulled back 0.5 blocks along the view, so the cell is on the caster's
        // side of the struck face rather than inside the block.
        BlockPos destPos = BlockPos.m_274446_(dest);

        // 足場チェック & スナップ
        int dropSearch = 0;
        // Steps down while the cell below passes the open-shape check, at most 32 times and never
        // past the level's lower limit, so a hit on a wall lands on the ground beneath it.
        while (level.m_8055_(destPos.m_7495_()).m_60812_(level, destPos.m_7495_()).m_83281_() && destPos.m_123342_() > level.m_141937_() && dropSearch < 32) {
            destPos = destPos.m_7495_(); dropSearch++;
        }

        // 身体スペース限界まで
        int safetyChecks = 0;
        // Then steps up, at most 10 times, until this cell and the one above both pass the check,
        // giving two open cells for the body. If none is found, the last cell tried is used.
        while ((!level.m_8055_(destPos).m_60812_(level, destPos).m_83281_() || !level.m_8055_(destPos.m_7494_()).m_60812_(level, destPos.m_7494_()).m_83281_()) && safetyChecks < 10) {
            destPos = destPos.m_7494_(); safetyChecks++;
        }

        // Centred on the block in x and z; y is the cell's floor.
        dest = new Vec3(destPos.m_123341_() + 0.5, (double)destPos.m_123342_(), destPos.m_123343_() + 0.5);

        // 3. パーティクル (転移開始地点: 収束)
        level.m_8767_(ParticleTypes.f_123760_, start.f_82479_, start.f_82480_, start.f_82481_, 20, 0.3, 0.5, 0.3, -0.05);
        level.m_8767_(ParticleTypes.f_235900_, start.f_82479_, start.f_82480_, start.f_82481_, 10, 0.2, 0.2, 0.2, 0.05);

        // 4. パーティクル (移動経路: 濃密な光の航跡)
        int steps = Math.max(1, (int)(start.m_82554_(dest) * 3));
        // About three points per block: a 20-block jump gives 60 steps and 61 particles. max(1, …)
        // keeps the divisor above zero for a zero-length jump.
        for (int i = 0; i <= steps; i++) {
            Vec3 p = start.m_82549_(dest.m_82546_(start).m_82490_((double)i / steps));
            level.m_8767_(ParticleTypes.f_123810_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
        }

        // 5. 実行
        player.m_6021_(dest.f_82479_, dest.f_82480_, dest.f_82481_);
        player.f_19789_ = 0.0f; // 落下ダメージリセット

        // 6. パーティクル (着弾地点: 拡散と強い発光)
        level.m_8767_(ParticleTypes.f_235902_, dest.f_82479_, dest.f_82480_ + 0.1, dest.f_82481_, 1, 0, 0, 0, 0);
        
        // Played after the teleport, so it sounds at the landing spot.
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0f, 0.8f);

        return true;
    }

    @Override public int getManaCost() { return 500; }
    @Override public int getCooldownTicks() { return 300; } // 15秒
    @Override public int getRequiredLevel() { return 25; }
    @Override public String getTranslationKey() { return "spell.mahouisekai.spatial_shift"; }
    @Override public String getIconItemPath() { return "minecraft:chorus_fruit"; }
    @Override public int getSpellWeight() { return 10; }
    @Override public boolean canEcho() { return false; }
}
