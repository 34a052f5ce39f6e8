// Stand-in for Minecraft 1.20.1: DynamicTexture, written from the mod's calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;
    private int uploads;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    /** upload: counted, nothing is sent anywhere */
    public void m_117985_() {
        uploads++;
    }

    public NativeImage pixels() {
        return pixels;
    }

    public int uploadCount() {
        return uploads;
    }
}
