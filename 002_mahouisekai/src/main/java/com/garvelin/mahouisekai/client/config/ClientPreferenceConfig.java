/*
 * Keeps the client's display preferences in static fields backed by a JSON file under the Forge
 * config directory. Every getter and setter first calls ensureLoaded, which on first use applies
 * defaults, overlays any values found in the file and rewrites the file. Each setter clamps
 * numeric input to its range and saves the whole file at once, so after a change the file mirrors
 * memory.
 */
package com.garvelin.mahouisekai.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Stores the client's local visual and accessibility choices.
 */
public final class ClientPreferenceConfig {
    // Files written with an older version get the default grimoire scale.
    private static final int GRIMOIRE_SCALE_CONFIG_VERSION = 2;
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FMLPaths.CONFIGDIR.get()
        .resolve("mahouisekai")
        .resolve("client-settings.json");

    /**
     * Stays false until the first access, or until reset, which marks it true without reading the
     * file.
     */
    private static boolean loaded;

    private static boolean showTitle;
    private static boolean showSpellHud;
    private static boolean showTimers;
    private static boolean showControlHints;
    /**
     * Kept within 1 to 60 by both the setter and the loader.
     */
    private static int controlHintSeconds;
    /**
     * Kept within 0 to 200; 100 leaves particle counts unchanged.
     */
    private static int effectDensityPercent;
    private static boolean showDomainStars;
    private static boolean showTargetPreviews;
    private static boolean showSystemMessages;
    /**
     * Kept within 50 to 200 by the setter and the loader, with 150 as the default.
     */
    private static int grimoireScalePercent;

    private ClientPreferenceConfig() {
    }

    public static boolean showTitle() {
        ensureLoaded();
        return showTitle;
    }

    public static boolean showSpellHud() {
        ensureLoaded();
        return showSpellHud;
    }

    public static boolean showTimers() {
        ensureLoaded();
        return showTimers;
    }

    public static boolean showControlHints() {
        ensureLoaded();
        return showControlHints;
    }

    public static int controlHintSeconds() {
        ensureLoaded();
        return controlHintSeconds;
    }

    public static int effectDensityPercent() {
        ensureLoaded();
        return effectDensityPercent;
    }

    public static boolean showDomainStars() {
        ensureLoaded();
        return showDomainStars;
    }

    public static boolean showTargetPreviews() {
        ensureLoaded();
        return showTargetPreviews;
    }

    public static boolean showSystemMessages() {
        ensureLoaded();
        return showSystemMessages;
    }

    public static int grimoireScalePercent() {
        ensureLoaded();
        return grimoireScalePercent;
    }

    /**
     * Exposes the configured grimoire size as a factor, where 200 percent
     * maps to 1.0.
     */
    public static float grimoireScaleFactor() {
        ensureLoaded();
        // With the default 150 this gives 0.75, and the minimum of 50 gives 0.25.
        return grimoireScalePercent / 200f;
    }

    public static void setShowTitle(boolean value) {
        ensureLoaded();
        showTitle = value;
        save();
    }

    public static void setShowSpellHud(boolean value) {
        ensureLoaded();
        showSpellHud = value;
        save();
    }

    public static void setShowTimers(boolean value) {
        ensureLoaded();
        showTimers = value;
        save();
    }

    public static void setShowControlHints(boolean value) {
        ensureLoaded();
        showControlHints = value;
        save();
    }

    public static void setControlHintSeconds(int value) {
        ensureLoaded();
        // For example 0 is stored as 1 and 90 as 60.
        controlHintSeconds = clamp(value, 1, 60);
        save();
    }

    public static void setEffectDensityPercent(int value) {
        ensureLoaded();
        effectDensityPercent = clamp(value, 0, 200);
        save();
    }

    public static void setShowDomainStars(boolean value) {
        ensureLoaded();
        showDomainStars = value;
        save();
    }

    public static void setShowTargetPreviews(boolean value) {
        ensureLoaded();
        showTargetPreviews = value;
        save();
    }

    public static void setShowSystemMessages(boolean value) {
        ensureLoaded();
        showSystemMessages = value;
        save();
    }

    public static void setGrimoireScalePercent(int value) {
        ensureLoaded();
        int bounded = clamp(value, 50, 200);
        // Skips the disk write when the clamped value equals the current one; the other setters
        // save even when nothing changed.
        if (grimoireScalePercent == bounded) return;
        grimoireScalePercent = bounded;
        save();
    }

    public static int scaleParticleCount(int vanillaCount) {
        ensureLoaded();
        // Multiplies before dividing by 100 and rounds half up, so 7 particles at 50 percent
        // become 4 and any count at 0 percent becomes 0; the max keeps a negative input at 0.
        return Math.max(0, Math.round(vanillaCount * effectDensityPercent / 100f));
    }

    public static void reset() {
        applyDefaults();
        // loaded is set before save, so save's own ensureLoaded call does not read the file back
        // over the defaults.
        loaded = true;
        save();
    }

    /**
     * Writes every preference plus the grimoire scale version, so the next load trusts the stored
     * scale; an I/O failure is only logged and the values in memory stay as they are.
     */
    public static void save() {
        ensureLoaded();
        try {
            Files.createDirectories(FILE.getParent());
            JsonObject root = new JsonObject();
            root.addProperty("comment", "Local Mahou Isekai UI, accessibility and visual-performance settings.");
            root.addProperty("showTitle", showTitle);
            root.addProperty("showSpellHud", showSpellHud);
            root.addProperty("showTimers", showTimers);
            root.addProperty("showControlHints", showControlHints);
            root.addProperty("controlHintSeconds", controlHintSeconds);
            root.addProperty("effectDensityPercent", effectDensityPercent);
            root.addProperty("showDomainStars", showDomainStars);
            root.addProperty("showTargetPreviews", showTargetPreviews);
            root.addProperty("showSystemMessages", showSystemMessages);
            root.addProperty("grimoireScalePercent", grimoireScalePercent);
            root.addProperty("grimoireScaleConfigVersion", GRIMOIRE_SCALE_CONFIG_VERSION);
            try (Writer writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
        } catch (IOException exception) {
            LOGGER.error("Could not save client settings to {}", FILE, exception);
        }
    }

    private static void ensureLoaded() {
        if (loaded) return;
        // Defaults come first, so any key missing from the file keeps its default value.
        applyDefaults();
        if (Files.isRegularFile(FILE)) {
            try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
                // A null root, as from an empty file, leaves all defaults in place.
                JsonObject root = GSON.fromJson(reader, JsonObject.class);
                if (root != null) {
                    showTitle = getBoolean(root, "showTitle", showTitle);
                    showSpellHud = getBoolean(root, "showSpellHud", showSpellHud);
                    showTimers = getBoolean(root, "showTimers", showTimers);
                    showControlHints = getBoolean(root, "showControlHints", showControlHints);
                    controlHintSeconds = clamp(getInt(root, "controlHintSeconds", controlHintSeconds), 1, 60);
                    effectDensityPercent = clamp(getInt(root, "effectDensityPercent", effectDensityPercent), 0, 200);
                    showDomainStars = getBoolean(root, "showDomainStars", showDomainStars);
                    showTargetPreviews = getBoolean(root, "showTargetPreviews", showTargetPreviews);
                    showSystemMessages = getBoolean(root, "showSystemMessages", showSystemMessages);
                    // Files older than the current scale version fall back
                    // to the default 150 percent grimoire size.
                    int configVersion = getInt(root, "grimoireScaleConfigVersion", 0);
                    grimoireScalePercent = configVersion >= GRIMOIRE_SCALE_CONFIG_VERSION
                        ? clamp(getInt(root, "grimoireScalePercent", grimoireScalePercent), 50, 200)
                        : 150;
                }
            } catch (Exception exception) {
                // A parse error or a value that cannot be converted lands here; fields assigned
                // before the failing key keep their file values and the rest keep their defaults.
                LOGGER.warn("Could not read {}, using default client settings", FILE, exception);
            }
        }
        // loaded must be true before save, which calls ensureLoaded again and would otherwise
        // recurse; the save also writes back clamped values and adds any keys the file lacked.
        loaded = true;
        save();
    }

    private static void applyDefaults() {
        showTitle = true;
        showSpellHud = true;
        showTimers = true;
        showControlHints = true;
        controlHintSeconds = 8;
        effectDensityPercent = 100;
        showDomainStars = true;
        showTargetPreviews = true;
        showSystemMessages = true;
        grimoireScalePercent = 150;
    }

    private static boolean getBoolean(JsonObject root, String key, boolean fallback) {
        // Like getInt, a conversion error from Gson for an unsuitable value propagates to the
        // catch in ensureLoaded.
        return root.has(key) ? root.get(key).getAsBoolean() : fallback;
    }

    private static int getInt(JsonObject root, String key, int fallback) {
        return root.has(key) ? root.get(key).getAsInt() : fallback;
    }

    private static int clamp(int value, int min, int max) {
        // Returns min when value is below it and max when above it, otherwise value unchanged.
        return Math.max(min, Math.min(max, value));
    }
}
