/*
 * Draws an animated link effect for each owner entity registered through accept(), and fades it in
 * or out over client ticks. Link state lives in one static map keyed by owner id. accept()
 * creates, refreshes or stops entries. onClientTick advances each entry's phase and alpha and
 * drops entries that have finished fading. onRender reads the same map in three batched passes:
 * ribbons, then spiral motes, then target rings. Each pass rebuilds the link's endpoints from
 * tick-interpolated entity positions through geometry(). Logging out empties the map.
 */
package com.garvelin.mahouisekai.client;

import com.garvelin.mahouisekai.client.config.ClientPreferenceConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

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
 * Client-side renderer for Vampiric Touch links. Each active link draws twin ribbons from the
 * owner's hand to the target (or straight ahead when there is none), spiral motes along the
 * link and a pulsing ring at the target.
 */
@Mod.EventBusSubscriber(modid = "mahouisekai", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VampiricTouchRenderer {
    private static final ResourceLocation ARC_TEXTURE =
            new ResourceLocation("mahouisekai", "textures/entity/annihilation_arc.png");
    private static final ResourceLocation MOTE_TEXTURE =
            new ResourceLocation("mahouisekai", "textures/entity/annihilation_mote.png");
    private static final ResourceLocation RING_TEXTURE =
            new ResourceLocation("mahouisekai", "textures/entity/annihilation_ring.png");

    /**
     * Each pass gets its own render type and ends that batch before the next pass starts, so
     * ribbons, motes and rings are always drawn in that order.
     */
    private static final RenderType ARC_TYPE = RenderType.m_234338_(ARC_TEXTURE);
    private static final RenderType MOTE_TYPE = RenderType.m_234338_(MOTE_TEXTURE);
    private static final RenderType RING_TYPE = RenderType.m_234338_(RING_TEXTURE);

    /**
     * Keyed by owner entity id, so an owner has at most one link and a later accept() only
     * retargets it. It is a plain HashMap with no synchronization, shared by accept(), the tick
     * handler and the render handler.
     */
    private static final Map<Integer, LinkState> ACTIVE = new HashMap<>();

    private VampiricTouchRenderer() {}

    /**
     * Deactivating does not remove the entry; it only marks it stopping so the tick handler fades
     * it out. A deactivation for an unknown owner is ignored.
     */
    public static void accept(int ownerEntityId, int targetEntityId, boolean active) {
        if (!active) {
            LinkState state = ACTIVE.get(ownerEntityId);
            if (state != null) {
                state.stopping = true;
            }
            return;
        }

        // A new state starts with alpha 0 and fades in. An existing one is revived even while
        // fading out, because stopping is cleared and the timeout counter is reset.
        LinkState state = ACTIVE.computeIfAbsent(ownerEntityId, LinkState::new);
        state.targetEntityId = targetEntityId;
        state.ticksWithoutUpdate = 0;
        state.stopping = false;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so each link advances exactly once per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Iterator<LinkState> iterator = ACTIVE.values().iterator();
        while (iterator.hasNext()) {
            LinkState state = iterator.next();
            // The previous values are saved before mutation so the render pass can interpolate
            // between the last two ticks by partial tick.
            state.previousAlpha = state.alpha;
            state.previousPhase = state.phase;
            // Phase grows without bound at 0.075 per tick. The renderers only use it through
            // fract() or sine-based terms.
            state.phase += 0.075F;
            state.ticksWithoutUpdate++;
            // If accept() with active=true is not called again within 14 ticks, the link begins
            // fading out on the 15th tick on its own.
            if (state.ticksWithoutUpdate > 14) {
                state.stopping = true;
            }
            if (state.stopping) {
                // Both branches close a fixed share of the remaining gap each tick. Fading out
                // from 1.0 gives 0.58, 0.336 and so on, falling below 0.015 after 8 ticks. Fading
                // in from 0 gives 0.34, then 0.564.
                state.alpha += (0.0F - state.alpha) * 0.42F;
            } else {
                state.alpha += (1.0F - state.alpha) * 0.34F;
            }
            // Removal goes through the iterator because the map is being traversed. An entry is
            // removed only once it is both stopping and nearly invisible.
            if (state.stopping && state.alpha < 0.015F) {
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Entity ids only mean something within the world being left, so every link is discarded
        // on logout.
        ACTIVE.clear();
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ACTIVE.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // geometry() dereferences the level, so no pass may run without one.
        if (minecraft.f_91073_ == null) {
            return;
        }

        Camera camera = minecraft.f_91063_.m_109153_();
        Vec3 cameraPos = camera.m_90583_();
        float partialTick = event.getPartialTick();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();

        VertexConsumer arcConsumer = buffers.m_6299_(ARC_TYPE);
        for (LinkState state : ACTIVE.values()) {
            // Geometry is recomputed in every pass. A null result means the owner is not loaded or
            // the link is too short, and the link is skipped.
            LinkGeometry geometry = geometry(minecraft, state, partialTick);
            if (geometry == null) {
                continue;
            }
            // Alpha and phase are interpolated with the partial tick so the fade and scroll stay
            // smooth between ticks.
            float alpha = Mth.m_14179_(partialTick, state.previousAlpha, state.alpha);
            float phase = Mth.m_14179_(partialTick, state.previousPhase, state.phase);
            // The wide red ribbon and the narrow violet ribbon share endpoints. The inner ribbon
            // scrolls its texture in the opposite direction at 1.25 times the speed.
            renderRibbon(poseStack, arcConsumer, cameraPos, geometry.start, geometry.end,
                    0.026F, 255, 22, 82, (int) (218.0F * alpha), phase);
            renderRibbon(poseStack, arcConsumer, cameraPos, geometry.start, geometry.end,
                    0.011F, 225, 112, 255, (int) (245.0F * alpha), -phase * 1.25F);
        }
        buffers.m_109912_(ARC_TYPE);

        VertexConsumer moteConsumer = buffers.m_6299_(MOTE_TYPE);
        // The mote count comes from the client particle preference scaled from 6 and is capped at
        // 8. When it is zero or less, no motes are drawn, but the mote batch is still ended.
        int motesPerStrand = Math.min(8, ClientPreferenceConfig.scaleParticleCount(6));
        if (motesPerStrand > 0) {
            for (LinkState state : ACTIVE.values()) {
                LinkGeometry geometry = geometry(minecraft, state, partialTick);
                if (geometry == null) {
                    continue;
                }
                float alpha = Mth.m_14179_(partialTick, state.previousAlpha, state.alpha);
                float phase = Mth.m_14179_(partialTick, state.previousPhase, state.phase);
                renderSpiralMotes(poseStack, moteConsumer, camera, cameraPos,
                        geometry, phase, alpha, motesPerStrand);
            }
        }
        buffers.m_109912_(MOTE_TYPE);

        VertexConsumer ringConsumer = buffers.m_6299_(RING_TYPE);
        for (LinkState state : ACTIVE.values()) {
            // Rings mark a target entity, so links with no target (id below zero) get no ring.
            if (state.targetEntityId < 0) {
                continue;
            }
            LinkGeometry geometry = geometry(minecraft, state, partialTick);
            if (geometry == null) {
                continue;
            }
            float alpha = Mth.m_14179_(partialTick, state.previousAlpha, state.alpha);
            float phase = Mth.m_14179_(partialTick, state.previousPhase, state.phase);
            // The pulse swings between 0.76 and 1.0. For example, the outer ring's half size
            // ranges from about 0.18 to 0.24.
            float pulse = 0.88F + Mth.m_14031_(phase * 5.0F) * 0.12F;
            renderBillboard(poseStack, ringConsumer, camera, cameraPos, geometry.end,
                    0.24F * pulse, 255, 24, 78, (int) (185.0F * alpha));
            renderBillboard(poseStack, ringConsumer, camera, cameraPos, geometry.end,
                    0.115F * pulse, 224, 118, 255, (int) (225.0F * alpha));
        }
        buffers.m_109912_(RING_TYPE);
    }

    /**
     * Returns the link's start near the owner's hand and its end at the target's body. With no
     * target, or when the target is not loaded, the end is 4.35 blocks along the look direction.
     */
    private static LinkGeometry geometry(Minecraft minecraft, LinkState state, float partialTick) {
        Entity owner = minecraft.f_91073_.m_6815_(state.ownerEntityId);
        if (owner == null) {
            return null;
        }

        Vec3 ownerPos = interpolatedPosition(owner, partialTick);
        Vec3 look = owner.m_20252_(partialTick).m_82541_();
        // The side vector is the look direction crossed with world up. When the owner looks
        // straight up or down that product is nearly zero, so +X is used instead of normalizing a
        // zero vector.
        Vec3 right = look.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.m_82556_() < 1.0E-6D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            right = right.m_82541_();
        }
        Vec3 eye = ownerPos.m_82520_(0.0D, owner.m_20192_(), 0.0D);
        boolean localFirstPerson = owner == minecraft.f_91074_
                && minecraft.f_91066_.m_92176_().m_90612_();
        Vec3 start;
        if (localFirstPerson) {
            // In first person the link starts further ahead of the eye, offset toward the right hand.
            start = eye.m_82549_(look.m_82490_(0.72D))
                    .m_82549_(right.m_82490_(0.20D))
                    .m_82520_(0.0D, -0.22D, 0.0D);
        } else {
            // For other players, and for the local player outside first person, the start sits
            // 0.30 ahead, 0.16 to the right and 0.28 below the eye.
            start = eye.m_82549_(look.m_82490_(0.30D))
                    .m_82549_(right.m_82490_(0.16D))
                    .m_82520_(0.0D, -0.28D, 0.0D);
        }

        Entity target = state.targetEntityId < 0
                ? null
                : minecraft.f_91073_.m_6815_(state.targetEntityId);
        Vec3 end = target == null
                ? start.m_82549_(look.m_82490_(4.35D))
                : interpolatedPosition(target, partialTick).m_82520_(
                        0.0D, target.m_20206_() * 0.56D, 0.0D);
        // A squared distance under 0.04 (closer than 0.2 blocks) yields no geometry, which keeps
        // the axis normalizations in the renderers from working on a near-zero vector.
        if (start.m_82557_(end) < 0.04D) {
            return null;
        }
        return new LinkGeometry(start, end, localFirstPerson);
    }

    private static void renderSpiralMotes(
            PoseStack poseStack,
            VertexConsumer consumer,
            Camera camera,
            Vec3 cameraPos,
            LinkGeometry geometry,
            float phase,
            float alpha,
            int motesPerStrand
    ) {
        // Builds an orthonormal frame around the link axis, which points from start to end. If the
        // axis is vertical, the cross product with up vanishes and the X axis is used instead.
        Vec3 axis = geometry.start.m_82505_(geometry.end).m_82541_();
        Vec3 normal = axis.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (normal.m_82556_() < 1.0E-6D) {
            normal = axis.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
        }
        normal = normal.m_82541_();
        Vec3 binormal = axis.m_82537_(normal).m_82541_();

        for (int strand = 0; strand < 2; ++strand) {
            for (int i = 0; i < motesPerStrand; ++i) {
                // Each mote is spaced evenly by i over the count, then shifted by phase at a
                // per-strand speed (0.82 or 0.95) and wrapped into [0, 1). Motes therefore travel
                // and recycle. For example, with a count of 6, i=3, phase 2.0 and strand 0: 0.5 +
                // 1.64 = 2.14, which wraps to 0.14.
                float fraction = fract((float) i / motesPerStrand + phase
                        * (0.82F + strand * 0.13F));
                // t is measured from the end toward the start: 0.10 to 0.82 in first person and
                // 0.10 to 0.94 otherwise. Motes never sit on the target point, and in first person
                // they stay further from the start point in front of the camera.
                float t = 0.10F + fraction * (geometry.localFirstPerson ? 0.72F : 0.84F);
                Vec3 base = geometry.end.m_165921_(geometry.start, t);
                double angle = (fraction * 3.2D + phase * 0.65D + strand * Math.PI)
                        * Math.PI * 2.0D;
                // The spiral radius is 0.035 at the ends of the range and widens to 0.053 at its
                // middle (fraction 0.5).
                double radius = 0.035D + 0.018D * Math.sin(fraction * Math.PI);
                Vec3 offset = normal.m_82490_(Math.cos(angle) * radius)
                        .m_82549_(binormal.m_82490_(Math.sin(angle) * radius));
                Vec3 pos = base.m_82549_(offset);
                // Size oscillates between 0.026 and 0.054 as fraction and phase advance.
                float size = 0.040F + 0.014F
                        * Mth.m_14031_((fraction + phase) * (float) (Math.PI * 2.0D));
                if (strand == 0) {
                    renderBillboard(poseStack, consumer, camera, cameraPos, pos,
                            size, 255, 20, 76, (int) (235.0F * alpha));
                } else {
                    renderBillboard(poseStack, consumer, camera, cameraPos, pos,
                            size * 0.90F, 200, 74, 255, (int) (205.0F * alpha));
                }
            }
        }
    }

    private static void renderRibbon(
            PoseStack poseStack,
            VertexConsumer consumer,
            Vec3 cameraPos,
            Vec3 start,
            Vec3 end,
            float halfWidth,
            int red,
            int green,
            int blue,
            int alpha,
            float phase
    ) {
        Vec3 axis = start.m_82505_(end).m_82541_();
        Vec3 center = start.m_82549_(end).m_82490_(0.5D);
        Vec3 viewOffset = cameraPos.m_82505_(center);
        // The side vector is perpendicular to both the link axis and the direction to the camera,
        // so the flat ribbon turns to face the viewer. If the camera lies on the axis line, world
        // up is used, and if that also fails, +X.
        Vec3 side = axis.m_82537_(viewOffset);
        if (side.m_82556_() < 1.0E-6D) {
            side = axis.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        }
        if (side.m_82556_() < 1.0E-6D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        side = side.m_82541_().m_82490_(halfWidth);

        poseStack.m_85836_();
        // Translating by the negative camera position lets vertices be written in world
        // coordinates while staying camera-relative.
        poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normal = pose.m_252943_();
        // u0 scrolls the texture with phase. u1 adds 0.65 texture repeats per block of length, so
        // a 4-block link shows 2.6 repeats.
        float u0 = fract(phase);
        float u1 = u0 + (float) start.m_82554_(end) * 0.65F;

        // The second quad repeats the same corners in reverse winding, so the ribbon shows from
        // both sides.
        ribbonVertex(consumer, matrix, normal, start.m_82546_(side), u0, 1.0F, red, green, blue, alpha);
        ribbonVertex(consumer, matrix, normal, end.m_82546_(side), u1, 1.0F, red, green, blue, alpha);
        ribbonVertex(consumer, matrix, normal, end.m_82549_(side), u1, 0.0F, red, green, blue, alpha);
        ribbonVertex(consumer, matrix, normal, start.m_82549_(side), u0, 0.0F, red, green, blue, alpha);

        ribbonVertex(consumer, matrix, normal, start.m_82549_(side), u0, 0.0F, red, green, blue, alpha);
        ribbonVertex(consumer, matrix, normal, end.m_82549_(side), u1, 0.0F, red, green, blue, alpha);
        ribbonVertex(consumer, matrix, normal, end.m_82546_(side), u1, 1.0F, red, green, blue, alpha);
        ribbonVertex(consumer, matrix, normal, start.m_82546_(side), u0, 1.0F, red, green, blue, alpha);
        poseStack.m_85849_();
    }

    /**
     * Draws a square centered on pos and rotated by the camera orientation so it faces the viewer.
     * A size or alpha of zero or less draws nothing.
     */
    private static void renderBillboard(
            PoseStack poseStack,
            VertexConsumer consumer,
            Camera camera,
            Vec3 cameraPos,
            Vec3 pos,
            float halfSize,
            int red,
            int green,
            int blue,
            int alpha
    ) {
        if (halfSize <= 0.0F || alpha <= 0) {
            return;
        }
        poseStack.m_85836_();
        poseStack.m_85837_(pos.f_82479_ - cameraPos.f_82479_,
                pos.f_82480_ - cameraPos.f_82480_,
                pos.f_82481_ - cameraPos.f_82481_);
        poseStack.m_252781_(camera.m_253121_());
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normal = pose.m_252943_();
        quadVertex(consumer, matrix, normal, -halfSize, -halfSize, 0.0F, 1.0F, red, green, blue, alpha);
        quadVertex(consumer, matrix, normal, halfSize, -halfSize, 1.0F, 1.0F, red, green, blue, alpha);
        quadVertex(consumer, matrix, normal, halfSize, halfSize, 1.0F, 0.0F, red, green, blue, alpha);
        quadVertex(consumer, matrix, normal, -halfSize, halfSize, 0.0F, 0.0F, red, green, blue, alpha);
        poseStack.m_85849_();
    }

    private static void ribbonVertex(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Vec3 pos,
            float u,
            float v,
            int red,
            int green,
            int blue,
            int alpha
    ) {
        consumer.m_252986_(matrix, (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_)
                .m_6122_(red, green, blue, alpha).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                .m_252939_(normal, 0.0F, 1.0F, 0.0F).m_5752_();
    }

    private static void quadVertex(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            float x,
            float y,
            float u,
            float v,
            int red,
            int green,
            int blue,
            int alpha
    ) {
        consumer.m_252986_(matrix, x, y, 0.0F).m_6122_(red, green, blue, alpha)
                .m_7421_(u, v).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880).m_252939_(normal, 0.0F, 0.0F, 1.0F).m_5752_();
    }

    /**
     * Interpolates between the previous-tick position fields and the current position, so effects
     * follow moving entities smoothly between ticks.
     */
    private static Vec3 interpolatedPosition(Entity entity, float partialTick) {
        return new Vec3(Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_()));
    }

    /**
     * Gives the fractional part in [0, 1), including for negatives; for example, -0.3 becomes 0.7.
     * This matters for the inner ribbon's negative phase.
     */
    private static float fract(float value) {
        return value - Mth.m_14143_(value);
    }

    private static final class LinkState {
        final int ownerEntityId;
        /**
         * A value of -1 means the link has no target. geometry() then points the link straight
         * ahead, and no ring is drawn.
         */
        int targetEntityId = -1;
        int ticksWithoutUpdate;
        float alpha;
        float previousAlpha;
        float phase;
        float previousPhase;
        boolean stopping;

        LinkState(int ownerEntityId) {
            this.ownerEntityId = ownerEntityId;
        }
    }

    private record LinkGeometry(Vec3 start, Vec3 end, boolean localFirstPerson) {}
}
