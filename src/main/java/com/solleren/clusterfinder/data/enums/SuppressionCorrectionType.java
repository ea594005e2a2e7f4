/*
 * Ways to get suppression correction values, each with a label for getName and toString, plus a
 * lookup by constant name.
 */
package com.solleren.clusterfinder.data.enums;

public enum SuppressionCorrectionType {

    CURRENT_EXPERIMENT_IS_ONLY("Use current experiment IS-only data"),
    IMPORTED_IS_ONLY("Use imported IS-only data"),
    LEAST_SUPPRESSED("Use least-suppressed values from regular samples");
    private final String name;

    private SuppressionCorrectionType(String name) {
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
     * Matches the constant name exactly, so "IMPORTED_IS_ONLY" gives IMPORTED_IS_ONLY, while "Use
     * imported IS-only data" or null gives null.
     */
    public static SuppressionCorrectionType getSuppressionCorrectionTypeByName(String name) {

        for (SuppressionCorrectionType type : SuppressionCorrectionType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }

        return null;
    }
}
