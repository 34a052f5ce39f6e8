// Stand-in for Minecraft 1.20.1: Projectile, written from the mod's calls.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Projectile extends Entity {
    @Nullable private UUID ownerUUID;
    @Nullable private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    /** setOwner */
    public void m_5602_(@Nullable Entity owner) {
        cachedOwner = owner;
        ownerUUID = owner == null ? null : owner.m_20148_();
    }

    /** getOwner */
    @Nullable public Entity m_19749_() {
        // Unlike Minecraft, a lost or removed owner is not looked up again by UUID.
        if (cachedOwner != null && !cachedOwner.m_213877_()) return cachedOwner;
        return null;
    }

    @Nullable public UUID standinOwnerId() { return ownerUUID; }
}
