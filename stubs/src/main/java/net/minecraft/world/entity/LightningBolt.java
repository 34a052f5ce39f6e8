// Stand-in for Minecraft 1.20.1: LightningBolt, written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * A bolt lives a few ticks. Unless visual only, on its first tick it hurts entities within 3 blocks
 * for 5 and sets them on fire for 8 seconds.
 */
public class LightningBolt extends Entity {
    private int life = 2;
    private boolean visualOnly;
    private boolean struck;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
        f_19794_ = true;
    }

    public void m_20874_(boolean visualOnly) { this.visualOnly = visualOnly; }

    public boolean standinVisualOnly() { return visualOnly; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!struck) {
            struck = true;
            if (!visualOnly && !m_9236_().m_5776_()) {
                AABB area = new AABB(m_20185_() - 3, m_20186_() - 3, m_20189_() - 3,
                        m_20185_() + 3, m_20186_() + 6 + 3, m_20189_() + 3);
                for (Entity e : m_9236_().m_6249_(this, area, Entity::m_6084_)) {
                    e.m_20254_(8);
                    e.m_6469_(new DamageSource("lightningBolt"), 5.0F);
                }
            }
        }
        if (--life < 0) m_146870_();
    }
}
