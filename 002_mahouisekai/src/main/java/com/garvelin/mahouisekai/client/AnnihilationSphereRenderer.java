/*
 * Keeps a client-side picture of every annihilation sphere the server reports, animates it each
 * tick, and draws it in the world after particles. Server snapshots arrive through
 * acceptSnapshots, which creates, updates or starts fading each VisualSphere in ACTIVE, keyed by
 * render id, and spawns particle bursts on state changes. onClientTick eases alphas and radii,
 * ends spheres that stop receiving updates, and moves and expires the motes in the shared MOTES
 * list. onRenderLevel blends each previous and current value by the partial tick and draws in
 * fixed layers: core, arcs, casting ring, ritual circles, membrane, corona, then stars and motes.
 * onLogOut clears all shared state.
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
import java.util.Iterator;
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

@Mod.EventBusSubscriber(modid = "mahouisekai", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AnnihilationSphereRenderer {
    private static final ResourceLocation SPHERE_TEXTURE = new ResourceLocation("mahouisekai", "textures/entity/annihilation_sphere.png");
    private static final ResourceLocation ARC_TEXTURE = new ResourceLocation("mahouisekai", "textures/entity/annihilation_arc.png");
    private static final ResourceLocation RING_TEXTURE = new ResourceLocation("mahouisekai", "textures/entity/annihilation_ring.png");
    private static final ResourceLocation MOTE_TEXTURE = new ResourceLocation("mahouisekai", "textures/entity/annihilation_mote.png");

    /**
     * Each textured layer has its own render type built from its texture, so each layer can be
     * drawn and flushed as its own batch in onRenderLevel.
     */
    private static final RenderType SPHERE_RENDER_TYPE = RenderType.m_234338_(SPHERE_TEXTURE);
    private static final RenderType ARC_RENDER_TYPE = RenderType.m_234338_(ARC_TEXTURE);
    private static final RenderType RING_RENDER_TYPE = RenderType.m_234338_(RING_TEXTURE);
    private static final RenderType MOTE_RENDER_TYPE = RenderType.m_234338_(MOTE_TEXTURE);
    /**
     * The corona is built with renderColorSphere, which writes only a position and a colour for
     * each vertex and no texture coordinates.
     */
    private static final RenderType CORONA_RENDER_TYPE = RenderType.m_110502_();

    /**
     * Sphere tessellation: 36 bands from pole to pole by 72 slices around, so each full sphere is
     * 2592 quads.
     */
    private static final int LATITUDE_SEGMENTS = 36;
    private static final int LONGITUDE_SEGMENTS = 72;
    /**
     * Upper bound on live motes; onClientTick drops the earliest-added ones once the list grows
     * past it.
     */
    private static final int MAX_MOTES = 1800;

    /**
     * Each palette is read with index & 3, so every palette must keep exactly four entries.
     */
    private static final int[] NORMAL_MOTE_COLORS = new int[]{
            0xFF00FF,
            0xC000FF,
            0x7900FF,
            0xE02BFF
    };
    private static final int[] ECHO_MOTE_COLORS = new int[]{
            0xD000FF,
            0x9700FF,
            0x6400FF,
            0xEE35FF
    };
    private static final int[] STAR_COLORS = new int[]{
            0xFFFFFF,
            0xFF42FF,
            0xB83CFF,
            0x45E7FF
    };
    /**
     * Length of the fade-out in ticks; a finishing sphere is removed once finishAge passes this,
     * which takes 21 calls to tickFinish.
     */
    private static final int FINISH_TICKS = 20;

    /**
     * Live spheres by server render id; only touched from client events and the snapshot handler,
     * and emptied on logout.
     */
    private static final Map<Integer, VisualSphere> ACTIVE = new HashMap<>();
    /**
     * Motes from every sphere share one list; new ones are appended, so the front of the list
     * always holds the oldest.
     */
    private static final List<Mote> MOTES = new ArrayList<>();
    private static final Random RANDOM = new Random();
    /**
     * Cleared every 100 world ticks and on logout so that applyLinearFiltering runs again on the
     * next rendered frame.
     */
    private static boolean linearFilteringApplied;

    private AnnihilationSphereRenderer() {
    }

    /**
     * Treats the list as the full set of live spheres: every id in it is created or updated, and
     * any tracked id that is absent starts its fade-out.
     */
    public static void acceptSnapshots(List<PacketHandler.SphereSnapshot> snapshots) {
        // Ids seen in this batch; used after the loop to find spheres the server no longer
        // reports.
        Set<Integer> received = new HashSet<>();
        for (PacketHandler.SphereSnapshot snapshot : snapshots) {
            received.add(snapshot.renderId());
            // compute either builds a new VisualSphere (current is null) or updates the existing
            // one in place and returns the same object.
            ACTIVE.compute(snapshot.renderId(), (id, current) -> {
                Vec3 position = new Vec3(snapshot.x(), snapshot.y(), snapshot.z());
                Vec3 ringPosition = new Vec3(snapshot.ringX(), snapshot.ringY(), snapshot.ringZ());
                // A zero direction becomes (0, 0, 1) rather than a NaN vector, so ring orientation
                // and launch bursts always have a usable axis.
                Vec3 direction = normalizeOrDefault(new Vec3(snapshot.directionX(), snapshot.directionY(), snapshot.directionZ()));
                if (current == null) {
                    VisualSphere created = new VisualSphere(id, position, ringPosition, direction, snapshot.radius(), snapshot.echo(), snapshot.charging(), snapshot.ownerEntityId(), snapshot.echoPair());
                    created.persistentRing = snapshot.persistentRing();
                    created.burst = snapshot.burst();
                    // A sphere first seen already bursting gets a collapse burst; one first seen
                    // already launched gets a launch burst; one still charging spawns nothing yet.
                    if (created.burst) {
                        spawnCollapseBurst(created);
                    } else if (!created.charging) {
                        spawnLaunchBurst(created);
                    }
                    return created;
                }
                // The old values move into the previous fields so onRenderLevel can blend from
                // them toward the new snapshot by partial tick.
                current.previousPosition = current.position;
                current.position = position;
                current.previousRadius = current.radius;
                current.radius = snapshot.radius();
                current.previousRingPosition = current.ringPosition;
                current.ringPosition = ringPosition;
                current.echo = snapshot.echo();
                boolean wasCharging = current.charging;
                // Worked out before burst is overwritten below, so a collapse burst fires only on
                // the update where burst turns from false to true.
                boolean startedBurst = snapshot.burst() && !current.burst;
                // The ring only turns to follow the aim while charging; after launch it keeps the
                // last charging direction.
                if (snapshot.charging()) {
                    current.ringDirection = direction;
                } else if (wasCharging) {
                    // On the update that ends charging, previous and current ring position are
                    // made equal, so the ring is drawn at its new place instead of sliding there
                    // over one frame.
                    current.previousRingPosition = current.ringPosition;
                }
                current.charging = snapshot.charging();
                current.direction = direction;
                current.persistentRing = snapshot.persistentRing();
                current.burst = snapshot.burst();
                current.ownerEntityId = snapshot.ownerEntityId();
                current.echoPair = snapshot.echoPair();
                // A sphere that reappears in a snapshot leaves its fade-out, even if beginFinish
                // had already started it.
                current.finishing = false;
                current.finishAge = 0;
                // Launch burst fires once, on the transition from charging to not charging, after
                // direction has been updated so the burst uses the new aim.
                if (wasCharging && !current.charging) {
                    spawnLaunchBurst(current);
                }
                if (startedBurst) {
                    spawnCollapseBurst(current);
                }
                // Resets the stale counter that onClientTick uses to end spheres that stop
                // receiving snapshots.
                current.ticksWithoutUpdate = 0;
                return current;
            });
        }

        // Spheres missing from this update start fading out
        for (Map.Entry<Integer, VisualSphere> entry : ACTIVE.entrySet()) {
            // beginFinish returns at once for a sphere already finishing, so ids missing from
            // several batches in a row do not restart the fade.
            if (!received.contains(entry.getKey())) {
                beginFinish(entry.getValue());
            }
        }
    }

    /**
     * Runs once per client tick, on END only, and is the only place sphere animation and mote
     * motion advance.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // World time is read only when a level is loaded; at every multiple of 100 the filtering
        // flag clears so onRenderLevel applies it again.
        if (minecraft.f_91073_ != null && minecraft.f_91073_.m_46467_() % 100L == 0L) {
            linearFilteringApplied = false;
        }
        Iterator<VisualSphere> sphereIterator = ACTIVE.values().iterator();
        while (sphereIterator.hasNext()) {
            VisualSphere sphere = sphereIterator.next();
            // The counter only grows while not finishing; the fifth tick with no snapshot makes it
            // 5 and starts the fade.
            if (!sphere.finishing && ++sphere.ticksWithoutUpdate > 4) {
                beginFinish(sphere);
            }
            // Previous values are saved before any change below so rendering can blend between the
            // two most recent ticks.
            sphere.previousRingRadius = sphere.ringRadius;
            sphere.previousArcAlpha = sphere.arcAlpha;
            sphere.previousRingAlpha = sphere.ringAlpha;
            // Exactly one branch runs: finishing, charging, a held ring, or launched or bursting.
            if (sphere.finishing) {
                tickFinish(sphere);
                // Alphas shrink geometrically while finishing, e.g. arcs 1.0, 0.68, 0.46 over the
                // first ticks.
                sphere.arcAlpha *= 0.68F;
                sphere.ringAlpha *= 0.72F;
                if (sphere.finishAge > FINISH_TICKS) {
                    // Removing through the iterator is what allows deletion from ACTIVE while
                    // looping over its values.
                    sphereIterator.remove();
                    continue;
                }
            } else if (sphere.charging) {
                // Each of these steps moves the value a fixed share of the way to its target; arc
                // alpha from 0 goes 0.32, then 0.54, then 0.69.
                sphere.arcAlpha += (1F - sphere.arcAlpha) * 0.32F;
                sphere.ringAlpha += (1F - sphere.ringAlpha) * 0.30F;
                // The ring radius only follows the sphere radius while charging; once launched it
                // stays at its last charging size.
                sphere.ringRadius += (sphere.radius - sphere.ringRadius) * 0.35F;
            } else if (sphere.persistentRing && !sphere.burst) {
                sphere.arcAlpha += (0.88F - sphere.arcAlpha) * 0.24F;
                sphere.ringAlpha += (1F - sphere.ringAlpha) * 0.24F;
            } else {
                // Bursting spheres fade their arcs to zero; other launched spheres settle them at
                // 0.72.
                float targetArc = sphere.burst ? 0F : 0.72F;
                sphere.arcAlpha += (targetArc - sphere.arcAlpha) * 0.22F;
                // The ring fades linearly by 0.025 per tick, so from 1.0 it reaches 0 in 40 ticks,
                // and the max keeps it from going negative.
                sphere.ringAlpha = Math.max(0F, sphere.ringAlpha - 0.025F);
            }

            // Finishing spheres stop producing motes; their particles come from spawnFinalBurst
            // instead.
            if (!sphere.finishing) {
                spawnMotes(sphere);
            }
        }

        // Walks backwards so removing by index does not shift the motes not yet visited.
        for (int i = MOTES.size() - 1; i >= 0; i--) {
            Mote mote = MOTES.get(i);
            mote.previousPosition = mote.position;
            // Moves by the current velocity, then damps velocity by 6% per tick, so motes drift
            // out and slow down.
            mote.position = mote.position.m_82549_(mote.velocity);
            mote.velocity = mote.velocity.m_82490_(0.94D);
            if (++mote.age >= mote.maxAge) {
                MOTES.remove(i);
            }
        }
        // When over the cap, the oldest motes at the front are cleared in one call, e.g. 1850
        // motes lose the first 50.
        if (MOTES.size() > MAX_MOTES) {
            MOTES.subList(0, MOTES.size() - MAX_MOTES).clear();
        }
    }

    /**
     * Leaving a server drops every sphere and mote so nothing from the old world is drawn in the
     * next one.
     */
    @SubscribeEvent
    public static void onLogOut(ClientPlayerNetworkEvent.LoggingOut event) {
        ACTIVE.clear();
        MOTES.clear();
        linearFilteringApplied = false;
    }

    /**
     * Draws in the after-particles stage; each layer takes its buffer, draws for all spheres, then
     * ends that batch so the layers come out in this order.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // && binds tighter than ||, so this returns on any other stage, or when there are neither
        // spheres nor motes.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ACTIVE.isEmpty() && MOTES.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Runs only when linearFilteringApplied is false, so it normally costs nothing.
        applyLinearFiltering(minecraft);
        Camera camera = minecraft.f_91063_.m_109153_();
        Vec3 cameraPosition = camera.m_90583_();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        float partialTick = event.getPartialTick();
        // Time in ticks plus the partial tick drives every spin and pulse; it stays near zero when
        // no level is loaded.
        float animationTime = (minecraft.f_91073_ == null ? 0L : minecraft.f_91073_.m_46467_()) + partialTick;

        VertexConsumer sphereConsumer = buffers.m_6299_(SPHERE_RENDER_TYPE);
        for (VisualSphere sphere : ACTIVE.values()) {
            Vec3 position = sphere.previousPosition.m_165921_(sphere.position, partialTick);
            float radius = Mth.m_14179_(partialTick, sphere.previousRadius, sphere.radius);
            // Spheres collapsed to almost nothing are skipped here and in the membrane and corona
            // layers.
            if (radius <= 0.01F) {
                continue;
            }
            // visualCoreRadius shrinks small spheres, so every shell is scaled from the same
            // adjusted radius.
            renderCore(poseStack, sphereConsumer, cameraPosition, position, visualCoreRadius(radius), sphere.echo, animationTime);
        }
        // Ending the batch here draws the cores before the arcs and the later layers.
        buffers.m_109912_(SPHERE_RENDER_TYPE);

        VertexConsumer arcConsumer = buffers.m_6299_(ARC_RENDER_TYPE);
        for (VisualSphere sphere : ACTIVE.values()) {
            Vec3 position = sphere.previousPosition.m_165921_(sphere.position, partialTick);
            float radius = Mth.m_14179_(partialTick, sphere.previousRadius, sphere.radius);
            float arcAlpha = Mth.m_14179_(partialTick, sphere.previousArcAlpha, sphere.arcAlpha);
            // Arcs are skipped once their blended alpha is at or below 0.01, e.g. after a few
            // finishing ticks.
            if (arcAlpha > 0.01F) {
                renderChargingArcs(poseStack, arcConsumer, cameraPosition, position, visualCoreRadius(radius), sphere.echo, arcAlpha, animationTime);
            }
        }
        buffers.m_109912_(ARC_RENDER_TYPE);

        VertexConsumer ringConsumer = buffers.m_6299_(RING_RENDER_TYPE);
        for (VisualSphere sphere : ACTIVE.values()) {
            float ringAlpha = Mth.m_14179_(partialTick, sphere.previousRingAlpha, sphere.ringAlpha);
            if (ringAlpha > 0.01F) {
                // The ring uses its own position, radius and direction, which can differ from the
                // sphere after launch.
                Vec3 ringPosition = sphere.previousRingPosition.m_165921_(sphere.ringPosition, partialTick);
                float ringRadius = Mth.m_14179_(partialTick, sphere.previousRingRadius, sphere.ringRadius);
                renderCastingRing(poseStack, ringConsumer, cameraPosition, ringPosition, sphere.ringDirection, ringRadius, sphere.echo, ringAlpha, animationTime);
            }
        }
        buffers.m_109912_(RING_RENDER_TYPE);

        VertexConsumer ritualOuter = buffers.m_6299_(RitualRenderUtil.OUTER_TYPE);
        for (VisualSphere sphere : ACTIVE.values()) {
            // Ritual circles are drawn only under a charging, non-echo sphere whose owner id is
            // set; the inner pass below uses the same test.
            if (!sphere.charging || sphere.echo || sphere.ownerEntityId < 0) {
                continue;
            }
            // The owner is looked up by entity id each frame; if it is not in the loaded level the
            // circle is skipped.
            Entity owner = minecraft.f_91073_ == null ? null : minecraft.f_91073_.m_6815_(sphere.ownerEntityId);
            if (owner == null) {
                continue;
            }
            // The circle sits at the owner's blended feet position, raised 0.035 so it stays just
            // off the ground.
            Vec3 ownerPosition = interpolatedPosition(owner, partialTick).m_82520_(0D, 0.035D, 0D);
            // Larger spheres spin the circle faster, e.g. radius 2 gives 1.8 + 2.7 = 4.5.
            float speed = 1.8F + sphere.radius * 1.35F;
            // Grows by 0.18 for each unit of radius above 1, capped at +1.35 (reached at radius
            // 8.5), e.g. radius 2 gives 3.33.
            float circleRadius = 3.15F + Math.min(1.35F, Math.max(0F, sphere.radius - 1F) * 0.18F);
            poseStack.m_85836_();
            translateToWorld(poseStack, ownerPosition, cameraPosition);
            RitualRenderUtil.renderOuter(poseStack, ritualOuter, circleRadius, animationTime * speed, 0xD830FF, 0x36CCFF, sphere.echoPair, 250);
            poseStack.m_85849_();
        }
        buffers.m_109912_(RitualRenderUtil.OUTER_TYPE);

        VertexConsumer ritualInner = buffers.m_6299_(RitualRenderUtil.INNER_TYPE);
        for (VisualSphere sphere : ACTIVE.values()) {
            if (!sphere.charging || sphere.echo || sphere.ownerEntityId < 0) {
                continue;
            }
            Entity owner = minecraft.f_91073_ == null ? null : minecraft.f_91073_.m_6815_(sphere.ownerEntityId);
            if (owner == null) {
                continue;
            }
            // Raised to 0.04, slightly above the outer circle's 0.035.
            Vec3 ownerPosition = interpolatedPosition(owner, partialTick).m_82520_(0D, 0.04D, 0D);
            float speed = 1.8F + sphere.radius * 1.35F;
            // Grows by 0.14 per unit of radius above 1, capped at +1.05, e.g. radius 2 gives 2.60.
            float innerRadius = 2.46F + Math.min(1.05F, Math.max(0F, sphere.radius - 1F) * 0.14F);
            poseStack.m_85836_();
            translateToWorld(poseStack, ownerPosition, cameraPosition);
            // Negated and scaled by 0.38, so the inner circle turns the other way at about a third
            // of the outer speed.
            RitualRenderUtil.renderInner(poseStack, ritualInner, innerRadius, -animationTime * speed * 0.38F, 0xD830FF, 0x36CCFF, sphere.echoPair, 230);
            poseStack.m_85849_();
        }
        buffers.m_109912_(RitualRenderUtil.INNER_TYPE);

        // The translucent membrane reuses the sphere texture type but is drawn after the rings and
        // circles, so it layers over them.
        VertexConsumer membraneConsumer = buffers.m_6299_(SPHERE_RENDER_TYPE);
        for (VisualSphere sphere : ACTIVE.values()) {
            Vec3 position = sphere.previousPosition.m_165921_(sphere.position, partialTick);
            float radius = Mth.m_14179_(partialTick, sphere.previousRadius, sphere.radius);
            if (radius <= 0.01F) {
                continue;
            }
            renderMembrane(poseStack, membraneConsumer, cameraPosition, position, visualCoreRadius(radius), sphere.echo, animationTime);
        }
        buffers.m_109912_(SPHERE_RENDER_TYPE);

        VertexConsumer coronaConsumer = buffers.m_6299_(CORONA_RENDER_TYPE);
        for (VisualSphere sphere : ACTIVE.values()) {
            Vec3 position = sphere.previousPosition.m_165921_(sphere.position, partialTick);
            float radius = Mth.m_14179_(partialTick, sphere.previousRadius, sphere.radius);
            if (radius <= 0.01F) {
                continue;
            }
            renderCorona(poseStack, coronaConsumer, cameraPosition, position, visualCoreRadius(radius), sphere.echo, animationTime);
        }
        buffers.m_109912_(CORONA_RENDER_TYPE);

        VertexConsumer moteConsumer = buffers.m_6299_(MOTE_RENDER_TYPE);
        for (VisualSphere sphere : ACTIVE.values()) {
            Vec3 position = sphere.previousPosition.m_165921_(sphere.position, partialTick);
            float radius = visualCoreRadius(Mth.m_14179_(partialTick, sphere.previousRadius, sphere.radius));
            // Stars need a slightly larger adjusted radius than the other layers; they share the
            // mote batch so both are drawn in one flush.
            if (radius > 0.025F) {
                renderSphereStars(poseStack, moteConsumer, camera, cameraPosition, position, radius, sphere, animationTime);
            }
        }
        // Motes are drawn whether or not their sphere still exists, so bursts outlive removed
        // spheres.
        for (Mote mote : MOTES) {
            renderMote(poseStack, moteConsumer, camera, cameraPosition, mote, partialTick);
        }
        buffers.m_109912_(MOTE_RENDER_TYPE);
    }

    /**
     * Opaque inner shell: positioned relative to the camera, spun about the vertical axis, tilted
     * 8 degrees, and scaled to 0.98 of the radius with a pulse of about 1.2%.
     */
    private static void renderCore(PoseStack poseStack, VertexConsumer consumer, Vec3 cameraPosition, Vec3 position, float radius, boolean echo, float animationTime) {
        float pulse = 1F + 0.012F * Mth.m_14031_(animationTime * 0.38F);
        poseStack.m_85836_();
        translateToWorld(poseStack, position, cameraPosition);
        poseStack.m_85836_();
        // Echo cores spin the other way and faster, -2.1 against 1.65 degrees per tick.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(animationTime * (echo ? -2.1F : 1.65F)));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(8F));
        poseStack.m_85841_(radius * 0.98F * pulse, radius * 0.98F * pulse, radius * 0.98F * pulse);
        if (echo) {
            // Echo cores get a tinted colour; normal cores use white so the texture shows
            // unchanged.
            renderSphere(poseStack, consumer, 145, 220, 255, 255);
        } else {
            renderSphere(poseStack, consumer, 255, 255, 255, 255);
        }
        poseStack.m_85849_();
        poseStack.m_85849_();
    }

    /**
     * Translucent shell drawn over the core, spinning opposite to it and tilted -11 degrees on the
     * other axis.
     */
    private static void renderMembrane(PoseStack poseStack, VertexConsumer consumer, Vec3 cameraPosition, Vec3 position, float radius, boolean echo, float animationTime) {
        // Radius here is already adjusted; small spheres get a relatively larger and more opaque
        // membrane, 1.55 times at alpha 175 against 1.10 times at 112.
        boolean small = radius <= 0.65F;
        float pulse = 1F + 0.018F * Mth.m_14031_(animationTime * 0.38F);
        float membraneScale = small ? 1.55F : 1.10F;
        int alpha = small ? 175 : 112;
        poseStack.m_85836_();
        translateToWorld(poseStack, position, cameraPosition);
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(animationTime * (echo ? 1.35F : -1.10F)));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-11F));
        poseStack.m_85841_(radius * membraneScale * pulse, radius * membraneScale * pulse, radius * membraneScale * pulse);
        if (echo) {
            renderSphere(poseStack, consumer, 175, 55, 255, alpha);
        } else {
            renderSphere(poseStack, consumer, 255, 80, 255, alpha);
        }
        poseStack.m_85849_();
        poseStack.m_85849_();
    }

    /**
     * Two untextured glow shells, an inner one and a wider, fainter outer one, both sharing one
     * pulse of about 2.5%.
     */
    private static void renderCorona(PoseStack poseStack, VertexConsumer consumer, Vec3 cameraPosition, Vec3 position, float radius, boolean echo, float animationTime) {
        float pulse = 1F + 0.025F * Mth.m_14031_(animationTime * 0.31F);
        boolean small = radius <= 0.65F;
        int red = echo ? 165 : 225;
        int green = echo ? 20 : 10;
        int blue = 255;
        poseStack.m_85836_();
        translateToWorld(poseStack, position, cameraPosition);
        poseStack.m_85836_();
        // Small spheres get wider and stronger shells, e.g. inner 1.72 times at alpha 68 against
        // 1.17 times at 32.
        float innerScale = small ? 1.72F : 1.17F;
        float outerScale = small ? 2.08F : 1.30F;
        poseStack.m_85841_(radius * innerScale * pulse, radius * innerScale * pulse, radius * innerScale * pulse);
        renderColorSphere(poseStack, consumer, red, green, blue, small ? 68 : 32);
        poseStack.m_85849_();
        poseStack.m_85836_();
        poseStack.m_85841_(radius * outerScale * pulse, radius * outerScale * pulse, radius * outerScale * pulse);
        renderColorSphere(poseStack, consumer, red, green, blue, small ? 26 : 11);
        poseStack.m_85849_();
        poseStack.m_85849_();
    }

    /**
     * Draws five spiral arcs, each with its own fixed tilt, radius and speed, all sweeping around
     * the sphere over time.
     */
    private static void renderChargingArcs(PoseStack poseStack, VertexConsumer consumer, Vec3 cameraPosition, Vec3 position, float radius, boolean echo, float alpha, float animationTime) {
        int red = echo ? 40 : 220;
        int green = echo ? 210 : 35;
        int blue = 255;
        // Converts the 0 to 1 alpha to a 0 to 255 byte, e.g. 0.72 becomes 183.
        int renderedAlpha = (int) (255F * alpha);
        poseStack.m_85836_();
        translateToWorld(poseStack, position, cameraPosition);
        for (int arc = 0; arc < 5; arc++) {
            poseStack.m_85836_();
            // Fixed rotation per arc index, so the five arcs lie in different planes but keep them
            // from frame to frame.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(arc * 67F));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(18F + arc * 29F));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(arc * 41F));
            // Each arc sits a bit farther out, e.g. for radius 1 the arcs range from 1.25 to 1.39.
            float arcRadius = radius * (1.25F + arc * 0.035F);
            // Thickness follows radius but never drops below 0.045, so arcs on small spheres stay
            // visible.
            float thickness = Math.max(0.045F, radius * (0.055F + arc * 0.004F));
            // Each arc starts at a different angle and sweeps at its own rate, 5.4 to 7.88 degrees
            // per tick.
            float start = arc * 79F + animationTime * (5.4F + arc * 0.62F);
            float length = 205F + arc * 11F;
            // The axial span spreads the arc along its local z from -span/2 to +span/2, which
            // turns the circle segment into a helix.
            renderOpenSpiral(poseStack, consumer, arcRadius, thickness, start, length, radius * (1.05F + arc * 0.1F), red, green, blue, renderedAlpha);
            poseStack.m_85849_();
        }
        poseStack.m_85849_();
    }

    /**
     * Draws one textured quad facing the aim direction, set back 0.10 along that direction and
     * spinning in its own plane.
     */
    private static void renderCastingRing(PoseStack poseStack, VertexConsumer consumer, Vec3 cameraPosition, Vec3 position, Vec3 direction, float radius, boolean echo, float alpha, float animationTime) {
        poseStack.m_85836_();
        translateToWorld(poseStack, position.m_82546_(normalizeOrDefault(direction).m_82490_(0.10D)), cameraPosition);
        rotatePlaneToward(poseStack, direction);
        poseStack.m_252781_(Axis.f_252403_.m_252977_(animationTime * (echo ? -1.6F : 1.25F)));
        // Half-width of the quad; radius 1 gives 1.72, and 0.82 is the floor for small rings.
        float size = Math.max(0.82F, radius * 1.72F);
        int ringAlpha = (int) (250F * alpha);
        if (echo) {
            renderTexturedQuad(poseStack, consumer, size, 155, 0, 255, ringAlpha);
        } else {
            renderTexturedQuad(poseStack, consumer, size, 225, 0, 255, ringAlpha);
        }
        poseStack.m_85849_();
    }

    /**
     * Builds a ribbon of 44 quads along an arc from startDegrees through lengthDegrees, widened by
     * thickness on each side of the radius and faded at both ends.
     */
    private static void renderOpenSpiral(PoseStack poseStack, VertexConsumer consumer, float radius, float thickness, float startDegrees, float lengthDegrees, float axialSpan, int red, int green, int blue, int alpha) {
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normals = pose.m_252943_();
        int segments = 44;
        for (int segment = 0; segment < segments; segment++) {
            float progress0 = segment / (float) segments;
            float progress1 = (segment + 1) / (float) segments;
            double angle0 = Math.toRadians(startDegrees + lengthDegrees * progress0);
            double angle1 = Math.toRadians(startDegrees + lengthDegrees * progress1);
            // The radius bulges by up to 10% at the arc's middle, where the sine of progress times
            // pi is 1.
            float radius0 = radius * (1F + 0.10F * Mth.m_14031_(progress0 * 3.1415927F));
            float radius1 = radius * (1F + 0.10F * Mth.m_14031_(progress1 * 3.1415927F));
            // Progress 0 maps to -axialSpan/2 and progress 1 to +axialSpan/2.
            float z0 = (progress0 - 0.5F) * axialSpan;
            float z1 = (progress1 - 0.5F) * axialSpan;
            // Fade both ends of the arc in and out
            float fade0 = smoothStep(Mth.m_14036_(progress0 / 0.14F, 0F, 1F)) * smoothStep(Mth.m_14036_((1F - progress0) / 0.14F, 0F, 1F));
            // Each end ramps over 14% of the arc; at progress 0.07 the ramp input is 0.5, which
            // smoothStep leaves at 0.5, halving alpha.
            float fade1 = smoothStep(Mth.m_14036_(progress1 / 0.14F, 0F, 1F)) * smoothStep(Mth.m_14036_((1F - progress1) / 0.14F, 0F, 1F));

            float ix0 = (float) Math.cos(angle0) * (radius0 - thickness);
            float iy0 = (float) Math.sin(angle0) * (radius0 - thickness);
            float ox0 = (float) Math.cos(angle0) * (radius0 + thickness);
            float oy0 = (float) Math.sin(angle0) * (radius0 + thickness);
            float ix1 = (float) Math.cos(angle1) * (radius1 - thickness);
            float iy1 = (float) Math.sin(angle1) * (radius1 - thickness);
            float ox1 = (float) Math.cos(angle1) * (radius1 + thickness);
            float oy1 = (float) Math.sin(angle1) * (radius1 + thickness);
            int alpha0 = (int) (alpha * fade0);
            int alpha1 = (int) (alpha * fade1);
            // The first four vertices form the front face with normal +z; the next four repeat it
            // with reversed order and normal -z, so the ribbon shows from both sides.
            texturedVertex(consumer, matrix, normals, ix0, iy0, z0, progress0, 0F, red, green, blue, alpha0, 0F, 0F, 1F);
            texturedVertex(consumer, matrix, normals, ox0, oy0, z0, progress0, 1F, red, green, blue, alpha0, 0F, 0F, 1F);
            texturedVertex(consumer, matrix, normals, ox1, oy1, z1, progress1, 1F, red, green, blue, alpha1, 0F, 0F, 1F);
            texturedVertex(consumer, matrix, normals, ix1, iy1, z1, progress1, 0F, red, green, blue, alpha1, 0F, 0F, 1F);
            texturedVertex(consumer, matrix, normals, ix1, iy1, z1, progress1, 0F, red, green, blue, alpha1, 0F, 0F, -1F);
            texturedVertex(consumer, matrix, normals, ox1, oy1, z1, progress1, 1F, red, green, blue, alpha1, 0F, 0F, -1F);
            texturedVertex(consumer, matrix, normals, ox0, oy0, z0, progress0, 1F, red, green, blue, alpha0, 0F, 0F, -1F);
            texturedVertex(consumer, matrix, normals, ix0, iy0, z0, progress0, 0F, red, green, blue, alpha0, 0F, 0F, -1F);
        }
    }

    /**
     * Square from -halfSize to +halfSize in the local XY plane, written front and back with
     * opposite winding so it shows from either side.
     */
    private static void renderTexturedQuad(PoseStack poseStack, VertexConsumer consumer, float halfSize, int red, int green, int blue, int alpha) {
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normals = pose.m_252943_();
        texturedVertex(consumer, matrix, normals, -halfSize, -halfSize, 0F, 0F, 1F, red, green, blue, alpha, 0F, 0F, 1F);
        texturedVertex(consumer, matrix, normals, halfSize, -halfSize, 0F, 1F, 1F, red, green, blue, alpha, 0F, 0F, 1F);
        texturedVertex(consumer, matrix, normals, halfSize, halfSize, 0F, 1F, 0F, red, green, blue, alpha, 0F, 0F, 1F);
        texturedVertex(consumer, matrix, normals, -halfSize, halfSize, 0F, 0F, 0F, red, green, blue, alpha, 0F, 0F, 1F);
        texturedVertex(consumer, matrix, normals, -halfSize, halfSize, 0F, 0F, 0F, red, green, blue, alpha, 0F, 0F, -1F);
        texturedVertex(consumer, matrix, normals, halfSize, halfSize, 0F, 1F, 0F, red, green, blue, alpha, 0F, 0F, -1F);
        texturedVertex(consumer, matrix, normals, halfSize, -halfSize, 0F, 1F, 1F, red, green, blue, alpha, 0F, 0F, -1F);
        texturedVertex(consumer, matrix, normals, -halfSize, -halfSize, 0F, 0F, 1F, red, green, blue, alpha, 0F, 0F, -1F);
    }

    /**
     * Adds this tick's motes around a live sphere: an outward halo while charging, a rear trail
     * once moving.
     */
    private static void spawnMotes(VisualSphere sphere) {
        // Bursting spheres emit no ambient motes.
        if (sphere.burst) {
            return;
        }
        // Count grows with radius and is capped, e.g. radius 3 gives min(11, 5 + 2) = 7 while
        // charging and min(14, 7 + 2) = 9 in flight, then passes through the client particle
        // preference.
        int count = ClientPreferenceConfig.scaleParticleCount(Math.min(sphere.charging ? 11 : 14, (sphere.charging ? 5 : 7) + (int) (sphere.radius / 1.15F)));
        // Travel direction from the last position step; a sphere that has not moved falls back to
        // (0, 0, 1).
        Vec3 forward = normalizeOrDefault(sphere.position.m_82546_(sphere.previousPosition));
        for (int i = 0; i < count; i++) {
            Vec3 surface = randomUnitVector();
            Vec3 position;
            Vec3 velocity;
            int lifetime;
            if (sphere.charging) {
                // Charging motes start 1.10 to 1.34 radii out from the centre and drift outward
                // slowly.
                position = sphere.position.m_82549_(surface.m_82490_(sphere.radius * (1.10D + RANDOM.nextDouble() * 0.24D)));
                velocity = surface.m_82490_(0.025D + RANDOM.nextDouble() * 0.055D);
                lifetime = 18 + RANDOM.nextInt(12);
            } else {
                // Keep trailing motes on the rear side of a moving sphere
                if (surface.m_82526_(forward) > 0.15D) surface = surface.m_82490_(-1D);
                // Flying motes are pushed backwards against travel plus a small outward part, and
                // live 12 to 22 ticks.
                Vec3 backwards = forward.m_82490_(-1D);
                position = sphere.position.m_82549_(surface.m_82490_(sphere.radius * (1.08D + RANDOM.nextDouble() * 0.30D)));
                velocity = backwards.m_82490_(0.055D + RANDOM.nextDouble() * 0.12D)
                        .m_82549_(surface.m_82490_(0.008D + RANDOM.nextDouble() * 0.025D));
                lifetime = 12 + RANDOM.nextInt(11);
            }
            // Mote size follows sphere radius but is clamped to [0.095, 0.62].
            float size = Mth.m_14036_(sphere.radius * (0.045F + RANDOM.nextFloat() * 0.06F), 0.095F, 0.62F);
            // About a quarter of motes are dark, which renderMote draws with the near-black colour
            // set.
            boolean dark = RANDOM.nextFloat() < 0.26F;
            MOTES.add(new Mote(position, velocity, lifetime, size, dark, sphere.echo, RANDOM.nextInt(4)));
        }
    }

    /**
     * Sprays 38 motes (before scaling) from the owner at 0.58 of their height, or from the ring
     * position when the owner is not loaded, biased away from the aim.
     */
    private static void spawnLaunchBurst(VisualSphere sphere) {
        Minecraft minecraft = Minecraft.m_91087_();
        Entity owner = minecraft.f_91073_ == null || sphere.ownerEntityId < 0 ? null : minecraft.f_91073_.m_6815_(sphere.ownerEntityId);
        Vec3 center = owner == null ? sphere.ringPosition : owner.m_20182_().m_82520_(0D, owner.m_20206_() * 0.58D, 0D);
        Vec3 forward = normalizeOrDefault(sphere.direction);
        int count = ClientPreferenceConfig.scaleParticleCount(38);
        for (int i = 0; i < count; i++) {
            Vec3 random = randomUnitVector();
            // Adding 0.65 to 1.2 times the reversed aim to a random unit vector and normalizing
            // tilts most of the spray backwards.
            Vec3 direction = random.m_82549_(forward.m_82490_(-0.65D - RANDOM.nextDouble() * 0.55D)).m_82541_();
            Vec3 position = center.m_82549_(random.m_82490_(0.18D + RANDOM.nextDouble() * 0.72D));
            Vec3 velocity = direction.m_82490_(0.10D + RANDOM.nextDouble() * 0.28D);
            float size = 0.18F + RANDOM.nextFloat() * 0.38F;
            MOTES.add(new Mote(position, velocity, 22 + RANDOM.nextInt(18), size, RANDOM.nextFloat() < 0.34F, sphere.echo, RANDOM.nextInt(4)));
        }
    }

    private static void spawnCollapseBurst(VisualSphere sphere) {
        // Count grows with ring radius and is capped at 220, e.g. ring radius 5 gives 80 + 80 =
        // 160.
        int count = ClientPreferenceConfig.scaleParticleCount(Math.min(220, 80 + (int) (sphere.ringRadius * 16F)));
        for (int i = 0; i < count; i++) {
            Vec3 direction = randomUnitVector();
            // Motes start within 0.18 of the ring centre and fly straight out at 0.18 to 0.60 per
            // tick.
            Vec3 position = sphere.ringPosition.m_82549_(direction.m_82490_(RANDOM.nextDouble() * 0.18D));
            Vec3 velocity = direction.m_82490_(0.18D + RANDOM.nextDouble() * 0.42D);
            float size = Mth.m_14036_(sphere.ringRadius * (0.055F + RANDOM.nextFloat() * 0.065F), 0.12F, 0.85F);
            int lifetime = 20 + RANDOM.nextInt(17);
            boolean dark = RANDOM.nextFloat() < 0.30F;
            MOTES.add(new Mote(position, velocity, lifetime, size, dark, sphere.echo, RANDOM.nextInt(4)));
        }
    }

    /**
     * Starts the fade only once: it records the starting radius, clears charging and the held
     * ring, sets burst so ambient motes and arcs stop, and emits the first, slow burst.
     */
    private static void beginFinish(VisualSphere sphere) {
        if (sphere.finishing) {
            return;
        }
        sphere.finishing = true;
        sphere.finishAge = 0;
        // Takes the larger of the two radii so a sphere that was shrinking starts its collapse
        // from its bigger size.
        sphere.finishStartRadius = Math.max(sphere.radius, sphere.previousRadius);
        sphere.previousRadius = sphere.radius;
        sphere.charging = false;
        sphere.persistentRing = false;
        sphere.burst = true;
        spawnFinalBurst(sphere, false);
    }

    /**
     * Called each finishing tick: it advances finishAge and sets the radius from a curve over
     * finishAge / FINISH_TICKS.
     */
    private static void tickFinish(VisualSphere sphere) {
        sphere.previousRadius = sphere.radius;
        sphere.finishAge++;
        // Progress runs 0.05 per tick, e.g. finishAge 10 gives 0.5.
        float progress = Mth.m_14036_(sphere.finishAge / (float) FINISH_TICKS, 0F, 1F);
        // Brief swell at the start, then a smooth collapse to nearly zero
        float flare = 1F + 0.16F * Mth.m_14031_(3.1415927F * Mth.m_14036_(progress / 0.28F, 0F, 1F));
        // The collapse starts at progress 0.10; at 0.5 the input is 0.444, smoothStep gives 0.417,
        // so the radius is about 0.58 of the start.
        float collapse = 1F - smoothStep(Mth.m_14036_((progress - 0.10F) / 0.90F, 0F, 1F));
        // The flare peaks at 1.16 at progress 0.14 and is back to 1 by 0.28; the floor of 0.004
        // keeps the radius positive.
        sphere.radius = Math.max(0.004F, sphere.finishStartRadius * flare * collapse);
        // The second, fast burst fires once, on the twelfth finishing tick.
        if (sphere.finishAge == 12) {
            spawnFinalBurst(sphere, true);
        }
    }

    /**
     * The slow burst (36 motes) starts on a shell at 0.72 to 0.96 of the radius and drifts; the
     * fast one (70) starts near the centre and flies out at 0.17 to 0.51 per tick.
     */
    private static void spawnFinalBurst(VisualSphere sphere, boolean fast) {
        int count = ClientPreferenceConfig.scaleParticleCount(fast ? 70 : 36);
        // At least 0.25, so tiny spheres still give bursts of usable size.
        float sourceRadius = Math.max(0.25F, sphere.finishStartRadius);
        for (int i = 0; i < count; i++) {
            Vec3 direction = randomUnitVector();
            Vec3 position = sphere.position.m_82549_(direction.m_82490_(fast ? RANDOM.nextDouble() * 0.12D : sourceRadius * (0.72D + RANDOM.nextDouble() * 0.24D)));
            Vec3 velocity = direction.m_82490_((fast ? 0.17D : 0.045D) + RANDOM.nextDouble() * (fast ? 0.34D : 0.10D));
            float size = Mth.m_14036_(sourceRadius * (0.045F + RANDOM.nextFloat() * 0.055F), 0.12F, 0.70F);
            MOTES.add(new Mote(position, velocity, 24 + RANDOM.nextInt(18), size, RANDOM.nextFloat() < 0.18F, sphere.echo, RANDOM.nextInt(4)));
        }
    }

    /**
     * Draws the sphere's fixed set of star points, each turning about the vertical axis at its own
     * speed, as a coloured halo with a white centre.
     */
    private static void renderSphereStars(PoseStack poseStack, VertexConsumer consumer, Camera camera, Vec3 cameraPosition, Vec3 center, float radius, VisualSphere sphere, float animationTime) {
        Vec3 toCamera = normalizeOrDefault(cameraPosition.m_82546_(center));
        // While finishing, star size swells up to 2.6 times at mid-fade and returns to 1 by its
        // end.
        float finishBoost = sphere.finishing
                ? 1F + 1.6F * Mth.m_14031_(3.1415927F * Mth.m_14036_(sphere.finishAge / (float) FINISH_TICKS, 0F, 1F))
                : 1F;
        for (SphereStar star : sphere.stars) {
            double yaw = star.phase + animationTime * star.speed;
            double cos = Math.cos(yaw);
            double sin = Math.sin(yaw);
            Vec3 source = star.offset;
            // Rotates the unit offset about the Y axis by yaw; the Y component stays the same.
            Vec3 rotated = new Vec3(source.f_82479_ * cos - source.f_82481_ * sin, source.f_82480_, source.f_82479_ * sin + source.f_82481_ * cos);
            // Skip stars on the far side of the sphere
            if (rotated.m_82526_(toCamera) < -0.08D) {
                // The -0.08 threshold still draws stars just past the visible edge, so they do not
                // pop out exactly at the rim.
                continue;
            }
            Vec3 position = center.m_82549_(rotated.m_82490_(radius * star.surfaceScale));
            // Size scales with radius but is clamped to [0.045, 0.42].
            float size = Mth.m_14036_(radius * star.size * finishBoost, 0.045F, 0.42F);
            int color = STAR_COLORS[star.colorIndex & 3];
            int red = (color >> 16) & 0xFF;
            int green = (color >> 8) & 0xFF;
            int blue = color & 0xFF;
            renderBillboard(poseStack, consumer, camera, cameraPosition, position, size * 2.15F, red, green, blue, 205);
            renderBillboard(poseStack, consumer, camera, cameraPosition, position, size * 0.72F, 255, 255, 255, 255);
        }
    }

    /**
     * Draws a mote faded by the square of remaining life, growing up to 42%, with two dimmer
     * copies trailing along its velocity.
     */
    private static void renderMote(PoseStack poseStack, VertexConsumer consumer, Camera camera, Vec3 cameraPosition, Mote mote, float partialTick) {
        float age = mote.age + partialTick;
        float progress = Mth.m_14036_(age / mote.maxAge, 0F, 1F);
        // Quadratic fade, e.g. half-way through life gives 0.25, so motes vanish quickly near the
        // end.
        float fade = (1F - progress) * (1F - progress);
        if (fade <= 0.005F) {
            return;
        }
        Vec3 position = mote.previousPosition.m_165921_(mote.position, partialTick);
        float size = mote.size * (1F + progress * 0.42F);
        int red;
        int green;
        int blue;
        // Dark motes use fixed near-black colours that differ for echo; others pick one of four
        // palette entries.
        if (mote.dark) {
            red = mote.echo ? 3 : 15;
            green = mote.echo ? 18 : 1;
            blue = mote.echo ? 42 : 30;
        } else {
            int selected = (mote.echo ? ECHO_MOTE_COLORS : NORMAL_MOTE_COLORS)[mote.colorVariant & 3];
            red = (selected >> 16) & 0xFF;
            green = (selected >> 8) & 0xFF;
            blue = selected & 0xFF;
        }
        // Main quad plus two fading trail copies behind it
        renderBillboard(poseStack, consumer, camera, cameraPosition, position, size, red, green, blue, (int) ((mote.dark ? 215 : 255) * fade));
        // Trail copies sit 1.4 and 2.8 velocity steps behind, smaller and at 145 and 72 alpha
        // before fade.
        renderBillboard(poseStack, consumer, camera, cameraPosition, position.m_82546_(mote.velocity.m_82490_(1.4D)), size * 0.90F, red, green, blue, (int) (145F * fade));
        renderBillboard(poseStack, consumer, camera, cameraPosition, position.m_82546_(mote.velocity.m_82490_(2.8D)), size * 0.74F, red, green, blue, (int) (72F * fade));
    }

    /**
     * Places a quad at a world position and turns it by the camera rotation so it always faces the
     * viewer.
     */
    private static void renderBillboard(PoseStack poseStack, VertexConsumer consumer, Camera camera, Vec3 cameraPosition, Vec3 position, float size, int red, int green, int blue, int alpha) {
        // Fully faded quads are skipped so no vertices are written for them.
        if (alpha <= 0) {
            return;
        }
        poseStack.m_85836_();
        translateToWorld(poseStack, position, cameraPosition);
        poseStack.m_252781_(camera.m_253121_());
        renderTexturedQuad(poseStack, consumer, size, red, green, blue, alpha);
        poseStack.m_85849_();
    }

    /**
     * Unit sphere with texture coordinates; phi runs from the +Y pole (0) to the -Y pole (pi) and
     * theta around Y, and each cell writes one quad.
     */
    private static void renderSphere(PoseStack poseStack, VertexConsumer consumer, int red, int green, int blue, int alpha) {
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f positionMatrix = pose.m_252922_();
        Matrix3f normalMatrix = pose.m_252943_();
        for (int latitude = 0; latitude < LATITUDE_SEGMENTS; latitude++) {
            float v0 = latitude / (float) LATITUDE_SEGMENTS;
            float v1 = (latitude + 1) / (float) LATITUDE_SEGMENTS;
            double phi0 = Math.PI * v0;
            double phi1 = Math.PI * v1;
            for (int longitude = 0; longitude < LONGITUDE_SEGMENTS; longitude++) {
                float u0 = longitude / (float) LONGITUDE_SEGMENTS;
                float u1 = (longitude + 1) / (float) LONGITUDE_SEGMENTS;
                double theta0 = Math.PI * 2D * u0;
                double theta1 = Math.PI * 2D * u1;
                sphereVertex(consumer, positionMatrix, normalMatrix, phi0, theta0, u0, v0, red, green, blue, alpha);
                sphereVertex(consumer, positionMatrix, normalMatrix, phi0, theta1, u1, v0, red, green, blue, alpha);
                sphereVertex(consumer, positionMatrix, normalMatrix, phi1, theta1, u1, v1, red, green, blue, alpha);
                sphereVertex(consumer, positionMatrix, normalMatrix, phi1, theta0, u0, v1, red, green, blue, alpha);
            }
        }
    }

    /**
     * Same tessellation as renderSphere but writes only position and colour for each vertex.
     */
    private static void renderColorSphere(PoseStack poseStack, VertexConsumer consumer, int red, int green, int blue, int alpha) {
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        for (int latitude = 0; latitude < LATITUDE_SEGMENTS; latitude++) {
            double phi0 = Math.PI * latitude / LATITUDE_SEGMENTS;
            double phi1 = Math.PI * (latitude + 1) / LATITUDE_SEGMENTS;
            for (int longitude = 0; longitude < LONGITUDE_SEGMENTS; longitude++) {
                double theta0 = Math.PI * 2D * longitude / LONGITUDE_SEGMENTS;
                double theta1 = Math.PI * 2D * (longitude + 1) / LONGITUDE_SEGMENTS;
                colorSphereVertex(consumer, matrix, phi0, theta0, red, green, blue, alpha);
                colorSphereVertex(consumer, matrix, phi0, theta1, red, green, blue, alpha);
                colorSphereVertex(consumer, matrix, phi1, theta1, red, green, blue, alpha);
                colorSphereVertex(consumer, matrix, phi1, theta0, red, green, blue, alpha);
            }
        }
    }

    private static void colorSphereVertex(VertexConsumer consumer, Matrix4f matrix, double phi, double theta, int red, int green, int blue, int alpha) {
        float sinPhi = (float) Math.sin(phi);
        consumer.m_252986_(matrix, sinPhi * (float) Math.cos(theta), (float) Math.cos(phi), sinPhi * (float) Math.sin(theta))
                .m_6122_(red, green, blue, alpha)
                .m_5752_();
    }

    /**
     * On a unit sphere the position is also the outward normal, so the coordinates are passed
     * twice.
     */
    private static void sphereVertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normals, double phi, double theta, float u, float v, int red, int green, int blue, int alpha) {
        float sinPhi = (float) Math.sin(phi);
        float x = sinPhi * (float) Math.cos(theta);
        float y = (float) Math.cos(phi);
        float z = sinPhi * (float) Math.sin(theta);
        texturedVertex(consumer, matrix, normals, x, y, z, u, v, red, green, blue, alpha, x, y, z);
    }

    private static void texturedVertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normals, float x, float y, float z, float u, float v, int red, int green, int blue, int alpha, float normalX, float normalY, float normalZ) {
        // Full-bright light so the effect ignores world lighting
        consumer.m_252986_(matrix, x, y, z)
                .m_6122_(red, green, blue, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(normals, normalX, normalY, normalZ)
                .m_5752_();
    }

    /**
     * The pose is relative to the camera, so world positions are turned into camera offsets before
     * drawing.
     */
    private static void translateToWorld(PoseStack poseStack, Vec3 position, Vec3 cameraPosition) {
        poseStack.m_85837_(position.f_82479_ - cameraPosition.f_82479_, position.f_82480_ - cameraPosition.f_82480_, position.f_82481_ - cameraPosition.f_82481_);
    }

    /**
     * Yaw comes from atan2(x, z) and pitch from -asin(y), which turns the local XY plane to face
     * the direction.
     */
    private static void rotatePlaneToward(PoseStack poseStack, Vec3 direction) {
        Vec3 normalized = normalizeOrDefault(direction);
        float yaw = (float) Math.toDegrees(Math.atan2(normalized.f_82479_, normalized.f_82481_));
        // y is clamped to [-1, 1] so rounding just past 1 cannot make asin return NaN.
        float pitch = (float) -Math.toDegrees(Math.asin(Mth.m_14008_(normalized.f_82480_, -1D, 1D)));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(yaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(pitch));
    }

    /**
     * Squared length below 1e-8 counts as zero and gives (0, 0, 1).
     */
    private static Vec3 normalizeOrDefault(Vec3 vector) {
        return vector.m_82556_() < 1.0E-8D ? new Vec3(0D, 0D, 1D) : vector.m_82541_();
    }

    /**
     * Applies the filtering to all four textures plus the helper's own, then sets the flag so it
     * runs only once until the flag is cleared again.
     */
    private static void applyLinearFiltering(Minecraft minecraft) {
        if (linearFilteringApplied) {
            return;
        }
        RitualRenderUtil.applyLinearFiltering(minecraft, SPHERE_TEXTURE);
        RitualRenderUtil.applyLinearFiltering(minecraft, ARC_TEXTURE);
        RitualRenderUtil.applyLinearFiltering(minecraft, RING_TEXTURE);
        RitualRenderUtil.applyLinearFiltering(minecraft, MOTE_TEXTURE);
        RitualRenderUtil.applyLinearFiltering(minecraft);
        linearFilteringApplied = true;
    }

    /**
     * A uniform height in [-1, 1] and a uniform angle give an even spread over the unit sphere's
     * surface.
     */
    private static Vec3 randomUnitVector() {
        double y = RANDOM.nextDouble() * 2D - 1D;
        double theta = RANDOM.nextDouble() * Math.PI * 2D;
        double radial = Math.sqrt(Math.max(0D, 1D - y * y));
        return new Vec3(Math.cos(theta) * radial, y, Math.sin(theta) * radial);
    }

    /**
     * Radii up to 1.2 are halved, so 1.0 draws as 0.5, while 1.3 draws unchanged; there is a jump
     * from 0.6 to just over 1.2 at that threshold.
     */
    private static float visualCoreRadius(float radius) {
        return radius <= 1.2F ? radius * 0.50F : radius;
    }

    /**
     * Smooth 0 to 1 ease with zero slope at both ends; 0.5 maps to 0.5 and 0.25 to about 0.156.
     */
    private static float smoothStep(float value) {
        return value * value * (3F - 2F * value);
    }

    /**
     * Blends between the entity's previous-tick coordinates and its current ones by the partial
     * tick, matching how the world draws it.
     */
    private static Vec3 interpolatedPosition(Entity entity, float partialTick) {
        return new Vec3(
                Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_())
        );
    }

    /**
     * One tracked sphere: its state is written by acceptSnapshots and onClientTick and read by the
     * render passes, and each animated value is paired with its previous tick.
     */
    private static final class VisualSphere {
        private final List<SphereStar> stars = new ArrayList<>();
        private Vec3 previousPosition;
        private Vec3 position;
        private Vec3 direction;
        private Vec3 previousRingPosition;
        private Vec3 ringPosition;
        private Vec3 ringDirection;
        private float previousRadius;
        private float radius;
        private float previousRingRadius;
        private float ringRadius;
        private float previousArcAlpha;
        private float arcAlpha;
        private float previousRingAlpha;
        private float ringAlpha;
        private boolean echo;
        private boolean charging;
        private boolean persistentRing;
        private boolean burst;
        private int ownerEntityId;
        private boolean echoPair;
        /**
         * Ticks since the last snapshot; reset in acceptSnapshots and checked against 4 in
         * onClientTick.
         */
        private int ticksWithoutUpdate;
        private boolean finishing;
        private int finishAge;
        /**
         * Radius at the moment the fade started; tickFinish scales from this, not from the
         * shrinking current radius.
         */
        private float finishStartRadius;

        /**
         * Every previous field starts equal to its current one so the first frame does not blend
         * from zero; alphas start at full.
         */
        private VisualSphere(int renderId, Vec3 position, Vec3 ringPosition, Vec3 direction, float radius, boolean echo, boolean charging, int ownerEntityId, boolean echoPair) {
            this.previousPosition = position;
            this.position = position;
            this.direction = direction;
            this.previousRingPosition = ringPosition;
            this.ringPosition = ringPosition;
            this.ringDirection = direction;
            this.previousRadius = radius;
            this.radius = radius;
            this.previousRingRadius = radius;
            this.ringRadius = radius;
            this.previousArcAlpha = 1F;
            this.arcAlpha = 1F;
            this.previousRingAlpha = 1F;
            this.ringAlpha = 1F;
            this.echo = echo;
            this.charging = charging;
            this.ownerEntityId = ownerEntityId;
            this.echoPair = echoPair;
            this.finishStartRadius = radius;

            // Seeded by render id so each sphere keeps the same star layout
            Random starRandom = new Random(0xa7711a710L ^ (renderId * -7046029254386353131L));
            // 34 to 50 stars, each with a unit offset, size, height above the surface, one of four
            // colours, a speed of ±0.0025 to 0.007 radians per tick, and a start angle.
            int starCount = 34 + starRandom.nextInt(17);
            for (int i = 0; i < starCount; i++) {
                double y = starRandom.nextDouble() * 2D - 1D;
                double angle = starRandom.nextDouble() * 6.2831855F;
                double radial = Math.sqrt(Math.max(0D, 1D - y * y));
                stars.add(new SphereStar(
                        new Vec3(Math.cos(angle) * radial, y, Math.sin(angle) * radial),
                        0.018F + starRandom.nextFloat() * 0.026F,
                        0.95F + starRandom.nextFloat() * 0.13F,
                        starRandom.nextInt(4),
                        (starRandom.nextBoolean() ? 1F : -1F) * (0.0025F + starRandom.nextFloat() * 0.0045F),
                        starRandom.nextFloat() * 6.2831855F
                ));
            }
        }
    }

    /**
     * One short-lived particle: it moves and slows in onClientTick, and is removed once age
     * reaches maxAge.
     */
    private static final class Mote {
        private Vec3 previousPosition;
        private Vec3 position;
        private Vec3 velocity;
        private final int maxAge;
        private final float size;
        private final boolean dark;
        private final boolean echo;
        /**
         * Index into a four-entry palette, masked with & 3 when read.
         */
        private final int colorVariant;
        private int age;

        private Mote(Vec3 position, Vec3 velocity, int maxAge, float size, boolean dark, boolean echo, int colorVariant) {
            this.previousPosition = position;
            this.position = position;
            this.velocity = velocity;
            this.maxAge = maxAge;
            this.size = size;
            this.dark = dark;
            this.echo = echo;
            this.colorVariant = colorVariant;
        }
    }

    /**
     * Fixed per-star settings; offset is a unit vector scaled at draw time by radius times
     * surfaceScale.
     */
    private record SphereStar(Vec3 offset, float size, float surfaceScale, int colorIndex, float speed, float phase) {
    }
}
