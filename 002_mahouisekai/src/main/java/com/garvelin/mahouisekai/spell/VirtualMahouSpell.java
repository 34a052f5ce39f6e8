/*
 * Wraps a spell identified by a number and a name. The actual casting goes to
 * `VirtualMahouBridge.castVirtualMahou`, while switch tables here supply each id's mana cost,
 * cooldown, level requirement, weight and echo eligibility. On press, `cast` checks the level: the
 * `IsekaiMaxLevel` persistent value if present, else `f_36078_`. It also special-cases the reality
 * marble scroll and writes hold flags to persistent data unless this is a scroll cast. On release
 * those flags are cleared even if the bridge throws. Chargeable ids get their cooldown set after a
 * successful release.
 */
package com.garvelin.mahouisekai.spell;

import com.garvelin.mahouisekai.item.scroll.ScrollCastContext;
import com.garvelin.mahouisekai.util.MagicUtil;
import com.garvelin.mahouisekai.util.RealityMarbleReturnHandler;
import com.garvelin.mahouisekai.util.VirtualMahouBridge;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import stepsword.mahoutsukai.config.MTConfig;

public class VirtualMahouSpell implements ISpell {
    /**
     * Selects the row in every switch. Unknown ids fall to the defaults: cost 100, cooldown 0,
     * level 1.
     */
    private final int spellId;
    private final String virtualName;

    public VirtualMahouSpell(int spellId, String virtualName) {
        this.spellId = spellId;
        this.virtualName = virtualName;
    }

    @Override
    public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        // The level check runs only on press, so a release is never blocked by it.
        if (isPressed) {
            int playerLevel = player.getPersistentData().m_128441_("IsekaiMaxLevel") ? player.getPersistentData().m_128451_("IsekaiMaxLevel") : player.f_36078_;
            if (playerLevel < getRequiredLevel()) {
                player.m_5661_(Component.m_237110_("message.mahouisekai.low_level", getRequiredLevel()), true);
                return false;
            }
        }

        if (isPressed && virtualName.equals("scroll_reality_marble")) {
            // When the string from `m_9236_()` through `m_135815_()` contains "reality_marble", a
            // press calls `exitRealityMarble` and returns true without reaching the bridge.
            // Otherwise the entry point is captured before the bridge call.
            if (player.m_9236_().m_46472_().m_135782_().m_135815_().contains("reality_marble")) {
                CustomSpellHandler.exitRealityMarble(player);
                return true;
            } else {
                // Guarda el punto de entrada para poder volver
                RealityMarbleReturnHandler.captureEntryPoint(player);
            }
        }

        // Banderas del hechizo virtual mientras se mantiene pulsado
        if (isPressed && !ScrollCastContext.isScrollCast(player, spellId)) {
            player.getPersistentData().m_128379_("IsekaiVirtualHold", true);
            player.getPersistentData().m_128405_("IsekaiVirtualSpellId", spellId);
            player.getPersistentData().m_128359_("IsekaiVirtualItemName", virtualName);
        }

        boolean result;
        // The finally clears the three keys on release even when `castVirtualMahou` throws. Flags
        // set on press stay until a release.
        try {
            result = VirtualMahouBridge.castVirtualMahou(player, virtualName, isPressed, spellId, getManaCost());
        } finally {
            // Limpieza de banderas al soltar
            if (!isPressed) {
                player.getPersistentData().m_128473_("IsekaiVirtualHold");
                player.getPersistentData().m_128473_("IsekaiVirtualSpellId");
                player.getPersistentData().m_128473_("IsekaiVirtualItemName");
            }
        }

        // All five conditions must hold, so this method never sets a cooldown for non-chargeable
        // ids, on press, after a failed cast, or for scroll casts.
        if (!isPressed && result && isChargeable() && getCooldownTicks() > 0 && !ScrollCastContext.isScrollCast(player, spellId)) {
            MagicUtil.setCooldown(player, spellId, getCooldownTicks());
        }
        return result;
    }

    @Override
    public int getManaCost() {
        // Ids 51 to 60 mostly read their cost from `MTConfig`. 53 and 58 have no row and cost 100.
        return switch (spellId) {
            case 0 -> 50;
            case 1 -> 100;
            case 2 -> 200;
            case 3 -> 300;
            case 4 -> 400;
            case 5 -> 500;
            case 6 -> 600;
            case 7 -> 800;
            case 8 -> 1000;
            case 9 -> 3000;
            case 10 -> 5000;
            case 46 -> 500;
            case 47 -> 200;
            case 48 -> 600;
            case 49 -> 1000;
            case 50 -> 1500;
            case 51 -> MTConfig.DISPLACEMENT_BARRIER_MANA_COST;
            case 52 -> MTConfig.ALARM_BARRIER_MANA_COST;
            case 54 -> MTConfig.PROJECTILE_DISPLACEMENT_MANA_COST;
            case 55 -> MTConfig.INSIGHT_MANA_COST;
            case 56 -> MTConfig.STRENGTHENING_MANA_COST;
            case 57 -> MTConfig.REVERSION_EYES_MANA_COST;
            case 59 -> MTConfig.RETRIBUTION_MANA_PER_DIFFERENCE;
            case 60 -> MTConfig.SELECTIVE_DISPLACEMENT_MANA_COST;
            default -> 100;
        };
    }

    @Override
    public int getCooldownTicks() {
        // Los hechizos con duración configurada usan un cooldown igual al doble de su duración.
        return switch (spellId) {
            // Config-driven rows go through `effectCooldown`. The fixed rows are plain tick
            // counts, for example 1200 for ids 9 and 10.
            case 0 -> effectCooldown(MTConfig.FAY_SIGHT_TIME);
            case 1 -> 600;
            case 4, 46, 48 -> 200;
            case 5, 7 -> 200;
            case 9, 10 -> 1200;
            case 6 -> effectCooldown(MTConfig.CLAIRVOYANCE_TIME);
            case 8 -> effectCooldown(MTConfig.BLACK_FLAME_TIME);
            case 51 -> 1200;
            case 52 -> 600;
            case 54 -> 400;
            case 55 -> effectCooldown(MTConfig.INSIGHT_TIME);
            case 56 -> 1200;
            case 57 -> effectCooldown(MTConfig.REVERSION_EYES_TIME);
            case 59 -> 1800;
            case 60 -> effectCooldown(MTConfig.SELECTIVE_DISPLACEMENT_TIME);
            case 47 -> 40;
            case 49 -> effectCooldown(MTConfig.AUTHORITY_TIME);
            case 50 -> effectCooldown(MTConfig.MYSTIC_EYES_TIME);
            default -> 0;
        };
    }

    /**
     * Negative durations clamp to 0 before doubling: 300 becomes 600, and -5 becomes 0.
     */
    private static int effectCooldown(int effectDurationTicks) {
        return Math.max(0, effectDurationTicks) * 2;
    }

    public boolean isChargeable() {
        // Ids 1, 5, 7, 9 and 46 all have fixed positive cooldowns (600, 200, 200, 1200 and 200),
        // so a successful release of any of them always sets one.
        return spellId == 1 || spellId == 5 || spellId == 7 || spellId == 9 || spellId == 46;
    }

    @Override
    public int getRequiredLevel() {
        return switch (spellId) {
            case 0 -> 5;
            case 1 -> 45;
            case 2 -> 15;
            case 3 -> 20;
            case 4 -> 30;
            case 5 -> 40;
            case 6 -> 50;
            case 7 -> 60;
            case 8 -> 70;
            case 9 -> 80;
            case 10 -> 100;
            case 46 -> 50;
            case 47 -> 30;
            case 48 -> 50;
            case 49 -> 60;
            case 50 -> 70;
            case 51 -> 30;
            case 52 -> 15;
            case 54 -> 25;
            case 55 -> 30;
            case 56 -> 35;
            case 57 -> 65;
            case 59 -> 75;
            case 60 -> 55;
            default -> 1;
        };
    }

    @Override
    public int getSpellWeight() {
        // Id 1 is pinned at 15; its level of 45 would otherwise give 8. For other ids, level 80
        // (id 9) gives 25, level 65 (id 57) gives 15, level 20 (id 3) gives 8, and level 5 (id 0)
        // or an unknown id gives 2.
        if (spellId == 1) return 15;
        int lvl = getRequiredLevel();
        if (lvl >= 80) return 25;
        if (lvl >= 50) return 15;
        if (lvl >= 20) return 8;
        return 2;
    }

    @Override
    public boolean canEcho() {
        // Excludes ids 8, 9, 10, 48, 49 and 50 and the whole range 51 to 60. For example, id 7 can
        // echo, id 53 cannot, and an unknown id 61 can.
        return spellId != 8 && spellId != 9 && spellId != 10 && spellId != 48 && spellId != 49 && spellId != 50 && (spellId < 51 || spellId > 60);
    }

    @Override
    public boolean handlesOwnEcho() {
        return false;
    }

    @Override
    public String getTranslationKey() {
        // Both the key and the icon path reuse `virtualName`, so one name drives the text, the
        // icon and the reality marble check in `cast`.
        return "spell.mahouisekai." + virtualName;
    }

    @Override
    public String getIconItemPath() {
        return "mahoutsukai:" + virtualName;
    }
}
