package com.solleren.clusterfinder.utils;

import com.solleren.clusterfinder.main.config.SettingsClassMap;

import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.TreeMap;
import java.util.prefs.Preferences;

/**
 * Stateless utility for integrating peak areas from EIC Maps. Integrates
 * between a fraction of each peak's apex.
 * <p>
 * The integration limit is stored in {@link Preferences} using the
 * {@link SettingsClassMap#UNTARGETED_IROA} node with key
 * "Peak integration limits, fraction of apex height (0.00 - 1.00, 0 = whole peak)"
 * and default 0.20 (20% of apex height).
 */
public final class PeakIntegrator {

    /** Default fraction of apex height for integration bounds (20%). */
    public static final double DEFAULT_APEX_FRACTION = 0.20;

    /**
     * Throwing also blocks instantiation through reflection.
     */
    private PeakIntegrator() {
        throw new AssertionError("Utility class");
    }

    /**
     * Get the current apex fraction from preferences.
     *
     * @return the fraction (0.00 - 1.00)
     */
    public static double getApexFraction() {
        // Returns 0.20 when the key is absent. The stored value is not clamped to 0–1.
        return Preferences.userRoot()
                .node(SettingsClassMap.UNTARGETED_IROA.getName())
                .getDouble("Peak integration limits, fraction of apex height (0.00 - 1.00, 0 = whole peak)", DEFAULT_APEX_FRACTION);
    }

    /**
     * Find the integration bounds (start and end X-axis coordinates) for a peak.
     *
     * @param eic EIC Map keyed by X-axis value
     * @param apexX the X-axis coordinate of the apex
     * @param apexFraction fraction of apex height (0.00 - 1.00, 0 = whole peak)
     * @return int array [startX, endX] or null if the EIC is null/empty or apex not found
     */
    public static int[] findIntegrationBounds(Map<Integer, Double> eic, int apexX, double apexFraction) {
        if (eic == null || eic.isEmpty()) {
            return null;
        }
        // The copy gives key order whatever map type the caller passes.
        NavigableMap<Integer, Double> sorted = new TreeMap<>(eic);
        Double apexIntensity = sorted.get(apexX);
        // The apex must be an exact key of the EIC.
        if (apexIntensity == null) {
            return null;
        }

        // Whole peak mode
        if (apexFraction <= 0) {
            return new int[]{sorted.firstKey(), sorted.lastKey()};
        }

        // Example: apex 1000 and fraction 0.20 give a threshold of 200. A fraction above 1 puts
        // the threshold above the apex, so the bounds stay at apexX.
        double threshold = apexIntensity * apexFraction;

        // Walk outwards from the apex while the intensities stay strictly above the threshold
        int startX = apexX;
        // Nearest key first. The first null or value at or below the threshold ends the walk, and
        // that bin is left outside.
        for (Map.Entry<Integer, Double> e : sorted.headMap(apexX, false).descendingMap().entrySet()) {
            if (e.getValue() == null || e.getValue() <= threshold) break;
            startX = e.getKey();
        }
        int endX = apexX;
        for (Map.Entry<Integer, Double> e : sorted.tailMap(apexX, false).entrySet()) {
            if (e.getValue() == null || e.getValue() <= threshold) break;
            endX = e.getKey();
        }
        return new int[]{startX, endX};
    }

    /**
     * Integrate a peak by summing EIC intensities between the given
     * fraction of the apex height. Skips null intensities and excludes boundary bins
     * (only bins strictly above the threshold are summed).
     *
     * @param eic EIC Map keyed by X-axis value
     * @param apexX the X-axis coordinate of the apex
     * @param apexFraction fraction of apex height (0.00 - 1.00, 0 = whole peak)
     * @return the integrated area (sum), or 0.0 if EIC is null/empty or apex not found
     */
    public static double integratePeak(Map<Integer, Double> eic, int apexX, double apexFraction) {
        int[] bounds = findIntegrationBounds(eic, apexX, apexFraction);
        if (bounds == null) {
            return 0.0;
        }
        NavigableMap<Integer, Double> sorted = new TreeMap<>(eic);
        // Both ends are inclusive because the bounds are the last bins above the threshold.
        // Intensities are summed without weighting by X spacing.
        return sorted.subMap(bounds[0], true, bounds[1], true)
                .values().stream()
                .filter(Objects::nonNull)
                .mapToDouble(Double::doubleValue)
                .sum();
    }
}
