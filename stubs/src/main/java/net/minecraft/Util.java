// Stand-in for Minecraft 1.20.1: Util, written from the mod's calls.
package net.minecraft;

/** Misc helpers. */
public final class Util {
    private Util() {
    }

    /** getMillis: a monotonic clock in milliseconds. */
    public static long m_137550_() {
        return System.nanoTime() / 1_000_000L;
    }
}
