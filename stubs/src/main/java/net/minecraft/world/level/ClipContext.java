// Stand-in for Minecraft 1.20.1: ClipContext, written from the mod's calls.
package net.minecraft.world.level;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** A ray from..to and what stops it (block shapes, fluids); Level.m_45547_ marches it over the blocks. */
public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    final ClipContext.Block block;
    final ClipContext.Fluid fluid;
    @Nullable
    final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, ClipContext.Block block, ClipContext.Fluid fluid, @Nullable Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    public Vec3 m_45702_() {
        return to;
    }

    public Vec3 m_45693_() {
        return from;
    }

    public enum Block {
        /** Blocks that entities collide with. */
        COLLIDER,
        /** Every non-air, non-fluid block, as its outline. */
        OUTLINE,
        VISUAL,
        FALLDAMAGE_RESETTING
    }

    public enum Fluid {
        NONE, SOURCE_ONLY, ANY, WATER
    }
}
