package com.solleren.clusterfinder.main;

/**
 * Kind of project; the name is shown in the project details and, through toString, in the
 * project type combo boxes.
 */
public enum ProjectType {

	/**
	 * These names are what users see through getName and toString. The constant names are separate
	 * from them.
	 */
	BASIC_IROA("Basic IROA"),
	PHENOTYPIC_IROA("Phenotypic IROA"),
	FLUX_IROA("Flux IROA"),
	TRU_QUANT("TruQuant"),
	TRU_QUANT_CALIBRATION("TruQuant calibration"),
	MSMLS_LIBRARY_GENERATION("MSMLS library generation"),
	MSMLS_SAMPLE_ANALYSIS("MSMLS sample analysis");

	private final String name;

	private ProjectType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
