/*
 * Maps nine title translation keys to ranks by array index, with a parallel array of each rank's
 * starting level. A player's rank is read from the IsekaiTitle string, while a separate
 * IsekaiTitleOrigin string marks the title as natural or ascended and migrateLineage fills it in
 * for awakened players who lack one. The Seal Craftsmanship requirement grows with the stored
 * ascension count.
 */
package com.garvelin.mahouisekai.util;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * Title ranks, their starting levels, title origin and the Seal Craftsmanship level requirement.
 */
public final class TitleProgression {
    public static final String ORIGIN_NATURAL = "natural";
    public static final String ORIGIN_ASCENDED = "ascended";
    public static final int NATURAL_MANA_DISCOUNT_PERCENT = 8;
    public static final int ASCENDED_COOLDOWN_DISCOUNT_PERCENT = 8;

    private static final String[] TITLE_KEYS = {
            "title.mahouisekai.villager", "title.mahouisekai.novice_mage",
            "title.mahouisekai.gifted", "title.mahouisekai.adventurer",
            "title.mahouisekai.adept_mage", "title.mahouisekai.mage_master",
            "title.mahouisekai.high_mage", "title.mahouisekai.archmage",
            "title.mahouisekai.hero"
    };
    /**
     * Same length as TITLE_KEYS; entry i is where rank i starts, e.g. level 35 falls in rank 3,
     * the adventurer title.
     */
    private static final int[] START_LEVELS = { 0, 11, 21, 31, 41, 51, 61, 71, 81 };

    private TitleProgression() {}

    /**
     * Unknown or missing titles resolve to rank 0, the same as the villager title.
     */
    public static int rankForTitle(String titleKey) {
        for (int index = 0; index < TITLE_KEYS.length; index++) {
            if (TITLE_KEYS[index].equals(titleKey)) return index;
        }
        return 0;
    }

    public static String titleForRank(int rank) {
        // Out-of-range ranks are clamped, so -1 gives the villager key and 20 gives the hero key.
        return TITLE_KEYS[Math.max(0, Math.min(TITLE_KEYS.length - 1, rank))];
    }

    public static int startLevelForRank(int rank) {
        return START_LEVELS[Math.max(0, Math.min(START_LEVELS.length - 1, rank))];
    }

    public static int rankForLevel(int level) {
        // Scans from the highest start level down; only a negative level reaches the fallback 0.
        for (int index = START_LEVELS.length - 1; index >= 0; index--) {
            if (level >= START_LEVELS[index]) return index;
        }
        return 0;
    }

    /**
     * Rank 8, the hero title, is the maximum.
     */
    public static boolean isMaximumRank(Player player) { return getRank(player) >= TITLE_KEYS.length - 1; }

    public static int getRank(Player player) {
        return rankForTitle(player.getPersistentData().m_128461_("IsekaiTitle"));
    }

    public static int requiredSealCraftLevel(Player player) {
        int completedTrials = Math.max(0, player.getPersistentData().m_128451_("IsekaiAscensions"));
        // E.g. 2 completed trials require level 70; a negative stored count is treated as 0,
        // giving 50.
        return 50 + completedTrials * 10;
    }

    /** Reads only the origin key, never IsekaiTitle. */
    public static boolean isAscended(Player player) {
        return ORIGIN_ASCENDED.equals(player.getPersistentData().m_128461_("IsekaiTitleOrigin"));
    }

    /** Absent or unknown origin counts as natural for awakened players. */
    public static boolean isNatural(Player player) {
        CompoundTag persistent = player.getPersistentData();
        return persistent.m_128471_("IsekaiAwakened") && !isAscended(player);
    }

    public static Component decoratePlayerName(Component username, String titleKey, boolean ascended) {
        // Ascended titles get the prefix component; otherwise an empty component keeps the
        // concatenation uniform.
        Component provenance = ascended ? Component.m_237115_("title_origin.mahouisekai.ascended_prefix")
                : Component.m_237119_();
        return Component.m_237119_()
                .m_7220_(provenance)
                .m_7220_(Component.m_237115_(titleKey))
                .m_130946_(" §r")
                .m_7220_(username.m_6881_());
    }

    /** Marks awakened players without a title origin as natural with no ascensions. */
    public static void migrateLineage(Player player) {
        CompoundTag persistent = player.getPersistentData();
        // Only awakened players with no origin key are touched; in that case any stored ascension
        // count is also reset to 0.
        if (persistent.m_128471_("IsekaiAwakened") && !persistent.m_128441_("IsekaiTitleOrigin")) {
            persistent.m_128359_("IsekaiTitleOrigin", ORIGIN_NATURAL);
            persistent.m_128405_("IsekaiAscensions", 0);
        }
    }
}
