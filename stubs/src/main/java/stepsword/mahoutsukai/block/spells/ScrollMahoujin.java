// Stand-in for Mahou Tsukai: ScrollMahoujin (MT's own scroll-giving circles), written for the stand-in's recipes.
package stepsword.mahoutsukai.block.spells;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;

import stepsword.mahoutsukai.tile.ScrollMahoujinTileEntity;

public class ScrollMahoujin extends SingleUseMahoujinBlockTileEntity<ScrollMahoujinTileEntity> {
    private final Supplier<? extends Item> scroll;

    public ScrollMahoujin(String name, Supplier<? extends Item> scroll) {
        super(name);
        this.scroll = scroll;
    }

    public Item getScroll() {
        return scroll.get();
    }

    @Override
    public Class<ScrollMahoujinTileEntity> getTileEntityClass() {
        return ScrollMahoujinTileEntity.class;
    }

    @Override
    public ScrollMahoujinTileEntity m_142194_(BlockPos pos, BlockState state) {
        return new ScrollMahoujinTileEntity(pos, state);
    }
}
