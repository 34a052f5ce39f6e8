// Stand-in for Mahou Tsukai: BeamProjectileEntity, written from the mod's calls.
package stepsword.mahoutsukai.entity.mahoujin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import stepsword.mahoutsukai.entity.MahouEntity;

/** A magic beam shot: once fired it flies by its motion and hurts the first thing it hits. */
public class BeamProjectileEntity extends MahouEntity {
    public static final EntityType<BeamProjectileEntity> TYPE = type("beam_projectile", 0.5F, 0.5F);

    public float damage = 6.0F;
    private boolean fired;

    public BeamProjectileEntity(Level level, Player caster) {
        super(TYPE, level, caster);
        life = 100;
    }

    public boolean getFired() {
        return fired;
    }

    public void setFired(boolean fired) {
        this.fired = fired;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!fired || !m_6084_() || m_9236_().m_5776_()) return;
        LivingEntity hit = findHit(0.3D);
        if (hit != null) {
            hit.m_6469_(m_269291_().m_269036_(this, caster), damage);
            m_146870_();
        }
    }
}
