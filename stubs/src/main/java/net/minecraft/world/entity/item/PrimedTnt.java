// Stand-in for Minecraft 1.20.1: PrimedTnt, written from the mod's calls.
package net.minecraft.world.entity.item;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Lit TNT: counts its fuse down and explodes (power 4) at 0. */
public class PrimedTnt extends Entity {
    private int fuse = 80;
    @Nullable private LivingEntity owner;

    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) {
        super(type, level);
    }

    public PrimedTnt(Level level, double x, double y, double z, @Nullable LivingEntity owner) {
        this(EntityType.STANDIN_TNT, level);
        m_6034_(x, y, z);
        this.owner = owner;
    }

    @Nullable public LivingEntity m_19749_() { return owner; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Unlike Minecraft, this TNT never falls, drifts or hops when lit; only the fuse counts
        // down.
        if (--fuse <= 0) {
            m_146870_();
            if (!m_9236_().m_5776_()) {
                m_9236_().m_254849_(this, m_20185_(), m_20186_() + m_20206_() / 16.0D, m_20189_(), 4.0F,
                        Level.ExplosionInteraction.TNT);
            }
        }
    }
}
