// Stand-in for Mahou Tsukai: ScrollMahoujinTileEntity (MT's own scroll circles), written for the stand-in's recipes.
package stepsword.mahoutsukai.tile;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import stepsword.mahoutsukai.block.spells.ScrollMahoujin;

/** Gives the scroll its block names. */
public class ScrollMahoujinTileEntity extends SingleUseMahoujinTileEntity {
    private final BlockState state;

    public ScrollMahoujinTileEntity(BlockPos pos, BlockState state) {
        super(ModTiles.SCROLL_MAHOUJIN.get(), pos, state);
        this.state = state;
    }

    @Override
    public ItemStack getItemToGive() {
        if (state.m_60734_() instanceof ScrollMahoujin block) {
            Item scroll = block.getScroll();
            if (scroll != null) return new ItemStack(scroll);
        }
        return ItemStack.f_41583_;
    }
}
