// Stand-in for Mahou Tsukai: CircleEntity (shared state of MT's floating circles), written for the stand-in's entities.
package stepsword.mahoutsukai.entity.mahoujin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import stepsword.mahoutsukai.entity.MahouEntity;

/** A floating, spinning magic circle: its roll turns by its rotation speed each tick. */
public abstract class CircleEntity extends MahouEntity {
    private float rotationYaw;
    private float rotationPitch;
    private float rotationRoll;
    private float rotationSpeed;
    private float circleSize = 1.0F;
    private float beamSize;
    private float distance;
    private int shootingTicks = -1;

    protected CircleEntity(EntityType<?> type, Level level, Player caster, float r, float g, float b, float a) {
        super(type, level, caster);
        setColor(r, g, b, a);
    }

    public void setColor(float r, float g, float b, float a) {
        setColorArray(r, g, b, a);
    }

    public float[] getColor() {
        return color.clone();
    }

    public float getRotationYaw() { return rotationYaw; }

    public void setRotationYaw(float value) { rotationYaw = value; }

    public float getRotationPitch() { return rotationPitch; }

    public void setRotationPitch(float value) { rotationPitch = value; }

    public float getRotationRoll() { return rotationRoll; }

    public void setRotationRoll(float value) { rotationRoll = value; }

    public float getRotationSpeed() { return rotationSpeed; }

    public void setRotationSpeed(float value) { rotationSpeed = value; }

    public float getCircleSize() { return circleSize; }

    public void setCircleSize(float value) { circleSize = value; }

    public float getBeamSize() { return beamSize; }

    public void setBeamSize(float value) { beamSize = value; }

    public float getDistance() { return distance; }

    public void setDistance(float value) { distance = value; }

    public int getShootingTicks() { return shootingTicks; }

    public void setShootingTicks(int value) { shootingTicks = value; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        rotationRoll = (rotationRoll + rotationSpeed) % 360.0F;
        if (shootingTicks >= 0) shootingTicks++;
    }
}
