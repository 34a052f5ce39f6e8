// Stand-in for Mahou Tsukai: MysticStaffMahoujinEntity, written from the mod's calls.
package stepsword.mahoutsukai.entity.mahoujin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** One of the Mystic Staff's circles; it may carry a beam and shoots at a target once started. */
public class MysticStaffMahoujinEntity extends CircleEntity {
    public static final EntityType<MysticStaffMahoujinEntity> TYPE = type("mystic_staff_mahoujin", 1.0F, 0.1F);

    private boolean hasBeam;
    private float beamLength;
    private float beamOffset;
    private Vec3 shootTarget;

    public MysticStaffMahoujinEntity(Level level, Player caster, boolean hasBeam, float r, float g, float b, float a) {
        super(TYPE, level, caster, r, g, b, a);
        this.hasBeam = hasBeam;
    }

    public boolean hasBeam() { return hasBeam; }

    public void setHasBeam(boolean value) { hasBeam = value; }

    public float getBeamLength() { return beamLength; }

    public void setBeamLength(float value) { beamLength = value; }

    public float getBeamOffset() { return beamOffset; }

    public void setBeamOffset(float value) { beamOffset = value; }

    public Vec3 getShootTarget() { return shootTarget; }

    /** Starts shooting at the target: shooting ticks count from 0. */
    public void startShoot(Vec3 target) {
        this.shootTarget = target;
        setShootingTicks(0);
        if (target != null) setBeamLength((float) m_20182_().m_82554_(target));
    }
}
