/*
 * Sources of suppression correction values, each with a short label for getName and toString, plus
 * NONE for no source and a lookup by constant name.
 */
package com.solleren.clusterfinder.data.enums;

// These are "in use" sources, which may be different from defined sources
public enum SuppressionCorrectionValueSource {

    CURRENT_EXPERIMENT_IS("Current IS"),
    EXTERNAL_IS("External IS"),
    LEAST_SUPPRESSED("Least-suppressed"),
    MOST_DILUTED_TQ("Most diluted TQ"),
    NONE("None");
    private final String name;

    private SuppressionCorrectionValueSource(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * The lookup ignores labels: "MOST_DILUTED_TQ" gives MOST_DILUTED_TQ, while "Most diluted TQ"
     * or null gives null. NONE is a real constant, distinct from this null result.
     */
    public static SuppressionCorrectionValueSource getSuppressionCorrectionValueSourceByName(String name) {

        for (SuppressionCorrectionValueSource source : SuppressionCorrectionValueSource.values()) {
            if (source.name().equals(name)) {
                return source;
            }
        }

        return null;
    }
}
