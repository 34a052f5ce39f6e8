/*
 * Block for a single-use magic circle named mahoujin_isekai_scroll. It links its superclass to
 * IsekaiScrollMahoujinBlockEntity, both by reporting that class and by creating a fresh instance
 * for each position and state.
 */
package com.garvelin.mahouisekai.block;

import com.garvelin.mahouisekai.block.entity.IsekaiScrollMahoujinBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import stepsword.mahoutsukai.block.spells.SingleUseMahoujinBlockTileEntity;

public class IsekaiScrollMahoujin extends SingleUseMahoujinBlockTileEntity<IsekaiScrollMahoujinBlockEntity>
{
    public IsekaiScrollMahoujin()
    {
        super("mahoujin_isekai_scroll");
    }

    public Class<IsekaiScrollMahoujinBlockEntity> getTileEntityClass()
    {
        return IsekaiScrollMahoujinBlockEntity.class;
    }

    /**
     * Builds one new block entity for each placed block; this block keeps no state of its own.
     */
    @Override
    public IsekaiScrollMahoujinBlockEntity m_142194_(BlockPos position, BlockState state)
    {
        return new IsekaiScrollMahoujinBlockEntity(position, state);
    }
}
