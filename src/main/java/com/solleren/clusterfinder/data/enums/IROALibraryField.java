/*
 * Lists the columns of an IROA library table, each tied to its header text; getFieldByName turns a
 * header back into its constant, and toString gives the header.
 */
package com.solleren.clusterfinder.data.enums;

public enum IROALibraryField {

    BIN_ID("UUID"),
    MONOISOTOPIC_MZ("Monoisotopic m/z"),
    RT("RT"),
    NUM_CARBONS("#C"),
    C13_PERCENT_CONTROL("C13_PERCENT_CONTROL"),
    C13_PERCENT_SAMPLE("C13_PERCENT_SAMPLE"),
    COMPOUND_ID("CID"),
    SOURCE_DATABASE("Source DB"),
    ID_SOURCE("ID source"),
    NAME("name"),
    FORMULA("MF"),
    SMILES("SMILES"),
    ADDUCT("Adduct"),
    PATTERN_CLASS("IROA pattern"),
    ID("ID"),
    MZ_MIN("mzMin"),
    MZ_MAX("mzMax"),
    RT_MIN("rtMin"),
    RT_MAX("rtMax"),
    MIN_SUPPRESSED_VALUE("minSuppressedValue"),
    MIN_SUPPRESSED_VALUE_SOURCE("minSuppressedValueSource"),
    ID_CONFIDENCE("IdConfidence"),
    LIBRARY_NAME("LibName");
    private final String name;

    private IROALibraryField(String name) {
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
     * Compares against the header text, not the constant name: getFieldByName("Monoisotopic m/z")
     * gives MONOISOTOPIC_MZ, while "MONOISOTOPIC_MZ" gives null. Matching is case-sensitive, and a
     * null or unknown name also yields null.
     */
    public static IROALibraryField getFieldByName(String name) {

        for (IROALibraryField field : IROALibraryField.values()) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }
}
