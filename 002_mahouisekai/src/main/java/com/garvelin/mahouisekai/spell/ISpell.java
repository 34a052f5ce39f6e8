/*
 * The contract every spell implements: cast runs the effect, and the getters supply cost,
 * cooldown, level gate and display data.
 */
package com.garvelin.mahouisekai.spell;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public interface ISpell {
    boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed);
    int getManaCost();
    int getCooldownTicks();
    int getRequiredLevel();
    String getTranslationKey();
    String getIconItemPath();
    int getSpellWeight();

    default boolean canEcho() {
        return true;
    }

    /**
     * True when cast consumes the pending echo flag itself.
     */
    default boolean handlesOwnEcho() {
        return false;
    }
}
