/*
 * Keeps a client-side table of domain spheres fed by server snapshots and draws each one every
 * frame after particles. acceptSnapshots replaces the table's contents with each batch and keeps
 * the prior position and radius, so onRender can interpolate them by partial tick. onClientTick
 * drops any domain that goes five ticks without an update, and logging out empties the table. Each
 * frame draws four passes in order, each batched under its own render type: a full-alpha
 * double-sided sphere, two partly transparent shells, an optional rotating star field, and dark
 * motes that drift inward. Star and mote layouts are built once per domain from its seed, and
 * cameraVoidStrength reads the same table to report how deep the camera sits inside a domain's
 * edge.
 */
package com.garvelin.mahouisekai.client;

import com.garvelin.mahouisekai.client.config.ClientPreferenceConfig;
import com.garvelin.mahouisekai.network.PacketHandler;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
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
 * Registered on the Forge event bus for the client only, so the tick, logout and render handlers
 * below run without manual wiring.
 */
@Mod.EventBusSubscriber(modid = "mahouisekai", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DomainVisualRenderer {
    private static final ResourceLocation VOID_TEXTURE =
            new ResourceLocation("mahouisekai", "textures/entity/domain_void.png");
    private static final ResourceLocation MOTE_TEXTURE =
            new ResourceLocation("mahouisekai", "textures/entity/annihilation_mote.png");
    private static final ResourceLocation STAR_TEXTURE =
            new ResourceLocation("mahouisekai", "textures/entity/domain_stars.png");
    /**
     * One render type per pass; onRender ends each type's batch before it starts the next pass, so
     * the passes stack in this order.
     */
    private static final RenderType VOID_SOLID_TYPE = RenderType.m_110446_(VOID_TEXTURE);
    private static final RenderType VOID_LAYER_TYPE = RenderType.m_110473_(VOID_TEXTURE);
    private static final RenderType VOID_MOTE_TYPE = RenderType.m_234338_(MOTE_TEXTURE);
    private static final RenderType STAR_TYPE = RenderType.m_234338_(STAR_TEXTURE);

    /**
     * The sphere mesh is 36 by 72 cells, and every cell is emitted twice, so one sphere costs 2592
     * × 8 = 20736 vertices. Raising these numbers multiplies that cost for the solid pass and both
     * shells.
     */
    private static final int LATITUDE_SEGMENTS = 36;
    private static final int LONGITUDE_SEGMENTS = 72;
    /**
     * Packed 0xRRGGBB values; starVertex unpacks them into red, green and blue bytes.
     */
    private static final int[] STAR_COLORS = new int[] {
            0xFFFFFF,
            0x42DFFF,
            0x8B62FF,
            0xF040FF,
            0xFFD43A
    };
    /**
     * Keyed by the snapshot's render id, and touched only from the client thread's events and
     * snapshot handling. Entries leave only through a snapshot that omits them, the tick timeout
     * or logout.
     */
    private static final Map<Integer, VisualDomain> ACTIVE = new HashMap<>();

    private DomainVisualRenderer() {
    }

    /**
     * Treats the list as the complete set of live domains, so any id not present is removed at the
     * end. A known id with the same seed shifts its current position and radius into the previous
     * slots for interpolation. A new id, or a changed seed, builds a fresh VisualDomain with new
     * stars and motes. If an id appears twice in one list, the second entry wins, and the first
     * entry's values become the previous ones.
     */
    public static void acceptSnapshots(List<PacketHandler.DomainSnapshot> snapshots) {
        Set<Integer> received = new HashSet<>();
        for (PacketHandler.DomainSnapshot snapshot : snapshots) {
            received.add(snapshot.renderId());
            ACTIVE.compute(snapshot.renderId(), (id, current) -> {
                Vec3 position = new Vec3(snapshot.x(), snapshot.y(), snapshot.z());
                // A seed change counts as a different domain, because the star and mote layout
                // derives from the seed.
                if (current == null || current.seed != snapshot.seed()) {
                    return new VisualDomain(position, snapshot.radius(), snapshot.seed());
                }
                // Previous values must be saved before they are overwritten, or the render lerp
                // would jump straight to the new value.
                current.previousPosition = current.position;
                current.position = position;
                current.previousRadius = current.radius;
                current.radius = snapshot.radius();
                // Resetting the counter keeps onClientTick from expiring a domain that is still
                // being sent.
                current.ticksWithoutUpdate = 0;
                return current;
            });
        }
        // Runs after the loop, so domains created or updated above survive and every other id is
        // dropped.
        ACTIVE.keySet().removeIf(id -> !received.contains(id));
    }

    /**
     * Returns the largest value over all domains, in 0 to 1, and returns 0 with no level or no
     * domains. Example: radius 2 with the camera 1.125 from the centre gives boundary (2 − 1.125)
     * / 1.75 = 0.5 and opening 2 / 4 = 0.5, so 0.25. Radius 4 at distance 2.25 gives 1 × 1 = 1.
     */
    public static float cameraVoidStrength() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || ACTIVE.isEmpty()) {
            return 0.0F;
        }
        Vec3 cameraPosition = minecraft.f_91063_.m_109153_().m_90583_();
        float strength = 0.0F;
        for (VisualDomain domain : ACTIVE.values()) {
            // Uses the larger of the two radii and the current position without partial-tick
            // interpolation, so a shrinking domain still reports its earlier, larger size until
            // the next update.
            float radius = Math.max(domain.previousRadius, domain.radius);
            if (radius <= 0.05F) {
                continue;
            }
            double distance = cameraPosition.m_82554_(domain.position);
            // The value ramps from 0 at the surface to 1 once the camera is 1.75 blocks inside,
            // and stays 0 anywhere outside.
            float boundary = Mth.m_14036_((float) ((radius - distance) / 1.75), 0.0F, 1.0F);
            // Small domains are damped: only a radius of 4 or more allows full strength.
            float opening = Mth.m_14036_(radius / 4.0F, 0.0F, 1.0F);
            strength = Math.max(strength, boundary * opening);
        }
        return strength;
    }

    /**
     * Counts ticks since the last snapshot at the end of each client tick. A domain is removed on
     * the fifth tick without one, when the pre-increment reaches 5.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ACTIVE.values().removeIf(domain -> ++domain.ticksWithoutUpdate > 4);
    }

    /**
     * Clears every domain so none carry into the next world or server session.
     */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        ACTIVE.clear();
    }

    /**
     * Runs only at the after-particles stage and only when some domain exists. Position and radius
     * are lerped between previous and current values by partial tick in every pass. Each pass
     * skips domains below its own radius threshold: 0.03 for the solid sphere, 0.06 for the
     * shells, 0.45 for stars and motes.
     */
    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ACTIVE.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        Camera camera = minecraft.f_91063_.m_109153_();
        Vec3 cameraPosition = camera.m_90583_();
        float partialTick = event.getPartialTick();
        // Animation time counts from each domain's first frame, so it stays small enough for float;
        // adding partialTick lets animation advance smoothly between ticks.
        long gameTime = minecraft.f_91073_.m_46467_();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();

        // The solid pass draws a full-alpha sphere at the interpolated radius, centred relative to
        // the camera.
        VertexConsumer solidConsumer = buffers.m_6299_(VOID_SOLID_TYPE);
        for (VisualDomain domain : ACTIVE.values()) {
            Vec3 position = domain.previousPosition.m_165921_(domain.position, partialTick);
            float radius = Mth.m_14179_(partialTick, domain.previousRadius, domain.radius);
            if (radius <= 0.03F) {
                continue;
            }
            poseStack.m_85836_();
            translate(poseStack, position, cameraPosition);
            poseStack.m_85841_(radius, radius, radius);
            renderVoidSphere(poseStack, solidConsumer, 255);
            poseStack.m_85849_();
        }
        buffers.m_109912_(VOID_SOLID_TYPE);

        // Two shells bracket the solid sphere. For a radius of 10 they sit at 10.45 with alpha 118
        // and at 9.55 with alpha 92.
        VertexConsumer layerConsumer = buffers.m_6299_(VOID_LAYER_TYPE);
        for (VisualDomain domain : ACTIVE.values()) {
            Vec3 position = domain.previousPosition.m_165921_(domain.position, partialTick);
            float radius = Mth.m_14179_(partialTick, domain.previousRadius, domain.radius);
            if (radius <= 0.06F) {
                continue;
            }
            renderVoidLayer(poseStack, layerConsumer, position, cameraPosition, radius * 1.045F, 118);
            renderVoidLayer(poseStack, layerConsumer, position, cameraPosition, radius * 0.955F, 92);
        }
        buffers.m_109912_(VOID_LAYER_TYPE);

        // Stars are the only pass a client preference can switch off. The motes below are drawn
        // either way.
        if (ClientPreferenceConfig.showDomainStars()) {
            VertexConsumer starConsumer = buffers.m_6299_(STAR_TYPE);
            for (VisualDomain domain : ACTIVE.values()) {
                Vec3 center = domain.previousPosition.m_165921_(domain.position, partialTick);
                float radius = Mth.m_14179_(partialTick, domain.previousRadius, domain.radius);
                if (radius <= 0.45F) {
                    continue;
                }
                // Both the star and mote passes call this; whichever runs first in a domain's
                // first frame fixes its start time.
                float animationTime = domainAnimationTime(domain, gameTime, partialTick);
                poseStack.m_85836_();
                translate(poseStack, center, cameraPosition);
                // Turns the whole star field about two axes, with angles proportional to animation
                // time; the first turn grows four times faster than the second.
                poseStack.m_252781_(Axis.f_252436_.m_252977_(animationTime * 0.18F));
                poseStack.m_252781_(Axis.f_252529_.m_252977_(animationTime * 0.045F));
                for (DomainStar star : domain.stars) {
                    renderDomainStar(poseStack, starConsumer, star, radius, animationTime);
                }
                poseStack.m_85849_();
            }
            buffers.m_109912_(STAR_TYPE);
        }

        // The mote pass draws each domain's motes with the camera's rotation, so they face the
        // viewer; see renderInwardMote.
        VertexConsumer moteConsumer = buffers.m_6299_(VOID_MOTE_TYPE);
        for (VisualDomain domain : ACTIVE.values()) {
            Vec3 center = domain.previousPosition.m_165921_(domain.position, partialTick);
            float radius = Mth.m_14179_(partialTick, domain.previousRadius, domain.radius);
            if (radius <= 0.45F) {
                continue;
            }
            float animationTime = domainAnimationTime(domain, gameTime, partialTick);
            for (VoidMote mote : domain.motes) {
                renderInwardMote(poseStack, moteConsumer, camera, cameraPosition, center, radius,
                        domain.seed, mote, animationTime);
            }
        }
        buffers.m_109912_(VOID_MOTE_TYPE);
    }

    /**
     * Draws one unit sphere scaled to the given radius around a camera-relative centre. The shell
     * pass calls it twice per domain with different radii and alphas.
     */
    private static void renderVoidLayer(PoseStack poseStack, VertexConsumer consumer, Vec3 position,
                                        Vec3 cameraPosition, float radius, int alpha) {
        poseStack.m_85836_();
        translate(poseStack, position, cameraPosition);
        poseStack.m_85841_(radius, radius, radius);
        renderVoidSphere(poseStack, consumer, alpha);
        poseStack.m_85849_();
    }

    /**
     * Walks latitude from phi 0 (y = 1) to pi (y = −1) and longitude over a full turn, mapping u
     * and v straight onto the grid. The texture is therefore laid out as latitude by longitude.
     */
    private static void renderVoidSphere(PoseStack poseStack, VertexConsumer consumer, int alpha) {
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normals = pose.m_252943_();
        for (int lat = 0; lat < LATITUDE_SEGMENTS; ++lat) {
            float v0 = (float) lat / LATITUDE_SEGMENTS;
            float v1 = (float) (lat + 1) / LATITUDE_SEGMENTS;
            double phi0 = Math.PI * v0;
            double phi1 = Math.PI * v1;
            for (int lon = 0; lon < LONGITUDE_SEGMENTS; ++lon) {
                float u0 = (float) lon / LONGITUDE_SEGMENTS;
                float u1 = (float) (lon + 1) / LONGITUDE_SEGMENTS;
                double theta0 = Math.PI * 2.0 * u0;
                double theta1 = Math.PI * 2.0 * u1;
                SpherePoint p00 = spherePoint(phi0, theta0, u0, v0);
                SpherePoint p01 = spherePoint(phi0, theta1, u1, v0);
                SpherePoint p11 = spherePoint(phi1, theta1, u1, v1);
                SpherePoint p10 = spherePoint(phi1, theta0, u0, v1);
                // The first four vertices wind one way with outward normals, and the next four
                // repeat the cell in reverse with inward normals. The sphere shows from both
                // inside and outside, whatever face culling applies.
                sphereVertex(consumer, matrix, normals, p00, false, alpha);
                sphereVertex(consumer, matrix, normals, p01, false, alpha);
                sphereVertex(consumer, matrix, normals, p11, false, alpha);
                sphereVertex(consumer, matrix, normals, p10, false, alpha);
                sphereVertex(consumer, matrix, normals, p10, true, alpha);
                sphereVertex(consumer, matrix, normals, p11, true, alpha);
                sphereVertex(consumer, matrix, normals, p01, true, alpha);
                sphereVertex(consumer, matrix, normals, p00, true, alpha);
            }
        }
    }

    /**
     * Returns a point on the unit sphere; scaling to the domain radius comes from the pose, so the
     * normal equals the position.
     */
    private static SpherePoint spherePoint(double phi, double theta, float u, float v) {
        float sinPhi = (float) Math.sin(phi);
        return new SpherePoint(
                sinPhi * (float) Math.cos(theta),
                (float) Math.cos(phi),
                sinPhi * (float) Math.sin(theta),
                u,
                v
        );
    }

    private static void sphereVertex(VertexConsumer consumer, Matrix4f matrix,
                                     Matrix3f normals, SpherePoint point, boolean inward, int alpha) {
        // Flips the normal for the reversed copy of each cell, so lighting matches the face seen
        // from inside.
        float direction = inward ? -1.0F : 1.0F;
        consumer.m_252986_(matrix, point.x, point.y, point.z)
                .m_6122_(255, 255, 255, alpha)
                .m_7421_(point.u, point.v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(normals, point.x * direction, point.y * direction, point.z * direction)
                .m_5752_();
    }

    /**
     * Star positions lie between 0.08 and 0.9 of the unit radius, and a further 0.9 factor keeps
     * them between 0.072 and 0.81 of the domain radius. Size scales with radius / 18, clamped to
     * 0.18 to 1. For example, radius 9 gives half size, and any radius under 3.24 gives the
     * minimum.
     */
    private static void renderDomainStar(PoseStack poseStack, VertexConsumer consumer,
                                         DomainStar star, float radius, float animationTime) {
        Vec3 center = star.position.m_82490_(radius * 0.90);
        float scale = Mth.m_14036_(radius / 18.0F, 0.18F, 1.0F);
        // Twinkle swings between 0.72 and 1.0 and drives both size and alpha.
        float twinkle = 0.86F + 0.14F * Mth.m_14031_(animationTime * star.speed + star.phase);
        float size = star.size * scale * twinkle;
        int alpha = Mth.m_14045_((int) (star.alpha * twinkle), 0, 255);
        Vec3 x = new Vec3(1.0, 0.0, 0.0);
        Vec3 y = new Vec3(0.0, 1.0, 0.0);
        Vec3 z = new Vec3(0.0, 0.0, 1.0);

        // Three larger, faint quads in the XY, XZ and YZ planes form a halo, and three smaller,
        // brighter ones form the core. With alpha 200 the halo gets 40, 28 and 28, and the core
        // gets 200, 156 and 156.
        renderStarQuad(poseStack, consumer, center, x, y, size * 2.20F, star.variant, star.color, alpha / 5);
        renderStarQuad(poseStack, consumer, center, x, z, size * 1.80F, star.variant, star.color, alpha / 7);
        renderStarQuad(poseStack, consumer, center, y, z, size * 1.80F, star.variant, star.color, alpha / 7);
        renderStarQuad(poseStack, consumer, center, x, y, size, star.variant, star.color, alpha);
        renderStarQuad(poseStack, consumer, center, x, z, size * 0.80F, star.variant, star.color, (int) (alpha * 0.78F));
        renderStarQuad(poseStack, consumer, center, y, z, size * 0.80F, star.variant, star.color, (int) (alpha * 0.78F));
    }

    /**
     * Builds a square of side 2 × size in the plane of the two given axes. Its centre is in the
     * rotated star-field space set up by onRender.
     */
    private static void renderStarQuad(PoseStack poseStack, VertexConsumer consumer, Vec3 center,
                                       Vec3 tangent, Vec3 bitangent, float size, int variant,
                                       int color, int alpha) {
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        Matrix3f normals = poseStack.m_85850_().m_252943_();
        Vec3 a = center.m_82546_(tangent.m_82490_(size)).m_82546_(bitangent.m_82490_(size));
        Vec3 b = center.m_82549_(tangent.m_82490_(size)).m_82546_(bitangent.m_82490_(size));
        Vec3 c = center.m_82549_(tangent.m_82490_(size)).m_82549_(bitangent.m_82490_(size));
        Vec3 d = center.m_82546_(tangent.m_82490_(size)).m_82549_(bitangent.m_82490_(size));
        // Variant 0 to 3 picks one quadrant of a 2 by 2 texture atlas. For example, variant 2
        // gives u 0 to 0.5 and v 0.5 to 1, and variant 3 gives the lower-right quadrant.
        float u0 = (variant & 1) * 0.5F;
        float v0 = (variant >> 1) * 0.5F;
        float u1 = u0 + 0.5F;
        float v1 = v0 + 0.5F;
        starVertex(consumer, matrix, normals, a, u0, v1, color, alpha);
        starVertex(consumer, matrix, normals, b, u1, v1, color, alpha);
        starVertex(consumer, matrix, normals, c, u1, v0, color, alpha);
        starVertex(consumer, matrix, normals, d, u0, v0, color, alpha);
        // The quad is emitted again in reverse order, so it shows from both sides.
        starVertex(consumer, matrix, normals, d, u0, v0, color, alpha);
        starVertex(consumer, matrix, normals, c, u1, v0, color, alpha);
        starVertex(consumer, matrix, normals, b, u1, v1, color, alpha);
        starVertex(consumer, matrix, normals, a, u0, v1, color, alpha);
    }

    /**
     * Unpacks the 0xRRGGBB colour into the vertex colour bytes. Every star vertex shares one fixed
     * normal.
     */
    private static void starVertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normals,
                                   Vec3 position, float u, float v, int color, int alpha) {
        consumer.m_252986_(matrix, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
                .m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(normals, 0.0F, 0.0F, 1.0F)
                .m_5752_();
    }

    /**
     * Each mote repeats a cycle of length duration, offset by phase. The integer part of the
     * timeline picks a fresh direction from the domain seed, the mote seed and the cycle number,
     * and the fraction is progress. Example: duration 60, phase 0.25 and time 75 give timeline
     * 1.5, so cycle 1 and progress 0.5. That puts the mote at 0.545 of the radius, at the peak of
     * its sideways bulge and at alpha 235.
     */
    private static void renderInwardMote(PoseStack poseStack, VertexConsumer consumer, Camera camera,
                                         Vec3 cameraPosition, Vec3 center, float radius,
                                         long domainSeed, VoidMote mote, float animationTime) {
        double timeline = animationTime / mote.duration + mote.phase;
        long cycle = (long) Math.floor(timeline);
        float progress = (float) (timeline - cycle);
        Vec3 direction = directionFor(domainSeed ^ mote.seed ^ cycle * -7046029254386353131L);
        // Picks a reference axis far from the direction, so the cross product below never
        // collapses toward zero length.
        Vec3 reference = Math.abs(direction.f_82480_) > 0.9
                ? new Vec3(1.0, 0.0, 0.0)
                : new Vec3(0.0, 1.0, 0.0);
        Vec3 tangent = direction.m_82537_(reference).m_82541_();
        // The smoothstep curve makes the mote start and finish its inward travel slowly.
        float eased = progress * progress * (3.0F - 2.0F * progress);
        // Radial distance runs from 0.965 of the radius at the start of a cycle down to 0.125 at
        // the end.
        double radial = 0.965 - eased * 0.84;
        // The sideways drift is zero at both ends of a cycle and greatest midway, which bends the
        // path into an arc.
        double sideways = Math.sin(progress * Math.PI) * mote.swirl * radius;
        Vec3 position = center.m_82549_(direction.m_82490_(radius * radial))
                .m_82549_(tangent.m_82490_(sideways));
        // The mote fades in over the first 8% of a cycle and out over the last 18%, so the jump to
        // a new direction at each cycle boundary happens at alpha 0.
        float fadeIn = Mth.m_14036_(progress / 0.08F, 0.0F, 1.0F);
        float fadeOut = Mth.m_14036_((1.0F - progress) / 0.18F, 0.0F, 1.0F);
        int alpha = (int) (235.0F * fadeIn * fadeOut);
        float size = mote.size * Mth.m_14036_(radius / 18.0F, 0.28F, 1.0F);

        poseStack.m_85836_();
        translate(poseStack, position, cameraPosition);
        // Applies the camera's rotation, so both quads face the viewer.
        poseStack.m_252781_(camera.m_253121_());
        // A larger, fainter quad behind the core acts as a soft halo; its peak alpha is 105,
        // against 235 for the core.
        renderMoteQuad(poseStack, consumer, size * 1.65F, (int) (105.0F * fadeIn * fadeOut));
        renderMoteQuad(poseStack, consumer, size, alpha);
        poseStack.m_85849_();
    }

    /**
     * Builds a square centred on the current pose origin in its local XY plane, with half-width
     * size.
     */
    private static void renderMoteQuad(PoseStack poseStack, VertexConsumer consumer, float size, int alpha) {
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normals = pose.m_252943_();
        moteVertex(consumer, matrix, normals, -size, -size, 0.0F, 0.0F, 1.0F, alpha);
        moteVertex(consumer, matrix, normals, size, -size, 0.0F, 1.0F, 1.0F, alpha);
        moteVertex(consumer, matrix, normals, size, size, 0.0F, 1.0F, 0.0F, alpha);
        moteVertex(consumer, matrix, normals, -size, size, 0.0F, 0.0F, 0.0F, alpha);
        // Repeats the quad in reverse order, so it shows from either side.
        moteVertex(consumer, matrix, normals, -size, size, 0.0F, 0.0F, 0.0F, alpha);
        moteVertex(consumer, matrix, normals, size, size, 0.0F, 1.0F, 0.0F, alpha);
        moteVertex(consumer, matrix, normals, size, -size, 0.0F, 1.0F, 1.0F, alpha);
        moteVertex(consumer, matrix, normals, -size, -size, 0.0F, 0.0F, 1.0F, alpha);
    }

    /**
     * Every mote vertex is coloured black, so motes show as dark spots scaled only by alpha.
     */
    private static void moteVertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normals,
                                   float x, float y, float z, float u, float v, int alpha) {
        consumer.m_252986_(matrix, x, y, z)
                .m_6122_(0, 0, 0, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(normals, 0.0F, 0.0F, 1.0F)
                .m_5752_();
    }

    /**
     * Draws y uniformly in [−1, 1] and an angle uniformly around the axis, which spreads points
     * evenly over the unit sphere. The same seed always gives the same direction.
     */
    private static Vec3 directionFor(long seed) {
        long first = mix64(seed);
        long second = mix64(first);
        double y = unitDouble(first) * 2.0 - 1.0;
        double angle = unitDouble(second) * Math.PI * 2.0;
        double radial = Math.sqrt(Math.max(0.0, 1.0 - y * y));
        return new Vec3(Math.cos(angle) * radial, y, Math.sin(angle) * radial);
    }

    /**
     * Deterministic bit mixing through three xor-shifts and two multiplies. Adjacent cycle numbers
     * fed to directionFor therefore yield directions with no visible pattern.
     */
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    /**
     * Keeps the top 53 bits and scales them into [0, 1); 53 bits fill a double's mantissa exactly.
     */
    private static double unitDouble(long value) {
        return (value >>> 11) * (1.0 / (1L << 53));
    }

    /**
     * Long.MIN_VALUE marks a domain that has never been drawn, so its clock starts at 0 on its
     * first star or mote frame. Motes therefore begin mid-cycle only according to their phase.
     */
    private static float domainAnimationTime(VisualDomain domain, long gameTime, float partialTick) {
        if (domain.animationStart == Long.MIN_VALUE) {
            domain.animationStart = gameTime;
        }
        return (float) (gameTime - domain.animationStart) + partialTick;
    }

    /**
     * Rendering is camera-relative, so the offset is the world position minus the camera position.
     */
    private static void translate(PoseStack poseStack, Vec3 position, Vec3 camera) {
        poseStack.m_85837_(position.f_82479_ - camera.f_82479_,
                position.f_82480_ - camera.f_82480_,
                position.f_82481_ - camera.f_82481_);
    }

    /**
     * Holds a unit-sphere position and its texture coordinate.
     */
    private record SpherePoint(float x, float y, float z, float u, float v) {
    }

    /**
     * Per-domain render state, owned by ACTIVE. Position and radius are mutated by
     * acceptSnapshots, while seed, stars and motes stay fixed for the object's life.
     */
    private static final class VisualDomain {
        Vec3 previousPosition;
        Vec3 position;
        float previousRadius;
        float radius;
        final long seed;
        final List<DomainStar> stars;
        final List<VoidMote> motes;
        int ticksWithoutUpdate;
        /**
         * The sentinel stays in place until domainAnimationTime first runs for this domain.
         */
        long animationStart = Long.MIN_VALUE;

        /**
         * Previous and current values start equal, so the first frame does not interpolate from
         * anywhere else. The Random is seeded from the domain seed, so the same seed and the same
         * preference scaling rebuild the same layout. Reordering any random call below changes
         * every layout.
         */
        VisualDomain(Vec3 position, float radius, long seed) {
            this.previousPosition = position;
            this.position = position;
            this.previousRadius = radius;
            this.radius = radius;
            this.seed = seed;
            Random random = new Random(seed ^ 0xA11CE5EEDL);
            // Draws 130 to 230 stars before the preference scaling.
            int starCount = ClientPreferenceConfig.scaleParticleCount(130 + random.nextInt(101));
            this.stars = new ArrayList<>(starCount);
            for (int i = 0; i < starCount; ++i) {
                // Distance falls between 0.08 and 0.9. The cube root pushes most stars toward the
                // outer part of that range.
                double distance = 0.08 + Math.cbrt(random.nextDouble()) * 0.82;
                // About 9% of stars are major ones, with size 0.32 to 0.76 and alpha 225 to 255.
                // The rest get size 0.075 to 0.295 and alpha 170 to 255.
                boolean major = random.nextFloat() < 0.09F;
                stars.add(new DomainStar(
                        directionFor(random.nextLong()).m_82490_(distance),
                        major ? 0.32F + random.nextFloat() * 0.44F
                                : 0.075F + random.nextFloat() * 0.22F,
                        random.nextInt(4),
                        STAR_COLORS[random.nextInt(STAR_COLORS.length)],
                        major ? 225 + random.nextInt(31) : 170 + random.nextInt(86),
                        random.nextFloat() * (float) (Math.PI * 2.0),
                        0.025F + random.nextFloat() * 0.055F
                ));
            }
            // Draws 105 to 160 motes before scaling. Each gets a phase in [0, 1), a cycle of 42 to
            // 114 ticks, size 0.12 to 0.42 and swirl 0.015 to 0.09 of the radius.
            int count = ClientPreferenceConfig.scaleParticleCount(105 + random.nextInt(56));
            this.motes = new ArrayList<>(count);
            for (int i = 0; i < count; ++i) {
                motes.add(new VoidMote(random.nextLong(), random.nextFloat(),
                        42.0F + random.nextFloat() * 72.0F,
                        0.12F + random.nextFloat() * 0.30F,
                        0.015F + random.nextFloat() * 0.075F));
            }
        }
    }

    /**
     * Holds one star's fixed look. Position is a direction scaled into the unit ball, and phase
     * and speed feed the twinkle sine in renderDomainStar.
     */
    private static final class DomainStar {
        final Vec3 position;
        final float size;
        final int variant;
        final int color;
        final int alpha;
        final float phase;
        final float speed;

        DomainStar(Vec3 position, float size, int variant, int color, int alpha,
                   float phase, float speed) {
            this.position = position;
            this.size = size;
            this.variant = variant;
            this.color = color;
            this.alpha = alpha;
            this.phase = phase;
            this.speed = speed;
        }
    }

    /**
     * Holds one mote's fixed parameters. The seed mixes with the domain seed and cycle number to
     * pick each cycle's direction.
     */
    private static final class VoidMote {
        final long seed;
        final float phase;
        final float duration;
        final float size;
        final float swirl;

        VoidMote(long seed, float phase, float duration, float size, float swirl) {
            this.seed = seed;
            this.phase = phase;
            this.duration = duration;
            this.size = size;
            this.swirl = swirl;
        }
    }
}
