// Stand-in for Minecraft 1.20.1: LiquidBlock, written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A liquid; LEVEL 0 is a source block. */
public class LiquidBlock extends Block {
    public static final IntegerProperty f_54688_ = IntegerProperty.m_61631_("level", 0, 15);

    public LiquidBlock(BlockBehaviour.Properties properties) {
        super(properties, f_54688_);
    }
}
