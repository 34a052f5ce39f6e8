// Stand-in for Mahou Tsukai: MahouEntity (common base of MT's spell entities), written for the stand-in's entities.
package stepsword.mahoutsukai.entity;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A spell entity: knows its caster, carries colours, and may live a limited number of ticks. */
public abstract class MahouEntity extends Entity {
    protected UUID casterUUID;
    protected Entity caster;
    protected float[] color = {1.0F, 1.0F, 1.0F, 1.0F};
    /** Remaining ticks to live; negative = until removed. */
    protected int life = -1;

    protected MahouEntity(EntityType<?> type, Level level, Player caster) {
        super(type, level);
        m_20242_(true);
        if (caster != null) {
            this.caster = caster;
            this.casterUUID = caster.m_20148_();
            m_6034_(caster.m_20185_(), caster.m_20188_(), caster.m_20189_());
        }
    }

    public static <T extends Entity> EntityType<T> type(String name, float width, float height) {
        return EntityType.standinRegister(new EntityType<T>(new ResourceLocation("mahoutsukai", name), null, width, height, 0, 0));
    }

    public UUID getCasterUUID() {
        return casterUUID;
    }

    public void setCasterUUID(UUID uuid) {
        this.casterUUID = uuid;
        if (caster != null && !caster.m_20148_().equals(uuid)) caster = null;
    }

    public int getLife() {
        return life;
    }

    public void setLife(int life) {
        this.life = life;
    }

    protected void setColorArray(float... values) {
        this.color = values.clone();
    }

    /** Hits the first living entity (not the caster) touching this one; returns it or null. */
    protected LivingEntity findHit(double grow) {
        for (Entity e : m_9236_().m_6249_(this, m_20191_().m_82400_(grow), e -> e instanceof LivingEntity && e.m_6084_())) {
            if (casterUUID == null || !casterUUID.equals(e.m_20148_())) return (LivingEntity) e;
        }
        return null;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (life > 0 && --life == 0) m_146870_();
    }
}
