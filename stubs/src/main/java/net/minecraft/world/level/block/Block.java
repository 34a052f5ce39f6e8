// Stand-in for Minecraft 1.20.1: Block, written from the mod's calls.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block extends BlockBehaviour implements ItemLike {
    /** Registry id given by Blocks for the vanilla blocks ("minecraft:stone"); null for mod blocks. */
    String id;
    private final BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        this(properties, new Property<?>[0]);
    }

    Block(BlockBehaviour.Properties properties, Property<?>... stateProperties) {
        super(properties);
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> p : stateProperties) values.put(p, p.m_6908_().iterator().next());
        this.defaultState = stateFor(values);
    }

    public final BlockState m_49966_() {
        return defaultState;
    }

    /** The item of the same id, or air. */
    @Override
    public Item m_5456_() {
        // Mod blocks (id null) always give air here, where Minecraft returns the block item
        // registered for the block.
        Item item = id == null ? null : Items.VANILLA.get(id);
        return item == null ? Items.f_41852_ : item;
    }

    /** The stacks a broken block gives: one of its item, if it has one. */
    public static java.util.List<ItemStack> m_49874_(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity,
                                                     @Nullable Entity breaker, ItemStack tool) {
        java.util.List<ItemStack> drops = new java.util.ArrayList<>();
        // Loot tables, the tool and the block entity are ignored here, unlike Minecraft's
        // loot-table drops.
        Item item = state.m_60734_().m_5456_();
        if (item != Items.f_41852_) drops.add(new ItemStack(item));
        return drops;
    }

    /** Spawns the drops as item entities at the block's centre (server side only). */
    public static void m_49881_(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity blockEntity,
                                @Nullable Entity breaker, ItemStack tool) {
        if (level instanceof ServerLevel serverLevel) {
            for (ItemStack stack : m_49874_(state, serverLevel, pos, blockEntity, breaker, tool)) {
                m_49840_(level, pos, stack);
            }
        }
    }

    public static void m_49840_(Level level, BlockPos pos, ItemStack stack) {
        if (level.m_5776_() || stack.m_41619_()) return;
        // The item is spawned at the exact centre, without the random offset or pickup delay that
        // Minecraft adds.
        ItemEntity entity = new ItemEntity(level, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, stack);
        level.m_7967_(entity);
    }

    @Override
    public String toString() {
        return "Block{" + (id == null ? getClass().getSimpleName() : id) + "}";
    }
}
