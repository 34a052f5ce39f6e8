// Stand-in for Minecraft 1.20.1: AbstractTexture, written from the mod's calls.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
    protected boolean blur;
    protected boolean mipmap;

    /** setFilter */
    public void m_117960_(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }

    public boolean isBlur() {
        return blur;
    }

    public boolean isMipmap() {
        return mipmap;
    }
}
