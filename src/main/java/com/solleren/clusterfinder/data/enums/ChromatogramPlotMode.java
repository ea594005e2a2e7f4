/*
 * Chromatogram plot types whose toString gives a display label.
 */
package com.solleren.clusterfinder.data.enums;

public enum ChromatogramPlotMode {
	TIC("TIC (Total Ion Chromatogram)"),
	BASEPEAK("BPC (Base Peak Chromatogram)"), 
	XIC("(XIC (Extracted Ion Chromatogram)"); 

	private String type;

	private ChromatogramPlotMode(String type) {
		this.type = type;
	}

	public String toString() {
		return type;
	}

	/**
	 * Looks up by constant identifier such as "XIC", not by label; unknown or null names give
	 * null.
	 */
	public static ChromatogramPlotMode getPlotTypeByName(String name) {
		for (ChromatogramPlotMode t : values()) {
			if (t.name().equals(name)) {
				return t;
			}
		}

		return null;
	}
}
