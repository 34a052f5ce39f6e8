// Stand-in for Minecraft 1.20.1: Mob, written from the mod's calls.
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

/**
 * A mob with the plain behaviour the mod relies on: a target it walks to and hits in melee
 * (attack damage attribute, once a second), look and move controls, and a no-AI switch.
 */
public class Mob extends LivingEntity {
    private final LookControl lookControl = new LookControl(this);
    private final PathNavigation navigation = new PathNavigation(this);
    @Nullable private LivingEntity target;
    private boolean noAi;
    private int attackCooldown;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        standinAddAttribute(Attributes.f_22281_, type == null ? 2.0D : type.standinBaseAttack());
    }

    @Nullable public LivingEntity m_5448_() { return target; }

    public void m_6710_(@Nullable LivingEntity target) {
        this.target = target;
        if (target == null) navigation.m_26573_();
    }

    public void m_21557_(boolean noAi) { this.noAi = noAi; }

    public boolean m_21525_() { return noAi; }

    public LookControl m_21563_() { return lookControl; }

    public PathNavigation m_21573_() { return navigation; }

    /** doHurtTarget: a melee hit for the attack damage attribute. */
    public boolean m_7327_(Entity target) {
        float damage = (float) m_21133_(Attributes.f_22281_);
        boolean hit = target.m_6469_(m_269291_().m_269333_(this), damage);
        if (hit) m_21335_(target);
        return hit;
    }

    @Override
    public void m_8119_() {
        if (!noAi && m_6084_()) {
            if (target != null && (!target.m_6084_() || target.m_9236_() != m_9236_())) target = null;
            if (attackCooldown > 0) attackCooldown--;
            if (target != null) {
                lookControl.m_24960_(target, 30.0F, 30.0F);
                if (navigation.m_26571_()) navigation.m_5624_(target, 1.0D);
                double reach = m_20205_() * 2.0F * m_20205_() * 2.0F + target.m_20205_();
                if (attackCooldown <= 0 && m_20280_(target) <= Math.max(reach, 4.0D) && m_21133_(Attributes.f_22281_) > 0) {
                    attackCooldown = 20;
                    m_7327_(target);
                }
            }
            navigation.m_7638_();
            lookControl.m_8128_();
        }
        super.m_8119_();
    }
}
