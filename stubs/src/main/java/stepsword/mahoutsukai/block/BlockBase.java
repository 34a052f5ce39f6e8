// Stand-in for Mahou Tsukai: BlockBase, written from the mod's calls.
package stepsword.mahoutsukai.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** MT's base block: a thin, walk-through circle block known by its registry name. */
public class BlockBase extends Block {
    private final String name;

    public BlockBase(String name) {
        this(name, BlockBehaviour.Properties.m_284310_().m_60910_().m_60913_(1.0F, 1200.0F));
    }

    public BlockBase(String name, BlockBehaviour.Properties properties) {
        super(properties);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
