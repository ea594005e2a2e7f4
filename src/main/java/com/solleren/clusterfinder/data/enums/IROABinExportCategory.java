/*
 * Categories of bins to export, each with a label returned by both toString and getName, plus a
 * lookup from the label back to the constant.
 */
package com.solleren.clusterfinder.data.enums;

public enum IROABinExportCategory {
    IDENTIFIED_BINS("IROA, identified only"),
    IDENTIFIED_AND_POSSIBLE_BINS("IROA, identified/assigned formula"),
    MANUAL_BINS("IROA, manually edited only"),
    APPROVED_BINS("IROA, approved only"),
    ALL_BINS("IROA, all bins"),

    LTRS_IROA_BINS("IROA, LTRS bins"),
    LTRS_REFERENCE_IROA_BINS("IROA, LTRS reference bins"),
    IS_IROA_BINS("IROA, IS bins"),

    /**
     * Only these last three include C12 orphans.
     */
    ALL_BINS_AND_C12_ORPHANS("All IROA bins and C12 orphans"),
    C12_ORPHANS_ONLY("C12 orphans only"),
    C12_ORPHANS_APPROVED_ONLY("C12 orphans, approved only");

    private String name;

    private IROABinExportCategory(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }

    public String getName() {
        return name;
    }

    /**
     * Matches the full label exactly: "C12 orphans only" gives C12_ORPHANS_ONLY, while the
     * identifier "C12_ORPHANS_ONLY" or null gives null.
     */
    public static IROABinExportCategory getCategoryByName(String name) {
        for (IROABinExportCategory category : values()) {
            if (category.getName().equals(name)) {
                return category;
            }
        }
        return null;
    }

};
