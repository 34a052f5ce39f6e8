// Stand-in for Minecraft 1.20.1: Axis, written from the mod's calls.
package com.mojang.math;

import org.joml.Quaternionf;

public final class Axis {
    /** positive X */
    public static final Axis f_252529_ = new Axis(1.0F, 0.0F, 0.0F);
    /** positive Y */
    public static final Axis f_252436_ = new Axis(0.0F, 1.0F, 0.0F);
    /** positive Z */
    public static final Axis f_252403_ = new Axis(0.0F, 0.0F, 1.0F);

    private final float x, y, z;

    private Axis(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** rotation about this axis by the given degrees */
    public Quaternionf m_252977_(float degrees) {
        return new Quaternionf().rotationAxis((float) Math.toRadians(degrees), x, y, z);
    }
}
