/*
 * Keeps the percent chance of each of nine title tiers, each tied to a level range, and loads them
 * lazily from a JSON file in the config directory. It uses these chances to draw a starting talent
 * level. The array is rescaled to sum to 100 on load and whenever setChances replaces it, and the
 * rescaled values are written back to disk. rollTalentLevel picks a tier by walking cumulative
 * chances, then picks a level uniformly inside that tier's range.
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
import java.util.Random;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

public final class TitleChanceConfig {
    public record Tier(String id, String translationKey, int minLevel, int maxLevel, double defaultChance) {
    }

    /**
     * The list order is the order the roll walks, rarest first. The defaults add up to 0.1 + 0.4 +
     * 1.5 + 3 + 5 + 10 + 20 + 30 + 30 = 100.
     */
    public static final List<Tier> TIERS = List.of(
            new Tier("hero", "title.mahouisekai.hero", 81, 90, 0.1),
            new Tier("archmage", "title.mahouisekai.archmage", 71, 80, 0.4),
            new Tier("high_mage", "title.mahouisekai.high_mage", 61, 70, 1.5),
            new Tier("mage_master", "title.mahouisekai.mage_master", 51, 60, 3.0),
            new Tier("adept_mage", "title.mahouisekai.adept_mage", 41, 50, 5.0),
            new Tier("adventurer", "title.mahouisekai.adventurer", 31, 40, 10.0),
            new Tier("gifted", "title.mahouisekai.gifted", 21, 30, 20.0),
            new Tier("novice_mage", "title.mahouisekai.novice_mage", 11, 20, 30.0),
            new Tier("villager", "title.mahouisekai.villager", 0, 10, 30.0)
    );

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("mahouisekai").resolve("title-chances.json");

    /**
     * Null until the first ensureLoaded, then always one normalized percentage per tier, in TIERS
     * order.
     */
    private static double[] chances;

    private TitleChanceConfig() {
    }

    public static synchronized double[] getChances() {
        ensureLoaded();
        return chances.clone();
    }

    public static synchronized void setChances(double[] requested) {
        chances = normalize(requested);
        save();
    }

    public static synchronized int rollTalentLevel(Random random) {
        ensureLoaded();
        // The roll lies in [0, 100). With the defaults the running sums are 0.1, 0.5, 2, 5, 10,
        // 20, 40, 70 and 100, so a roll of 0.3 lands on archmage and a roll of 99.9 lands on
        // villager.
        double roll = random.nextDouble() * 100.0D;
        double cumulative = 0.0D;
        for (int i = 0; i < TIERS.size(); i++) {
            cumulative += chances[i];
            // The last tier is taken even when rounding leaves the sum slightly under 100, so
            // every roll finds a tier. A tier with chance 0 adds nothing to the sum and can only
            // be reached as that last fallback.
            if (roll < cumulative || i == TIERS.size() - 1) {
                Tier tier = TIERS.get(i);
                // A second draw from the same Random picks the level. Archmage yields 71 +
                // nextInt(10), that is 71 to 80, and villager yields 0 to 10.
                return tier.minLevel() + random.nextInt(tier.maxLevel() - tier.minLevel() + 1);
            }
        }
        return 0;
    }

    private static void ensureLoaded() {
        if (chances != null) return;
        double[] loaded = defaults();
        boolean readFailed = false;
        if (Files.isRegularFile(FILE)) {
            try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
                JsonObject root = GSON.fromJson(reader, JsonObject.class);
                JsonObject values = root == null ? null : root.getAsJsonObject("title_chances_percent");
                if (values != null) {
                    for (int i = 0; i < TIERS.size(); i++) {
                        JsonElement value = values.get(TIERS.get(i).id());
                        // getAsDouble failures are caught below. Entries read before the failing
                        // one keep their file values, and the rest stay default.
                        if (value != null && value.isJsonPrimitive()) loaded[i] = value.getAsDouble();
                    }
                }
            } catch (Exception exception) {
                LOGGER.warn("Could not read {}, using default title chances", FILE, exception);
                readFailed = true;
            }
        }
        chances = normalize(loaded);
        // Saves the rescaled percentages, so hand-edited values on disk are replaced by their
        // normalized form, unless the file could not be read, in which case it is left untouched.
        if (!readFailed) save();
    }

    private static double[] defaults() {
        double[] values = new double[TIERS.size()];
        for (int i = 0; i < values.length; i++) values[i] = TIERS.get(i).defaultChance();
        return values;
    }

    private static double[] normalize(double[] requested) {
        if (requested == null || requested.length != TIERS.size()) return defaults();
        double[] clean = new double[requested.length];
        double total = 0.0D;
        for (int i = 0; i < requested.length; i++) {
            double value = requested[i];
            // NaN, infinities and negative values all count as 0 before summing.
            clean[i] = Double.isFinite(value) && value >= 0.0D ? value : 0.0D;
            total += clean[i];
        }
        // An all-zero total cannot be scaled, so the defaults are used instead.
        if (total <= 0.0D) return defaults();
        // Scales the values to a total of 100. Inputs 1, 1 and 2, with every other tier 0, become
        // 25, 25 and 50.
        for (int i = 0; i < clean.length; i++) clean[i] = clean[i] * 100.0D / total;
        return clean;
    }

    private static void save() {
        try {
            Files.createDirectories(FILE.getParent());
            JsonObject values = new JsonObject();
            for (int i = 0; i < TIERS.size(); i++) values.addProperty(TIERS.get(i).id(), chances[i]);
            JsonObject root = new JsonObject();
            root.addProperty("comment", "Percent chances are normalized to a total of 100 on load/save.");
            root.add("title_chances_percent", values);
            try (Writer writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
        } catch (IOException exception) {
            LOGGER.error("Could not save title chances to {}", FILE, exception);
        }
    }
}
