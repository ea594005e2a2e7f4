package com.solleren.clusterfinder.gui.plot;

/**
 * Which features of a feature cluster a cluster chart shows: all of them, or only those enabled in
 * the cluster. toString gives the name shown in combo boxes.
 */
public enum ClusterSelection {

	/**
	 * The text reaches the user through toString; name() still gives the constant name.
	 */
	ALL_FEATURES("All features"),
	ACTIVE_FEATURES("Active features only");

	private final String name;

	private ClusterSelection(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
