/*
 * Keeps the mana each level grants in four level brackets, loads the rates lazily from a JSON file
 * under the config directory, and turns a level into a total mana cap. The first synchronized read
 * fills the cached array through ensureLoaded. setManaPerLevel later replaces the array with
 * clamped input and writes the file back. calculateMaxMana walks the brackets in list order and
 * adds up the levels covered in each bracket times that bracket's rate.
 */
package com.garvelin.mahouisekai.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

public final class ManaProgressionConfig {
    public record Bracket(String id, String translationKey,
                          int minLevel, int maxLevel, int defaultManaPerLevel) {
    }

    /**
     * Brackets must stay in ascending order with no gaps. Index i of each rate array belongs to
     * BRACKETS.get(i), and the sum stops at the first bracket the level has not reached.
     */
    public static final List<Bracket> BRACKETS = List.of(
            new Bracket("levels_1_30", "screen.mahouisekai.mana.bracket_1_30", 1, 30, 150),
            new Bracket("levels_31_80", "screen.mahouisekai.mana.bracket_31_80", 31, 80, 80),
            new Bracket("levels_81_100", "screen.mahouisekai.mana.bracket_81_100", 81, 100, 40),
            new Bracket("levels_101_plus", "screen.mahouisekai.mana.bracket_101_plus", 101, Integer.MAX_VALUE, 10)
    );

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("mahouisekai").resolve("mana-progression.json");

    /**
     * Null until the first ensureLoaded, then always a sanitized array holding one clamped rate
     * per bracket.
     */
    private static int[] manaPerLevel;

    private ManaProgressionConfig() {
    }

    public static synchronized int[] getManaPerLevel() {
        ensureLoaded();
        // Returns a copy, so callers can change the cached rates only through setManaPerLevel.
        return manaPerLevel.clone();
    }

    /**
     * A null or wrongly sized array resets to the defaults. A failed save is only logged, and the
     * new rates still apply in memory.
     */
    public static synchronized void setManaPerLevel(int[] requested) {
        manaPerLevel = sanitize(requested);
        save();
    }

    public static synchronized int calculateMaxMana(int level) {
        ensureLoaded();
        return calculateMaxMana(level, manaPerLevel);
    }

    /**
     * Not synchronized, and works on any array it is given after the same clamping. With the
     * defaults, level 40 gives 30 * 150 + 10 * 80 = 5300, and level 100 gives 4500 + 4000 + 800 =
     * 9300.
     */
    public static int calculateMaxMana(int level, int[] rates) {
        if (level <= 0) return 0;
        int[] clean = sanitize(rates);
        long total = 0L;
        for (int i = 0; i < BRACKETS.size(); i++) {
            Bracket bracket = BRACKETS.get(i);
            if (level < bracket.minLevel()) break;
            int lastLevel = Math.min(level, bracket.maxLevel());
            // Counted in long so the open-ended last bracket, at up to 1,000,000 per level, cannot
            // wrap before the cap check below.
            long levelsInBracket = (long) lastLevel - bracket.minLevel() + 1L;
            total += levelsInBracket * clean[i];
            if (total >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        }
        return (int) total;
    }

    public static int[] defaults() {
        int[] values = new int[BRACKETS.size()];
        for (int i = 0; i < values.length; i++) values[i] = BRACKETS.get(i).defaultManaPerLevel();
        return values;
    }

    private static void ensureLoaded() {
        if (manaPerLevel != null) return;
        int[] loaded = defaults();
        boolean readFailed = false;
        if (Files.isRegularFile(FILE)) {
            try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
                JsonObject root = GSON.fromJson(reader, JsonObject.class);
                JsonObject values = root == null ? null : root.getAsJsonObject("mana_per_level");
                if (values != null) {
                    for (int i = 0; i < BRACKETS.size(); i++) {
                        JsonElement value = values.get(BRACKETS.get(i).id());
                        // Missing or non-primitive keys keep the bracket default. A value getAsInt
                        // cannot read throws, and entries read before it keep their file values.
                        if (value != null && value.isJsonPrimitive()) loaded[i] = value.getAsInt();
                    }
                }
            } catch (Exception exception) {
                LOGGER.warn("Could not read {}, using default mana progression", FILE, exception);
                readFailed = true;
            }
        }
        manaPerLevel = sanitize(loaded);
        // Writes the clamped values back and fills in any missing keys in the file, unless the
        // file could not be read, in which case it is left untouched.
        if (!readFailed) save();
    }

    private static int[] sanitize(int[] requested) {
        if (requested == null || requested.length != BRACKETS.size()) return defaults();
        int[] clean = new int[requested.length];
        for (int i = 0; i < requested.length; i++) {
            // Each rate is clamped into 0 to 1,000,000, so -5 becomes 0 and 2,000,000 becomes
            // 1,000,000.
            clean[i] = Math.max(0, Math.min(1_000_000, requested[i]));
        }
        return clean;
    }

    /**
     * Rewrites the whole file from the cached array and creates the folder if needed. It also runs
     * when no file exists yet, so the first load writes the defaults out.
     */
    private static void save() {
        try {
            Files.createDirectories(FILE.getParent());
            JsonObject values = new JsonObject();
            for (int i = 0; i < BRACKETS.size(); i++) values.addProperty(BRACKETS.get(i).id(), manaPerLevel[i]);
            JsonObject root = new JsonObject();
            root.addProperty("comment", "Mana granted per experience level in each bracket. Values must be non-negative.");
            root.add("mana_per_level", values);
            try (Writer writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
        } catch (IOException exception) {
            LOGGER.error("Could not save mana progression to {}", FILE, exception);
        }
    }
}
