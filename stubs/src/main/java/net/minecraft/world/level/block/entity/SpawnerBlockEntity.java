// Stand-in for Minecraft 1.20.1: SpawnerBlockEntity (holds nothing; it marks a spawner), written from the mod's calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class SpawnerBlockEntity extends BlockEntity {
    private static final BlockEntityType<SpawnerBlockEntity> TYPE =
            BlockEntityType.Builder.m_155273_(SpawnerBlockEntity::new, Blocks.VANILLA.get("minecraft:spawner")).m_58966_(null);

    public SpawnerBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }
}
