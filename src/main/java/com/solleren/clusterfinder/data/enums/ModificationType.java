/*
 * Modification categories, each with a display name that serves both toString and the reverse
 * lookup.
 */
package com.solleren.clusterfinder.data.enums;

public enum ModificationType {

    ADDUCT("Adduct"),
    COMPOSITE("Composite"),
    LOSS("Neutral loss"),
    REPEAT("Repeat"),
    EXCHANGE("Exchange"),
    STRUCTURAL("Structural"),
    UNKNOWN("Unknown"),
    ALL("All");
    private final String name;

    private ModificationType(String name) {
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
     * Looks up by display name, not constant name: "Neutral loss" gives LOSS, but "LOSS" gives
     * null. ALL is found by "All" like any other entry. A null or unknown name returns null.
     */
    public static ModificationType getModificationTypeByName(String name) {

        for (ModificationType type : ModificationType.values()) {
            if (type.getName().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
