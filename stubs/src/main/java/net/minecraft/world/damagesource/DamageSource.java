// Stand-in for Minecraft 1.20.1: DamageSource, written from the mod's calls.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final String msgId;
    @Nullable private final Entity causingEntity;
    @Nullable private final Entity directEntity;
    @Nullable private final Vec3 damageSourcePosition;

    public DamageSource(String msgId, @Nullable Entity directEntity, @Nullable Entity causingEntity,
                        @Nullable Vec3 position) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = position;
    }

    public DamageSource(String msgId, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this(msgId, directEntity, causingEntity, null);
    }

    public DamageSource(String msgId) { this(msgId, null, null, null); }

    /** The kind of damage ("magic", "mob", ...). */
    public String m_19385_() { return msgId; }

    /** getEntity: the entity that caused the damage. */
    @Nullable public Entity m_7639_() { return causingEntity; }

    /** getDirectEntity: the entity that hit (a projectile, or the attacker itself). */
    @Nullable public Entity m_7640_() { return directEntity; }

    /** getSourcePosition */
    @Nullable public Vec3 m_7270_() {
        if (damageSourcePosition != null) return damageSourcePosition;
        return directEntity != null ? directEntity.m_20182_() : null;
    }

    @Override
    public String toString() { return "DamageSource (" + msgId + ")"; }
}
