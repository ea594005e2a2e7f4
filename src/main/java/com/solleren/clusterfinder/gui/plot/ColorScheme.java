package com.solleren.clusterfinder.gui.plot;

import java.awt.Color;

/**
 * Colour gradients for value-coded cells and heatmaps, from the colour of the lowest value to
 * that of the highest. toString gives the display name shown in combo boxes.
 */
public enum ColorScheme {

	/**
	 * Yellow for the lowest value, red for the highest; a new scheme needs a display name and both
	 * end colours.
	 */
	YELLOW_RED("Yellow - red", Color.YELLOW, Color.RED);

	private final String name;
	private final Color lowValueColor;
	private final Color highValueColor;

	private ColorScheme(String name, Color lowValueColor, Color highValueColor) {
		this.name = name;
		this.lowValueColor = lowValueColor;
		this.highValueColor = highValueColor;
	}

	public Color getLowValueColor() {
		return lowValueColor;
	}

	public Color getHighValueColor() {
		return highValueColor;
	}

	@Override
	public String toString() {
		return name;
	}
}
