/*
 * Temporarily turns an empty spot into a mahoujin block as a visual effect and puts the old block
 * state back when every user has released it. Active circles live in a static map keyed by
 * dimension and position, with a count of place calls; each successful place needs a matching
 * release. While a position is active, server-side right-clicks and breaks there are cancelled,
 * and server shutdown restores every recorded circle and empties the map. The map is not saved, so
 * it holds only circles placed since the server started.
 */
package com.garvelin.mahouisekai.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import stepsword.mahoutsukai.block.ModBlocks;
import stepsword.mahoutsukai.tile.MahoujinTileEntity;

/**
 * Temporary visual-only magic circle block. Placements are reference counted, the block cannot be used or
 * broken while active, and the prior block state is restored on release or server stop.
 */
@Mod.EventBusSubscriber(modid = "mahouisekai")
public final class TemporaryMagicCircle {
    /**
     * Fixed caster id written into every placed circle's tile entity.
     */
    private static final UUID VISUAL_ONLY_CASTER = new UUID(0, 0);
    private static final Map<CircleKey, ActiveCircle> ACTIVE_CIRCLES = new HashMap<>();

    private TemporaryMagicCircle() {}

    public static boolean canPlace(ServerLevel level, BlockPos circlePos) {
        CircleKey key = new CircleKey(level.m_46472_(), circlePos.m_7949_());
        // A position that is already active counts as placeable so a second caller can share the
        // circle.
        if (ACTIVE_CIRCLES.containsKey(key)) return true;
        // A new circle needs the target state check to pass, and a support below that either
        // passes the upward-face check or has a non-empty shape.
        if (!level.m_8055_(circlePos).m_60795_()) return false;
        BlockPos below = circlePos.m_7495_();
        BlockState support = level.m_8055_(below);
        return support.m_60783_(level, below, Direction.UP)
                || !support.m_60812_(level, below).m_83281_();
    }

    public static boolean place(ServerLevel level, BlockPos circlePos) {
        // Keys pair the dimension with the position, so equal coordinates in different dimensions
        // stay separate.
        CircleKey key = new CircleKey(level.m_46472_(), circlePos.m_7949_());
        ActiveCircle existing = ACTIVE_CIRCLES.get(key);
        if (existing != null) {
            // Sharing an active circle only adds a reference; the first caller's saved state is
            // kept.
            existing.references++;
            return true;
        }
        if (!canPlace(level, circlePos)) return false;

        Block circleBlock = ModBlocks.mahoujin.get();
        // The previous state is captured before the block is replaced so release can put it back.
        BlockState previousState = level.m_8055_(circlePos);
        // If the block cannot be set, nothing is recorded and no release is needed.
        if (!level.m_46597_(circlePos, circleBlock.m_49966_())) return false;

        if (level.m_7702_(circlePos) instanceof MahoujinTileEntity tile) {
            tile.setCasterUUID(VISUAL_ONLY_CASTER);
            tile.m_6596_();
            // Flag 2 sends the block update to clients so they receive the tile entity's new data.
            level.m_7260_(circlePos, level.m_8055_(circlePos), level.m_8055_(circlePos), 2);
        }
        ACTIVE_CIRCLES.put(key, new ActiveCircle(previousState, circleBlock));
        return true;
    }

    public static void release(ServerLevel level, BlockPos circlePos) {
        if (circlePos == null) return;
        CircleKey key = new CircleKey(level.m_46472_(), circlePos.m_7949_());
        ActiveCircle active = ACTIVE_CIRCLES.get(key);
        // E.g. two place calls leave a count of 2; the first release drops it to 1 and returns,
        // and the second reaches 0 and restores.
        if (active == null || --active.references > 0) return;
        restore(level, circlePos, active);
        ACTIVE_CIRCLES.remove(key);
    }

    @SubscribeEvent
    public static void onCircleUse(PlayerInteractEvent.RightClickBlock event) {
        // Only server-level events are checked; client-side interactions are not cancelled here.
        if (event.getLevel() instanceof ServerLevel level && isActive(level, event.getPos())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public static void onCircleBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level && isActive(level, event.getPos())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Entries are iterated over a copy, and the map is cleared afterwards even for dimensions
        // whose level cannot be found.
        for (Map.Entry<CircleKey, ActiveCircle> entry : new HashMap<>(ACTIVE_CIRCLES).entrySet()) {
            ServerLevel level = event.getServer().m_129880_(entry.getKey().dimension());
            if (level != null) restore(level, entry.getKey().position(), entry.getValue());
        }
        ACTIVE_CIRCLES.clear();
    }

    private static boolean isActive(ServerLevel level, BlockPos pos) {
        return ACTIVE_CIRCLES.containsKey(new CircleKey(level.m_46472_(), pos.m_7949_()));
    }

    private static void restore(ServerLevel level, BlockPos pos, ActiveCircle circle) {
        // The old state is written back only while the circle block is still there, so a block
        // placed by something else in the meantime is left alone.
        if (level.m_8055_(pos).m_60713_(circle.circleBlock)) level.m_46597_(pos, circle.previousState);
    }

    private record CircleKey(ResourceKey<Level> dimension, BlockPos position) {}

    private static final class ActiveCircle {
        private final BlockState previousState;
        private final Block circleBlock;
        /**
         * Starts at 1 for the place call that created the entry.
         */
        private int references = 1;

        private ActiveCircle(BlockState previousState, Block circleBlock) {
            this.previousState = previousState;
            this.circleBlock = circleBlock;
        }
    }
}
