// Stand-in for Minecraft 1.20.1: DamageSources, written from the mod's calls.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** The factory a level hands out through m_269111_(). Kinds are named after what the mod uses them for. */
public class DamageSources {
    private final DamageSource magic = new DamageSource("magic");
    private final DamageSource freeze = new DamageSource("freeze");

    public DamageSources() {}

    /** Plain magic damage with no entity (the spells' usual source). */
    public DamageSource m_269425_() { return magic; }

    /** Cold damage with no entity (used by the frost spell). */
    public DamageSource m_269109_() { return freeze; }

    /** Indirect magic: direct entity (may be null) and the entity responsible. */
    public DamageSource m_269036_(@Nullable Entity direct, @Nullable Entity causing) {
        return new DamageSource("indirectMagic", direct, causing);
    }

    /** A mob's melee hit. */
    public DamageSource m_269333_(LivingEntity mob) {
        return new DamageSource("mob", mob, mob);
    }
}
