/*
 * Design columns with labels from getName; DATA_FILE's label is "DataFile", with no space.
 */
package com.solleren.clusterfinder.data.enums;

public enum ExperimentDesignFields {

	SAMPLE_ID("Sample ID"), SAMPLE_NAME("Sample name"), SAMPLE_TYPE("Sample type"), DATA_FILE("DataFile");

	private final String name;

	private ExperimentDesignFields(final String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

}
