/*
 * Opens the caster's ender chest storage as a chest menu, titled with the ender chest container
 * key, from anywhere on key press, then plays a sound and a particle burst at the player; it keeps
 * no state and registers no event handlers.
 */
package com.garvelin.mahouisekai.spell;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ChestMenu;

public class PocketDimensionSpell implements ISpell {
    @Override
    public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        // A release returns false without opening anything.
        if (!isPressed) return false;
        
        // 直接打开末影箱
        player.m_5893_(new SimpleMenuProvider(
            (id, inv, p) -> ChestMenu.m_39237_(id, inv, player.m_36327_()),
            Component.m_237115_("container.enderchest")
        ));
        // The sound and particles play at the caster's position right after the menu request.
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11889_, SoundSource.PLAYERS, 1f, 1.2f);
        level.m_8767_(ParticleTypes.f_123760_, player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), 30, 0.5, 0.5, 0.5, 0.1);
        return true;
    }

    /**
     * Costs 200 mana with no cooldown and needs level 10; it cannot echo.
     */
    @Override public int getManaCost() { return 200; }
    @Override public int getCooldownTicks() { return 0; }
    @Override public int getRequiredLevel() { return 10; }
    @Override public String getTranslationKey() { return "spell.mahouisekai.pocket_dimension"; }
    @Override public String getIconItemPath() { return "minecraft:ender_chest"; }
    @Override public int getSpellWeight() { return 11; }
    @Override public boolean canEcho() { return false; }
}
