/*
 * Choices for how adducts are handled when a library is copied, each with the label that toString
 * returns. No lookup from a label back to its constant exists here.
 */
package com.solleren.clusterfinder.data.enums;

public enum LibraryAdductsCopyOption {

    AS_IS("Leave as is (copy all defined adducts/fragments)"),
    CLEAR_ALL("Clear all"),
    SET_ALL_TO_M_PLUS_H("Set all to [M+H]+ (basic positive mode library)"),
    SET_ALL_TO_M_MINUS_H("Set all to [M-H]- (basic negative mode library)");

    private final String name;

    private LibraryAdductsCopyOption(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

}
