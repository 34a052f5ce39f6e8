/*
 * Brings a player's persistent data up to version 4. migrate reads the stored version, or infers
 * one from legacy keys, and runs the v4 backfill for older data. It then stamps the current
 * version and drops the IsekaiMigratedV3 marker. Untagged data with no isekai state counts as
 * current and is only stamped.
 */
package com.garvelin.mahouisekai.util;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerDataMigration {
    public static final String VERSION_TAG = "IsekaiDataVersion";
    public static final int CURRENT_VERSION = 4;

    private PlayerDataMigration() {
    }

    public static void migrate(ServerPlayer player) {
        var tag = player.getPersistentData();
        // Example: with no version tag but an IsekaiTitle key, this gives 3 and the backfill runs;
        // with neither, it gives 4 and the backfill is skipped.
        int version = tag.m_128441_(VERSION_TAG) ? tag.m_128451_(VERSION_TAG) : detectLegacyVersion(tag);
        if (version < CURRENT_VERSION) {
            migrateToV4(player, tag);
            tag.m_128405_(VERSION_TAG, CURRENT_VERSION);
            tag.m_128473_("IsekaiMigratedV3");
        } else if (!tag.m_128441_(VERSION_TAG)) {
            tag.m_128405_(VERSION_TAG, CURRENT_VERSION);
        }
    }

    // Untagged data that already holds isekai state predates versioning.
    private static int detectLegacyVersion(CompoundTag tag) {
        return tag.m_128471_("IsekaiAwakened") || tag.m_128441_("IsekaiTitle") || tag.m_128441_("IsekaiSpells") ? 3 : CURRENT_VERSION;
    }

    private static void migrateToV4(ServerPlayer player, CompoundTag tag) {
        if (!tag.m_128471_("IsekaiAwakened")) {
            return;
        }
        if (!tag.m_128441_("IsekaiMaxLevel")) {
            tag.m_128405_("IsekaiMaxLevel", Math.max(0, player.f_36078_));
        }
        int maxLevel = Math.max(0, tag.m_128451_("IsekaiMaxLevel"));
        if (!tag.m_128441_("IsekaiStartLevel")) {
            // The start level defaults to the max level, so a player with neither key recorded
            // gains zero levels and earns zero bonus spells.
            tag.m_128405_("IsekaiStartLevel", maxLevel);
        }
        if (!tag.m_128441_("IsekaiBonusSpellsEarned")) {
            int gained = Math.max(0, maxLevel - tag.m_128451_("IsekaiStartLevel"));
            // Count how many bonus spell thresholds the gained levels already cover.
            int earned = 0;
            while (AwakeningManager.getLevelsRequiredForBonusCount(earned + 1) <= gained) {
                earned++;
            }
            tag.m_128405_("IsekaiBonusSpellsEarned", earned);
        }
        TitleProgression.migrateLineage(player);
    }
}
