/*
 * Selects the plot style: spectra draw m/z sticks, chromatograms retention-time traces.
 */
package com.solleren.clusterfinder.gui.plot;

public enum PlotType {

	CHROMATOGRAM,
	SPECTRUM;
}
