/*
 * Two import rules, append or replace, each carrying display text that toString returns.
 */
package com.solleren.clusterfinder.data.enums;

public enum LibraryImportRules {

    APPEND("Append new entries"),
    REPLACE("Replace existing entries");
    private String type;

    private LibraryImportRules(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return this.type;
    }

    /**
     * Matches the constant name, not the toString text, so "REPLACE" gives REPLACE while "Replace
     * existing entries" or null gives null.
     */
    public static LibraryImportRules getPlotTypeByName(String name) {

        for (LibraryImportRules rules : LibraryImportRules.values()) {
            if (rules.name().equals(name)) {
                return rules;
            }
        }
        return null;
    }
}
