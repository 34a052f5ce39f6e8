/*
 * Keeps a hold-to-use barrier in front of the player that cancels frontal damage by paying mana
 * for it. cast adds a shield record on press. On release it removes the record and sets a cooldown
 * of 300 ticks if the shield was hit, or 40 if not. The tick handler redraws a curved particle
 * screen 2 blocks ahead of each owner. The hurt handler checks that a hit comes from the front,
 * then either charges 200 mana per damage point and cancels the hit, or, when mana runs short,
 * lets the hit through, removes the shield and sets a 1200-tick cooldown. All three share the
 * static map of shields keyed by player UUID.
 */
package com.garvelin.mahouisekai.spell;

import com.garvelin.mahouisekai.util.MagicUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mahouisekai")
public class ManaShieldSpell implements ISpell {

    private static final int MANA_PER_DAMAGE = 200; // 200 法力 = 1 点伤害

    /**
     * Per-player shield state; level is refreshed every tick to the owner's current level, and
     * tookDamage is set by the hurt handler and read on release to choose the cooldown.
     */
    private static class ActiveManaShield {
        ServerLevel level;
        UUID owner;
        boolean tookDamage = false;

        ActiveManaShield(ServerLevel level, UUID owner) {
            this.level = level;
            this.owner = owner;
        }
    }

    /**
     * A shield broken for lack of mana is already removed here, so the later release finds nothing
     * and sets no second cooldown or end message.
     */
    private static final Map<UUID, ActiveManaShield> ACTIVE_SHIELDS = new HashMap<>();

    @Override
    public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        if (isPressed) {
            // A repeated press while shielded does nothing, so the existing record and its
            // tookDamage flag are kept.
            if (!ACTIVE_SHIELDS.containsKey(player.m_20148_())) {
                ACTIVE_SHIELDS.put(player.m_20148_(), new ActiveManaShield(level, player.m_20148_()));
                MagicUtil.sendMsg(player, Component.m_237115_("message.mahouisekai.mana_shield_start"));
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1f, 2f);
            }
        } else {
            ActiveManaShield shield = ACTIVE_SHIELDS.remove(player.m_20148_());
            if (shield != null) {
                MagicUtil.sendMsg(player, Component.m_237115_("message.mahouisekai.mana_shield_end"));
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 1f, 2f);
                // Both cooldowns go to MagicUtil.setCooldown with 26 as its second argument, the
                // same call the mana-break path uses with 1200.
                int cd = shield.tookDamage ? 300 : 40;
                MagicUtil.setCooldown(player, 26, cd);
            }
        }
        // Returns true for both press and release.
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ACTIVE_SHIELDS.isEmpty()) return;

        for (ActiveManaShield shield : ACTIVE_SHIELDS.values()) {
            // The owner is found through the server's player list, so drawing follows the owner
            // across levels; owners who are offline or dead are skipped, but their shields stay in
            // the map.
            ServerPlayer player = shield.level.m_7654_().m_6846_().m_11259_(shield.owner);
            if (player == null || !player.m_6084_()) continue;
            shield.level = (ServerLevel) player.m_9236_();

            Vec3 look = player.m_20154_();
            Vec3 center = player.m_146892_().m_82549_(look.m_82490_(2.0));
            
            // 计算正交基向量
            Vec3 right = look.m_82537_(new Vec3(0, 1, 0)).m_82541_();
            // When the look points nearly straight up or down, its cross product with world up is
            // almost zero, so world Z is used instead to get a usable right vector; up is then
            // perpendicular to both right and look.
            if (right.m_82556_() < 1.0E-4) right = look.m_82537_(new Vec3(0, 0, 1)).m_82541_();
            Vec3 up = right.m_82537_(look).m_82541_();

            // 绘制魔法屏障弧面
            if (player.f_19797_ % 2 == 0) {
                // The grid runs from -1.5 to 1.5 in 0.3 steps on both axes, about 11 by 11 points.
                // It is drawn every 2 ticks, and the second particle type is added every 4 ticks.
                for (double x = -1.5; x <= 1.5; x += 0.3) {
                    for (double y = -1.5; y <= 1.5; y += 0.3) {
                        // Each point is pulled back toward the player by 0.15 times its squared
                        // distance from the centre. The centre stays 2 blocks out, while the
                        // corner (1.5, 1.5) is pulled back 4.5 * 0.15 = 0.675, so the edges curve
                        // toward the player.
                        Vec3 p = center.m_82549_(right.m_82490_(x)).m_82549_(up.m_82490_(y)).m_82546_(look.m_82490_((x*x+y*y) * 0.15));
                        shield.level.m_8767_(ParticleTypes.f_175827_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
                        if (player.f_19797_ % 4 == 0) {
                            shield.level.m_8767_(ParticleTypes.f_175830_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
                        }
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer defender)) return;
        if (!ACTIVE_SHIELDS.containsKey(defender.m_20148_())) return;

        // 检查是否正面受击
        Vec3 sourcePos = event.getSource().m_7270_();
        // Damage without a source position is never blocked and never marks the shield.
        if (sourcePos == null) return;

        Vec3 lookVec = defender.m_20154_();
        // The normalised direction from the defender's feet to the source, so its dot product with
        // the look vector below is the cosine of the angle between them.
        Vec3 toAttacker = sourcePos.m_82546_(defender.m_20182_()).m_82541_();
        
        // 点积 > 0 表示正面，阈值取 -0.2 给一点宽容度
        if (lookVec.m_82526_(toAttacker) > -0.2) {
            ActiveManaShield shield = ACTIVE_SHIELDS.get(defender.m_20148_());
            // Set for any frontal hit, including one that then breaks the shield; that is what
            // makes a release choose 300 ticks.
            shield.tookDamage = true;

            // The damage is multiplied by 200 and rounded to an int, with a floor of 1; a
            // 2.5-point hit costs 500 mana.
            int manaCost = Math.max(1, Mth.m_14167_(event.getAmount() * MANA_PER_DAMAGE));
            
            if (MagicUtil.consumeMana(defender, manaCost)) {
                // Cancelling stops the whole hit, so mana pays for all of it or none.
                event.setCanceled(true); // 完全免疫本次伤害
                
                // 受击特效
                ((ServerLevel)defender.m_9236_()).m_8767_(ParticleTypes.f_123808_, defender.m_20185_(), defender.m_20186_() + 1, defender.m_20189_(), 20, 0.5, 0.5, 0.5, 0.1);
                defender.m_9236_().m_5594_(null, defender.m_20183_(), SoundEvents.f_12346_, SoundSource.PLAYERS, 1.0f, 1.0f);

                // 击退攻击者
                Entity attacker = event.getSource().m_7639_();
                if (attacker instanceof LivingEntity livingAttacker) {
                    // Only living attackers are pushed: horizontally away from the defender at
                    // speed 1.2, with vertical motion set to a fixed 0.4.
                    Vec3 push = livingAttacker.m_20182_().m_82546_(defender.m_20182_()).m_82541_().m_82490_(1.2);
                    livingAttacker.m_20334_(push.f_82479_, 0.4, push.f_82481_);
                    livingAttacker.f_19864_ = true;
                }
            } else {
                // 法力不足：不取消事件，本次伤害正常生效
                event.setCanceled(false);
                
                // 主动关闭护盾
                ACTIVE_SHIELDS.remove(defender.m_20148_());
                
                // 破盾效果提示
                ((ServerLevel)defender.m_9236_()).m_8767_(ParticleTypes.f_123813_, defender.m_20185_(), defender.m_20186_() + 1, defender.m_20189_(), 2, 0,0,0, 0);
                defender.m_9236_().m_5594_(null, defender.m_20183_(), SoundEvents.f_11983_, SoundSource.PLAYERS, 1.0f, 0.5f);
                MagicUtil.sendManaMsg(defender, Component.m_237115_("message.mahouisekai.mana_shield_broken"));

                // 触发长 CD (60秒)
                MagicUtil.setCooldown(defender, 26, 1200);
            }
        }
    }

    /**
     * Lists 300 mana and no cooldown, because the cooldown depends on how the shield ends and is
     * set by this class itself.
     */
    @Override public int getManaCost() { return 300; }
    @Override public int getCooldownTicks() { return 0; }
    @Override public int getRequiredLevel() { return 35; }
    @Override public String getTranslationKey() { return "spell.mahouisekai.mana_shield"; }
    @Override public String getIconItemPath() { return "minecraft:shield"; }
    @Override public int getSpellWeight() { return 5; }
    @Override public boolean canEcho() { return false; }
}
