/*
 * Two plain target constants, MSMSParentIon and MS1PrimaryAdduct, with no data.
 */
package com.solleren.clusterfinder.data.enums;

public enum MsFeatureChromatogramExtractionTarget {

    MSMSParentIon,
    MS1PrimaryAdduct;
}
