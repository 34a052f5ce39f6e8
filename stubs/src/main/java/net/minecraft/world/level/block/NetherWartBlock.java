// Stand-in for Minecraft 1.20.1: NetherWartBlock, written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class NetherWartBlock extends Block {
    public static final IntegerProperty f_54967_ = IntegerProperty.m_61631_("age", 0, 3);

    /**
     * Unlike the game's nether wart, this stub never grows on random ticks.
     */
    public NetherWartBlock(BlockBehaviour.Properties properties) {
        super(properties, f_54967_);
    }
}
