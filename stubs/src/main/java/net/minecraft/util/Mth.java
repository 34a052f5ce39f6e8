// Stand-in for Minecraft 1.20.1: Mth, written from the mod's calls.
package net.minecraft.util;

/** Math helpers. */
public final class Mth {
    private Mth() {
    }

    /** sin */
    public static float m_14031_(float radians) {
        return (float) Math.sin(radians);
    }

    /** cos */
    public static float m_14089_(float radians) {
        return (float) Math.cos(radians);
    }

    /** abs */
    public static float m_14154_(float value) {
        return Math.abs(value);
    }

    /** floor to int */
    public static int m_14143_(float value) {
        return (int) Math.floor(value);
    }

    /** floor to int */
    public static int m_14107_(double value) {
        return (int) Math.floor(value);
    }

    /** ceil to int */
    public static int m_14167_(float value) {
        return (int) Math.ceil(value);
    }

    /** clamp int */
    public static int m_14045_(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /** clamp float */
    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    /** clamp double */
    public static double m_14008_(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    /** lerp float: a + delta * (b - a) */
    public static float m_14179_(float delta, float a, float b) {
        return a + delta * (b - a);
    }

    /** lerp double: a + delta * (b - a) */
    public static double m_14139_(double delta, double a, double b) {
        return a + delta * (b - a);
    }

    /** lerp int: a + floor(delta * (b - a)) */
    public static int m_269140_(float delta, int a, int b) {
        return a + (int) Math.floor(delta * (b - a));
    }

    /** hsvToRgb: hue, saturation, value in 0..1 to 0xRRGGBB. */
    public static int m_14169_(float hue, float saturation, float value) {
        int sector = (int) (hue * 6.0F) % 6;
        float f = hue * 6.0F - (float) Math.floor(hue * 6.0F);
        float p = value * (1.0F - saturation);
        float q = value * (1.0F - f * saturation);
        float t = value * (1.0F - (1.0F - f) * saturation);
        if (sector < 0) {
            sector += 6;
        }
        float r, g, b;
        switch (sector) {
            case 0 -> { r = value; g = t; b = p; }
            case 1 -> { r = q; g = value; b = p; }
            case 2 -> { r = p; g = value; b = t; }
            case 3 -> { r = p; g = q; b = value; }
            case 4 -> { r = t; g = p; b = value; }
            default -> { r = value; g = p; b = q; }
        }
        return m_14045_((int) (r * 255.0F), 0, 255) << 16 | m_14045_((int) (g * 255.0F), 0, 255) << 8
                | m_14045_((int) (b * 255.0F), 0, 255);
    }
}
