/*
 * Weighs the items of a living entity hit by a 20-block raytrace and punishes it by that weight:
 * damage of 1.5 per weight unit plus two timed effects. A pending echo multiplies the weight by
 * 1.5 and raises the effect limits. The cast fails with no target or with zero weight.
 */
package com.garvelin.mahouisekai.spell;

import com.garvelin.mahouisekai.util.MagicUtil;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

public class GravityTaxSpell implements ISpell {
    @Override
    public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        if (!isPressed) return false;

        // With no target the cast returns false after a message, before any echo tag is touched.
        LivingEntity target = MagicUtil.getRaytraceTarget(player, 20.0);
        if (target == null) {
            player.m_213846_(Component.m_237115_("message.mahouisekai.no_target"));
            return false;
        }

        float weightStacks = 0;
        // Every non-empty stack from m_20158_ adds weight; empty stacks add nothing.
        Iterable<net.minecraft.world.item.ItemStack> items = target.m_20158_();
        
        for (net.minecraft.world.item.ItemStack itemStack : items) {
            if (itemStack.m_41619_()) continue;
            String itemID = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(itemStack.m_41720_()).toString();
            // Name checks run before the armor check, so an iron or golden chestplate counts 2.0
            // and only armor whose id lacks these words counts 5.0. For example, an iron sword, a
            // diamond chestplate and a shield total 2 + 5 + 0.5 = 7.5.
            if (itemID.contains("netherite") || itemID.contains("iron") || itemID.contains("gold") || itemID.contains("stone") || itemID.contains("ore")) {
                weightStacks += 2.0f; 
            } else if (itemStack.m_41720_() instanceof net.minecraft.world.item.ArmorItem) {
                weightStacks += 5.0f; 
            } else {
                weightStacks += 0.5f; 
            }
        }

        // With zero weight the cast fails and a pending echo stays for a later spell.
        if (weightStacks > 0) {
            boolean isEcho = false;
            if (player.getPersistentData().m_128441_("IsekaiPendingEchoSpell")) {
                player.getPersistentData().m_128473_("IsekaiPendingEchoSpell");
                isEcho = true;
                weightStacks *= 1.5f;
                MagicEchoSpell.triggerEchoVisuals(player);
                player.m_213846_(Component.m_237115_("message.mahouisekai.echo.gravity_tax_amplified"));
                
            }

            // Damage is the weight times 1.5: 7.5 gives 11.25, or 16.875 after an echo.
            target.m_6469_(level.m_269111_().m_269425_(), weightStacks * 1.5f);

            // The amplifier is weight/10, clamped to at least 2 and at most 4 (6 on echo): 7.5
            // gives 0, raised to 2, while 45 gives 4.
            int slowAmp = Math.min(isEcho ? 6 : 4, Math.max(2, (int)(weightStacks / 10)));
            // An echo deepens the negative amplifier from -5 to -8.
            int jumpPenalty = isEcho ? -8 : -5; 

            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 120, slowAmp));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 120, jumpPenalty));

            level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123765_, target.m_20185_(), target.m_20186_() + 2.5, target.m_20189_(), 30, 0.5, 0.5, 0.5, 0.1);
            level.m_5594_(null, target.m_20183_(), SoundEvents.f_11668_, SoundSource.PLAYERS, 1.5f, 0.5f);
            level.m_5594_(null, target.m_20183_(), SoundEvents.f_11993_, SoundSource.PLAYERS, 1.0f, 0.5f);

            MagicUtil.sendMsg(player, Component.m_237110_("message.mahouisekai.gravity_tax_applied", weightStacks));
            return true;
        }
        return false;
    }

    @Override public int getManaCost() { return 600; }
    @Override public int getCooldownTicks() { return 600; }
    @Override public int getRequiredLevel() { return 30; }
    @Override public String getTranslationKey() { return "spell.mahouisekai.gravity_tax"; }
    @Override public String getIconItemPath() { return "minecraft:anvil"; }
    @Override public int getSpellWeight() { return 10; }

    @Override public boolean canEcho() { return true; }
    @Override public boolean handlesOwnEcho() { return true; }
}
