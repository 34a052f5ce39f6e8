/*
 * Pulls the lightmap toward a dim, skyless tone while DomainVisualRenderer reports a camera void
 * strength. A HEAD injection on m_109881_ records whether f_109873_ was set. A TAIL injection acts
 * only in that case: it blends the 16 by 16 cells of f_109871_ toward a colour derived from each
 * column's sky-level-0 value. It then calls f_109870_.m_117985_().
 */
package com.garvelin.mahouisekai.mixin;

import com.garvelin.mahouisekai.client.DomainVisualRenderer;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LightTexture.class)
public abstract class MixinLightTexture {
    @Shadow
    @Final
    private NativeImage f_109871_;

    @Shadow
    @Final
    private DynamicTexture f_109870_;

    @Shadow
    private boolean f_109873_;

    @Unique
    private boolean mahouisekai$wasLightmapDirty;

    @Inject(
        method = "m_109881_",
        at = @At("HEAD")
    )
    private void mahouisekai$captureLightmapState(float partialTicks, CallbackInfo ci) {
        this.mahouisekai$wasLightmapDirty = this.f_109873_;
    }

    @Inject(
        method = "m_109881_",
        at = @At("TAIL")
    )
    private void mahouisekai$suppressDomainSkylight(float partialTicks, CallbackInfo ci) {
        if (!this.mahouisekai$wasLightmapDirty) {
            return;
        }

        float strength = DomainVisualRenderer.cameraVoidStrength();
        // A strength at or below 0.001 leaves the cells exactly as the original method wrote them.
        if (strength <= 0.001F) {
            return;
        }

        // One target per block-light level is taken from sky level 0 and shared by all 16 sky
        // levels, so every sky level in a column is pulled toward the same value.
        int[] skyless = new int[16];
        for (int blockLight = 0; blockLight < 16; blockLight++) {
            skyless[blockLight] = domainAmbient(this.f_109871_.m_84985_(blockLight, 0));
        }

        for (int skyLight = 0; skyLight < 16; skyLight++) {
            for (int blockLight = 0; blockLight < 16; blockLight++) {
                int original = this.f_109871_.m_84985_(blockLight, skyLight);
                this.f_109871_.m_84988_(blockLight, skyLight, blend(original, skyless[blockLight], strength));
            }
        }

        this.f_109870_.m_117985_();
    }

    private static int domainAmbient(int bgr) {
        int a = (bgr >>> 24) & 0xFF;
        // Alpha is kept, and each colour channel is scaled and then floored. For example,
        // 200,200,200 gives 116,110,104, and 20,20,20 gives the floors 72,58,50.
        int b = Math.max(72, Math.round(((bgr >>> 16) & 0xFF) * 0.58F));
        int g = Math.max(58, Math.round(((bgr >>> 8) & 0xFF) * 0.55F));
        int r = Math.max(50, Math.round((bgr & 0xFF) * 0.52F));
        return a << 24 | b << 16 | g << 8 | r;
    }

    private static int blend(int bgrFrom, int bgrTo, float strength) {
        int a = Mth.m_269140_(strength, (bgrFrom >>> 24) & 0xFF, (bgrTo >>> 24) & 0xFF);
        int b = Mth.m_269140_(strength, (bgrFrom >>> 16) & 0xFF, (bgrTo >>> 16) & 0xFF);
        int g = Mth.m_269140_(strength, (bgrFrom >>> 8) & 0xFF, (bgrTo >>> 8) & 0xFF);
        int r = Mth.m_269140_(strength, bgrFrom & 0xFF, bgrTo & 0xFF);
        return a << 24 | b << 16 | g << 8 | r;
    }
}
