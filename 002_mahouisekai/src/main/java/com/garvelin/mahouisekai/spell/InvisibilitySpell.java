/*
 * Grants the caster a timed effect and sends a SyncVeilBurstPacket about the caster. A pending
 * echo flag on the player is consumed here, and it lengthens this cast instead of being replayed.
 */
package com.garvelin.mahouisekai.spell;

import com.garvelin.mahouisekai.network.PacketHandler;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.network.PacketDistributor;

public class InvisibilitySpell implements ISpell {
    @Override
    public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        if (!isPressed) return false;
        int baseDuration = 200;
        // The duration is 200 ticks without an echo; an echo adds 200 / 2, giving 300.
        int finalDuration = baseDuration;
        if (player.getPersistentData().m_128441_("IsekaiPendingEchoSpell")) {
            // Removing the key before the effect is applied means one pending echo extends only
            // this cast.
            player.getPersistentData().m_128473_("IsekaiPendingEchoSpell");
            finalDuration += baseDuration / 2;
            MagicEchoSpell.triggerEchoVisuals(player);
            player.m_213846_(Component.m_237115_("message.mahouisekai.echo.invisibility_extended"));
        }
        player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, finalDuration, 0, false, false, true));
        // TRACKING_ENTITY_AND_SELF delivers the packet to the caster and to every client tracking
        // the caster.
        PacketHandler.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), new PacketHandler.SyncVeilBurstPacket(player.m_19879_(), player.m_217043_().m_188505_()));
        return true;
    }
    @Override public int getManaCost() { return 300; }
    @Override public int getCooldownTicks() { return 600; }
    @Override public int getRequiredLevel() { return 20; }
    @Override public String getTranslationKey() { return "spell.mahouisekai.invisibility"; }
    @Override public String getIconItemPath() { return "minecraft:phantom_membrane"; }
    @Override public int getSpellWeight() { return 5; }
    @Override public boolean canEcho() { return true; }
    @Override public boolean handlesOwnEcho() { return true; }
}
