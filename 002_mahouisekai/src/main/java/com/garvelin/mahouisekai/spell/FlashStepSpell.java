/*
 * Overwrites the caster's motion with a scaled copy of the vector from m_20154_, then plays a
 * sound and a particle puff at their position; ISpell callers read the cost, cooldown and level
 * values.
 */
package com.garvelin.mahouisekai.spell;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

public class FlashStepSpell implements ISpell {
    @Override
    public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        // Only a press casts; a release returns false and does nothing.
        if (!isPressed) return false;
        
        Vec3 look = player.m_20154_();

        // Horizontal parts are scaled by 2.5 and vertical by 0.8 plus 0.2, so a level vector (0,
        // 0, 1) gives motion (0, 0.2, 2.5): a forward hop with a small lift.
        player.m_20334_(look.f_82479_ * 2.5, look.f_82480_ * 0.8 + 0.2, look.f_82481_ * 2.5);
        player.f_19864_ = true; 
        player.f_19789_ = 0.0F;

        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0f, 1.6f);
        level.m_8767_(ParticleTypes.f_123759_, player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_(), 15, 0.2, 0.2, 0.2, 0.05);

        return true;
    }

    @Override public int getManaCost() { return 200; } 
    @Override public int getCooldownTicks() { return 160; } 
    
    @Override public int getRequiredLevel() { return 5; } 
    @Override public String getTranslationKey() { return "spell.mahouisekai.flash_step"; }
    @Override public String getIconItemPath() { return "minecraft:feather"; }
    @Override public int getSpellWeight() { return 5; } 
}
