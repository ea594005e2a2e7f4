/*
 * Two ways to pick the primary feature, automatic or as marked, each with a label returned by
 * getName and toString.
 */
package com.solleren.clusterfinder.data.enums;

public enum PrimaryFeatureSelectionType {

    AUTOMATIC("Automatic selection"),
    AS_MARKED("As marked (honor custom assignments)");
    private final String name;

    private PrimaryFeatureSelectionType(String name) {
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
     * Matches the constant name, not the label, so "AS_MARKED" gives AS_MARKED while "As marked
     * (honor custom assignments)" gives null.
     */
    public static PrimaryFeatureSelectionType getTypeByName(String name) {
        
        for (PrimaryFeatureSelectionType type : PrimaryFeatureSelectionType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        
        return null;
    }
}
