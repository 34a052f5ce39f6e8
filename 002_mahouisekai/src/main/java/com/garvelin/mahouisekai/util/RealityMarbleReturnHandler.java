/*
 * Returns players to where they stood before entering the mahoutsukai reality_marble dimension.
 * Travel into the marble from elsewhere saves position, dimension and rotation in persistent data.
 * Leaving the marble calls restore, which reads that point, or else the mahou saved spawn or the
 * overworld spawn. It then moves the player to a nearby safe spot, teleports them and clears the
 * saved keys. restore is public, and callers can pass announce to send an emergency exit message.
 */
package com.garvelin.mahouisekai.util;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import stepsword.mahoutsukai.capability.mahou.IMahou;
import stepsword.mahoutsukai.util.Utils;

@Mod.EventBusSubscriber(modid = "mahouisekai", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RealityMarbleReturnHandler {
    private static final ResourceKey<Level> MARBLE = ResourceKey.m_135785_(
            Registries.f_256858_,
            new ResourceLocation("mahoutsukai", "reality_marble")
    );
    private static final String X_TAG = "IsekaiMarbleX";
    private static final String Y_TAG = "IsekaiMarbleY";
    private static final String Z_TAG = "IsekaiMarbleZ";
    private static final String DIM_TAG = "IsekaiMarbleDim";
    private static final String YAW_TAG = "IsekaiMarbleYaw";
    private static final String PITCH_TAG = "IsekaiMarblePitch";

    private RealityMarbleReturnHandler() {
    }

    @SubscribeEvent
    public static void onTravelToDimension(EntityTravelToDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The second check keeps a hop from the marble into the marble from overwriting the saved
        // outside entry point.
        if (MARBLE.equals(event.getDimension()) && !MARBLE.equals(player.m_9236_().m_46472_())) {
            captureEntryPoint(player);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Every departure from the marble triggers a restore, whatever the destination, so the
        // player is teleported again after the dimension change.
        if (!(event.getEntity() instanceof ServerPlayer player) || !MARBLE.equals(event.getFrom())) {
            return;
        }
        restore(player, false);
    }

    public static void captureEntryPoint(ServerPlayer player) {
        // The guard is repeated for direct callers, so a position inside the marble is never saved
        // as a return point.
        if (MARBLE.equals(player.m_9236_().m_46472_())) {
            return;
        }
        CompoundTag tag = player.getPersistentData();
        tag.m_128347_(X_TAG, player.m_20185_());
        tag.m_128347_(Y_TAG, player.m_20186_());
        tag.m_128347_(Z_TAG, player.m_20189_());
        // The dimension is stored as a string id so that parseDimension can rebuild the key when
        // restoring.
        tag.m_128359_(DIM_TAG, player.m_9236_().m_46472_().m_135782_().toString());
        tag.m_128350_(YAW_TAG, player.m_146908_());
        tag.m_128350_(PITCH_TAG, player.m_146909_());
    }

    public static boolean restore(ServerPlayer player, boolean announce) {
        SavedReturn saved = readSavedReturn(player);
        ServerLevel level = player.m_20194_().m_129880_(saved.dimension());
        // A saved dimension that the server cannot resolve falls back to the overworld.
        if (level == null) {
            level = player.m_20194_().m_129783_();
        }
        Vec3 safe = findSafePosition(level, player, saved.position());
        player.m_8999_(level, safe.f_82479_, safe.f_82480_, safe.f_82481_, saved.yaw(), saved.pitch());
        player.f_19789_ = 0.0F;
        // The keys are cleared after the teleport, so a later exit without a fresh capture falls
        // back to the mahou or world spawn.
        clearSavedReturn(player.getPersistentData());

        if (announce) {
            MagicUtil.sendMsg(player, Component.m_237115_("message.mahouisekai.emergency_exit"));
        }
        // There is no failure path, so the result is true every time.
        return true;
    }

    // Prefers the captured entry point, then the mahou saved spawn, then the overworld spawn.
    private static SavedReturn readSavedReturn(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        // Only X, Y and Z are required; the dimension goes through parseDimension, and missing
        // rotation keeps the player's current facing.
        if (tag.m_128441_(X_TAG) && tag.m_128441_(Y_TAG) && tag.m_128441_(Z_TAG)) {
            ResourceKey<Level> dimension = parseDimension(tag.m_128461_(DIM_TAG));
            Vec3 position = new Vec3(tag.m_128459_(X_TAG), tag.m_128459_(Y_TAG), tag.m_128459_(Z_TAG));
            float yaw = tag.m_128441_(YAW_TAG) ? tag.m_128457_(YAW_TAG) : player.m_146908_();
            float pitch = tag.m_128441_(PITCH_TAG) ? tag.m_128457_(PITCH_TAG) : player.m_146909_();
            return new SavedReturn(dimension, position, yaw, pitch);
        }

        IMahou mahou = Utils.getPlayerMahou(player);
        if (mahou != null) {
            BlockPos bed = mahou.getPlayerSavedSpawn();
            ResourceKey<Level> dimension = parseDimension(mahou.getPlayerOldDimension());
            if (bed != null) {
                // The bed block is centred horizontally: a bed at 10, 64, -3 becomes 10.5, 64,
                // -2.5.
                return new SavedReturn(dimension, new Vec3(bed.m_123341_() + 0.5, bed.m_123342_(), bed.m_123343_() + 0.5), player.m_146908_(), player.m_146909_());
            }
        }

        ServerLevel overworld = player.m_20194_().m_129783_();
        BlockPos spawn = overworld.m_220360_();
        return new SavedReturn(Level.f_46428_, Vec3.m_82539_(spawn), player.m_146908_(), player.m_146909_());
    }

    private static ResourceKey<Level> parseDimension(String raw) {
        ResourceLocation location = raw == null ? null : ResourceLocation.m_135820_(raw);
        // Unparseable ids and the marble itself are rejected, so the return target falls back to
        // the overworld instead of looping into the marble.
        if (location != null && !location.equals(MARBLE.m_135782_())) {
            return ResourceKey.m_135785_(Registries.f_256858_, location);
        }
        return Level.f_46428_;
    }

    // Searches rings around the preferred spot, first near its height, then on the surface.
    private static Vec3 findSafePosition(ServerLevel level, ServerPlayer player, Vec3 preferred) {
        if (isSafe(level, player, preferred)) {
            return preferred;
        }

        // Offsets alternate outward from the preferred height, so the nearest safe height at each
        // sample point is found first.
        int[] vertical = new int[]{0, 1, -1, 2, -2, 3, -3};
        for (int ring = 1; ring <= 6; ring++) {
            // The sample count grows with the radius: ring 1 tests 16 points and ring 6 tests 36,
            // each at up to seven heights.
            int samples = 12 + ring * 4;
            for (int i = 0; i < samples; i++) {
                // Points are spaced evenly around a full turn; on ring 1 that is one every 22.5
                // degrees.
                double angle = 6.2831855F * i / samples;
                double x = preferred.f_82479_ + Math.cos(angle) * ring;
                double z = preferred.f_82481_ + Math.sin(angle) * ring;
                for (int dy : vertical) {
                    Vec3 candidate = new Vec3(x, preferred.f_82480_ + dy, z);
                    if (isSafe(level, player, candidate)) {
                        return candidate;
                    }
                }
            }
        }

        // The second pass snaps each point to the surface height, starting with ring 0, the
        // preferred x and z themselves.
        for (int ring = 0; ring <= 6; ring++) {
            int samples = ring == 0 ? 1 : 12 + ring * 4;
            for (int i = 0; i < samples; i++) {
                double angle = samples == 1 ? 0.0D : 6.2831855F * i / samples;
                double x = preferred.f_82479_ + Math.cos(angle) * ring;
                double z = preferred.f_82481_ + Math.sin(angle) * ring;
                // Fractional sample coordinates are converted to whole block columns before the
                // heightmap lookup.
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.m_14107_(x), Mth.m_14107_(z));
                Vec3 candidate = new Vec3(x, y, z);
                if (isSafe(level, player, candidate)) {
                    return candidate;
                }
            }
        }

        // As a last resort the level's spawn is tried, then the surface above it, which is
        // returned even if unsafe so the teleport always has a target.
        BlockPos worldSpawn = level.m_220360_();
        Vec3 spawn = Vec3.m_82539_(worldSpawn);
        if (isSafe(level, player, spawn)) {
            return spawn;
        }
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, worldSpawn.m_123341_(), worldSpawn.m_123343_());
        return new Vec3(spawn.f_82479_, y, spawn.f_82481_);
    }

    // Safe means inside the border, free of collisions and liquid, and standing on a floor.
    private static boolean isSafe(ServerLevel level, ServerPlayer player, Vec3 position) {
        BlockPos feet = BlockPos.m_274446_(position);
        if (!level.m_6857_().m_61937_(feet)) {
            return false;
        }

        // The radius is half the player's width minus a small margin, and never below 0.1: a
        // 0.6-wide player gives 0.285.
        double radius = Math.max(0.1D, player.m_20205_() * 0.5D - 0.015D);
        AABB body = new AABB(
                position.f_82479_ - radius,
                position.f_82480_,
                position.f_82481_ - radius,
                position.f_82479_ + radius,
                position.f_82480_ + player.m_20206_(),
                position.f_82481_ + radius
        );
        // The body box must be free of collisions, and a slightly enlarged copy of it must hold no
        // liquid.
        if (!level.m_45756_(player, body) || level.m_46855_(body.m_82406_(0.01D))) {
            return false;
        }

        // The probe sits just under the feet, so feet exactly on a block top check that block
        // rather than the air above it.
        BlockPos below = BlockPos.m_274561_(position.f_82479_, position.f_82480_ - 0.05D, position.f_82481_);
        VoxelShape support = level.m_8055_(below).m_60812_(level, below);
        if (support.m_83281_()) {
            return false;
        }
        double supportTop = below.m_123342_() + support.m_83297_(Direction.Axis.Y);
        // The floor top must be within 0.28 of the feet: with feet at 64.0 over a bottom slab in
        // block 63, the top is 63.5, the gap is 0.5, and the spot fails.
        return Math.abs(supportTop - position.f_82480_) <= 0.28D;
    }

    private static void clearSavedReturn(CompoundTag tag) {
        tag.m_128473_(X_TAG);
        tag.m_128473_(Y_TAG);
        tag.m_128473_(Z_TAG);
        tag.m_128473_(DIM_TAG);
        tag.m_128473_(YAW_TAG);
        tag.m_128473_(PITCH_TAG);
    }

    /**
     * Carries the resolved return target from readSavedReturn to restore.
     */
    private record SavedReturn(ResourceKey<Level> dimension, Vec3 position, float yaw, float pitch) {
    }
}
