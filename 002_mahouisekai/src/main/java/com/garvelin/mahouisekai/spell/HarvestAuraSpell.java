/*
 * Harvests ripe crops and nether wart in a box around the caster and replants each harvested
 * block. If anything was harvested, it pulls nearby dropped items onto the player and plays a
 * sound and a particle burst. Only a key press casts; a release returns false and does nothing.
 * The return value reports whether at least one block was harvested.
 */
package com.garvelin.mahouisekai.spell;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.state.BlockState;

public class HarvestAuraSpell implements ISpell {
    @Override
    public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        if (!isPressed) return false;
        BlockPos centerPos = player.m_20183_();
        // Radius 15 with a vertical offset of 2 scans a 31 by 5 by 31 box, 4805 positions per
        // cast.
        int radius = 15;
        boolean harvestedAny = false;

        for (BlockPos pos : BlockPos.m_121940_(centerPos.m_7918_(-radius, -2, -radius), centerPos.m_7918_(radius, 2, radius))) {
            BlockState state = level.m_8055_(pos);
            // Block calls use the m_7949_ copy of the loop position, not the loop variable itself.
            BlockPos immutablePos = pos.m_7949_();
            if (state.m_60734_() instanceof CropBlock crop) {
                // Only crops that pass m_52307_ are harvested. Drops go through Block.m_49881_
                // before the block is replaced with m_52289_(0), so the drops come from the grown
                // state.
                if (crop.m_52307_(state)) {
                    Block.m_49881_(state, level, immutablePos, null, player, player.m_21205_());
                    level.m_46597_(immutablePos, crop.m_52289_(0));
                    harvestedAny = true;
                }
            } else if (state.m_60734_() instanceof NetherWartBlock) {
                // Nether wart needs f_54967_ of at least 3 and is replaced by the default state of
                // Blocks.f_50200_.
                if (state.m_61143_(NetherWartBlock.f_54967_) >= 3) {
                    Block.m_49881_(state, level, immutablePos, null, player, player.m_21205_());
                    level.m_46597_(immutablePos, Blocks.f_50200_.m_49966_());
                    harvestedAny = true;
                }
            }
        }
        if (harvestedAny) {
            // The pull gathers every item entity in the player's box grown by 15, including items
            // that were already on the ground before the cast.
            List<ItemEntity> itemsToPull = level.m_45976_(ItemEntity.class, player.m_20191_().m_82400_(radius));
            for (ItemEntity item : itemsToPull) {
                item.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
                item.m_32061_();
            }
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11838_, SoundSource.PLAYERS, 1.0f, 1.2f);
            level.m_8767_(ParticleTypes.f_123748_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 30, 0.5, 0.5, 0.5, 0.1);
            return true;
        }
        return false;
    }
    @Override public int getManaCost() { return 300; }
    @Override public int getCooldownTicks() { return 600; }
    @Override public int getRequiredLevel() { return 20; }
    @Override public String getTranslationKey() { return "spell.mahouisekai.harvest_aura"; }
    @Override public String getIconItemPath() { return "minecraft:wheat"; }
    @Override public int getSpellWeight() { return 5; }
    @Override public boolean canEcho() { return false; }
}
