/*
 * Declares six enum constants naming the fields of extracted ion data.
 */
package com.solleren.clusterfinder.data.raw;

public enum ExtractedIonDataFields {
	XICData, Name, Target, Adduct, Time, Intensity
}
