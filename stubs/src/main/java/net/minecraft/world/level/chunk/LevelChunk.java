// Stand-in for Minecraft 1.20.1: LevelChunk (a 16x16 column view of a level), written from the mod's calls.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class LevelChunk {
    private final Level level;
    private final int chunkX;
    private final int chunkZ;
    private final Set<BlockPos> blockEntityPositions = new LinkedHashSet<>();

    /** The level hands over the positions of all its block entities; those inside this chunk are kept. */
    public LevelChunk(Level level, int chunkX, int chunkZ, Iterable<BlockPos> blockEntityPositions) {
        this.level = level;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        for (BlockPos pos : blockEntityPositions) {
            if (pos.m_123341_() >> 4 == chunkX && pos.m_123343_() >> 4 == chunkZ) this.blockEntityPositions.add(pos);
        }
    }

    /** Positions of the block entities inside this chunk. */
    public Set<BlockPos> m_5928_() {
        return blockEntityPositions;
    }
}
