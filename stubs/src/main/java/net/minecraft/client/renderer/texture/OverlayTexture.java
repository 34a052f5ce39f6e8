// Stand-in for Minecraft 1.20.1: OverlayTexture, written from the mod's calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** packed overlay for "no overlay": u 0, v 10 */
    public static final int f_118083_ = 10 << 16;
}
