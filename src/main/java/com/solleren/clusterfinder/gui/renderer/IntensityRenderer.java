package com.solleren.clusterfinder.gui.renderer;

import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

/**
 * Shows intensities in the configured intensity format; zero intensities show as blank cells.
 */
public class IntensityRenderer extends DoubleFormatRenderer {

	private static final long serialVersionUID = 1L;

	public IntensityRenderer() {
		// The configured format is fetched once, when the renderer is constructed.
		super(ClusterFinderConfiguration.getIntensityFormat(), true);
	}
}
