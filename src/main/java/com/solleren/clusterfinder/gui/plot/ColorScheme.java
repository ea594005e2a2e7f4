package com.solleren.clusterfinder.gui.plot;

public enum ColorScheme {

	YELLOW_RED;
}
