/*
 * Four library types with a lookup that matches the constant name exactly: "Regular" gives
 * Regular, while "regular" or null gives null.
 */
package com.solleren.clusterfinder.data.enums;

public enum MsLibraryType {

    Regular,
    IROA,
    MLS,
    Matrix;

    public static MsLibraryType getTypeByName(String name) {

        for (MsLibraryType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }

        return null;
    }
}
