/*
 * Which table rows to take: all, filtered or selected, each with a label for getName and toString.
 */
package com.solleren.clusterfinder.data.enums;

public enum TableRowSubset {

   ALL("All"),
   FILTERED("Filtered"),
   SELECTED("Selected only");   
    private final String name;

    private TableRowSubset(String name) {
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
     * Matches the constant name, so "SELECTED" gives SELECTED, but "Selected only" or null gives
     * null.
     */
    public static TableRowSubset getSubsetByName(String name) {
        
        for (TableRowSubset subset : TableRowSubset.values()) {
            if (subset.name().equals(name)) {
                return subset;
            }
        }
        return null;
    }
}
