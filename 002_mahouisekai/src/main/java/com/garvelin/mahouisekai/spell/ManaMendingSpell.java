/*
 * Repairs one damaged item with the Mending enchantment for as long as the player holds the spell,
 * paying from mana on the server tick rather than at cast. cast only adds the player on press, or
 * removes them on release, in a static map of UUID to level. The end-of-tick handler looks each
 * player up and picks the main-hand item, or else the first qualifying armor piece. It lowers that
 * item's damage by 1 and keeps a progress counter in the player's persistent data, which charges
 * 100 mana each time it reaches 100. Players who are gone, dead or out of mana are dropped from
 * the map.
 */
package com.garvelin.mahouisekai.spell;

import com.garvelin.mahouisekai.util.MagicUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mahouisekai")
public class ManaMendingSpell implements ISpell {

    /**
     * Storing the level with the UUID lets the tick handler find the player in that level; a
     * player not found there is removed on the next tick.
     */
    private static final Map<UUID, ServerLevel> ACTIVE_MENDINGS = new HashMap<>();

    @Override
    public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        if (isPressed) {
            // 开启修复状态
            ACTIVE_MENDINGS.put(player.m_20148_(), level);
        } else {
            // 停止修复状态
            ACTIVE_MENDINGS.remove(player.m_20148_());
        }
        // Returns true for both press and release, since releasing is how the repair stops.
        return true;
    }
    
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ACTIVE_MENDINGS.isEmpty()) return;

        // 使用 Iterator 允许在循环中移除无效或法力不足的玩家
        Iterator<Map.Entry<UUID, ServerLevel>> it = ACTIVE_MENDINGS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, ServerLevel> entry = it.next();
            ServerPlayer player = (ServerPlayer) entry.getValue().m_46003_(entry.getKey());
            
            // 检查修复条件，如果玩家不在线或死亡则移除并跳过
            if (player == null || !player.m_6084_()) {
                it.remove();
                continue;
            }
            
            ServerLevel level = entry.getValue(); // 获取玩家所在的世界
            ItemStack repairTarget = ItemStack.f_41583_;
            ItemStack main = player.m_21205_();

            // 优先修复主手，其次按顺序寻找护甲
            if(canBeRepaired(main)) {
                repairTarget = main;
            } else {
                // Armor is scanned in the inventory list's order and the first qualifying piece
                // wins; only one item is repaired per tick.
                for (ItemStack armor : player.m_150109_().f_35975_) {
                    if (canBeRepaired(armor)) {
                        repairTarget = armor;
                        break;
                    }
                }
            }

            // 寻找可修复的物品，如果没有则跳过
            if (repairTarget.m_41619_()) {
                // Having nothing to repair neither ends the state nor adds progress; the player
                // stays in the map and only shows idle particles.
                if (player.f_19797_ % 10 == 0) { // 每半秒喷一次粒子
                    Vec3 chest = player.m_20182_().m_82520_(0, 1.2, 0).m_82549_(player.m_20154_().m_82490_(0.4));
                    level.m_8767_(ParticleTypes.f_123748_, chest.f_82479_, chest.f_82480_, chest.f_82481_, 2, 0.1, 0.1, 0.1, 0.0);
                }
                continue;
            }

            // --- 核心逻辑：每tick修复1点耐久，进度每累计满100点消耗100点法力 ---
            CompoundTag data = player.getPersistentData();
            String key = "IsekaiMendingPoints";
            // Kept in persistent data, so partial progress carries over between ticks and between
            // separate holds of the spell.
            int currentPoints = data.m_128451_(key);

            // At 5 points per tick the counter goes 0, 5, …, 95, then reaches 100 on the 20th
            // tick, charges and drops back to 0; so 100 mana pays for 20 points of durability.
            currentPoints += 5; // 每tick积累5点进度

            if (currentPoints >= 100) {
                // If mana cannot be paid, the player leaves the map before the counter is stored
                // or the item repaired. The counter therefore keeps its old value, for example 95,
                // and the next hold charges on its first tick.
                if (!MagicUtil.consumeMana(player, 100)) {
                    // 法力不足，关闭修复状态
                    it.remove();
                    continue; // 结束本次循环
                }
                
                // 消耗法力成功，减去100点进度
                currentPoints -= 100;
            }

            data.m_128405_(key, currentPoints);

            // 执行修复
            repairTarget.m_41721_(repairTarget.m_41773_() - 1);

            if (player.f_19797_ % 3 == 0) {
                // 修复音效：随修复进度从低音调上扬到高音调
                float pitch = 0.5F + (float)(repairTarget.m_41776_() - repairTarget.m_41773_()) / repairTarget.m_41776_() * 1.0F;
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_11871_, SoundSource.PLAYERS, 0.3f, pitch);
            }

            // 粒子效果：位置在物品旁
            Vec3 chest = player.m_20182_().m_82520_(0, 1.2, 0);
            // The particle spot is 0.5 blocks ahead of the chest point and 0.2 blocks sideways,
            // along the cross product of the look vector and world up.
            Vec3 itemPos = chest.m_82549_(player.m_20154_().m_82490_(0.5)).m_82549_(player.m_20154_().m_82537_(new Vec3(0, 1, 0)).m_82490_(0.2)); // 侧面一点
            level.m_8767_(ParticleTypes.f_123767_, itemPos.f_82479_, itemPos.f_82480_, itemPos.f_82481_, 2, 0.05, 0.05, 0.05, 0.01);
            level.m_8767_(ParticleTypes.f_123749_, itemPos.f_82479_, itemPos.f_82480_, itemPos.f_82481_, 1, 0.05, 0.05, 0.05, 0.01);
            level.m_8767_(ParticleTypes.f_175827_, itemPos.f_82479_, itemPos.f_82480_, itemPos.f_82481_, 1, 0.1, 0.1, 0.1, 0.0);
             // 粒子效果：修复完成时
            if (repairTarget.m_41768_() == false) {
                level.m_8767_(ParticleTypes.f_123747_, itemPos.f_82479_, itemPos.f_82480_, itemPos.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
                level.m_8767_(ParticleTypes.f_175829_, itemPos.f_82479_, itemPos.f_82480_, itemPos.f_82481_, 15, 0.2, 0.2, 0.2, 0.05);
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_11671_, SoundSource.PLAYERS, 0.7f, 2.0f);
            }
        }
    }
    
    // 辅助方法：判断物品是否可修复 (已损坏且有经验修补附魔)
    private static boolean canBeRepaired(ItemStack stack) {
        // An item qualifies only if it is damaged and its Mending level is above 0.
        return stack.m_41768_() && EnchantmentHelper.m_44843_(Enchantments.f_44962_, stack) > 0;
    }

    /**
     * Mana cost and cooldown are 0 because all charging happens per tick in onServerTick.
     */
    @Override public int getManaCost() { return 0; }
    @Override public int getCooldownTicks() { return 0; }
    @Override public int getRequiredLevel() { return 20; }
    @Override public String getTranslationKey() { return "spell.mahouisekai.mana_mending"; }
    @Override public String getIconItemPath() { return "minecraft:experience_bottle"; }
    @Override public int getSpellWeight() { return 5; }
    @Override public boolean canEcho() { return false; }
}
