// Stand-in for Mahou Tsukai: MysticStaff, written from the mod's calls.
package stepsword.mahoutsukai.item.spells.mystic.MysticStaff;

import java.util.ArrayList;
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

import stepsword.mahoutsukai.capability.mahou.IMahou;
import stepsword.mahoutsukai.capability.mahou.PlayerManaManager;
import stepsword.mahoutsukai.config.MTConfig;
import stepsword.mahoutsukai.entity.mahoujin.MysticStaffMahoujinEntity;
import stepsword.mahoutsukai.util.Utils;

/**
 * Held to grow a circle over the looked-at spot (AOE mode 0: one big circle; 1: a ring of small
 * circles; 2: a circle with a beam). Released once grown, it pays its cost and strikes the spot.
 */
public class MysticStaff extends Item {
    public static final HashMap<UUID, MysticStaffUserStorage> staffs = new HashMap<>();

    public class MysticStaffUserStorage {
        public boolean growthStopped;
        public ArrayList<MysticStaffMahoujinEntity> mahoujins;
        public Vec3 target;
        public ArrayList<Entity> aoeTargets;
        public int aoeSpawnIndex;
    }

    public MysticStaff() {
        super(new Item.Properties().m_41487_(1));
    }

    public int getAOEMode(ItemStack stack) {
        return stack.m_41784_().m_128451_("aoe_mode");
    }

    public void setAOEMode(ItemStack stack, int mode) {
        stack.m_41784_().m_128405_("aoe_mode", mode);
    }

    /** Damage of the big (or, when small, a quarter of it) explosion for this caster. */
    public static float getExplosionDamage(boolean small, IMahou caster) {
        double damage = MTConfig.MYSTIC_STAFF_DAMAGE
                + (caster == null ? 0 : caster.getMaxMana() * MTConfig.MYSTIC_STAFF_DAMAGE_SCALING);
        return (float) (small ? damage / 4.0D : damage);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 72000;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        staffs.put(player.m_20148_(), new MysticStaffUserStorage());
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    /** While held: fix the target, spawn the circles, grow them until the full size. */
    @Override
    public void m_5929_(Level level, LivingEntity entity, ItemStack stack, int remaining) {
        if (level.m_5776_() || !(entity instanceof Player player)) return;
        MysticStaffUserStorage storage = staffs.computeIfAbsent(player.m_20148_(), k -> new MysticStaffUserStorage());
        if (storage.target == null) {
            storage.target = player.m_19907_(MTConfig.GLOBAL_LOOK_RANGE, 0.0F, false).m_82450_();
        }
        int mode = getAOEMode(stack);
        if (storage.mahoujins == null) {
            storage.mahoujins = new ArrayList<>();
            int count = mode == 1 ? 6 : 1;
            for (int i = 0; i < count; i++) {
                MysticStaffMahoujinEntity circle = new MysticStaffMahoujinEntity(level, player, mode == 2,
                        0.9F, 0.3F, 0.1F, 1.0F);
                double angle = Math.PI * 2 * i / count;
                double radius = count == 1 ? 0 : 3;
                circle.m_6034_(storage.target.f_82479_ + Math.cos(angle) * radius,
                        storage.target.f_82480_ + MTConfig.MYSTIC_STAFF_BIG_SIZE / 2.0D + 2.0D,
                        storage.target.f_82481_ + Math.sin(angle) * radius);
                circle.setCircleSize(0.5F);
                level.m_7967_(circle);
                storage.mahoujins.add(circle);
            }
            if (mode == 1) {
                double r = MTConfig.MYSTIC_STAFF_BIG_SIZE;
                storage.aoeTargets = new ArrayList<>(level.m_6249_(player,
                        new AABB(storage.target, storage.target).m_82400_(r), e -> e instanceof LivingEntity && e.m_6084_()));
            }
        }
        float full = mode == 0 ? MTConfig.MYSTIC_STAFF_BIG_SIZE : MTConfig.MYSTIC_STAFF_BIG_SIZE / 3.0F;
        for (MysticStaffMahoujinEntity circle : storage.mahoujins) {
            circle.setRotationSpeed(Math.min(20.0F, circle.getRotationSpeed() + 0.5F));
            if (!storage.growthStopped) circle.setCircleSize(Math.min(full, circle.getCircleSize() + 0.25F));
            if (circle.hasBeam()) circle.setBeamLength((float) circle.m_20182_().m_82554_(storage.target));
        }
        if (!storage.growthStopped && storage.mahoujins.get(0).getCircleSize() >= full) storage.growthStopped = true;
    }

    /** On release: a grown staff pays and strikes; the circles go away either way. */
    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int remaining) {
        if (level.m_5776_() || !(entity instanceof Player player)) return;
        MysticStaffUserStorage storage = staffs.get(player.m_20148_());
        if (storage == null) return;
        if (storage.growthStopped && storage.target != null) {
            IMahou mahou = Utils.getPlayerMahou(player);
            int mode = getAOEMode(stack);
            int cost = MTConfig.MYSTIC_STAFF_BIG_MANA_COST + (int) (MTConfig.MYSTIC_STAFF_SCALING_MANA * mahou.getMaxMana());
            if (mode != 0) cost /= 4;
            if (PlayerManaManager.drainMana(player, cost, false, false) == cost) {
                Vec3 t = storage.target;
                int size = mode == 0 ? MTConfig.MYSTIC_STAFF_BIG_SIZE : Math.max(1, MTConfig.MYSTIC_STAFF_BIG_SIZE / 3);
                new Bakuretsu(size, (float) t.f_82479_, (float) t.f_82480_, (float) t.f_82481_,
                        getExplosionDamage(mode != 0, mahou)).explosionA(level, player);
            }
        }
        if (storage.mahoujins != null) {
            for (MysticStaffMahoujinEntity circle : storage.mahoujins) circle.m_146870_();
        }
    }
}
