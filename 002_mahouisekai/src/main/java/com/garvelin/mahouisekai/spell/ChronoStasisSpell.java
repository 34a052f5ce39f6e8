/*
 * Starts a ten-second stasis on the caster by writing a tick countdown to the player's persistent
 * NBT. It plays a sound and shows particles. A pending Magic Echo extends the countdown, and the
 * cast clears that echo flag itself. CustomSpellHandler lowers the countdown each tick and uses it
 * up on a lethal hit.
 */
package com.garvelin.mahouisekai.spell;

import com.garvelin.mahouisekai.util.MagicUtil;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Return by Death (替死鬼/死亡回帰):
 * Upon casting, the caster is placed in stasis for a limited time.
 * If the caster would take lethal damage while it lasts, the damage is
 * negated and their health is restored to full.
 */
public class ChronoStasisSpell implements ISpell {

    @Override
    public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        // Only the key press casts. A release returns false.
        if (!isPressed)
            return false;

        int durationTicks = 200; // 10 seconds

        // Handle Echo
        if (player.getPersistentData().m_128441_("IsekaiPendingEchoSpell")) {
            // The flag is removed here so that the echo bonus applies to this single cast. It
            // pairs with handlesOwnEcho returning true.
            player.getPersistentData().m_128473_("IsekaiPendingEchoSpell");
            // With an echo, the countdown becomes 200 + 100 = 300 ticks, which is 15 seconds.
            durationTicks += 100; // add 5 seconds
            com.garvelin.mahouisekai.spell.MagicEchoSpell.triggerEchoVisuals(player);
            player.m_213846_(Component.m_237115_("message.mahouisekai.echo.chrono_stasis_extended"));
        }

        // The write overwrites any stasis still running, so recasting resets the timer to the new
        // length rather than adding to it.
        player.getPersistentData().m_128405_("IsekaiChronoStasis", durationTicks);
        MagicUtil.sendMsg(player, Component.m_237115_("message.mahouisekai.chrono_stasis_start"));

        // Passing a null player makes the sound audible to every nearby player, including the
        // caster.
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.5F, 0.8F);
        level.m_8767_(ParticleTypes.f_123767_,
                player.m_20185_(), player.m_20186_() + 1, player.m_20189_(),
                30, 0.5, 0.5, 0.5, 0.1);

        return true;
    }

    @Override
    public int getManaCost() {
        return 5000;
    }

    @Override
    public int getCooldownTicks() {
        return 12000; // 600 seconds (10 minutes)
    }

    @Override
    public int getRequiredLevel() {
        return 70;
    }

    @Override
    public String getTranslationKey() {
        return "spell.mahouisekai.chrono_stasis";
    }

    @Override
    public String getIconItemPath() {
        return "minecraft:totem_of_undying";
    }

    @Override
    public int getSpellWeight() {
        return 20;
    }

    @Override
    public boolean canEcho() {
        return true;
    }

    @Override
    public boolean handlesOwnEcho() {
        return true;
    }
}
