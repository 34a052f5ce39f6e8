// Stand-in for Mahou Tsukai: SpatialDisorientationStaff, written from the mod's calls.
package stepsword.mahoutsukai.item.spells.mystic.SpatialDisorientation;

import java.util.HashMap;
import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import stepsword.mahoutsukai.capability.mahou.PlayerManaManager;
import stepsword.mahoutsukai.config.MTConfig;
import stepsword.mahoutsukai.entity.mahoujin.SpatialDisorientationMahoujinEntity;
import stepsword.mahoutsukai.util.Utils;

/**
 * Held: a circle forms over the target (an entity, or a spot) and spins up; once it spins at 8 or
 * more it turns whatever is under it around. Costs mana every second it is held.
 */
public class SpatialDisorientationStaff extends Item {
    public static final HashMap<UUID, SpatialDisorientationStorage> staffs = new HashMap<>();

    public class SpatialDisorientationStorage {
        public Entity target;
        public Vec3 location;
        public boolean firstBounce;
        public SpatialDisorientationMahoujinEntity mahoujin;
    }

    public SpatialDisorientationStaff() {
        super(new Item.Properties().m_41487_(1));
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 72000;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        SpatialDisorientationStorage storage = new SpatialDisorientationStorage();
        Entity e = Utils.selectEntityNearCursor(player, MTConfig.GLOBAL_LOOK_RANGE, level,
                t -> Utils.getPredicate(Utils.MAHOU_SELECTION.WEAPON_NO_NEAR, t, player),
                Utils.nearAllowed(Utils.MAHOU_SELECTION.WEAPON_NO_NEAR));
        storage.target = e;
        storage.location = e == null ? player.m_19907_(MTConfig.GLOBAL_LOOK_RANGE, 0.0F, false).m_82450_() : null;
        storage.firstBounce = true;
        staffs.put(player.m_20148_(), storage);
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    @Override
    public void m_5929_(Level level, LivingEntity entity, ItemStack stack, int remaining) {
        if (level.m_5776_() || !(entity instanceof Player player)) return;
        SpatialDisorientationStorage storage = staffs.get(player.m_20148_());
        if (storage == null || (storage.target == null && storage.location == null)) return;
        int used = m_8105_(stack) - remaining;
        if (used % 20 == 0 && PlayerManaManager.drainMana(player, MTConfig.SPATIAL_DISORIENTATION_MANA_COST, false, false)
                < MTConfig.SPATIAL_DISORIENTATION_MANA_COST) {
            if (storage.mahoujin != null) storage.mahoujin.m_146870_();
            return;
        }
        Vec3 centre = storage.target != null ? storage.target.m_20182_() : storage.location;
        if (storage.mahoujin == null || !storage.mahoujin.m_6084_()) {
            storage.mahoujin = new SpatialDisorientationMahoujinEntity(level, player, 0.3F, 0.5F, 1.0F, 1.0F);
            storage.mahoujin.setCircleSize((float) MTConfig.SPATIAL_DISORIENTATION_AOE_RADIUS);
            level.m_7967_(storage.mahoujin);
        }
        storage.mahoujin.m_6034_(centre.f_82479_, centre.f_82480_ + 3.0D, centre.f_82481_);
        storage.mahoujin.setRotationSpeed(Math.min(20.0F, storage.mahoujin.getRotationSpeed() + 0.5F));
        float speed = storage.mahoujin.getRotationSpeed();
        if (speed < 8.0F) return;
        if (storage.target != null) {
            storage.target.m_146922_(storage.target.m_146908_() + speed);
        } else {
            double r = MTConfig.SPATIAL_DISORIENTATION_AOE_RADIUS;
            for (Entity e : level.m_6249_(player, new AABB(centre, centre).m_82400_(r), Entity::m_6084_)) {
                e.m_146922_(e.m_146908_() + speed);
            }
        }
        storage.firstBounce = false;
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int remaining) {
        if (level.m_5776_() || !(entity instanceof Player player)) return;
        SpatialDisorientationStorage storage = staffs.get(player.m_20148_());
        if (storage != null && storage.mahoujin != null) storage.mahoujin.m_146870_();
    }
}
