// Stand-in for Minecraft 1.20.1: BlockBehaviour with its Properties builder, written from the mod's calls.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import java.util.function.ToIntFunction;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class BlockBehaviour {
    protected final BlockBehaviour.Properties f_60439_;

    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();

    protected BlockBehaviour(BlockBehaviour.Properties properties) {
        this.f_60439_ = properties;
    }

    /** The one state of this block with these property values. */
    protected final BlockState stateFor(Map<Property<?>, Comparable<?>> values) {
        // The game builds every state of a block up front; here a state is made on first request
        // and cached under its value map.
        return states.computeIfAbsent(new java.util.LinkedHashMap<>(values), v -> new BlockState((Block) this, v));
    }

    public float m_7325_() {
        return f_60439_.explosionResistance;
    }

    /** use: a player right-clicks this block (the host calls it when RightClickBlock is not cancelled). */
    public net.minecraft.world.InteractionResult m_6227_(BlockState state, net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    public static class Properties {
        float destroyTime;
        float explosionResistance;
        boolean requiresTool;
        boolean hasCollision = true;
        boolean air;
        ToIntFunction<BlockState> lightEmission = s -> 0;

        public static Properties m_284310_() {
            return new Properties();
        }

        public Properties m_60913_(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties m_60978_(float strength) {
            return m_60913_(strength, strength);
        }

        public Properties m_60966_() {
            return m_60978_(0.0F);
        }

        public Properties m_60999_() {
            this.requiresTool = true;
            return this;
        }

        public Properties m_60910_() {
            // The game's noCollission also clears canOcclude, a flag this stub does not have.
            this.hasCollision = false;
            return this;
        }

        public Properties m_60953_(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        /** Marks the block as air (no shape, replaceable); used by the vanilla air blocks. */
        public Properties m_222994_() {
            this.air = true;
            // The game's air() only sets the air flag; clearing collision here is extra to it.
            this.hasCollision = false;
            return this;
        }
    }
}
