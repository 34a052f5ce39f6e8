/*
 * Counts successful scroll casts of each spell in the player's persistent data, under the progress
 * compound keyed by the decimal spell id. When a spell's count reaches the threshold derived from
 * its weight, the progress entry is removed and the id joins the practiced-spells int array.
 * reconcileKnownSpells then merges that array into the awakened player's IsekaiSpells and syncs
 * through GrimoireManager. Unlocking must add the practiced id before reconciling, because the
 * merge reads the practiced array.
 */
package com.garvelin.mahouisekai.util;

import com.garvelin.mahouisekai.spell.ISpell;
import com.garvelin.mahouisekai.spell.SpellRegistry;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Tracks scroll-cast practice per spell and permanently adds a spell to the player's known spells once
 * enough successful casts have been made.
 */
public final class SpellPracticeManager {
    public static final String PRACTICE_PROGRESS_TAG = "IsekaiScrollPractice";
    public static final String PRACTICED_SPELLS_TAG = "IsekaiPracticedSpells";

    private SpellPracticeManager() {}

    /** Counts one successful scroll cast toward practicing the spell and unlocks it when the count is reached. */
    public static void recordSuccessfulScrollCast(ServerPlayer player, int spellId) {
        ISpell spell = SpellRegistry.getSpell(spellId);
        // Unregistered ids and already practiced spells return here, so counting stops for good
        // once a spell is unlocked.
        if (spell == null || isPracticed(player, spellId)) return;

        CompoundTag persistent = player.getPersistentData();
        CompoundTag practice = persistent.m_128469_(PRACTICE_PROGRESS_TAG);
        String spellKey = Integer.toString(spellId);
        int required = getRequiredCasts(spell);
        // The count is capped at required, so a stored count above a lowered requirement still
        // reaches the unlock branch; e.g. weight 4 gives 30, and a stored 29 becomes 30 and
        // unlocks.
        int casts = Math.min(required, practice.m_128451_(spellKey) + 1);
        practice.m_128405_(spellKey, casts);
        persistent.m_128365_(PRACTICE_PROGRESS_TAG, practice);

        if (casts < required) {
            // The progress text shows casts over required, e.g. 12 of 30.
            player.m_5661_(Component.m_237110_(
                    "message.mahouisekai.practice.progress",
                    Component.m_237115_(spell.getTranslationKey()), casts, required), true);
            return;
        }

        // The finished spell's counter is dropped so the progress compound keeps only spells still
        // in practice.
        practice.m_128473_(spellKey);
        persistent.m_128365_(PRACTICE_PROGRESS_TAG, practice);
        addPracticedSpell(player, spellId);
        GrimoireManager.awardAdvancement(player, "mahouisekai:silent_casting");
        reconcileKnownSpells(player);
        MagicUtil.sendMsg(player, Component.m_237110_(
                "message.mahouisekai.practice.unlocked", Component.m_237115_(spell.getTranslationKey())));
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12496_, SoundSource.PLAYERS, 1.0F, 1.1F);
    }

    /** Number of scroll casts needed, scaled by spell weight. */
    public static int getRequiredCasts(ISpell spell) {
        // Negative weights count as 0 and fall in the lowest tier; e.g. weight 9 needs 90 casts
        // and anything above 20 needs 200.
        int weight = Math.max(0, spell.getSpellWeight());
        if (weight <= 2) return 15;
        if (weight <= 5) return 30;
        if (weight <= 8) return 60;
        if (weight <= 10) return 90;
        if (weight <= 15) return 125;
        if (weight <= 20) return 150;
        return 200;
    }

    public static int[] getPracticedSpellIds(ServerPlayer player) {
        return player.getPersistentData().m_128465_(PRACTICED_SPELLS_TAG);
    }

    public static boolean isPracticed(ServerPlayer player, int spellId) {
        // Linear scan over the practiced array.
        for (int practicedId : getPracticedSpellIds(player)) {
            if (practicedId == spellId) return true;
        }
        return false;
    }

    /** Removes invalid IDs, de-duplicates, and returns a sorted array. */
    public static int[] mergePracticedSpells(ServerPlayer player, int[] baseSpells) {
        Set<Integer> merged = new LinkedHashSet<>();
        for (int spellId : baseSpells) {
            if (SpellRegistry.hasSpell(spellId)) merged.add(spellId);
        }
        for (int spellId : getPracticedSpellIds(player)) {
            if (SpellRegistry.hasSpell(spellId)) merged.add(spellId);
        }
        int[] result = merged.stream().mapToInt(Integer::intValue).toArray();
        return AwakeningManager.sortSpellIds(result);
    }

    /** Adds practiced spells missing from an awakened player's known spells. */
    public static void reconcileKnownSpells(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        // Players who are not awakened keep their practiced list untouched; it is merged on a
        // later call after they awaken.
        if (!persistent.m_128471_("IsekaiAwakened")) return;

        if (getPracticedSpellIds(player).length > 0) {
            GrimoireManager.awardAdvancement(player, "mahouisekai:silent_casting");
        }

        int[] current = persistent.m_128465_("IsekaiSpells");
        // Because the merge also drops unregistered ids from the current list, a write can happen
        // even with no new practiced spells.
        int[] merged = mergePracticedSpells(player, current);
        // Identical arrays skip both the write and the client sync.
        if (Arrays.equals(merged, current)) return;

        persistent.m_128385_("IsekaiSpells", merged);
        GrimoireManager.sync(player);
    }

    private static void addPracticedSpell(ServerPlayer player, int spellId) {
        // The practiced array is rebuilt in insertion order with duplicates removed; it is not
        // sorted.
        Set<Integer> practiced = new LinkedHashSet<>();
        for (int practicedId : getPracticedSpellIds(player)) practiced.add(practicedId);
        practiced.add(spellId);
        player.getPersistentData().m_128385_(PRACTICED_SPELLS_TAG,
                practiced.stream().mapToInt(Integer::intValue).toArray());
    }
}
