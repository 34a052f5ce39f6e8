// Stand-in for Minecraft 1.20.1: TextureManager, written from the mod's calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private ResourceLocation lastBound;

    /** bindForSetup: makes sure the texture exists and remembers it as bound */
    public void m_174784_(ResourceLocation location) {
        m_118506_(location);
        lastBound = location;
    }

    /** getTexture, creating an empty entry on first use */
    public AbstractTexture m_118506_(ResourceLocation location) {
        return textures.computeIfAbsent(location, l -> new AbstractTexture() { });
    }

    public ResourceLocation lastBound() {
        return lastBound;
    }
}
