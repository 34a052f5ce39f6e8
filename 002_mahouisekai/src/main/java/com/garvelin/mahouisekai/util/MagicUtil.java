/*
 * Server-side helpers for casting: messages gated by a per-player mute flag, level checks,
 * per-spell cooldown end times, mana costs and changes through the IMahou capability, and a
 * line-of-sight target search. Spending runs getEffectiveManaCost, which applies title and held
 * mystic code discounts, then modifyMahou, which may bypass, refuse with an overlay notice, drain
 * or add. applyManaProgressionChange shifts each online awakened player's maximum mana when the
 * progression rates change.
 */
package com.garvelin.mahouisekai.util;

import com.garvelin.mahouisekai.config.ManaProgressionConfig;
import com.garvelin.mahouisekai.network.PacketHandler;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import stepsword.mahoutsukai.capability.mahou.IMahou;
import stepsword.mahoutsukai.capability.mahou.PlayerManaManager;
import stepsword.mahoutsukai.util.Utils;

public class MagicUtil {

    /**
     * All three senders stay silent while IsekaiMessagesMuted is set. This one uses m_213846_,
     * while the others pass an overlay flag, which is always true for mana notices.
     */
    public static void sendMsg(ServerPlayer player, Component message) {
        if (!player.getPersistentData().m_128471_("IsekaiMessagesMuted")) {
            player.m_213846_(message);
        }
    }

    public static void sendMsg(ServerPlayer player, Component message, boolean isOverlay) {
        if (!player.getPersistentData().m_128471_("IsekaiMessagesMuted")) {
            player.m_5661_(message, isOverlay);
        }
    }

    public static void sendManaMsg(ServerPlayer player, Component message) {
        if (!player.getPersistentData().m_128471_("IsekaiMessagesMuted")) {
            player.m_5661_(message, true);
        }
    }

    /**
     * Verifies if the player meets the isekai level requirement for a magic or summon.
     */
    public static boolean hasRequiredLevel(ServerPlayer player, int requiredLevel) {
        // A stored IsekaiMaxLevel takes precedence over the player's own level field. A failing
        // check also tells the player the required level.
        int currentLvl = player.getPersistentData().m_128441_("IsekaiMaxLevel")
                ? player.getPersistentData().m_128451_("IsekaiMaxLevel")
                : player.f_36078_;
        if (currentLvl < requiredLevel) {
            sendMsg(player, Component.m_237110_("message.mahouisekai.low_level", new Object[]{requiredLevel}));
            return false;
        }
        return true;
    }

    /**
     * Verifies if the summon is currently on cooldown.
     */
    public static boolean isOnCooldown(ServerPlayer player, int spellId) {
        if (player.getPersistentData().m_128471_("IsekaiNoCooldown"))
            return false;
        long currentTime = player.m_9236_().m_46467_();
        // The value compared is the absolute end time written by setCooldown, not a remaining
        // duration.
        long cooldownEnd = player.getPersistentData().m_128454_("IsekaiSummonCooldown_" + spellId);
        return currentTime < cooldownEnd;
    }

    /**
     * Sets the cooldown for a specific summon in ticks.
     */
    public static void setCooldown(ServerPlayer player, int spellId, int ticks) {
        // Zero or negative durations leave any existing cooldown unchanged.
        if (ticks <= 0) return;
        if (TitleProgression.isAscended(player)) {
            // Each reduction rounds up and never goes below one tick, and the two stack. For
            // example, 100 ticks becomes 92 when ascended, then (92*90+99)/100 = 83 with a tier 2
            // mystic code in either hand.
            ticks = Math.max(1, (ticks * 92 + 99) / 100);
        }
        boolean mysticFirstOwned = MysticCodeReworkHandler.codeTier(player.m_21205_()) == 2
                || MysticCodeReworkHandler.codeTier(player.m_21206_()) == 2;
        if (mysticFirstOwned) {
            ticks = Math.max(1, (ticks * 90 + 99) / 100);
        }
        long currentTime = player.m_9236_().m_46467_();
        // Storage holds the end tick, while the packet carries the duration.
        player.getPersistentData().m_128356_("IsekaiSummonCooldown_" + spellId, currentTime + ticks);
        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new PacketHandler.SyncCooldownPacket(spellId, ticks));
    }

    private static IMahou getMahouCap(ServerPlayer player) {
        return Utils.getPlayerMahou(player);
    }

    /**
     * Attempts to spend mana and returns true if successful.
     */
    public static boolean consumeMana(ServerPlayer player, int exactManaCost) {
        // Charges the discounted cost. consumeRawMana skips the discount and turns negative costs
        // into zero, which modifyMahou accepts without change.
        return consumeRawMana(player, getEffectiveManaCost(player, exactManaCost));
    }

    public static boolean consumeRawMana(ServerPlayer player, int exactManaCost) {
        return modifyMahou(player, -Math.max(0, exactManaCost));
    }

    public static int getEffectiveManaCost(ServerPlayer player, int baseCost) {
        // Nonpositive costs, and players for whom m_7500_ holds, cost nothing.
        if (baseCost <= 0) return 0;
        if (player.m_7500_()) return 0;
        int discount = (TitleProgression.isNatural(player) ? 8 : 0)
                + mysticCodeManaDiscount(player);
        if (discount <= 0) return baseCost;
        // Discounts add up: 8 for the natural title plus 15 or 10 from a held code. Base 50 with
        // 23 off gives 50*77 = 3850, rounded up to 39. The result is at least 1, and the factor
        // never falls below 1 percent.
        long discounted = (long) baseCost * Math.max(1, 100 - discount);
        return (int) Math.max(1L, (discounted + 99L) / 100L);
    }

    private static int mysticCodeManaDiscount(ServerPlayer player) {
        String main = String.valueOf(ForgeRegistries.ITEMS.getKey(player.m_21205_().m_41720_()));
        String off = String.valueOf(ForgeRegistries.ITEMS.getKey(player.m_21206_().m_41720_()));
        // First sorcery is checked first, so holding both kinds gives 15, not 25.
        if (main.equals("mahoutsukai:mystic_code_first_sorcery") || off.equals("mahoutsukai:mystic_code_first_sorcery"))
            return 15;
        if (main.equals("mahoutsukai:mystic_code") || off.equals("mahoutsukai:mystic_code"))
            return 10;
        return 0;
    }

    public static void refundManaCost(ServerPlayer player, int baseCost) {
        // Refunds the discounted amount, which equals what consumeMana took only if the discount
        // is unchanged since the charge.
        modifyMahou(player, getEffectiveManaCost(player, baseCost));
    }

    public static int calculateMaxMana(int level) {
        return ManaProgressionConfig.calculateMaxMana(level);
    }

    public static void applyManaProgressionChange(MinecraftServer server, int[] oldRates, int[] newRates) {
        if (server == null) return;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (!player.getPersistentData().m_128471_("IsekaiAwakened")) continue;
            int level = player.getPersistentData().m_128441_("IsekaiMaxLevel")
                    ? player.getPersistentData().m_128451_("IsekaiMaxLevel")
                    : player.f_36078_;
            int oldProgression = ManaProgressionConfig.calculateMaxMana(level, oldRates);
            int newProgression = ManaProgressionConfig.calculateMaxMana(level, newRates);
            // Only the difference between the old and new curves at the player's level is applied,
            // so max mana gained elsewhere is kept. For example, curves giving 1000 and 1200 raise
            // a max of 5000 to 5200 and stored mana of 3000 to 3200.
            int delta = newProgression - oldProgression;
            int storedMana = getMahouMana(player);
            long adjustedMax = (long) getMaxMana(player) + delta;
            setMaxMana(player, (int) Math.max(0L, Math.min(Integer.MAX_VALUE, adjustedMax)));
            // The max is set first, so setMana clamps against the new max. A negative delta lowers
            // stored mana only through that clamp.
            setMana(player, delta > 0 ? saturatedAdd(storedMana, delta) : storedMana);
        }
    }

    private static int saturatedAdd(int value, int addition) {
        long result = (long) value + addition;
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, result));
    }

    public static void setMaxMana(ServerPlayer player, int newMax) {
        IMahou mahou = getMahouCap(player);
        if (mahou != null) {
            mahou.setMaxMana(newMax);
            PlayerManaManager.updateClientMahou(player, mahou);
        }
    }

    public static int getMaxMana(ServerPlayer player) {
        IMahou mahou = getMahouCap(player);
        // Without a capability, the max reads as 10000 and stored mana as 0.
        return mahou != null ? mahou.getMaxMana() : 10000;
    }

    public static boolean modifyMahou(ServerPlayer player, int amount) {
        // This bypass reports success without touching mana, for both costs and gains.
        if (player.m_7500_() || player.getPersistentData().m_128471_("IsekaiBypassMana")) {
            return true;
        }
        IMahou mahou = getMahouCap(player);
        if (mahou == null) {
            return false;
        }
        if (amount < 0) {
            int cost = Math.abs(amount);
            // Affordability uses PlayerManaManager.countMana rather than the capability's stored
            // value, and the drain also goes through PlayerManaManager.
            if (PlayerManaManager.countMana(player) < cost) {
                sendManaMsg(player, Component.m_237110_("message.mahouisekai.not_enough_mana", new Object[]{cost}));
                return false;
            }
            PlayerManaManager.drainMana(player, cost, false, false);
            return true;
        } else if (amount > 0) {
            // Gains are capped at the max. An amount of zero falls through to true with no change.
            int newMana = Math.min(mahou.getMaxMana(), mahou.getStoredMana() + amount);
            mahou.setStoredMana(newMana);
            PlayerManaManager.updateClientMahou(player, mahou);
            return true;
        }
        return true;
    }

    public static int getMahouMana(ServerPlayer player) {
        IMahou mahou = getMahouCap(player);
        return mahou != null ? mahou.getStoredMana() : 0;
    }

    public static void setMana(ServerPlayer player, int targetMana) {
        IMahou mahou = getMahouCap(player);
        if (mahou != null) {
            mahou.setStoredMana(Math.max(0, Math.min(mahou.getMaxMana(), targetMana)));
            PlayerManaManager.updateClientMahou(player, mahou);
        }
    }

    /**
     * Finds the nearest living entity along the player's line of sight, stopping at blocks.
     */
    public static LivingEntity getRaytraceTarget(ServerPlayer player, double range) {
        ServerLevel level = (ServerLevel) player.m_9236_();
        int scrollSpellId = player.getPersistentData().m_128451_("IsekaiScrollSpellId");
        // Scroll casts of the spell ids in usesNearSelection pick the entity nearest the cursor
        // instead of tracing a ray.
        if (player.getPersistentData().m_128471_("IsekaiCastFromScroll") && usesNearSelection(scrollSpellId)) {
            Entity selected = Utils.selectEntityNearCursor(player, range, level, e -> Utils.getPredicate(Utils.MAHOU_SELECTION.WEAPON, e, player), true);
            return selected instanceof LivingEntity living ? living : null;
        }
        Vec3 eyePos = player.m_146892_();
        Vec3 lookVec = player.m_20154_();
        Vec3 endPos = eyePos.m_82549_(lookVec.m_82490_(range));

        ClipContext context = new ClipContext(eyePos, endPos, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player);
        // The ray stops at the first block collider hit and ignores fluids, so entities behind a
        // wall are not reached.
        BlockHitResult blockHit = level.m_45547_(context);
        if (blockHit.m_6662_() != HitResult.Type.MISS) {
            endPos = blockHit.m_82450_();
        }

        // Candidates come from the player's box stretched along the ray and grown by 1. Each
        // living candidate's box, grown by 0.3, must meet the segment, and the hit point with the
        // smallest squared distance from the eyes wins. Null means nothing was hit.
        AABB aabb = player.m_20191_().m_82369_(endPos.m_82546_(eyePos)).m_82400_(1.0D);
        LivingEntity target = null;
        double minDistance = Double.MAX_VALUE;

        for (Entity e : level.m_45933_(player, aabb)) {
            if (e instanceof LivingEntity le) {
                Optional<Vec3> hit = le.m_20191_().m_82400_(0.3D).m_82371_(eyePos, endPos);
                if (hit.isPresent()) {
                    double dist = eyePos.m_82557_(hit.get());
                    if (dist < minDistance) {
                        minDistance = dist;
                        target = le;
                    }
                }
            }
        }

        return target;
    }

    private static boolean usesNearSelection(int spellId) {
        return spellId == 17 || spellId == 20 || spellId == 23 || spellId == 37 || spellId == 39
                || spellId == 45 || spellId == 53 || spellId == 59 || spellId == 60;
    }
}
