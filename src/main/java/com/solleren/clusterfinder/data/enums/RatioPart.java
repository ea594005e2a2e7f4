/*
 * The two parts of a ratio, Numerator and Denominator, as plain constants.
 */
package com.solleren.clusterfinder.data.enums;

public enum RatioPart {

    Numerator,
    Denominator;
}
