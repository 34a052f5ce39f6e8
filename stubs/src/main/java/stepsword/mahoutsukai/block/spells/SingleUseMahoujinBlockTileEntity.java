// Stand-in for Mahou Tsukai: SingleUseMahoujinBlockTileEntity, written from the mod's calls.
package stepsword.mahoutsukai.block.spells;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import stepsword.mahoutsukai.block.BlockBase;
import stepsword.mahoutsukai.tile.SingleUseMahoujinTileEntity;

/** A circle that gives its block entity's item once when right-clicked, then turns to air. */
public abstract class SingleUseMahoujinBlockTileEntity<T extends SingleUseMahoujinTileEntity> extends BlockBase
        implements EntityBlock {
    public SingleUseMahoujinBlockTileEntity(String name) {
        super(name);
    }

    public abstract Class<T> getTileEntityClass();

    @Override
    public abstract T m_142194_(BlockPos pos, BlockState state);

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
                                     BlockHitResult hit) {
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        if (!getTileEntityClass().isInstance(level.m_7702_(pos))) return InteractionResult.PASS;
        ItemStack give = getTileEntityClass().cast(level.m_7702_(pos)).getItemToGive();
        level.m_46597_(pos, Blocks.f_50016_.m_49966_());
        if (!give.m_41619_()) Block.m_49840_(level, pos, give);
        return InteractionResult.SUCCESS;
    }
}
