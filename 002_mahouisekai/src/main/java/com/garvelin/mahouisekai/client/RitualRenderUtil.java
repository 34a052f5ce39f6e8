/*
 * Draws flat, textured ritual rings on the y = 0 plane, centered on the current pose origin.
 * renderOuter and renderInner each push the pose stack, rotate by rotationDegrees and pop it
 * again, so the rotation never reaches the caller. Both end in renderInnerHalf, which writes a
 * double-sided quad through texturedVertex. The caller supplies the consumer, which can be taken
 * from INNER_TYPE or OUTER_TYPE. The applyLinearFiltering overloads change settings on the shared
 * ring textures through the texture manager, so they affect every later draw of those textures.
 */
package com.garvelin.mahouisekai.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class RitualRenderUtil {
    private static final ResourceLocation OUTER_TEXTURE =
            new ResourceLocation("mahouisekai", "textures/entity/annihilation_ring.png");
    private static final ResourceLocation INNER_TEXTURE =
            new ResourceLocation("mahouisekai", "textures/entity/ring_inner.png");

    /**
     * Both render types are built once, when the class loads, from the texture paths above.
     */
    public static final RenderType INNER_TYPE = RenderType.m_234338_(INNER_TEXTURE);
    public static final RenderType OUTER_TYPE = RenderType.m_234338_(OUTER_TEXTURE);

    private RitualRenderUtil() {
    }

    /**
     * Covers both ring textures, so callers don't need the private paths.
     */
    public static void applyLinearFiltering(Minecraft minecraft) {
        applyLinearFiltering(minecraft, OUTER_TEXTURE);
        applyLinearFiltering(minecraft, INNER_TEXTURE);
    }

    public static void applyLinearFiltering(Minecraft minecraft, ResourceLocation texture) {
        minecraft.m_91097_().m_174784_(texture);
        minecraft.m_91097_().m_118506_(texture).m_117960_(true, false);
    }

    public static void renderOuter(
            PoseStack poseStack,
            VertexConsumer consumer,
            float radius,
            float rotationDegrees,
            int colorA,
            int colorB,
            boolean split,
            int alpha
    ) {
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(rotationDegrees));

        // A faint halo 3.5% larger is drawn first, with alpha cut to 24% but floored at 18. For
        // example, alpha 200 gives max(18, 48) = 48, and alpha 50 gives 12, raised to 18. The main
        // ring follows at full alpha.
        renderTexturedCircle(poseStack, consumer, radius * 1.035F, colorA, colorB, split, Math.max(18, (int) (alpha * 0.24F)));
        renderTexturedCircle(poseStack, consumer, radius, colorA, colorB, split, alpha);

        poseStack.m_85849_();
    }

    public static void renderInner(
            PoseStack poseStack,
            VertexConsumer consumer,
            float radius,
            float rotationDegrees,
            int colorA,
            int colorB,
            boolean split,
            int alpha
    ) {
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(rotationDegrees));

        // When split, the left half (x from -radius to 0) samples U 0 to 0.5 tinted with colorA,
        // and the right half samples U 0.5 to 1 tinted with colorB. Each half of the texture keeps
        // its own color and nothing is stretched. When not split, one quad uses colorA and colorB
        // is ignored.
        if (split) {
            renderInnerHalf(poseStack, consumer, -radius, 0.0F, -radius, radius, 0.0F, 0.5F, colorA, alpha);
            renderInnerHalf(poseStack, consumer, 0.0F, radius, -radius, radius, 0.5F, 1.0F, colorB, alpha);
        } else {
            renderInnerHalf(poseStack, consumer, -radius, radius, -radius, radius, 0.0F, 1.0F, colorA, alpha);
        }

        poseStack.m_85849_();
    }

    /**
     * Same split logic as renderInner, but it does not push the pose, so it draws in whatever
     * frame the caller has already rotated.
     */
    private static void renderTexturedCircle(
            PoseStack poseStack,
            VertexConsumer consumer,
            float radius,
            int colorA,
            int colorB,
            boolean split,
            int alpha
    ) {
        if (split) {
            renderInnerHalf(poseStack, consumer, -radius, 0.0F, -radius, radius, 0.0F, 0.5F, colorA, alpha);
            renderInnerHalf(poseStack, consumer, 0.0F, radius, -radius, radius, 0.5F, 1.0F, colorB, alpha);
        } else {
            renderInnerHalf(poseStack, consumer, -radius, radius, -radius, radius, 0.0F, 1.0F, colorA, alpha);
        }
    }

    /**
     * Despite its name, this draws any axis-aligned rectangle on y = 0 between the given X and Z
     * bounds. V is fixed to run from 1 at minZ to 0 at maxZ.
     */
    private static void renderInnerHalf(
            PoseStack poseStack,
            VertexConsumer consumer,
            float minX,
            float maxX,
            float minZ,
            float maxZ,
            float minU,
            float maxU,
            int color,
            int alpha
    ) {
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normals = pose.m_252943_();

        // Upper face of the quad.
        texturedVertex(consumer, matrix, normals, minX, 0.0F, minZ, minU, 1.0F, color, alpha);
        texturedVertex(consumer, matrix, normals, maxX, 0.0F, minZ, maxU, 1.0F, color, alpha);
        texturedVertex(consumer, matrix, normals, maxX, 0.0F, maxZ, maxU, 0.0F, color, alpha);
        texturedVertex(consumer, matrix, normals, minX, 0.0F, maxZ, minU, 0.0F, color, alpha);

        // Same quad with reversed winding so it is also visible from below.
        texturedVertex(consumer, matrix, normals, minX, 0.0F, maxZ, minU, 0.0F, color, alpha);
        texturedVertex(consumer, matrix, normals, maxX, 0.0F, maxZ, maxU, 0.0F, color, alpha);
        texturedVertex(consumer, matrix, normals, maxX, 0.0F, minZ, maxU, 1.0F, color, alpha);
        texturedVertex(consumer, matrix, normals, minX, 0.0F, minZ, minU, 1.0F, color, alpha);
    }

    private static void texturedVertex(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normals,
            float x,
            float y,
            float z,
            float u,
            float v,
            int color,
            int alpha
    ) {
        // The color is unpacked as 0xRRGGBB and any higher byte is ignored; alpha comes from its
        // own parameter. For example, 0x39FF79 gives 57, 255, 121. Both faces share the upward
        // normal 0, 1, 0.
        consumer.m_252986_(matrix, x, y, z)
                .m_6122_((color >> 16) & 255, (color >> 8) & 255, color & 255, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(normals, 0.0F, 1.0F, 0.0F)
                .m_5752_();
    }
}
