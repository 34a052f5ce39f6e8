// Stand-in for Minecraft 1.20.1: Blocks (the vanilla blocks the mod names, plus a few the host places), written from the mod's calls.
package net.minecraft.world.level.block;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public class Blocks {
    private static final Map<String, Block> BY_ID = new LinkedHashMap<>();
    /** Stand-in only: every vanilla block created here by id ("minecraft:stone"), for the registries and the host. */
    public static final Map<String, Block> VANILLA = Collections.unmodifiableMap(BY_ID);

    public static final Block f_50016_ = reg("air", new Block(props().m_222994_()));
    public static final Block f_50069_ = reg("stone", new Block(props().m_60913_(1.5F, 6.0F).m_60999_()));
    public static final Block f_50440_ = reg("grass_block", new Block(props().m_60978_(0.6F)));
    public static final Block f_50493_ = reg("dirt", new Block(props().m_60978_(0.5F)));
    public static final Block f_50652_ = reg("cobblestone", new Block(props().m_60913_(2.0F, 6.0F).m_60999_()));
    public static final Block f_50080_ = reg("obsidian", new Block(props().m_60913_(50.0F, 1200.0F).m_60999_()));
    public static final Block f_49990_ = reg("water", new LiquidBlock(props().m_60978_(100.0F).m_60910_()));
    public static final Block f_49991_ = reg("lava", new LiquidBlock(props().m_60978_(100.0F).m_60910_().m_60953_(s -> 15)));
    public static final Block f_50083_ = reg("fire", new Block(props().m_60966_().m_60910_().m_60953_(s -> 15)));
    public static final Block f_50125_ = reg("snow", new Block(props().m_60978_(0.1F).m_60999_().m_60910_()));
    public static final Block f_50126_ = reg("ice", new Block(props().m_60978_(0.5F)));
    public static final Block f_50200_ = reg("nether_wart", new NetherWartBlock(props().m_60966_().m_60910_()));
    /** Aether walk's temporary platform; the mod's code does not say which block it is. */
    public static final Block f_50203_ = reg("f_50203_", new Block(props().m_60978_(0.3F)));
    /** Elemental strike's VOID corruption block; the mod's code does not say which block it is. */
    public static final Block f_220855_ = reg("f_220855_", new Block(props().m_60978_(0.5F)));

    static {
        reg("bedrock", new Block(props().m_60913_(-1.0F, 3600000.0F)));
        reg("wheat", new CropBlock(props().m_60966_().m_60910_()));
        reg("spawner", new SpawnerBlock(props().m_60978_(5.0F).m_60999_()));
    }

    private static BlockBehaviour.Properties props() {
        return BlockBehaviour.Properties.m_284310_();
    }

    private static Block reg(String path, Block block) {
        block.id = "minecraft:" + path;
        BY_ID.put(block.id, block);
        ForgeRegistries.BLOCKS.register(block.id, block);
        return block;
    }

    private static class SpawnerBlock extends Block implements EntityBlock {
        SpawnerBlock(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        public BlockEntity m_142194_(BlockPos pos, BlockState state) {
            return new SpawnerBlockEntity(pos, state);
        }
    }
}
