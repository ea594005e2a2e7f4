package com.solleren.clusterfinder.gui.renderer;

import java.text.DecimalFormat;

/**
 * Shows fractions as percentages with one decimal, for example 0.8 as "80.0%".
 */
public class PercentRenderer extends DoubleFormatRenderer {

	private static final long serialVersionUID = 1L;

	public PercentRenderer() {
		// The % pattern multiplies by 100: 0.125 shows as "12.5%".
		super(new DecimalFormat("0.0%"));
	}
}
