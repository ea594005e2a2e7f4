/*
 * Units for a mass error, ppm or mDa. getTypeByName matches the constant name exactly, so "PPM" or
 * null gives null.
 */
package com.solleren.clusterfinder.data.enums;

public enum MassErrorType {

    ppm, mDa;

    public static MassErrorType getTypeByName(String name) {

        for (MassErrorType type : MassErrorType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
