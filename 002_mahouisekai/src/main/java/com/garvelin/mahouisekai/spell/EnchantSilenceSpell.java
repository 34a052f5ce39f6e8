/*
 * Marks one entity picked by a ray trace within 16.0 with an IsekaiSilenced tick count in its
 * persistent data, along with sounds and a particle cloud. A pending echo flag on the caster is
 * consumed to lengthen that count and to trigger the echo visuals.
 */
package com.garvelin.mahouisekai.spell;

import com.garvelin.mahouisekai.util.MagicUtil;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

public class EnchantSilenceSpell implements ISpell {

    @Override
    public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        if (!isPressed) return false;

        // Activa el objetivo para impedir el lanzamiento de hechizos por 6 segundos
        LivingEntity target = MagicUtil.getRaytraceTarget(player, 16.0);
        // Without a target, the caster gets a message and the cast returns false.
        if (target != null) {
            int baseDuration = 120; // 6 segundos base
            int finalDuration = baseDuration;
            
            // The flag is removed as it is read, so only this cast is lengthened.
            if (player.getPersistentData().m_128441_("IsekaiPendingEchoSpell")) {
                player.getPersistentData().m_128473_("IsekaiPendingEchoSpell");
                // 120 + 60 = 180 ticks.
                finalDuration += baseDuration / 2; // 3 segundos extra (9s en total)
                MagicEchoSpell.triggerEchoVisuals(player);
                player.m_213846_(Component.m_237115_("message.mahouisekai.echo.silence_extended"));
            }

            // The count is stored on the target under IsekaiSilenced; this class only writes it.
            target.getPersistentData().m_128405_("IsekaiSilenced", finalDuration);

            level.m_5594_(null, target.m_20183_(), SoundEvents.f_11998_, SoundSource.PLAYERS, 1.5f, 1.0f);
            level.m_5594_(null, target.m_20183_(), SoundEvents.f_144242_, SoundSource.PLAYERS, 1.5f, 0.8f);

            // Nube de partículas arriba de la víctima
            level.m_8767_(ParticleTypes.f_123809_, target.m_20185_(), target.m_20186_() + 2.5, target.m_20189_(), 30, 0.5, 0.5, 0.5, 0.1);
            return true;
        } else {
            player.m_213846_(Component.m_237115_("message.mahouisekai.no_target"));
        }
        return false;
    }

    @Override public int getManaCost() { return 1300; }
    @Override public int getCooldownTicks() { return 900; } // 45 seg
    @Override public int getRequiredLevel() { return 65; }
    @Override public String getTranslationKey() { return "spell.mahouisekai.enchant_silence"; }
    @Override public String getIconItemPath() { return "minecraft:amethyst_shard"; }
    @Override
    public int getSpellWeight() { return 10; }
    @Override
    public boolean canEcho() { return true; }
    /**
     * Returns true because cast reads and clears IsekaiPendingEchoSpell itself.
     */
    @Override
    public boolean handlesOwnEcho() { return true; }
}
