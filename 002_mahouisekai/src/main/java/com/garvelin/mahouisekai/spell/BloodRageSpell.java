/*
 * Starts a blood rage: records the rage duration in the player's persistent data, halves their
 * maximum health through an attribute modifier, cuts current health down to the new maximum and
 * applies a mob effect for the same duration. A pending echo extends the duration by half.
 */
package com.garvelin.mahouisekai.spell;

import com.garvelin.mahouisekai.util.MagicUtil;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class BloodRageSpell implements ISpell {
    @Override
    public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        // A release does nothing and returns false.
        if (!isPressed) return false;
        
        int baseDuration = 400;
        int finalDuration = baseDuration;
        
        // Any pending echo entry, whatever spell it names, extends 400 ticks to 600 and is
        // removed.
        if (player.getPersistentData().m_128441_("IsekaiPendingEchoSpell")) {
            player.getPersistentData().m_128473_("IsekaiPendingEchoSpell");
            
            finalDuration += (baseDuration / 2);
            
            MagicEchoSpell.triggerEchoVisuals(player);
            player.m_213846_(Component.m_237115_("message.mahouisekai.echo.blood_rage_extended"));
        }
        
        player.getPersistentData().m_128405_("IsekaiBloodRage", finalDuration);
        
        // Halve max health while the rage lasts
        AttributeInstance maxHp = player.m_21051_(Attributes.f_22276_);
        // A fixed modifier id lets the check below find an existing penalty, so repeated casts do
        // not stack it.
        UUID modId = UUID.fromString("BBBB0000-0000-0000-0000-000000000001");
        if (maxHp != null && maxHp.m_22111_(modId) == null) {
            // MULTIPLY_TOTAL with -0.5 halves the final value, so a maximum of 20 becomes 10.
            maxHp.m_22118_(new AttributeModifier(modId, "BloodRagePenalty", -0.5, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        
        // Runs after the modifier is added, so any current health above the halved maximum is cut
        // down to it.
        if (player.m_21223_() > player.m_21233_()) {
            player.m_21153_(player.m_21233_());
        }
        
        // The effect lasts the same finalDuration, at amplifier 1, with all three flags false.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, finalDuration, 1, false, false, false));
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11894_, SoundSource.PLAYERS, 1.0F, 1.5F);
        MagicUtil.sendMsg(player, Component.m_237115_("message.mahouisekai.blood_rage_start"));
        return true;
    }

    @Override public int getManaCost() { return 2000; }
    @Override public int getCooldownTicks() { return 1200; }
    @Override public int getRequiredLevel() { return 65; } 
    @Override public String getTranslationKey() { return "spell.mahouisekai.blood_rage"; }
    @Override public String getIconItemPath() { return "minecraft:redstone"; } 
    
    @Override public int getSpellWeight() { return 15; }
    @Override public boolean canEcho() { return true; }
    @Override public boolean handlesOwnEcho() { return true; }
}
