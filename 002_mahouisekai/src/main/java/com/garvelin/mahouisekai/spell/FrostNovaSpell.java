/*
 * Damages every living entity except the caster in a box around them and applies three timed
 * effects. It then reshapes the terrain within a 7-block sphere: still water and lava are
 * replaced, and on qualifying block tops a block is placed with 60% chance. A sound and up to 200
 * random particles finish the cast. No state is kept between casts.
 */
package com.garvelin.mahouisekai.spell;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

public class FrostNovaSpell implements ISpell {
    @Override
    public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        if (!isPressed) return false; 

        BlockPos center = player.m_20183_();
        // The caster's block is expanded by 7 on each side, so targets are picked by box, not by
        // the spherical radius used for blocks.
        net.minecraft.world.phys.AABB boundingBox = new net.minecraft.world.phys.AABB(center).m_82400_(7.0);
        java.util.List<LivingEntity> targets = level.m_6443_(LivingEntity.class, boundingBox, e -> e != player);
        
        for (LivingEntity target : targets) {
            target.m_6469_(level.m_269111_().m_269109_(), 6.0f);
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 9)); // 2 sec full freeze
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 2)); // 5 sec slowdown
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 1)); 
        }

        // The loop walks a 15x5x15 cube and the squared-distance test cuts it to a sphere of
        // radius 7: offset (7,0,0) gives 49 and is kept, while (7,1,0) gives 50 and is skipped.
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-7, -2, -7), center.m_7918_(7, 2, 7))) {
            if (pos.m_123331_(center) <= 49.0) {
                BlockState state = level.m_8055_(pos);

                // Only water at level 0 changes; water at any other level keeps its state.
                if (state.m_60734_() == Blocks.f_49990_ && state.m_61143_(LiquidBlock.f_54688_) == 0) {
                    level.m_46597_(pos, Blocks.f_50126_.m_49966_());
                } else if (state.m_60734_() == Blocks.f_49991_) {
                    // Lava at level 0 becomes one block, and lava at any other level becomes the
                    // other.
                    level.m_46597_(pos, (state.m_61143_(LiquidBlock.f_54688_) == 0 ? Blocks.f_50080_ : Blocks.f_50652_).m_49966_());
                } else if (level.m_8055_(pos.m_7494_()).m_60795_() && state.m_60804_(level, pos)) {
                    if (level.f_46441_.m_188501_() < 0.6f) {
                        level.m_46597_(pos.m_7494_(), Blocks.f_50125_.m_49966_());
                    }
                }
            }
        }
        
        level.m_5594_(null, center, SoundEvents.f_11983_, SoundSource.PLAYERS, 1.0f, 0.5f);
        // Points are drawn in a 14 by 3 by 14 box and kept only within squared distance 49 of the
        // block, so the cloud is rounded and usually fewer than 200 points spawn.
        for(int i = 0; i < 200; i++) {
            double rx = center.m_123341_() + (level.f_46441_.m_188500_() - 0.5) * 14.0;
            double ry = center.m_123342_() + level.f_46441_.m_188500_() * 3.0;
            double rz = center.m_123343_() + (level.f_46441_.m_188500_() - 0.5) * 14.0;

            if (center.m_203198_(rx, ry, rz) <= 49.0) {
                level.m_8767_(ParticleTypes.f_175821_, rx, ry, rz, 1, 0, 0, 0, 0.05);
                level.m_8767_(ParticleTypes.f_123796_, rx, ry, rz, 1, 0, 0, 0, 0.02);
            }
        }

        return true; 
    }

    @Override public int getManaCost() { return 600; } 
    @Override public int getCooldownTicks() { return 300; } 
    @Override public int getRequiredLevel() { return 20; } 
    @Override public String getTranslationKey() { return "spell.mahouisekai.frost_nova"; }
    @Override public String getIconItemPath() { return "minecraft:ice"; }
    @Override public int getSpellWeight() { return 8; } 
}
