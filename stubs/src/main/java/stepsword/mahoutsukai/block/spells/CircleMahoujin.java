// Stand-in for Mahou Tsukai: CircleMahoujin (boundary and catalyst exchange circles), written for ModBlocks.
package stepsword.mahoutsukai.block.spells;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import stepsword.mahoutsukai.block.BlockBase;
import stepsword.mahoutsukai.tile.MahoujinTileEntity;

/** A placed circle bound to its caster through its MahoujinTileEntity. */
public class CircleMahoujin extends BlockBase implements EntityBlock {
    public CircleMahoujin(String name) {
        super(name);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new MahoujinTileEntity(pos, state);
    }
}
