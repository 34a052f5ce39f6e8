// Stand-in for Minecraft 1.20.1: PathNavigation, written from the mod's calls.
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Walks the mob in a straight line toward its goal (no path finding). */
public class PathNavigation {
    /** Blocks per tick at speed modifier 1. */
    private static final double BASE_SPEED = 0.25D;
    private final Mob mob;
    @Nullable private Entity targetEntity;
    @Nullable private Vec3 targetPos;
    private double speedModifier;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    /** moveTo(entity, speedModifier) */
    public boolean m_5624_(Entity entity, double speedModifier) {
        targetEntity = entity;
        targetPos = null;
        this.speedModifier = speedModifier;
        // Succeeds for any non-null entity; Minecraft's moveTo returns false when no path can be
        // built.
        return entity != null;
    }

    /**
     * Stays false while chasing an entity even when already beside it, whereas Minecraft reports
     * done once the path is walked.
     */
    public boolean m_26571_() { return targetEntity == null && targetPos == null; }

    public void m_26573_() {
        targetEntity = null;
        targetPos = null;
    }

    public void m_7638_() {
        Vec3 goal = targetEntity != null ? (targetEntity.m_6084_() ? targetEntity.m_20182_() : null) : targetPos;
        if (goal == null) {
            m_26573_();
            return;
        }
        double dx = goal.f_82479_ - mob.m_20185_(), dz = goal.f_82481_ - mob.m_20189_();
        double dist = Math.sqrt(dx * dx + dz * dz);
        double reach = (mob.m_20205_() + (targetEntity == null ? 0.0F : targetEntity.m_20205_())) / 2.0D + 0.5D;
        if (dist <= reach) {
            if (targetEntity == null) m_26573_();
            return;
        }
        double step = Math.min(dist - reach, BASE_SPEED * speedModifier);
        Vec3 m = mob.m_20184_();
        mob.m_20334_(dx / dist * step, m.f_82480_, dz / dist * step);
        mob.m_146922_((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D));
    }
}
