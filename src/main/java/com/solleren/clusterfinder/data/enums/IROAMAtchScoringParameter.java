/*
 * A plain set of four scoring parameter constants, with no data or methods.
 */
package com.solleren.clusterfinder.data.enums;

public enum IROAMAtchScoringParameter {

    AverageIroaScore,
    MzError,
    RtError,
    XicCorrelation;
}
