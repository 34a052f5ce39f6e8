// Stand-in for Minecraft 1.20.1: BlockState, written from the mod's calls.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One block with fixed property values; states of a block with equal values are the same object. */
public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block m_60734_() {
        return block;
    }

    public boolean m_60713_(Block other) {
        return block == other;
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) v;
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (!property.m_6908_().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
        copy.put(property, value);
        return block.stateFor(copy);
    }

    /** The state's property of that name (as a command's block[name=value] names it), or null. */
    public Property<?> standinProperty(String name) {
        for (Property<?> p : values.keySet()) {
            if (p.m_61708_().equals(name)) return p;
        }
        return null;
    }

    public boolean m_60795_() {
        return block.f_60439_.air;
    }

    public float m_60800_(BlockGetter level, BlockPos pos) {
        return block.f_60439_.destroyTime;
    }

    public boolean m_60834_() {
        return block.f_60439_.requiresTool;
    }

    public int m_60791_() {
        return block.f_60439_.lightEmission.applyAsInt(this);
    }

    /** Forge: light emitted at a position. */
    public int getLightEmission(BlockGetter level, BlockPos pos) {
        return m_60791_();
    }

    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        // Any block with collision gets a full cube here, whereas the game asks each block for its
        // own collision shape.
        return block.f_60439_.hasCollision ? Shapes.m_83144_() : Shapes.m_83040_();
    }

    public VoxelShape m_60808_(BlockGetter level, BlockPos pos) {
        return m_60795_() || block instanceof LiquidBlock ? Shapes.m_83040_() : Shapes.m_83144_();
    }

    /** A full solid cube (here: any block with collision). */
    public boolean m_60804_(BlockGetter level, BlockPos pos) {
        return block.f_60439_.hasCollision;
    }

    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
        // The face is ignored: every block with collision counts as sturdy on all sides, whereas
        // the game tests that face of the block's support shape.
        return block.f_60439_.hasCollision;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(block));
        if (!values.isEmpty()) {
            sb.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                sb.append(first ? "" : ",").append(e.getKey().m_61708_()).append('=').append(e.getValue());
                first = false;
            }
            sb.append(']');
        }
        return sb.toString();
    }
}
