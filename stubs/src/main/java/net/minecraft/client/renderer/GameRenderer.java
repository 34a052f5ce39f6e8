// Stand-in for Minecraft 1.20.1: GameRenderer, written from the mod's calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera camera = new Camera();
    private final LightTexture lightTexture = new LightTexture();

    /** getMainCamera */
    public Camera m_109153_() {
        return camera;
    }

    public LightTexture lightTexture() {
        return lightTexture;
    }
}
