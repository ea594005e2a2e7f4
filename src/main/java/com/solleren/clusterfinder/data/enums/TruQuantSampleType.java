/*
 * TQ sample types, each with a label for getName and toString, plus fixed names for TQ factors and
 * a lookup by constant name.
 */
package com.solleren.clusterfinder.data.enums;

public enum TruQuantSampleType {

    LTRS("LTRS"),
    LTRS_MSMS("LTRS-MSMS"),
    IS_ONLY("IS only"),
    NO_IS("No IS"),
    DILUTION("Dilution"),
    ALIQUOT("Aliquot"),
    SAMPLE("Sample");
    private final String name;

    private TruQuantSampleType(String name) {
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
     * These three static methods return fixed text, the same on every call and independent of any
     * constant.
     */
    public static String getTqFactorName() {
        return "TQ sample type";
    }
    
    public static String getTqSampleGroupsFactorName() {
        return "TQ sample groups";
    }
    
    public static String getTqSampleGroupsFirstDilutionName() {
        return "First dilution";
    }

    /**
     * Uses the constant name, so "IS_ONLY" gives IS_ONLY, while the label "IS only", any unknown
     * name or null gives null.
     */
    public static TruQuantSampleType getTruQuantSampleTypeByName(String name) {

        for (TruQuantSampleType type : TruQuantSampleType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }

        return null;
    }
}
