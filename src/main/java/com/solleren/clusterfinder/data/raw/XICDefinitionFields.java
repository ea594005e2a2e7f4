/*
 * Declares ten enum constants naming the fields of an XIC definition.
 */
package com.solleren.clusterfinder.data.raw;

public enum XICDefinitionFields {
    XICDefinition, Mode, Pol, MsLevel, MZList, SumAll, MzWindow, METype, RTRange, Smooth;
}
