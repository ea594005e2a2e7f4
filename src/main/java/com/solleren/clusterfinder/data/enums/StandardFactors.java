package com.solleren.clusterfinder.data.enums;

/**
 * Names of the experiment design factors the program creates or recognizes; they are also the
 * column headers of design files.
 */
public enum StandardFactors {

	/**
	 * Design file headers must match these labels exactly, for example "Sample type" for this
	 * factor.
	 */
	SAMPLE_CONTROL_TYPE("Sample type"),
	EXPERIMENTAL_GROUP("Experimental group"),
	BATCH("Batch");

	private final String name;

	private StandardFactors(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
