// Stand-in for Minecraft 1.20.1: BlockParticleOption, written from the mod's calls.
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

/** A particle showing a block (break dust and the like). */
public class BlockParticleOption implements ParticleOptions {
    private final ParticleType<BlockParticleOption> type;
    private final BlockState state;

    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) {
        this.type = type;
        this.state = state;
    }

    public BlockState state() {
        return state;
    }

    @Override
    public ParticleType<?> type() {
        return type;
    }

    @Override
    public String toString() {
        return type + " " + state;
    }
}
