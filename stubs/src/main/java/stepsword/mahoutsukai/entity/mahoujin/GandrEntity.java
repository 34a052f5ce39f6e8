// Stand-in for Mahou Tsukai: GandrEntity, written from the mod's calls.
package stepsword.mahoutsukai.entity.mahoujin;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import stepsword.mahoutsukai.entity.MahouEntity;

/** A curse bullet: held in front of the caster while charging, then flies and hurts what it hits. */
public class GandrEntity extends MahouEntity {
    public static final EntityType<GandrEntity> TYPE = type("gandr", 0.5F, 0.5F);

    public float damage = 4.0F;
    public List<MobEffectInstance> effects = new ArrayList<>();
    private boolean fired;
    private int flightTicks;

    public GandrEntity(Level level, Player caster, float r, float g, float b, float a, float r2, float g2, float b2) {
        super(TYPE, level, caster);
        setColor(r, g, b, a, r2, g2, b2);
    }

    public void setColor(float r, float g, float b, float a, float r2, float g2, float b2) {
        setColorArray(r, g, b, a, r2, g2, b2);
    }

    public float[] getColor() {
        return color.clone();
    }

    public boolean getFired() {
        return fired;
    }

    public void setFired(boolean fired) {
        this.fired = fired;
    }

    /** While not fired, sits one block in front of the player's eyes. */
    public void setLookPos(boolean clientSide, Player player, GandrEntity gandr) {
        if (gandr.fired || player == null) return;
        Vec3 at = player.m_146892_().m_82549_(player.m_20154_());
        gandr.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!fired || !m_6084_() || m_9236_().m_5776_()) return;
        LivingEntity hit = findHit(0.3D);
        if (hit != null) {
            hit.m_6469_(m_269291_().m_269036_(this, caster), damage);
            for (MobEffectInstance effect : effects) hit.m_7292_(effect);
            m_146870_();
        } else if (++flightTicks > 100) {
            m_146870_();
        }
    }
}
