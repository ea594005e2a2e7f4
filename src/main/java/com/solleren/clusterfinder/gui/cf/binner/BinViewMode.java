/*
 * Declares two display modes, Regular and Detailed, with no behavior.
 */
package com.solleren.clusterfinder.gui.cf.binner;

public enum BinViewMode {
	Regular,
	Detailed;
}
