// Stand-in for Mahou Tsukai: TreasuryProjectionGauntlet, written from the mod's calls.
package stepsword.mahoutsukai.item.spells.projection.TreasuryProjection;

import java.util.ArrayList;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import stepsword.mahoutsukai.capability.mahou.PlayerManaManager;
import stepsword.mahoutsukai.config.MTConfig;
import stepsword.mahoutsukai.entity.GateChainEntity;
import stepsword.mahoutsukai.entity.GateWeaponProjectileEntity;
import stepsword.mahoutsukai.util.Utils;

/**
 * Held: shoots the weapons the player carries out of gates behind them. Mode 0 shoots at the
 * target, 1 throws chains, 2 rains weapons from behind.
 */
public class TreasuryProjectionGauntlet extends Item {
    public TreasuryProjectionGauntlet() {
        super(new Item.Properties().m_41487_(1));
    }

    /** The weapons (swords and axes) in the player's inventory. */
    public ArrayList<ItemStack> getProjectables(Player player) {
        ArrayList<ItemStack> weapons = new ArrayList<>();
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_41619_()) continue;
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            if (id != null && (id.m_135815_().endsWith("_sword") || id.m_135815_().endsWith("_axe"))) weapons.add(stack);
        }
        return weapons;
    }

    /** How many of the stacks are real weapons rather than projections. */
    public static int countNonProjected(ArrayList<ItemStack> stacks) {
        int count = 0;
        for (ItemStack stack : stacks) {
            if (!stack.m_41784_().m_128471_("mahoutsukai_projected")) count++;
        }
        return count;
    }

    public int getMode(ItemStack stack) {
        return stack.m_41784_().m_128451_("treasury_mode");
    }

    public void setMode(ItemStack stack, int mode) {
        stack.m_41784_().m_128405_("treasury_mode", mode);
    }

    /** A spot two blocks behind and two above the player. */
    public Vec3 findSpotToCast(Level level, Player player) {
        Vec3 back = player.m_20154_().m_82490_(-2.0D);
        return player.m_20182_().m_82549_(new Vec3(back.f_82479_, 2.0D, back.f_82481_));
    }

    /** Shoots a copy of the weapon from the spot at the entity near the cursor (or along the look). */
    public static void shootWeaponAt(ItemStack weapon, Level level, Vec3 spot, Player player, RandomSource random, float speed) {
        Entity target = Utils.selectEntityNearCursor(player, MTConfig.GLOBAL_LOOK_RANGE, level,
                e -> Utils.getPredicate(Utils.MAHOU_SELECTION.WEAPON, e, player), true);
        Vec3 aim = target != null
                ? new Vec3(target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5D, target.m_20189_()).m_82546_(spot)
                : player.m_20154_();
        GateWeaponProjectileEntity projectile = new GateWeaponProjectileEntity(level, player, weapon.m_41777_());
        projectile.m_6034_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
        projectile.m_20256_(aim.m_82541_().m_82490_(speed));
        level.m_7967_(projectile);
    }

    /** Throws amount chains from around the player toward where they look. */
    public void chains(Player player, boolean fullBurst, int amount, int offset) {
        Level level = player.m_9236_();
        for (int i = 0; i < amount; i++) {
            double angle = Math.PI * 2 * (i + offset) / Math.max(1, amount);
            GateChainEntity chain = new GateChainEntity(level, player);
            chain.m_6034_(player.m_20185_() + Math.cos(angle) * 1.5D, player.m_20188_(), player.m_20189_() + Math.sin(angle) * 1.5D);
            chain.m_20256_(player.m_20154_().m_82490_(fullBurst ? 1.5D : 1.0D));
            level.m_7967_(chain);
        }
    }

    /** Shoots a copy of the weapon along the player's look from a random spot behind them. */
    public static void behindShoot(ItemStack weapon, Level level, Player player, RandomSource random, float speed) {
        Vec3 back = player.m_20154_().m_82490_(-2.0D);
        Vec3 spot = player.m_20182_().m_82549_(new Vec3(back.f_82479_ + (random.m_188501_() - 0.5D) * 4.0D,
                2.0D + random.m_188501_() * 2.0D, back.f_82481_ + (random.m_188501_() - 0.5D) * 4.0D));
        GateWeaponProjectileEntity projectile = new GateWeaponProjectileEntity(level, player, weapon.m_41777_());
        projectile.m_6034_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
        projectile.m_20256_(player.m_20154_().m_82490_(speed));
        level.m_7967_(projectile);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 72000;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    @Override
    public void m_5929_(Level level, LivingEntity entity, ItemStack stack, int remaining) {
        if (level.m_5776_() || !(entity instanceof Player player)) return;
        ArrayList<ItemStack> stored = getProjectables(player);
        if (stored.isEmpty()) return;
        int swords = countNonProjected(stored);
        float speed = (float) Math.max(MTConfig.TREASURY_PROJECTION_SPEED_MIN,
                MTConfig.TREASURY_PROJECTION_SPEED - MTConfig.TREASURY_PROJECTION_SPEED_INCREASE_PER_SWORD * swords);
        RandomSource random = player.m_217043_();
        int mode = getMode(stack);
        if (mode == 0) {
            int cooldown = Math.max(1, Math.max(MTConfig.TREASURY_PROJECTION_COOLDOWN_MIN,
                    MTConfig.TREASURY_PROJECTION_COOLDOWN - MTConfig.TREASURY_PROJECTION_COOLDOWN_INCREASE_PER_SWORD * swords));
            if (remaining % cooldown == 0 && pay(player, MTConfig.TREASURY_PROJECTION_GAUNTLET_MANA_COST)) {
                shootWeaponAt(stored.get(random.m_188503_(stored.size())), level, findSpotToCast(level, player), player,
                        random, speed);
            }
        } else if (mode == 1) {
            int cooldown = Math.max(1, MTConfig.TREASURY_PROJECTION_CHAINS_COOLDOWN);
            int amount = Math.max(1, MTConfig.TREASURY_PROJECTION_CHAINS_COUNT);
            if (remaining % cooldown == 0 && pay(player, MTConfig.TREASURY_PROJECTION_CHAINS_MANA_COST * amount)) {
                chains(player, true, amount, 0);
            }
        } else {
            int cooldown = Math.max(1, Math.max(MTConfig.TREASURY_PROJECTION_COOLDOWN_MIN,
                    MTConfig.TREASURY_PROJECTION_AOE_COOLDOWN - MTConfig.TREASURY_PROJECTION_COOLDOWN_INCREASE_PER_SWORD * swords));
            if (remaining % cooldown == 0 && pay(player, MTConfig.TREASURY_PROJECTION_AOE_MANA_COST)) {
                int spawns = Math.max(1, Math.min(MTConfig.TREASURY_PROJECTION_AOE_MAX_SPAWNS,
                        swords / Math.max(1, MTConfig.TREASURY_PROJECTION_AOE_SWORDS_PER_SPAWN)));
                for (int i = 0; i < spawns; i++) {
                    behindShoot(stored.get(random.m_188503_(stored.size())), level, player, random, speed);
                }
            }
        }
    }

    private static boolean pay(Player player, int cost) {
        return PlayerManaManager.drainMana(player, cost, false, false) == cost;
    }
}
