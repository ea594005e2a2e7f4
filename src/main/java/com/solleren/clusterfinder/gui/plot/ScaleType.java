/*
 * Enumerates scale choices, each pairing a display name with a numeric factor; toString returns
 * the display name rather than the constant identifier.
 */
package com.solleren.clusterfinder.gui.plot;

public enum ScaleType {
	LOGARITHMIC("Logarithmic", 0.3),
	LINEAR("Linear", 1.0),
	EXPONENTIAL("Exponential", 3.0);
	private final double value;
	private final String name;
	private ScaleType(String name, double value) {
		this.name = name;
		this.value = value;
	}
	public double getValue(){
		return value;
	}
	public String getName(){
		return name;
	}
	@Override
	public String toString() {
		return name;
	}
}
