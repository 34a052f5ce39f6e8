/*
 * Holds client copies of title chance weights and mana-per-level values, each with a revision
 * counter that every accept or clear bumps, so readers can notice a change by comparing counts.
 * Arrays are cloned on the way in and on the way out, so callers never share the stored array.
 */
package com.garvelin.mahouisekai.client.config;

import java.util.Arrays;

/**
 * Client-side copies of the title chances and mana-per-level settings.
 */
public final class ClientConfigState {
    private static double[] titleChances = new double[0];
    private static int[] manaPerLevel = new int[0];
    private static int revision;
    private static int manaRevision;

    private ClientConfigState() {
    }

    public static void acceptTitleChances(double[] weights) {
        // A null input stores an empty array rather than null.
        titleChances = weights == null ? new double[0] : weights.clone();
        revision++;
    }

    public static double[] getTitleChances() {
        return titleChances.clone();
    }

    public static int getRevision() {
        return revision;
    }

    public static void acceptManaPerLevel(int[] values) {
        manaPerLevel = values == null ? new int[0] : values.clone();
        manaRevision++;
    }

    public static int[] getManaPerLevel() {
        return manaPerLevel.clone();
    }

    public static int getManaRevision() {
        return manaRevision;
    }

    public static void clear() {
        Arrays.fill(titleChances, 0);
        titleChances = new double[0];
        Arrays.fill(manaPerLevel, 0);
        manaPerLevel = new int[0];
        revision++;
        manaRevision++;
    }
}
