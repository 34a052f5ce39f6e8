// Stand-in for Minecraft 1.20.1: LightTexture, written from the mod's calls and MixinLightTexture.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.DynamicTexture;

/**
 * The 16 x 16 lightmap: column = block light, row = sky light, pixels ABGR with red in the low
 * byte. m_109881_ rebuilds it when marked dirty, as the game does once per frame after a tick.
 */
public class LightTexture {
    private final DynamicTexture f_109870_;
    private final NativeImage f_109871_;
    private boolean f_109873_;
    /** Sky brightness 0..1 the lightmap is built with; the launcher may set it from the day time. */
    public float skyBrightness = 1.0F;

    public LightTexture() {
        this.f_109871_ = new NativeImage(16, 16, false);
        this.f_109870_ = new DynamicTexture(f_109871_);
    }

    /** Marks the lightmap for rebuilding on the next m_109881_. */
    public void tick() {
        this.f_109873_ = true;
    }

    /** updateLightTexture */
    public void m_109881_(float partialTicks) {
        if (!this.f_109873_) return;
        this.f_109873_ = false;
        for (int sky = 0; sky < 16; sky++) {
            for (int block = 0; block < 16; block++) {
                float s = sky / 15.0F * skyBrightness;
                float b = block / 15.0F;
                int r = channel(Math.max(s, b));
                int g = channel(Math.max(s, b * 0.9F));
                int bl = channel(Math.max(s, b * 0.75F));
                f_109871_.m_84988_(block, sky, 0xFF000000 | bl << 16 | g << 8 | r);
            }
        }
        this.f_109870_.m_117985_();
    }

    private static int channel(float value) {
        return Math.round(255.0F * (0.05F + 0.95F * Math.min(1.0F, value)));
    }

    public NativeImage pixels() {
        return f_109871_;
    }

    public DynamicTexture texture() {
        return f_109870_;
    }
}
