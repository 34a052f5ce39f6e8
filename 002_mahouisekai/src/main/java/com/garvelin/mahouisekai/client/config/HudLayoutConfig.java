/*
 * Keeps each HUD element's place as fractions of the free screen space and turns them into pixel
 * positions with a 4-pixel margin on every side. Positions load lazily from a JSON file on first
 * access, starting from each element's defaults, and the file is rewritten right after loading.
 * setPixels changes memory only, so a caller that moves an element must call save to keep the
 * change.
 */
package com.garvelin.mahouisekai.client.config;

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
import java.util.EnumMap;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Stores normalized HUD anchors instead of raw coordinates. This keeps
 * proportions stable across resolutions and GUI scales.
 *
 * <p>Files before version 2 are ignored; files before version 3 carry no
 * automatic flag, so each element uses its default.</p>
 */
public final class HudLayoutConfig {
    /**
     * Written into each saved file and compared by the loader before it accepts elements and
     * automatic flags.
     */
    private static final int LAYOUT_VERSION = 3;

    /**
     * id is the key under elements in the JSON; a default fraction of 0 puts an element at the
     * left or top edge and 1 at the right or bottom.
     */
    public enum Element {
        TITLE("title", 0.0, 0.0, true),
        SPELL("spell", 0.0, 1.0, false),
        TIMERS("timers", 1.0, 1.0, false),
        HINTS("hints", 1.0, 1.0, false);

        final String id;
        final double defaultX;
        final double defaultY;
        final boolean automaticByDefault;

        Element(String id, double defaultX, double defaultY, boolean automaticByDefault) {
            this.id = id;
            this.defaultX = defaultX;
            this.defaultY = defaultY;
            this.automaticByDefault = automaticByDefault;
        }
    }

    private record Position(double x, double y, boolean automatic) {
    }

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FMLPaths.CONFIGDIR.get()
        .resolve("mahouisekai")
        .resolve("hud-layout.json");
    /**
     * Filled for every element by ensureLoaded or reset before any read, so get never returns null
     * here.
     */
    private static final Map<Element, Position> POSITIONS = new EnumMap<>(Element.class);

    private static boolean loaded;

    private HudLayoutConfig() {
    }

    /**
     * Example: a 320-wide screen and a 100-wide element leave 212 pixels, so x 0.5 gives 4 + 106 =
     * 110; when the element plus both margins fills the screen, available is 0 and the element
     * sits at 0 with no margin.
     */
    public static int getX(Element element, int screenWidth, int elementWidth) {
        ensureLoaded();
        int available = Math.max(0, screenWidth - elementWidth - 8);
        if (available == 0) return 0;
        return 4 + Mth.clamp((int) Math.round(POSITIONS.get(element).x * available), 0, available);
    }

    /**
     * Same mapping as getX, on the vertical axis.
     */
    public static int getY(Element element, int screenHeight, int elementHeight) {
        ensureLoaded();
        int available = Math.max(0, screenHeight - elementHeight - 8);
        if (available == 0) return 0;
        return 4 + Mth.clamp((int) Math.round(POSITIONS.get(element).y * available), 0, available);
    }

    /** True while the element has not been placed manually. */
    public static boolean isAutomatic(Element element) {
        ensureLoaded();
        return POSITIONS.get(element).automatic;
    }

    /**
     * Inverse of getX and getY: with the sizes above, x 110 gives (110 - 4) / 212 = 0.5; a floor
     * of 1 avoids division by zero, results are clamped to 0..1 and the element is marked as
     * placed by hand.
     */
    public static void setPixels(Element element, int x, int y, int screenWidth, int screenHeight, int elementWidth, int elementHeight) {
        ensureLoaded();
        int availableX = Math.max(1, screenWidth - elementWidth - 8);
        int availableY = Math.max(1, screenHeight - elementHeight - 8);
        POSITIONS.put(
            element,
            new Position(
                clamp01((double) (x - 4) / availableX),
                clamp01((double) (y - 4) / availableY),
                false)
        );
    }

    public static void reset() {
        POSITIONS.clear();
        for (Element element : Element.values()) {
            POSITIONS.put(element, new Position(element.defaultX, element.defaultY, element.automaticByDefault));
        }
        // loaded is set before save, so the file is not read back over the defaults.
        loaded = true;
        save();
    }

    /**
     * Each element is saved under its id with x, y and its automatic flag; an I/O failure is only
     * logged.
     */
    public static void save() {
        ensureLoaded();
        try {
            Files.createDirectories(FILE.getParent());
            JsonObject elements = new JsonObject();
            for (Element element : Element.values()) {
                Position position = POSITIONS.get(element);
                JsonObject value = new JsonObject();
                value.addProperty("x", position.x);
                value.addProperty("y", position.y);
                value.addProperty("automatic", position.automatic);
                elements.add(element.id, value);
            }

            JsonObject root = new JsonObject();
            root.addProperty("version", LAYOUT_VERSION);
            root.addProperty("comment", "Positions are normalized so HUD layouts survive resolution changes.");
            root.add("elements", elements);
            try (Writer writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
        } catch (IOException exception) {
            LOGGER.error("Could not save HUD layout to {}", FILE, exception);
        }
    }

    private static void ensureLoaded() {
        if (loaded) return;
        for (Element element : Element.values()) {
            POSITIONS.put(element, new Position(element.defaultX, element.defaultY, element.automaticByDefault));
        }
        if (Files.isRegularFile(FILE)) {
            try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
                JsonObject root = GSON.fromJson(reader, JsonObject.class);
                // A missing version counts as 0, so such a file is treated as too old and all
                // defaults remain.
                int version = root != null && root.has("version") ? root.get("version").getAsInt() : 0;
                JsonObject elements = version >= 2 && root != null ? root.getAsJsonObject("elements") : null;
                if (elements != null) {
                    for (Element element : Element.values()) {
                        JsonElement raw = elements.get(element.id);
                        // An element missing from the file, or not stored as an object, keeps its
                        // default.
                        if (raw != null && raw.isJsonObject()) {
                            JsonObject value = raw.getAsJsonObject();
                            double x = value.has("x") ? value.get("x").getAsDouble() : element.defaultX;
                            double y = value.has("y") ? value.get("y").getAsDouble() : element.defaultY;
                            boolean automatic = version >= 3 && value.has("automatic")
                                ? value.get("automatic").getAsBoolean()
                                : element.automaticByDefault;
                            // A missing x or y falls back to the default, and clamping pulls
                            // out-of-range values from the file into 0..1.
                            POSITIONS.put(element, new Position(clamp01(x), clamp01(y), automatic));
                        }
                    }
                }
            } catch (Exception exception) {
                // Elements read before the error keep their file values; the rest keep their
                // defaults.
                LOGGER.warn("Could not read {}, using default HUD positions", FILE, exception);
            }
        }
        loaded = true;
        // save runs after loaded is set, since it calls ensureLoaded itself; it rewrites the file
        // in the current version format.
        save();
    }

    private static double clamp01(double value) {
        // NaN or infinite values become 0, the left or top edge.
        if (!Double.isFinite(value)) return 0;
        return Math.max(0, Math.min(1, value));
    }

    private static final class Mth {
        private static int clamp(int value, int min, int max) {
            return Math.max(min, Math.min(max, value));
        }
    }
}
