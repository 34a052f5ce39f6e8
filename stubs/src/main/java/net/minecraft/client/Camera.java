// Stand-in for Minecraft 1.20.1: Camera, written from the mod's calls.
package net.minecraft.client;

import org.joml.Quaternionf;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Sits at the camera entity's eyes, looking along its yaw and pitch. */
public class Camera {
    private Vec3 position = new Vec3(0.0D, 0.0D, 0.0D);
    private final Quaternionf rotation = new Quaternionf();

    /** Places the camera at the entity's eye position with its rotation. */
    public void setup(Entity entity) {
        if (entity == null) return;
        position = entity.m_146892_();
        float yaw = entity.m_146908_();
        float pitch = entity.m_146909_();
        rotation.rotationYXZ((float) Math.toRadians(-yaw), (float) Math.toRadians(pitch), 0.0F);
    }

    /** getPosition */
    public Vec3 m_90583_() {
        return position;
    }

    /** rotation */
    public Quaternionf m_253121_() {
        return rotation;
    }
}
