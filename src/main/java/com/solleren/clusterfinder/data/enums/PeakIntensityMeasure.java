/*
 * Two ways to measure peak intensity, Area or Height, as plain constants.
 */
package com.solleren.clusterfinder.data.enums;

public enum PeakIntensityMeasure {

    Area,
    Height;
}
