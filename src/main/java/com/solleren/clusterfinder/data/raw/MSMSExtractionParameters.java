/*
 * Declares, as enum constants with no fields or methods, the named parameters of an MS/MS
 * extraction parameter set. Each constant's name() returns its identifier, and ordinal() and
 * values() follow declaration order, so renaming or reordering constants changes any text or index
 * built from them.
 */
package com.solleren.clusterfinder.data.raw;

public enum MSMSExtractionParameters {
    MSMSExtractionParameterSet,
    ID,
    Name,
    Description,
    Polarity,
    MinPrecursorIntensity,
    MinPrecursorPurity,
    DataExtractionRtRange,
    RemoveAllMassesAboveParent,
    MsMsCountsCutoff,
    MaxFragmentsCutoff,
    FilterIntensityMeasure,
    MsmsIsolationWindowLowerBorder,
    MsmsIsolationWindowUpperBorder,
    MsmsGroupingRtWindow,
    PrecursorGroupingMassError,
    PrecursorGroupingMassErrorType,
    FlagMinorIsotopesPrecursors,
    MaxPrecursorCharge,
    SmoothingFilterWidth,
    ChromatogramExtractionWindow,
    MsFeatureChromatogramExtractionTarget,
    MergeCollisionEnergies,
    SpectrumSimilarityCutoffForMerging
}
