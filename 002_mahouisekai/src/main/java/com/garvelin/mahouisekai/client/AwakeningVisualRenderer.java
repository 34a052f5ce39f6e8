/*
 * Draws a client-side ritual effect around entities: two spinning circles with glow rings on the
 * ground, a vertical beam with a shell, rings of orbiting crystal shards, and a burst of drifting
 * motes when a ritual ends. Updates arrive through accept and are stored per entity id in RITUALS.
 * onClientTick advances each state once per tick and copies the old values into the previous
 * fields first, so onRender can interpolate between the two with the frame's partial tick.
 * onRender draws one layer at a time for every ritual, flushing each batch before the next one
 * starts. Logging out clears all state.
 */
package com.garvelin.mahouisekai.client;

import com.garvelin.mahouisekai.client.config.ClientPreferenceConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Registered on the client-side Forge event bus so the tick, render and logout handlers run
 * without being called directly; all state is static and shared by every ritual shown.
 */
@Mod.EventBusSubscriber(modid = "mahouisekai", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AwakeningVisualRenderer {
    /**
     * Beam core and shell textures live under the beam texture folder through beamTexture; the
     * same core and shell types are reused later for the shard layers.
     */
    private static final ResourceLocation ENERGY_TEXTURE = beamTexture("awakening_energy.png");
    private static final ResourceLocation ENERGY_SHELL_TEXTURE = beamTexture("awakening_energy_noise.png");
    private static final ResourceLocation MOTE_TEXTURE = new ResourceLocation("mahouisekai", "textures/entity/annihilation_mote.png");
    /**
     * Each render type is built once from its texture; onRender opens a buffer for it and flushes
     * it, so one type can be drawn in several separate batches.
     */
    private static final RenderType ENERGY_TYPE = RenderType.m_234338_(ENERGY_TEXTURE);
    private static final RenderType ENERGY_SHELL_TYPE = RenderType.m_234338_(ENERGY_SHELL_TEXTURE);
    private static final RenderType MOTE_TYPE = RenderType.m_234338_(MOTE_TEXTURE);
    /**
     * Number of side quads around each beam cylinder; 64 gives 5.625 degrees per quad.
     */
    private static final int BEAM_SEGMENTS = 64;
    /**
     * Side quads around each shard rod; 12 gives 30 degrees per quad.
     */
    private static final int SHARD_SEGMENTS = 12;
    /**
     * Active rituals keyed by entity id; entries are added by accept and removed in onClientTick
     * when stale or when their finish animation has ended.
     */
    private static final Map<Integer, RitualState> RITUALS = new HashMap<>();
    /**
     * Live burst motes, appended by spawnBurst and removed by index in onClientTick once their age
     * reaches maxAge.
     */
    private static final List<BurstMote> MOTES = new ArrayList<>();
    /**
     * Shared source for burst randomness and for seeding each RitualState's own shard generator.
     */
    private static final Random RANDOM = new Random();
    /**
     * Whether the linear filtering calls have run; the client tick clears it every 100 level ticks
     * and logout clears it, so it is applied again on the next render.
     */
    private static boolean linearFilteringApplied;

    private AwakeningVisualRenderer() {
    }

    /**
     * Records one update for the ritual on entityId, creating its state and shards on first sight.
     * Only the target is stored here; the tick eases smoothedTimer toward it. Resetting
     * ticksWithoutUpdate keeps an unfinished ritual alive. A finished flag starts the end sequence
     * once: later finished updates find finishing already set and do not restart finishAge or
     * queue a second burst.
     */
    public static void accept(int entityId, int timer, int level, boolean finished) {
        RitualState state = RITUALS.computeIfAbsent(entityId, RitualState::new);
        state.targetTimer = timer;
        // On the first update the smoothed values jump straight to the timer instead of easing
        // from the default 100, so a ritual joined mid-way does not sweep through earlier
        // progress.
        if (!state.initialized) {
            state.smoothedTimer = timer;
            state.previousSmoothedTimer = timer;
            state.initialized = true;
        }
        state.level = level;
        state.ticksWithoutUpdate = 0;
        if (finished && !state.finishing) {
            state.finishing = true;
            state.finishAge = 0;
            state.pendingBurst = true;
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Client ticks fire in two phases; work is done only at END so each tick advances the
        // animation once.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Clears the filtering flag whenever the level's time counter is a multiple of 100, so
        // onRender applies the filtering again on a later frame.
        if (minecraft.f_91073_ != null && minecraft.f_91073_.m_46467_() % 100L == 0L) {
            linearFilteringApplied = false;
        }
        // removeIf both advances each state and decides whether to drop it, returning true to
        // remove.
        RITUALS.values().removeIf(state -> {
            // Current values are copied into the previous fields before anything changes; the
            // render pass interpolates from these to the new values, and skipping this makes the
            // motion jump once per tick.
            state.previousSmoothedTimer = state.smoothedTimer;
            state.previousOuterAngle = state.outerAngle;
            state.previousInnerAngle = state.innerAngle;
            state.previousBeamAngle = state.beamAngle;
            state.previousCircleScale = state.circleScale;
            state.previousAlpha = state.alpha;
            // Eases 34% of the remaining gap each tick: with smoothedTimer 100 and target 50, it
            // becomes 83, then about 71.8, then about 64.4.
            state.smoothedTimer += (state.targetTimer - state.smoothedTimer) * 0.34F;
            state.ticksWithoutUpdate++;
            // Progress runs from 0 when the timer is 100 to 1 when it reaches 0, clamped at both
            // ends; a timer of 25 gives 0.75.
            float progress = Mth.m_14036_((100.0F - state.smoothedTimer) / 100.0F, 0.0F, 1.0F);
            if (!state.finishing) {
                // Target spin grows with the square of progress: 1.2 degrees per tick at 0, 5.45
                // at 0.5, 18.2 at 1; the actual speed moves 24% of the way toward it each tick.
                float targetSpeed = 1.2F + progress * progress * 17.0F;
                state.angularSpeed += (targetSpeed - state.angularSpeed) * 0.24F;
                // Without an accept call the counter reaches 7 after seven ticks and the
                // unfinished ritual is dropped; finishing rituals skip this check and run out
                // their full sequence.
                if (state.ticksWithoutUpdate > 6) {
                    return true;
                }
            } else {
                state.finishAge++;
                // Spin decays 3% per tick for finishAge 1 to 14 and 10% per tick from 15 on.
                state.angularSpeed *= state.finishAge < 15 ? 0.970F : 0.900F;
                if (state.finishAge > 20) {
                    // The circles shrink from finishAge 21 on, losing 1/26 per tick and reaching 0
                    // at finishAge 46; onRender stops drawing them once the scale is at or below
                    // 0.01.
                    state.circleScale = Math.max(0.0F, 1.0F - (state.finishAge - 20) / 26.0F);
                }
                if (state.finishAge > 32) {
                    // Fade starts at finishAge 33 and reaches 0 at 46, losing 1/14 per tick.
                    state.alpha = Math.max(0.0F, 1.0F - (state.finishAge - 32) / 14.0F);
                }
                // The burst is tried every finishing tick until the entity is found in the level,
                // then cleared so it spawns only once; it is centred at half the entity's height.
                if (state.pendingBurst && minecraft.f_91073_ != null) {
                    Entity entity = minecraft.f_91073_.m_6815_(state.entityId);
                    if (entity != null) {
                        spawnBurst(entity.m_20182_().m_82520_(0.0, entity.m_20206_() * 0.5, 0.0), state.level);
                        state.pendingBurst = false;
                    }
                }
            }
            // The outer circle turns with angularSpeed while the inner one turns the other way at
            // 38% of that speed.
            state.outerAngle += state.angularSpeed;
            state.innerAngle -= state.angularSpeed * 0.380F;
            // The beam turns on its own schedule, from 1.8 degrees per tick at progress 0 to 7 at
            // progress 1, even while finishing.
            state.beamAngle += 1.8F + progress * 5.2F;
            // Shard orbit speed scales from 0.58 at progress 0 to 6.48 at progress 1, growing with
            // the square of progress.
            float shardAcceleration = 0.58F + progress * progress * 5.9F;
            for (OrbitalShard shard : state.shards) {
                shard.previousAngle = shard.angle;
                shard.previousBobPhase = shard.bobPhase;
                shard.angle += shard.direction * shard.baseSpeed * shardAcceleration;
                // Bobbing speeds up linearly with progress, from 0.55 to 2.95 times each shard's
                // own bobSpeed.
                shard.bobPhase += shard.bobSpeed * (0.55F + progress * 2.4F);
            }
            // A finishing ritual is removed at finishAge 49, after circles, alpha, beam and shards
            // have all faded.
            return state.finishing && state.finishAge > 48;
        });
        // Walks backwards so removing by index does not skip the next mote.
        for (int i = MOTES.size() - 1; i >= 0; i--) {
            BurstMote mote = MOTES.get(i);
            mote.previousPosition = mote.position;
            mote.position = mote.position.m_82549_(mote.velocity);
            // Velocity decays 9% per tick, so a mote travels at most about 11.1 times its starting
            // speed; 0.5 blocks per tick gives about 5.6 blocks.
            mote.velocity = mote.velocity.m_82490_(0.91);
            if (++mote.age >= mote.maxAge) {
                MOTES.remove(i);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Entity ids belong to the level being left, so all rituals and motes are discarded; the
        // filtering flag is cleared so it is applied again later.
        RITUALS.clear();
        MOTES.clear();
        linearFilteringApplied = false;
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // Draws once per frame at the after-particles stage and returns early when there is
        // nothing to show.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || RITUALS.isEmpty() && MOTES.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        // Runs the filtering setup once until the flag is cleared again.
        applyLinearFiltering(minecraft);
        Camera camera = minecraft.f_91063_.m_109153_();
        Vec3 cameraPosition = camera.m_90583_();
        float partialTick = event.getPartialTick();
        PoseStack poseStack = event.getPoseStack();
        // Each layer below opens a buffer for its render type, draws every ritual into it, and
        // ends that batch before the next layer, so layers draw in a fixed order: outer circle,
        // inner circle, glow rings, beam shell, beam core, shard shells, shards, motes.
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();

        VertexConsumer outerConsumer = buffers.m_6299_(RitualRenderUtil.OUTER_TYPE);
        for (RitualState state : RITUALS.values()) {
            Entity entity = minecraft.f_91073_.m_6815_(state.entityId);
            // Rituals whose entity is not loaded or whose circle has shrunk to nothing are skipped
            // for this layer only.
            if (entity == null || state.circleScale <= 0.01F) continue;
            Vec3 position = interpolatedPosition(entity, partialTick);
            // Every animated value is interpolated between its previous and current tick values
            // with the frame's partial tick so motion is smooth between ticks.
            float scale = Mth.m_14179_(partialTick, state.previousCircleScale, state.circleScale);
            float alpha = Mth.m_14179_(partialTick, state.previousAlpha, state.alpha);
            float angle = Mth.m_14179_(partialTick, state.previousOuterAngle, state.outerAngle);
            float timer = Mth.m_14179_(partialTick, state.previousSmoothedTimer, state.smoothedTimer);
            float progress = Mth.m_14036_((100.0F - timer) / 100.0F, 0.0F, 1.0F);
            poseStack.m_85836_();
            // The outer circle is lifted 0.035 above the entity's feet; the inner circle sits at
            // 0.040 and the glow rings at 0.026, so the three flat layers never share a height.
            translate(poseStack, position.m_82520_(0.0, 0.035, 0.0), cameraPosition);
            // Both color arguments are the same progress-based color; alpha peaks at 250 and
            // follows the finish fade.
            RitualRenderUtil.renderOuter(poseStack, outerConsumer,
                    4.35F * scale, angle, outerCircleColor(progress), outerCircleColor(progress),
                    false, (int) (250.0F * alpha));
            poseStack.m_85849_();
        }
        buffers.m_109912_(RitualRenderUtil.OUTER_TYPE);

        VertexConsumer innerConsumer = buffers.m_6299_(RitualRenderUtil.INNER_TYPE);
        for (RitualState state : RITUALS.values()) {
            Entity entity = minecraft.f_91073_.m_6815_(state.entityId);
            if (entity == null || state.circleScale <= 0.01F) continue;
            Vec3 position = interpolatedPosition(entity, partialTick);
            float scale = Mth.m_14179_(partialTick, state.previousCircleScale, state.circleScale);
            float alpha = Mth.m_14179_(partialTick, state.previousAlpha, state.alpha);
            float angle = Mth.m_14179_(partialTick, state.previousInnerAngle, state.innerAngle);
            float timer = Mth.m_14179_(partialTick, state.previousSmoothedTimer, state.smoothedTimer);
            float progress = Mth.m_14036_((100.0F - timer) / 100.0F, 0.0F, 1.0F);
            poseStack.m_85836_();
            translate(poseStack, position.m_82520_(0.0, 0.040, 0.0), cameraPosition);
            // Radius 3.38 against the outer circle's 4.35 keeps the inner circle inside it; alpha
            // peaks at 235.
            RitualRenderUtil.renderInner(poseStack, innerConsumer,
                    3.38F * scale, angle, innerCircleColor(progress), innerCircleColor(progress),
                    false, (int) (235.0F * alpha));
            poseStack.m_85849_();
        }
        buffers.m_109912_(RitualRenderUtil.INNER_TYPE);

        VertexConsumer ringGlow = buffers.m_6299_(RenderType.m_110502_());
        for (RitualState state : RITUALS.values()) {
            Entity entity = minecraft.f_91073_.m_6815_(state.entityId);
            if (entity == null || state.circleScale <= 0.01F) continue;
            Vec3 position = interpolatedPosition(entity, partialTick);
            float scale = Mth.m_14179_(partialTick, state.previousCircleScale, state.circleScale);
            float alpha = Mth.m_14179_(partialTick, state.previousAlpha, state.alpha);
            float timer = Mth.m_14179_(partialTick, state.previousSmoothedTimer, state.smoothedTimer);
            float progress = Mth.m_14036_((100.0F - timer) / 100.0F, 0.0F, 1.0F);
            poseStack.m_85836_();
            translate(poseStack, position.m_82520_(0.0, 0.026, 0.0), cameraPosition);
            // Each glow band is centred just outside its circle's radius and scales in width with
            // the circle, so both shrink together while finishing.
            renderSmoothRing(poseStack, ringGlow, 4.37F * scale, 0.055F * scale,
                    outerCircleColor(progress), (int) (190.0F * alpha));
            renderSmoothRing(poseStack, ringGlow, 3.40F * scale, 0.035F * scale,
                    innerCircleColor(progress), (int) (150.0F * alpha));
            poseStack.m_85849_();
        }
        buffers.m_109912_(RenderType.m_110502_());

        VertexConsumer beamShellConsumer = buffers.m_6299_(ENERGY_SHELL_TYPE);
        for (RitualState state : RITUALS.values()) {
            Entity entity = minecraft.f_91073_.m_6815_(state.entityId);
            if (entity == null) continue;
            float timer = Mth.m_14179_(partialTick, state.previousSmoothedTimer, state.smoothedTimer);
            float progress = Mth.m_14036_((100.0F - timer) / 100.0F, 0.0F, 1.0F);
            // The beam fades over the first 15 finish ticks, independent of the circle fade, and
            // is further multiplied by the first-person factor.
            float beamFade = (state.finishing ? Math.max(0.0F, 1.0F - state.finishAge / 15.0F) : 1.0F)
                    * firstPersonBeamVisibility(minecraft, entity);
            if (beamFade <= 0.01F) continue;
            // The beam widens over the first 16% of progress: at progress 0.08 the clamped input
            // is 0.5 and smoothStep keeps it 0.5; from 0.16 on it stays 1.
            float expansion = smoothStep(Mth.m_14036_(progress / 0.16F, 0.0F, 1.0F));
            Vec3 position = interpolatedPosition(entity, partialTick);
            int color = revealedBeamColor(state.level, progress);
            float beamAngle = Mth.m_14179_(partialTick, state.previousBeamAngle, state.beamAngle);
            // Turns the beam angle from degrees to radians and maps the sine into 0 to 1 for a
            // slow width pulse.
            float pulse = Mth.m_14031_(beamAngle * 0.017453292F * 1.7F) * 0.5F + 0.5F;
            poseStack.m_85836_();
            translate(poseStack, position, cameraPosition);
            // The shell turns backwards at 43% of the core's angle, so shell and core texture move
            // against each other.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(-beamAngle * 0.43F));
            // Two shell cylinders, 24 blocks tall from the entity's feet: the wide one (0.46 to
            // about 0.63) grows with the pulse at alpha 30, the narrower one shrinks with it at
            // alpha 82.
            renderTexturedCylinder(poseStack, beamShellConsumer, 0.46F + expansion * 0.12F + pulse * 0.025F,
                    24.0F, BEAM_SEGMENTS, color, (int) (30.0F * beamFade));
            renderTexturedCylinder(poseStack, beamShellConsumer, 0.30F + expansion * 0.085F + (1.0F - pulse) * 0.016F,
                    24.0F, BEAM_SEGMENTS, color, (int) (82.0F * beamFade));
            poseStack.m_85849_();
        }
        buffers.m_109912_(ENERGY_SHELL_TYPE);

        VertexConsumer beamConsumer = buffers.m_6299_(ENERGY_TYPE);
        for (RitualState state : RITUALS.values()) {
            Entity entity = minecraft.f_91073_.m_6815_(state.entityId);
            if (entity == null) continue;
            float timer = Mth.m_14179_(partialTick, state.previousSmoothedTimer, state.smoothedTimer);
            float progress = Mth.m_14036_((100.0F - timer) / 100.0F, 0.0F, 1.0F);
            float beamFade = (state.finishing ? Math.max(0.0F, 1.0F - state.finishAge / 15.0F) : 1.0F)
                    * firstPersonBeamVisibility(minecraft, entity);
            if (beamFade <= 0.01F) continue;
            float expansion = smoothStep(Mth.m_14036_(progress / 0.16F, 0.0F, 1.0F));
            Vec3 position = interpolatedPosition(entity, partialTick);
            int color = revealedBeamColor(state.level, progress);
            float beamAngle = Mth.m_14179_(partialTick, state.previousBeamAngle, state.beamAngle);
            float pulse = Mth.m_14031_(beamAngle * 0.017453292F * 2.1F) * 0.5F + 0.5F;
            poseStack.m_85836_();
            translate(poseStack, position, cameraPosition);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(beamAngle));
            // The core is two thinner cylinders, about 0.205 to 0.28 and 0.105 to 0.153 in radius,
            // at alpha 205 and a solid 255.
            renderTexturedCylinder(poseStack, beamConsumer, 0.205F + expansion * 0.065F + pulse * 0.010F,
                    24.0F, BEAM_SEGMENTS, color, (int) (205.0F * beamFade));
            renderTexturedCylinder(poseStack, beamConsumer, 0.105F + expansion * 0.048F,
                    24.0F, BEAM_SEGMENTS, color, (int) (255.0F * beamFade));
            poseStack.m_85849_();
        }
        buffers.m_109912_(ENERGY_TYPE);

        // The client preference scales the shard budget; each ritual draws at most this many of
        // its shards, and never more than it has.
        int visibleShardCount = ClientPreferenceConfig.scaleParticleCount(46);
        VertexConsumer shardShellConsumer = buffers.m_6299_(ENERGY_SHELL_TYPE);
        for (RitualState state : RITUALS.values()) {
            Entity entity = minecraft.f_91073_.m_6815_(state.entityId);
            if (entity == null) continue;
            float timer = Mth.m_14179_(partialTick, state.previousSmoothedTimer, state.smoothedTimer);
            float progress = Mth.m_14036_((100.0F - timer) / 100.0F, 0.0F, 1.0F);
            // Shards fade over 17 finish ticks, slightly slower than the beam's 15.
            float fade = state.finishing ? Math.max(0.0F, 1.0F - state.finishAge / 17.0F) : 1.0F;
            if (fade <= 0.01F) continue;
            // Shards spread out over the first 18% of progress, a little slower than the beam's
            // 16%.
            float expansion = smoothStep(Mth.m_14036_(progress / 0.18F, 0.0F, 1.0F));
            int color = revealedBeamColor(state.level, progress);
            Vec3 center = interpolatedPosition(entity, partialTick);
            int limit = Math.min(visibleShardCount, state.shards.size());
            for (int shardIndex = 0; shardIndex < limit; shardIndex++) {
                OrbitalShard shard = state.shards.get(shardIndex);
                // Each shard gets two slightly larger translucent copies whose widths breathe out
                // of phase through shellPhase.
                float shellPulse = Mth.m_14031_(shard.bobPhase + shard.shellPhase) * 0.035F;
                renderOrbitalShard(poseStack, shardShellConsumer, cameraPosition, center, shard, partialTick,
                        expansion, progress, 1.26F + shellPulse, color, (int) (25.0F * fade));
                renderOrbitalShard(poseStack, shardShellConsumer, cameraPosition, center, shard, partialTick,
                        expansion, progress, 1.10F - shellPulse * 0.45F, color, (int) (58.0F * fade));
            }
        }
        buffers.m_109912_(ENERGY_SHELL_TYPE);

        VertexConsumer shardConsumer = buffers.m_6299_(ENERGY_TYPE);
        for (RitualState state : RITUALS.values()) {
            Entity entity = minecraft.f_91073_.m_6815_(state.entityId);
            if (entity == null) continue;
            float timer = Mth.m_14179_(partialTick, state.previousSmoothedTimer, state.smoothedTimer);
            float progress = Mth.m_14036_((100.0F - timer) / 100.0F, 0.0F, 1.0F);
            float fade = state.finishing ? Math.max(0.0F, 1.0F - state.finishAge / 17.0F) : 1.0F;
            if (fade <= 0.01F) continue;
            float expansion = smoothStep(Mth.m_14036_(progress / 0.18F, 0.0F, 1.0F));
            int color = revealedBeamColor(state.level, progress);
            Vec3 center = interpolatedPosition(entity, partialTick);
            int limit = Math.min(visibleShardCount, state.shards.size());
            for (int shardIndex = 0; shardIndex < limit; shardIndex++) {
                // The solid shard pass draws each shard once at its base size with alpha 228.
                renderOrbitalShard(poseStack, shardConsumer, cameraPosition, center, state.shards.get(shardIndex),
                        partialTick, expansion, progress, 1.0F, color, (int) (228.0F * fade));
            }
        }
        buffers.m_109912_(ENERGY_TYPE);

        VertexConsumer moteConsumer = buffers.m_6299_(MOTE_TYPE);
        // Motes do not depend on any ritual entity, so they keep drawing after their ritual has
        // been removed.
        for (BurstMote mote : MOTES) {
            renderMote(poseStack, moteConsumer, camera, cameraPosition, mote, partialTick);
        }
        buffers.m_109912_(MOTE_TYPE);
    }

    /**
     * Places one shard on its orbit around center and draws it as a rod. The layer scale widens
     * only the cross-section, which is how the shell passes draw larger copies without moving the
     * shard.
     */
    private static void renderOrbitalShard(PoseStack poseStack, VertexConsumer consumer, Vec3 cameraPosition,
                                           Vec3 center, OrbitalShard shard, float partialTick, float expansion,
                                           float progress, float layerScale, int color, int alpha) {
        float angle = Mth.m_14179_(partialTick, shard.previousAngle, shard.angle);
        float bob = Mth.m_14179_(partialTick, shard.previousBobPhase, shard.bobPhase);
        double radians = Math.toRadians(angle);
        // Collapse starts at progress 0.85 and completes at 1.0, pulling inner shells in less than
        // outer ones: 18%, 25% and 32% for shells 0, 1 and 2.
        float collapse = smoothStep(Mth.m_14036_((progress - 0.85F) / 0.15F, 0.0F, 1.0F));
        float shellContraction = switch (shard.shell) {
            case 0 -> 0.18F;
            case 1 -> 0.25F;
            default -> 0.32F;
        };
        // A shard with orbitRadius 2.0 sits at 0.62 + 2.0 * 0.48 = 1.58 before expansion and at
        // 2.62 after full expansion; with full collapse on shell 2 that becomes 2.62 * 0.68, about
        // 1.78.
        float orbitRadius = (0.62F + shard.orbitRadius * (0.48F + expansion * 0.52F)) * (1.0F - collapse * shellContraction);
        // Heights rise from 26% of baseHeight to the full value as expansion goes from 0 to 1; the
        // sine of the bob phase adds up to bobAmount.
        float verticalReveal = 0.26F + expansion * 0.74F;
        Vec3 position = center.m_82520_(
                Math.cos(radians) * orbitRadius,
                shard.baseHeight * verticalReveal + Math.sin(bob) * shard.bobAmount,
                Math.sin(radians) * orbitRadius);
        // Shard length grows from 58% to 100% of its stored height with expansion; width and depth
        // follow the length through their ratios.
        float height = shard.height * (0.58F + expansion * 0.42F);
        float halfWidth = height * shard.widthRatio * layerScale;
        float halfDepth = height * shard.depthRatio * layerScale;
        poseStack.m_85836_();
        translate(poseStack, position, cameraPosition);
        // Yaw turns the shard to face along its orbit path plus its own offset; tilt and pitch
        // then lean it by its fixed random amounts.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(angle + 90.0F + shard.yawOffset));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(shard.tilt));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(shard.pitch));
        renderTexturedRod(poseStack, consumer, halfWidth, halfDepth, height,
                shard.topWidthScale, shard.topDepthScale, shard.bendX, shard.bendZ, color, alpha);
        poseStack.m_85849_();
    }

    /**
     * Builds an open tube from segments side quads rising from y 0 to height, with no caps. Each
     * quad maps the full texture width, so the texture repeats once per segment; its normal points
     * out through the middle of the segment.
     */
    private static void renderTexturedCylinder(PoseStack poseStack, VertexConsumer consumer, float radius,
                                               float height, int segments, int color, int alpha) {
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normals = pose.m_252943_();
        for (int segment = 0; segment < segments; segment++) {
            // Segment angles are computed from the index instead of accumulated, so the last edge
            // closes exactly on the first.
            double angle0 = 6.2831855F * segment / segments;
            double angle1 = 6.2831855F * (segment + 1) / segments;
            float x0 = Mth.m_14089_((float) angle0) * radius;
            float z0 = Mth.m_14031_((float) angle0) * radius;
            float x1 = Mth.m_14089_((float) angle1) * radius;
            float z1 = Mth.m_14031_((float) angle1) * radius;
            float nx = Mth.m_14089_((float) ((angle0 + angle1) * 0.5));
            float nz = Mth.m_14031_((float) ((angle0 + angle1) * 0.5));
            texturedBeamVertex(consumer, matrix, normals, x0, 0.0F, z0, 0.0F, 1.0F, nx, 0.0F, nz, color, alpha);
            texturedBeamVertex(consumer, matrix, normals, x1, 0.0F, z1, 1.0F, 1.0F, nx, 0.0F, nz, color, alpha);
            texturedBeamVertex(consumer, matrix, normals, x1, height, z1, 1.0F, 0.0F, nx, 0.0F, nz, color, alpha);
            texturedBeamVertex(consumer, matrix, normals, x0, height, z0, 0.0F, 0.0F, nx, 0.0F, nz, color, alpha);
        }
    }

    /**
     * Builds a rod with an elliptical base of halfWidth by halfDepth at y 0 and a top ellipse
     * scaled by the top factors and shifted by bendX and bendZ, giving tapered, flattened or bent
     * shapes. Unlike the cylinder, u runs 0 to 1 once around the whole rod.
     */
    private static void renderTexturedRod(PoseStack poseStack, VertexConsumer consumer, float halfWidth,
                                          float halfDepth, float height, float topWidthScale,
                                          float topDepthScale, float bendX, float bendZ,
                                          int color, int alpha) {
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normals = pose.m_252943_();
        float topWidth = halfWidth * topWidthScale;
        float topDepth = halfDepth * topDepthScale;
        for (int segment = 0; segment < SHARD_SEGMENTS; segment++) {
            float a0 = 6.2831855F * segment / SHARD_SEGMENTS;
            float a1 = 6.2831855F * (segment + 1) / SHARD_SEGMENTS;
            float cos0 = Mth.m_14089_(a0);
            float sin0 = Mth.m_14031_(a0);
            float cos1 = Mth.m_14089_(a1);
            float sin1 = Mth.m_14031_(a1);
            float u0 = segment / (float) SHARD_SEGMENTS;
            float u1 = (segment + 1) / (float) SHARD_SEGMENTS;
            float nx = Mth.m_14089_((a0 + a1) * 0.5F);
            float nz = Mth.m_14031_((a0 + a1) * 0.5F);
            texturedBeamVertex(consumer, matrix, normals, cos0 * halfWidth, 0.0F, sin0 * halfDepth,
                    u0, 1.0F, nx, 0.0F, nz, color, alpha);
            texturedBeamVertex(consumer, matrix, normals, cos1 * halfWidth, 0.0F, sin1 * halfDepth,
                    u1, 1.0F, nx, 0.0F, nz, color, alpha);
            texturedBeamVertex(consumer, matrix, normals, bendX + cos1 * topWidth,
                    height, bendZ + sin1 * topDepth, u1, 0.0F, nx, 0.0F, nz, color, alpha);
            texturedBeamVertex(consumer, matrix, normals, bendX + cos0 * topWidth,
                    height, bendZ + sin0 * topDepth, u0, 0.0F, nx, 0.0F, nz, color, alpha);
        }
    }

    /**
     * Emits one full-format vertex: RGB unpacked from the packed color, given alpha, default
     * overlay, light fixed at 0xF000F0 so brightness does not depend on world lighting, and a
     * normal transformed by the pose's normal matrix.
     */
    private static void texturedBeamVertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normals,
                                           float x, float y, float z, float u, float v,
                                           float nx, float ny, float nz, int color, int alpha) {
        consumer.m_252986_(matrix, x, y, z)
                .m_6122_((color >> 16) & 255, (color >> 8) & 255, color & 255, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(0xF000F0)
                .m_252939_(normals, nx, ny, nz)
                .m_5752_();
    }

    /**
     * Draws a flat annulus in the pose's XZ plane from 128 segments. Each segment sends its quad
     * twice, once in each winding order, so it shows from above and below.
     */
    private static void renderSmoothRing(PoseStack poseStack, VertexConsumer consumer, float radius, float thickness, int color, int alpha) {
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        int segments = 128;
        // A thickness greater than the radius would give a negative inner radius, so it is clamped
        // to 0, closing the ring into a disc.
        float inner = Math.max(0.0F, radius - thickness);
        float outer = radius + thickness;
        for (int segment = 0; segment < segments; segment++) {
            double a0 = Math.PI * 2.0 * segment / segments;
            double a1 = Math.PI * 2.0 * (segment + 1) / segments;
            float ix0 = (float) Math.cos(a0) * inner;
            float iz0 = (float) Math.sin(a0) * inner;
            float ox0 = (float) Math.cos(a0) * outer;
            float oz0 = (float) Math.sin(a0) * outer;
            float ix1 = (float) Math.cos(a1) * inner;
            float iz1 = (float) Math.sin(a1) * inner;
            float ox1 = (float) Math.cos(a1) * outer;
            float oz1 = (float) Math.sin(a1) * outer;
            ringVertex(consumer, matrix, ix0, iz0, color, alpha);
            ringVertex(consumer, matrix, ox0, oz0, color, alpha);
            ringVertex(consumer, matrix, ox1, oz1, color, alpha);
            ringVertex(consumer, matrix, ix1, iz1, color, alpha);
            ringVertex(consumer, matrix, ix1, iz1, color, alpha);
            ringVertex(consumer, matrix, ox1, oz1, color, alpha);
            ringVertex(consumer, matrix, ox0, oz0, color, alpha);
            ringVertex(consumer, matrix, ix0, iz0, color, alpha);
        }
    }

    /**
     * Emits only position and color, which is all the ring render type is fed.
     */
    private static void ringVertex(VertexConsumer consumer, Matrix4f matrix, float x, float z, int color, int alpha) {
        consumer.m_252986_(matrix, x, 0.0F, z)
                .m_6122_((color >> 16) & 255, (color >> 8) & 255, color & 255, alpha)
                .m_5752_();
    }

    /**
     * Spawns the end-of-ritual burst at center. The count grows with level and is capped at 240
     * before scaling by the client preference: level 50 gives 180, and 110 or more gives 240.
     */
    private static void spawnBurst(Vec3 center, int level) {
        int color = colorForLevel(level);
        int count = ClientPreferenceConfig.scaleParticleCount(Math.min(240, 130 + level));
        for (int i = 0; i < count; i++) {
            Vec3 direction = randomUnitVector();
            // Each mote starts up to 0.25 blocks out from the centre along its direction, moves
            // outward at 0.20 to 0.68 blocks per tick, lives 64 to 109 ticks and has size 0.34 to
            // 1.06.
            MOTES.add(new BurstMote(center.m_82549_(direction.m_82490_(RANDOM.nextDouble() * 0.25)),
                    direction.m_82490_(0.20 + RANDOM.nextDouble() * 0.48),
                    64 + RANDOM.nextInt(46),
                    0.34F + RANDOM.nextFloat() * 0.72F,
                    randomBurstColor(color)));
        }
    }

    /**
     * Draws one mote as camera-facing quads at its interpolated position. Alpha falls with the
     * square of remaining life: at half life fade is 0.25.
     */
    private static void renderMote(PoseStack poseStack, VertexConsumer consumer, Camera camera, Vec3 cameraPosition,
                                   BurstMote mote, float partialTick) {
        float progress = Mth.m_14036_((mote.age + partialTick) / mote.maxAge, 0.0F, 1.0F);
        float fade = (1.0F - progress) * (1.0F - progress);
        // Past about 93% of its life the mote would be almost invisible, so it is skipped.
        if (fade <= 0.005F) return;
        Vec3 position = mote.previousPosition.m_165921_(mote.position, partialTick);
        poseStack.m_85836_();
        translate(poseStack, position, cameraPosition);
        // Turning the pose by the camera's rotation makes the quads face the viewer.
        poseStack.m_252781_(camera.m_253121_());
        // Three stacked quads: a large faint halo at alpha 135, then two smaller solid layers;
        // each grows a little as the mote ages.
        renderMoteQuad(poseStack, consumer, mote.size * (1.75F + progress * 0.42F), mote.color, (int) (135.0F * fade));
        renderMoteQuad(poseStack, consumer, mote.size * (1.00F + progress * 0.35F), mote.color, (int) (255.0F * fade));
        renderMoteQuad(poseStack, consumer, mote.size * (0.82F + progress * 0.25F), mote.color, (int) (255.0F * fade));
        poseStack.m_85849_();
    }

    /**
     * Draws a square of half-size size centred on the origin, sent in both winding orders so it
     * stays visible from either side.
     */
    private static void renderMoteQuad(PoseStack poseStack, VertexConsumer consumer, float size, int color, int alpha) {
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normals = pose.m_252943_();
        moteVertex(consumer, matrix, normals, -size, -size, 0.0F, 0.0F, 1.0F, color, alpha);
        moteVertex(consumer, matrix, normals, size, -size, 0.0F, 1.0F, 1.0F, color, alpha);
        moteVertex(consumer, matrix, normals, size, size, 0.0F, 1.0F, 0.0F, color, alpha);
        moteVertex(consumer, matrix, normals, -size, size, 0.0F, 0.0F, 0.0F, color, alpha);
        moteVertex(consumer, matrix, normals, -size, size, 0.0F, 0.0F, 0.0F, color, alpha);
        moteVertex(consumer, matrix, normals, size, size, 0.0F, 1.0F, 0.0F, color, alpha);
        moteVertex(consumer, matrix, normals, size, -size, 0.0F, 1.0F, 1.0F, color, alpha);
        moteVertex(consumer, matrix, normals, -size, -size, 0.0F, 0.0F, 1.0F, color, alpha);
    }

    /**
     * Like texturedBeamVertex but with a fixed normal along +Z, since mote quads are flat in the
     * XY plane before the camera rotation.
     */
    private static void moteVertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normals, float x, float y, float z,
                                   float u, float v, int color, int alpha) {
        consumer.m_252986_(matrix, x, y, z)
                .m_6122_((color >> 16) & 255, (color >> 8) & 255, color & 255, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(0xF000F0)
                .m_252939_(normals, 0.0F, 0.0F, 1.0F)
                .m_5752_();
    }

    /**
     * Maps level to a band color in steps of ten: below 11 one color, 11 to 20 the next, up to 81
     * and above; level 45 falls in the 41 to 50 band.
     */
    private static int colorForLevel(int level) {
        if (level >= 81) return 0xFFB300;
        if (level >= 71) return 0xFF3FCE;
        if (level >= 61) return 0xB94CFF;
        if (level >= 51) return 0xFF4242;
        if (level >= 41) return 0x00D9F2;
        if (level >= 31) return 0x4B7DFF;
        if (level >= 21) return 0x39FF79;
        if (level >= 11) return 0xF2F7FF;
        return 0x9AA3B3;
    }

    /**
     * Keeps the beam at a pale base color until progress 0.42 and blends to the level color by
     * 0.62; at progress 0.52 the blend is 0.5.
     */
    private static int revealedBeamColor(int level, float progress) {
        float reveal = smoothStep(Mth.m_14036_((progress - 0.42F) / 0.20F, 0.0F, 1.0F));
        return lerpColor(0xE4E9FF, colorForLevel(level), reveal);
    }

    private static int outerCircleColor(float progress) {
        // Blends toward the second color but caps the amount at 0.72, so the end color itself is
        // never reached; the inner circle caps at 0.68.
        return lerpColor(0x8B35FF, 0xFF2FD1, smoothStep(progress) * 0.72F);
    }

    private static int innerCircleColor(float progress) {
        return lerpColor(0x20BFFF, 0x63FFE6, smoothStep(progress) * 0.68F);
    }

    /**
     * Interpolates each 8-bit channel separately, rounds, and clamps to 0..255; amount is clamped
     * first so out-of-range inputs return one of the end colors.
     */
    private static int lerpColor(int from, int to, float amount) {
        float value = Mth.m_14036_(amount, 0.0F, 1.0F);
        int r = Mth.m_14045_(Math.round(Mth.m_14179_(value, (from >> 16) & 255, (to >> 16) & 255)), 0, 255);
        int g = Mth.m_14045_(Math.round(Mth.m_14179_(value, (from >> 8) & 255, (to >> 8) & 255)), 0, 255);
        int b = Mth.m_14045_(Math.round(Mth.m_14179_(value, from & 255, to & 255)), 0, 255);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Builds a location under the mod's textures/entity/beam folder.
     */
    private static ResourceLocation beamTexture(String name) {
        return new ResourceLocation("mahouisekai", "textures/entity/beam/" + name);
    }

    /**
     * Applies the filtering to the three textures used here and runs the no-texture variant; the
     * flag stops it repeating every frame until the tick or logout clears it.
     */
    private static void applyLinearFiltering(Minecraft minecraft) {
        if (linearFilteringApplied) return;
        RitualRenderUtil.applyLinearFiltering(minecraft, ENERGY_TEXTURE);
        RitualRenderUtil.applyLinearFiltering(minecraft, ENERGY_SHELL_TEXTURE);
        RitualRenderUtil.applyLinearFiltering(minecraft, MOTE_TEXTURE);
        RitualRenderUtil.applyLinearFiltering(minecraft);
        linearFilteringApplied = true;
    }

    /**
     * Picks the mote color: 46% the level color, then fixed colors at 20%, 18%, 10% and 6%.
     */
    private static int randomBurstColor(int base) {
        float roll = RANDOM.nextFloat();
        if (roll < 0.46F) return base;
        if (roll < 0.66F) return 0x00E8FF;
        if (roll < 0.84F) return 0xFF00D8;
        if (roll < 0.94F) return 0xFFE000;
        return 0x55FF00;
    }

    /**
     * Entity position between last tick and this one, computed from the old and current
     * coordinates so effects follow moving entities smoothly.
     */
    private static Vec3 interpolatedPosition(Entity entity, float partialTick) {
        return new Vec3(Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_()));
    }

    /**
     * Choosing y uniformly in -1..1 with a uniform angle gives directions evenly spread over the
     * sphere; the max guards against a tiny negative from rounding.
     */
    private static Vec3 randomUnitVector() {
        double y = RANDOM.nextDouble() * 2.0 - 1.0;
        double angle = RANDOM.nextDouble() * Math.PI * 2.0;
        double radial = Math.sqrt(Math.max(0.0, 1.0 - y * y));
        return new Vec3(Math.cos(angle) * radial, y, Math.sin(angle) * radial);
    }

    /**
     * Cubic ease 3v² - 2v³ mapping 0 to 0, 0.5 to 0.5 and 1 to 1 with flat ends; callers clamp the
     * input first, since values outside 0..1 overshoot.
     */
    private static float smoothStep(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Moves the pose to position relative to the camera, since the level render pose is
     * camera-relative.
     */
    private static void translate(PoseStack poseStack, Vec3 position, Vec3 camera) {
        poseStack.m_85837_(position.f_82479_ - camera.f_82479_, position.f_82480_ - camera.f_82480_,
                position.f_82481_ - camera.f_82481_);
    }

    private static float firstPersonBeamVisibility(Minecraft minecraft, Entity ritualEntity) {
        // When the camera is in first person and the camera entity is the ritual's own entity, the
        // beam drops to 3.5% opacity; otherwise it is unchanged.
        return minecraft.f_91066_.m_92176_().m_90612_() && minecraft.m_91288_() == ritualEntity ? 0.035F : 1.0F;
    }

    /**
     * Per-ritual animation state: server-driven timer and level, angles and scales with
     * previous-tick copies for interpolation, finish counters, and a fixed set of shards made once
     * when the state is created.
     */
    private static final class RitualState {
        final int entityId;
        final List<OrbitalShard> shards = new ArrayList<>();
        /**
         * Defaults of 100 mean progress 0 until accept sets real values.
         */
        int targetTimer = 100;
        int level;
        int ticksWithoutUpdate;
        int finishAge;
        float outerAngle;
        float innerAngle;
        float beamAngle;
        float previousOuterAngle;
        float previousInnerAngle;
        float previousBeamAngle;
        float smoothedTimer = 100.0F;
        float previousSmoothedTimer = 100.0F;
        float angularSpeed = 1.2F;
        float circleScale = 1.0F;
        float previousCircleScale = 1.0F;
        float alpha = 1.0F;
        float previousAlpha = 1.0F;
        boolean initialized;
        boolean finishing;
        boolean pendingBurst;

        RitualState(int entityId) {
            this.entityId = entityId;
            // Each state gets its own generator, mixing a draw from the shared RANDOM with the
            // entity id, so its shard layout is fixed for its life but differs between rituals and
            // between sessions.
            Random random = new Random(RANDOM.nextLong() ^ 0x5eedbeefL ^ (entityId * 2654435769L));
            // Three shells from inside out: 18 shards at radius 1.5 to 2.3, 15 at 3.0 to 4.1 and 8
            // at 4.8 to 6.2, with outer shells taller and slower; 41 shards in total.
            addShell(random, 0, 18, 1.50F, 2.30F, 7, 0.55F, 1.95F, 0.72F, 1.30F, 1.2F, 2.25F, 0.14F, 0.25F);
            addShell(random, 1, 15, 3.00F, 4.10F, 6, 0.95F, 2.40F, 0.95F, 1.75F, 0.72F, 1.48F, 0.18F, 0.30F);
            addShell(random, 2, 8, 4.80F, 6.20F, 5, 1.35F, 2.95F, 1.20F, 2.25F, 0.34F, 0.82F, 0.22F, 0.34F);
        }

        /**
         * Adds count shards evenly around the circle from a random start, each with jitter, size,
         * shape, tilt and bobbing drawn from random, within the given ranges for this shell.
         */
        private void addShell(Random random, int shell, int count, float minRadius, float maxRadius,
                              int tiers, float baseHeight, float tierSpacing,
                              float minHeight, float maxHeight, float minSpeed, float maxSpeed,
                              float minBob, float maxBob) {
            float shellOffset = random.nextFloat() * 360.0F;
            for (int i = 0; i < count; i++) {
                float evenlySpacedAngle = shellOffset + i * (360.0F / count);
                // Jitter width shrinks by 4 degrees per shell: up to ±14 degrees on shell 0, ±12
                // on shell 1 and ±10 on shell 2.
                float angleJitter = (random.nextFloat() - 0.5F) * (28.0F - shell * 4.0F);
                float height = Mth.m_14179_(random.nextFloat(), minHeight, maxHeight);
                // About 18% of shards are accents: 18% to 32% taller and 28% wider and deeper.
                boolean accent = random.nextFloat() < 0.18F;
                if (accent) height *= 1.18F + random.nextFloat() * 0.14F;
                float widthRatio = 0.032F + random.nextFloat() * 0.030F;
                float depthRatio = 0.029F + random.nextFloat() * 0.027F;
                if (accent) {
                    widthRatio *= 1.28F;
                    depthRatio *= 1.28F;
                }
                float shapeRoll = random.nextFloat();
                float topWidthScale;
                float topDepthScale;
                // Three top shapes: about a third taper to a narrow tip, a third keep their width
                // but flatten in depth, and the rest end between 0.68 and 1.32 of the base size.
                if (shapeRoll < 0.34F) {
                    topWidthScale = 0.22F + random.nextFloat() * 0.38F;
                    topDepthScale = 0.22F + random.nextFloat() * 0.38F;
                } else if (shapeRoll < 0.67F) {
                    topWidthScale = 0.82F + random.nextFloat() * 0.34F;
                    topDepthScale = 0.36F + random.nextFloat() * 0.40F;
                } else {
                    topWidthScale = 0.68F + random.nextFloat() * 0.64F;
                    topDepthScale = 0.68F + random.nextFloat() * 0.64F;
                }
                shards.add(new OrbitalShard(
                        shell,
                        evenlySpacedAngle + angleJitter,
                        random.nextBoolean() ? 1.0F : -1.0F,
                        Mth.m_14179_(random.nextFloat(), minSpeed, maxSpeed),
                        Mth.m_14179_(random.nextFloat(), minRadius, maxRadius),
                        baseHeight + (i % tiers) * tierSpacing + random.nextFloat() * 0.48F,
                        height,
                        widthRatio,
                        depthRatio,
                        topWidthScale,
                        topDepthScale,
                        (random.nextFloat() - 0.5F) * height * 0.13F,
                        (random.nextFloat() - 0.5F) * height * 0.13F,
                        -12.0F + random.nextFloat() * 24.0F,
                        -8.0F + random.nextFloat() * 16.0F,
                        -18.0F + random.nextFloat() * 36.0F,
                        random.nextFloat() * 6.2831855F,
                        0.025F + random.nextFloat() * 0.055F,
                        Mth.m_14179_(random.nextFloat(), minBob, maxBob),
                        random.nextFloat() * 6.2831855F
                ));
            }
        }
    }

    /**
     * One orbiting shard: fixed shape, orbit and tilt values chosen at creation, and the orbit
     * angle and bob phase that onClientTick advances each tick, with previous copies for
     * interpolation.
     */
    private static final class OrbitalShard {
        final int shell;
        final float direction;
        final float baseSpeed;
        final float orbitRadius;
        final float baseHeight;
        final float height;
        final float widthRatio;
        final float depthRatio;
        final float topWidthScale;
        final float topDepthScale;
        final float bendX;
        final float bendZ;
        final float tilt;
        final float pitch;
        final float yawOffset;
        final float bobSpeed;
        final float bobAmount;
        final float shellPhase;
        float angle;
        float previousAngle;
        float bobPhase;
        float previousBobPhase;

        OrbitalShard(int shell, float angle, float direction, float baseSpeed, float orbitRadius, float baseHeight,
                     float height, float widthRatio, float depthRatio, float topWidthScale, float topDepthScale,
                     float bendX, float bendZ, float tilt, float pitch, float yawOffset,
                     float bobPhase, float bobSpeed, float bobAmount, float shellPhase) {
            this.shell = shell;
            this.angle = angle;
            // Previous values start equal to the current ones so the first frame does not
            // interpolate from zero.
            this.previousAngle = angle;
            this.direction = direction;
            this.baseSpeed = baseSpeed;
            this.orbitRadius = orbitRadius;
            this.baseHeight = baseHeight;
            this.height = height;
            this.widthRatio = widthRatio;
            this.depthRatio = depthRatio;
            this.topWidthScale = topWidthScale;
            this.topDepthScale = topDepthScale;
            this.bendX = bendX;
            this.bendZ = bendZ;
            this.tilt = tilt;
            this.pitch = pitch;
            this.yawOffset = yawOffset;
            this.bobPhase = bobPhase;
            this.previousBobPhase = bobPhase;
            this.bobSpeed = bobSpeed;
            this.bobAmount = bobAmount;
            this.shellPhase = shellPhase;
        }
    }

    /**
     * A burst particle moved by onClientTick; previousPosition lets renderMote interpolate between
     * ticks, and age counts up to maxAge.
     */
    private static final class BurstMote {
        Vec3 previousPosition;
        Vec3 position;
        Vec3 velocity;
        final int maxAge;
        final float size;
        final int color;
        int age;

        BurstMote(Vec3 position, Vec3 velocity, int maxAge, float size, int color) {
            // Both positions start at the spawn point so the first frame draws it there rather
            // than sweeping from the origin.
            this.previousPosition = position;
            this.position = position;
            this.velocity = velocity;
            this.maxAge = maxAge;
            this.size = size;
            this.color = color;
        }
    }
}
