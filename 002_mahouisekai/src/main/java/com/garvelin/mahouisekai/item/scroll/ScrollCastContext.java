/*
 * Marks a spell dispatch as coming from a scroll by writing a flag and the spell id into the
 * player's persistent data. It then runs SpellDispatcher and restores both keys in a finally
 * block, even if the dispatch throws. Spell code can call isScrollCast while the dispatch is in
 * progress. Outside execute, the keys hold whatever they held before.
 */
package com.garvelin.mahouisekai.item.scroll;

import com.garvelin.mahouisekai.spell.SpellDispatcher;
import com.garvelin.mahouisekai.util.SpellPracticeManager;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class ScrollCastContext {
    private static final String FROM_SCROLL_TAG = "IsekaiCastFromScroll";
    private static final String SCROLL_SPELL_ID_TAG = "IsekaiScrollSpellId";

    private ScrollCastContext() {
    }

    public static boolean isScrollCast(ServerPlayer player, int spellId) {
        CompoundTag data = player.getPersistentData();
        // True only when the flag is set and the stored id equals spellId, so a check made for a
        // different spell id returns false.
        return data.m_128471_(FROM_SCROLL_TAG) && data.m_128451_(SCROLL_SPELL_ID_TAG) == spellId;
    }

    static boolean execute(ServerPlayer player, int spellId, boolean isPressed) {
        return execute(player, spellId, isPressed, true);
    }

    static boolean execute(ServerPlayer player, int spellId, boolean isPressed, boolean completesPhysicalCast) {
        CompoundTag data = player.getPersistentData();
        // The prior values are saved so nested calls unwind correctly. Take an outer scroll cast
        // of spell 5 that wraps an inner one of spell 7: after the inner finally block, the outer
        // cast sees 5 again.
        boolean hadScrollFlag = data.m_128471_(FROM_SCROLL_TAG);
        boolean hadScrollSpellId = data.m_128441_(SCROLL_SPELL_ID_TAG);
        int previousScrollSpellId = data.m_128451_(SCROLL_SPELL_ID_TAG);

        data.m_128379_(FROM_SCROLL_TAG, true);
        data.m_128405_(SCROLL_SPELL_ID_TAG, spellId);
        try {
            boolean success = SpellDispatcher.executeSpell(player, spellId, isPressed);
            // Practice is recorded only for successful dispatches that finish a cast. The hold
            // scroll's press half passes false here.
            if (success && completesPhysicalCast) {
                SpellPracticeManager.recordSuccessfulScrollCast(player, spellId);
            }
            return success;
        } finally {
            if (hadScrollFlag) {
                data.m_128379_(FROM_SCROLL_TAG, true);
            } else {
                data.m_128473_(FROM_SCROLL_TAG);
            }
            if (hadScrollSpellId) {
                data.m_128405_(SCROLL_SPELL_ID_TAG, previousScrollSpellId);
            } else {
                data.m_128473_(SCROLL_SPELL_ID_TAG);
            }
        }
    }
}
