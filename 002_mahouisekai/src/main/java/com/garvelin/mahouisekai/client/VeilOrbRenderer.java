/*
 * Plays short bursts of dark motes that orbit an entity and collapse toward its middle. spawn()
 * rolls a fixed set of mote parameters from the given seed and appends a burst to a static list,
 * so one seed always yields the same layout and one entity may carry several bursts. The tick
 * handler ages every burst and drops it after 36 ticks. The render handler turns each burst's age
 * into progress, a smoothstep collapse and an alpha envelope, then draws each mote as a
 * camera-facing billboard. Logging out empties the list.
 */
package com.garvelin.mahouisekai.client;

import com.garvelin.mahouisekai.client.config.ClientPreferenceConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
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
 * Client-side burst of dark motes that spiral in and collapse toward an entity's center over a
 * short lifetime. Mote layout is derived from the given seed.
 */
@Mod.EventBusSubscriber(modid = "mahouisekai", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VeilOrbRenderer {
    private static final ResourceLocation MOTE_TEXTURE =
            new ResourceLocation("mahouisekai", "textures/entity/annihilation_mote.png");
    private static final RenderType MOTE_TYPE = RenderType.m_110473_(MOTE_TEXTURE);
    private static final List<Burst> ACTIVE = new ArrayList<>();
    private static final int LIFETIME = 36;

    private VeilOrbRenderer() {}

    public static void spawn(int entityId, long seed) {
        // The mote count is the client particle preference scaled from 34 and capped at 72. If it
        // comes out zero or less, no burst is added.
        int count = Math.min(72, ClientPreferenceConfig.scaleParticleCount(34));
        if (count <= 0) {
            return;
        }
        RandomSource random = RandomSource.m_216335_(seed);
        List<Mote> motes = new ArrayList<>(count);
        for (int i = 0; i < count; ++i) {
            // Ranges for each mote: start angle in [0, 2π), radius 0.75 to 1.5, height offset
            // -0.65 to 0.90, between 1.05 and 2.70 orbits in either direction, and half size 0.055
            // to 0.14.
            double angle = random.m_188500_() * 6.2831854820251465D;
            double radius = 0.75D + random.m_188500_() * 0.75D;
            double height = -0.65D + random.m_188500_() * 1.55D;
            double turns = (1.05D + random.m_188500_() * 1.65D) * (random.m_188499_() ? 1.0D : -1.0D);
            float size = 0.055F + random.m_188501_() * 0.085F;
            float phase = random.m_188501_() * (float) (Math.PI * 2.0D);
            motes.add(new Mote(angle, radius, height, turns, size, phase));
        }
        ACTIVE.add(new Burst(entityId, motes));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Iterator<Burst> iterator = ACTIVE.iterator();
        while (iterator.hasNext()) {
            // Age is incremented before the check, so a burst renders at ages 0 through 35 and is
            // removed on the tick it reaches 36.
            if (++iterator.next().age >= LIFETIME) {
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        ACTIVE.clear();
    }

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
        Vec3 cameraPos = camera.m_90583_();
        float partialTick = event.getPartialTick();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        VertexConsumer consumer = buffers.m_6299_(MOTE_TYPE);

        for (Burst burst : ACTIVE) {
            Entity entity = minecraft.f_91073_.m_6815_(burst.entityId);
            if (entity == null) {
                continue;
            }
            Vec3 center = interpolatedPosition(entity, partialTick)
                    .m_82520_(0.0D, entity.m_20206_() * 0.52D, 0.0D);
            // Progress runs from 0 to 1 over the lifetime, including the fraction of the current
            // tick.
            float progress = Mth.m_14036_((burst.age + partialTick) / LIFETIME, 0.0F, 1.0F);
            // The smoothstep collapse starts and ends slowly. For example, progress 0.25 gives
            // 0.156, and 0.5 gives 0.5.
            float collapse = smoothstep(progress);
            // The envelope ramps up over the first 10 percent of life (3.6 ticks), holds at 1, and
            // falls to 0 over the last 24 percent. For example, progress 0.88 gives 0.12 / 0.24 =
            // 0.5, which is an alpha of 110.
            float alphaEnvelope = Math.min(1.0F, progress / 0.10F)
                    * Mth.m_14036_((1.0F - progress) / 0.24F, 0.0F, 1.0F);

            for (Mote mote : burst.motes) {
                double angle = mote.angle + mote.turns * 6.2831854820251465D * progress;
                // Orbit radius shrinks from each mote's rolled radius to 0.10 as collapse reaches
                // 1. Height shrinks to 38 percent, plus a wobble of up to ±0.08.
                double radius = Mth.m_14139_(collapse, mote.radius, 0.10D);
                double wobble = Math.sin(mote.phase + progress * (float) (Math.PI * 2.0D) * 2.0F)
                        * 0.08D;
                Vec3 pos = center.m_82520_(
                        Math.cos(angle) * radius,
                        mote.height * (1.0D - collapse * 0.62D) + wobble,
                        Math.sin(angle) * radius);
                // Skip motes too close to the camera.
                if (pos.m_82557_(cameraPos) < 0.34D) {
                    continue;
                }
                // The pulse varies between 0.64 and 1.0. The collapse factor then shrinks every
                // mote to 66 percent of its size by the end.
                float pulse = 0.82F + 0.18F * Mth.m_14031_(
                        mote.phase + progress * (float) (Math.PI * 2.0D) * 3.0F);
                float size = mote.size * pulse * (1.0F - collapse * 0.34F);
                renderBillboard(poseStack, consumer, camera, cameraPos, pos,
                        size, (int) (220.0F * alphaEnvelope));
            }
        }
        buffers.m_109912_(MOTE_TYPE);
    }

    private static void renderBillboard(
            PoseStack poseStack,
            VertexConsumer consumer,
            Camera camera,
            Vec3 cameraPos,
            Vec3 pos,
            float halfSize,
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
        vertex(consumer, matrix, normal, -halfSize, -halfSize, 0.0F, 1.0F, alpha);
        vertex(consumer, matrix, normal, halfSize, -halfSize, 1.0F, 1.0F, alpha);
        vertex(consumer, matrix, normal, halfSize, halfSize, 1.0F, 0.0F, alpha);
        vertex(consumer, matrix, normal, -halfSize, halfSize, 0.0F, 0.0F, alpha);
        poseStack.m_85849_();
    }

    private static void vertex(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            float x,
            float y,
            float u,
            float v,
            int alpha
    ) {
        // Vertex colour is black with only alpha varying, so the texture is drawn as dark motes.
        consumer.m_252986_(matrix, x, y, 0.0F).m_6122_(0, 0, 0, alpha)
                .m_7421_(u, v).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880).m_252939_(normal, 0.0F, 0.0F, 1.0F).m_5752_();
    }

    private static Vec3 interpolatedPosition(Entity entity, float partialTick) {
        return new Vec3(Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_()));
    }

    /**
     * The input is not clamped; the only caller passes progress already clamped to [0, 1].
     */
    private static float smoothstep(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    private static final class Burst {
        final int entityId;
        final List<Mote> motes;
        int age;

        Burst(int entityId, List<Mote> motes) {
            this.entityId = entityId;
            this.motes = motes;
        }
    }

    /**
     * These values are fixed per mote when spawned. Only age on the enclosing burst changes
     * afterwards.
     */
    private record Mote(double angle, double radius, double height, double turns, float size, float phase) {}
}
