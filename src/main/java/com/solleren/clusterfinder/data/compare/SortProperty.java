/*
 * Sort keys; MsPointComparator and SpectrumBinComparator each handle a few and throw
 * IllegalStateException for the rest.
 */
package com.solleren.clusterfinder.data.compare;

public enum SortProperty {
	MZ, 
	RT,
	Intensity,
	ID, 
	Height,
	Area,
	Name,
	NameWithAdduct,
	Description,
	Quality,
	featureCount,
	numberOfCarbons,
	pimaryId,
	injectionTime,
	scanNumber,
	dataFile,
	dataFileAndMz,
	neutralMass,
	rank,
	msmsIntensity,
}
