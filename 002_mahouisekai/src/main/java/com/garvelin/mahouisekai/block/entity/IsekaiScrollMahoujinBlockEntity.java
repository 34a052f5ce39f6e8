/*
 * Block entity behind the scroll circle. It binds itself to the type registered in
 * ModBlockEntities and passes its catalysts to the recipe registry to decide what item it yields.
 */
package com.garvelin.mahouisekai.block.entity;

import com.garvelin.mahouisekai.block.registry.ModBlockEntities;
import com.garvelin.mahouisekai.recipe.IsekaiMahoujinRecipeRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import stepsword.mahoutsukai.tile.SingleUseMahoujinTileEntity;

public class IsekaiScrollMahoujinBlockEntity extends SingleUseMahoujinTileEntity
{
    public IsekaiScrollMahoujinBlockEntity(BlockPos position, BlockState state)
    {
        // ModBlockEntities.ISEKAI_SCROLL_MAHOUJIN must already be registered before this runs, or
        // get() has no value to return.
        super((BlockEntityType) ModBlockEntities.ISEKAI_SCROLL_MAHOUJIN.get(), position, state);
    }

    /**
     * The result depends only on the catalysts held at call time, so two circles with the same
     * catalysts yield the same kind of item.
     */
    public ItemStack getItemToGive()
    {
        return IsekaiMahoujinRecipeRegistry.createResult(getCatalysts());
    }
}
