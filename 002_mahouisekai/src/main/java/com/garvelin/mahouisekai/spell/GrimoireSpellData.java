/*
 * Maps numeric spell ids to the grimoire's school categories and builds per-spell description
 * keys, so a grimoire screen can filter spells by school. schoolsFor holds the whole id-to-school
 * table in one switch, belongsTo adds the ALL wildcard on top of it, and School supplies each
 * category's label key and icon item id. Nothing here keeps state; every lookup is recomputed from
 * the id.
 */
package com.garvelin.mahouisekai.spell;

import java.util.EnumSet;
import java.util.Set;

public final class GrimoireSpellData {
    /**
     * Each constant carries a translation key for its label and an item id string for its icon;
     * ALL and INTELLIGENCE share the same icon id. ALL is only a filter choice, because no branch
     * of schoolsFor puts it in a spell's set.
     */
    public enum School {
        ALL("ui.mahouisekai.grimoire.school.all", "mahoutsukai:powdered_quartz"),
        BOUNDARIES("ui.mahouisekai.grimoire.school.boundaries", "mahoutsukai:powdered_iron"),
        DISPLACEMENT("ui.mahouisekai.grimoire.school.displacement", "mahoutsukai:powdered_ender"),
        PROJECTION("ui.mahouisekai.grimoire.school.projection", "mahoutsukai:powdered_diamond"),
        EXCHANGE("ui.mahouisekai.grimoire.school.exchange", "mahoutsukai:powdered_emerald"),
        MYSTIC("ui.mahouisekai.grimoire.school.mystic", "mahoutsukai:powdered_gold"),
        INTELLIGENCE("ui.mahouisekai.grimoire.school.intelligence", "mahoutsukai:powdered_quartz"),
        MYSTIC_EYES("ui.mahouisekai.grimoire.school.mystic_eyes", "mahoutsukai:powdered_eye");

        private final String translationKey;
        private final String iconItem;

        School(String translationKey, String iconItem) {
            this.translationKey = translationKey;
            this.iconItem = iconItem;
        }

        public String translationKey() {
            return translationKey;
        }

        public String iconItem() {
            return iconItem;
        }
    }

    private GrimoireSpellData() {
    }

    /**
     * No range check is made, so id 7 gives ui.mahouisekai.grimoire.spell.7.desc and -1 gives
     * ui.mahouisekai.grimoire.spell.-1.desc.
     */
    public static String descriptionKey(int spellId) {
        return "ui.mahouisekai.grimoire.spell." + spellId + ".desc";
    }

    /**
     * Ids 0 through 60 each have an explicit arm, and any other id, negative or larger, falls to
     * the default and counts as INTELLIGENCE only. The order of schools within an arm does not
     * matter: 13 and 17 yield the same set, which iterates as DISPLACEMENT then MYSTIC_EYES
     * because EnumSet follows declaration order.
     */
    public static Set<School> schoolsFor(int spellId) {
        return switch (spellId) {
            case 0, 4, 6, 8, 50 -> schools(School.MYSTIC_EYES);
            case 1 -> schools(School.PROJECTION);
            case 2 -> schools(School.MYSTIC, School.BOUNDARIES);
            case 3 -> schools(School.BOUNDARIES);
            case 5, 7, 48, 49 -> schools(School.MYSTIC);
            case 9 -> schools(School.PROJECTION, School.MYSTIC);
            case 10, 46, 47 -> schools(School.PROJECTION);
            case 11, 12, 16 -> schools(School.DISPLACEMENT);
            case 13 -> schools(School.MYSTIC_EYES, School.DISPLACEMENT);
            case 14, 19 -> schools(School.PROJECTION);
            case 15, 45 -> schools(School.BOUNDARIES, School.DISPLACEMENT);
            case 17 -> schools(School.DISPLACEMENT, School.MYSTIC_EYES);
            case 18 -> schools(School.BOUNDARIES, School.PROJECTION);
            case 20 -> schools(School.BOUNDARIES, School.MYSTIC);
            case 21, 22 -> schools(School.MYSTIC);
            case 23 -> schools(School.MYSTIC_EYES, School.EXCHANGE);
            case 24 -> schools(School.PROJECTION, School.MYSTIC);
            case 25 -> schools(School.MYSTIC, School.EXCHANGE);
            case 26 -> schools(School.BOUNDARIES);
            case 27 -> schools(School.EXCHANGE, School.MYSTIC);
            case 28, 32, 39 -> schools(School.DISPLACEMENT, School.PROJECTION);
            case 29, 30, 34 -> schools(School.EXCHANGE);
            case 31 -> schools(School.PROJECTION, School.EXCHANGE);
            case 33 -> schools(School.MYSTIC, School.INTELLIGENCE);
            case 35, 44 -> schools(School.BOUNDARIES, School.EXCHANGE);
            case 36, 37 -> schools(School.BOUNDARIES, School.MYSTIC_EYES);
            case 38 -> schools(School.MYSTIC, School.MYSTIC_EYES);
            case 40 -> schools(School.INTELLIGENCE, School.MYSTIC);
            case 41 -> schools(School.MYSTIC_EYES, School.INTELLIGENCE);
            case 42 -> schools(School.INTELLIGENCE, School.EXCHANGE);
            case 43 -> schools(School.PROJECTION, School.MYSTIC);
            case 51 -> schools(School.BOUNDARIES, School.DISPLACEMENT);
            case 52 -> schools(School.BOUNDARIES);
            case 53 -> schools(School.PROJECTION, School.DISPLACEMENT);
            case 54 -> schools(School.DISPLACEMENT);
            case 55 -> schools(School.MYSTIC_EYES, School.INTELLIGENCE);
            case 56 -> schools(School.PROJECTION);
            case 57 -> schools(School.MYSTIC_EYES);
            case 58 -> schools(School.EXCHANGE, School.INTELLIGENCE);
            case 59 -> schools(School.EXCHANGE, School.MYSTIC);
            case 60 -> schools(School.DISPLACEMENT, School.MYSTIC_EYES);
            default -> schools(School.INTELLIGENCE);
        };
    }

    /**
     * ALL returns true for any id without touching the table; otherwise this is a plain membership
     * test, e.g. id 2 matches MYSTIC and BOUNDARIES but not EXCHANGE.
     */
    public static boolean belongsTo(int spellId, School filter) {
        return filter == School.ALL || schoolsFor(spellId).contains(filter);
    }

    /**
     * The required first school keeps the set from ever being empty, which EnumSet.of needs, and
     * repeated schools collapse into one entry. A fresh set is built on each call, so a caller
     * that changes the result does not affect later lookups.
     */
    private static Set<School> schools(School first, School... rest) {
        EnumSet<School> result = EnumSet.of(first);
        for (School school : rest) {
            result.add(school);
        }
        return result;
    }
}
