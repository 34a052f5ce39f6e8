// Stand-in for Mahou Tsukai: Bakuretsu (the Mystic Staff's big explosion), written from the mod's calls.
package stepsword.mahoutsukai.item.spells.mystic.MysticStaff;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * An explosion of the given size at (x, y, z): living things within size blocks take damage and a
 * push falling off with distance; the caster is pushed but not hurt. The push given to each player is
 * kept in knockback.
 */
public class Bakuretsu {
    public final int size;
    public final float x;
    public final float y;
    public final float z;
    public final float damage;
    public final Map<Player, Vec3> knockback = new HashMap<>();

    public Bakuretsu(int size, float x, float y, float z, float damage) {
        this.size = size;
        this.x = x;
        this.y = y;
        this.z = z;
        this.damage = damage;
    }

    public void explosionA(Level level, Player caster) {
        Vec3 centre = new Vec3(x, y, z);
        AABB area = new AABB(x - size, y - size, z - size, x + size, y + size, z + size);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area, Entity::m_6084_)) {
            Vec3 offset = target.m_20182_().m_82546_(centre);
            double distance = offset.m_82553_();
            if (distance > size) continue;
            double strength = 1.0D - distance / size;
            if (target != caster) {
                target.m_6469_(level.m_269111_().m_269036_(null, caster), (float) (damage * strength));
            }
            Vec3 push = (distance < 1.0E-4D ? new Vec3(0, 1, 0) : offset.m_82541_()).m_82490_(strength * 2.0D);
            target.m_20256_(target.m_20184_().m_82549_(push));
            target.f_19812_ = true;
            if (target instanceof Player player) knockback.put(player, push);
        }
    }
}
