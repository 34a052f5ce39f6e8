/*
 * Casts a displacement on an entity chosen near the cursor within 32 blocks. It clears the
 * displacement cooldown effect and applies the displacement effect for 20 ticks. It then calls
 * SelectiveDisplacementPacket's handler with that entity's id, while a persistent-data flag is set
 * for the call. The cast counts as a success only if the player ended up away from where they
 * started.
 */
package com.garvelin.mahouisekai.spell;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;

import stepsword.mahoutsukai.config.MTConfig;
import stepsword.mahoutsukai.networking.SelectiveDisplacementPacket;
import stepsword.mahoutsukai.potion.ModEffects;
import stepsword.mahoutsukai.util.Utils;

public final class SelectiveDisplacementSpell implements ISpell {
    @Override
    public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        if (!isPressed)
            return false;
        // Selection uses the weapon predicate from Utils; a null or self result goes to the
        // no-target message.
        Entity e = Utils.selectEntityNearCursor(player, 32D, level,
                (hit) -> Utils.getPredicate(Utils.MAHOU_SELECTION.WEAPON, hit, player), true);
        if (e != null && e != player) {
            player.m_21195_((MobEffect) ModEffects.SELECTIVE_DISPLACEMENT_COOLDOWN.get());
            player.m_7292_(new MobEffectInstance((MobEffect) ModEffects.SELECTIVE_DISPLACEMENT.get(), 20, 0, false, false));
            double ox = player.m_20185_();
            double oy = player.m_20186_();
            double oz = player.m_20189_();
            // The flag is set only for the handler call; the finally block clears it even if the
            // handler throws.
            player.getPersistentData().m_128379_("IsekaiVirtualSelectiveDisplacement", true);
            try {
                SelectiveDisplacementPacket.handleAbilitySelectiveDisplacement(player, e.m_19879_(), 0);
            } finally {
                player.getPersistentData().m_128473_("IsekaiVirtualSelectiveDisplacement");
            }
            // Squared distance above 0.01 means the player moved more than 0.1 blocks; otherwise
            // the cast reports failure.
            return player.m_20275_(ox, oy, oz) > 0.01D;
        }
        player.m_5661_(Component.m_237115_("message.mahouisekai.no_target"), true);
        return false;
    }

    @Override
    public int getManaCost() {
        return MTConfig.SELECTIVE_DISPLACEMENT_MANA_COST;
    }

    @Override
    public int getCooldownTicks() {
        // A negative config time clamps to 0 before doubling, so 100 gives 200 ticks and -5 gives
        // 0.
        return Math.max(0, MTConfig.SELECTIVE_DISPLACEMENT_TIME) * 2;
    }

    @Override
    public int getRequiredLevel() {
        return 55;
    }

    @Override
    public String getTranslationKey() {
        return "spell.mahouisekai.scroll_selective_displacement";
    }

    @Override
    public String getIconItemPath() {
        return "mahoutsukai:scroll_selective_displacement";
    }

    @Override
    public int getSpellWeight() {
        return 15;
    }

    @Override
    public boolean canEcho() {
        return false;
    }
}
