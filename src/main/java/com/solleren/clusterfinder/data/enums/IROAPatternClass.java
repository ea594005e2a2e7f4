/*
 * Holds the four IROA pattern classes; getClassByName maps a stored constant name back to its
 * value.
 */
package com.solleren.clusterfinder.data.enums;

// IROA identification pattern class
public enum IROAPatternClass {

    COMPLETE_PATTERN,
    C12_ORPHAN,
    C13_ORPHAN,
    FLUX_PATTERN;

    public static IROAPatternClass getClassByName(String name) {

        for (IROAPatternClass iroapc : IROAPatternClass.values()) {
            // This is an exact, case-sensitive match on the constant name, so null or unknown
            // input returns null.
            if (iroapc.name().equals(name)) {
                return iroapc;
            }
        }
        return null;
    }
}
