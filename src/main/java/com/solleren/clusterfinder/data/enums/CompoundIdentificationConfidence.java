package com.solleren.clusterfinder.data.enums;

/**
 * Identification confidence levels, best (1) first. Levels 1-3 are library matches, 4 a compound
 * database match with carbon count, 5 accurate mass only. MS_LIBRARY_COMPONENT stores the level
 * id, IROA_LIBRARY_COMPONENT the level and library text files name(); each has a lookup, and
 * because callers build identities from the result without a null check, every lookup answers
 * an unknown value with UNKNOWN_ACCURATE_MASS_RT.
 */
public enum CompoundIdentificationConfidence {

	ACCURATE_MASS_RT_MSMS("Accurate mass, RT and MS/MS", 1, "AM+RT+MS2"),
	ACCURATE_MASS_RT("Accurate mass and RT", 2, "AM+RT"),
	ACCURATE_MASS_NUMC_LIB("Accurate mass and carbon number, library", 3, "AM+#C+LIB"),
	ACCURATE_MASS_NUMC("Accurate mass and carbon number", 4, "AM+#C"),
	ACCURATE_MASS("Accurate mass", 5, "AM"),
	UNKNOWN_ACCURATE_MASS_RT("Unknown with accurate mass and RT", 6, "UNKNOWN");

	private final String name;
	private final int level;
	private final String levelId;

	private CompoundIdentificationConfidence(String name, int level, String levelId) {
		this.name = name;
		this.level = level;
		this.levelId = levelId;
	}

	public String getName() {
		return name;
	}

	public int getLevel() {
		return level;
	}

	public String getLevelId() {
		return levelId;
	}

	public static CompoundIdentificationConfidence getConfidenceByLevel(int level) {

		for (CompoundIdentificationConfidence confidence : CompoundIdentificationConfidence.values()) {
			// Levels are unique, 1 to 6. Any other level also gives UNKNOWN_ACCURATE_MASS_RT, so
			// the result cannot tell level 6 from an unknown level.
			if (confidence.getLevel() == level) {
				return confidence;
			}
		}
		return UNKNOWN_ACCURATE_MASS_RT;
	}

	public static CompoundIdentificationConfidence getConfidenceByLevelId(String levelId) {

		for (CompoundIdentificationConfidence confidence : CompoundIdentificationConfidence.values()) {
			// equals is called on the stored levelId, never on the argument, so a null levelId
			// falls through to the default.
			if (confidence.getLevelId().equals(levelId)) {
				return confidence;
			}
		}
		return UNKNOWN_ACCURATE_MASS_RT;
	}

	/**
	 * Matches name() or getName().
	 */
	public static CompoundIdentificationConfidence getConfidenceByName(String name) {

		for (CompoundIdentificationConfidence confidence : CompoundIdentificationConfidence.values()) {
			// Both a constant name such as ACCURATE_MASS and the label "Accurate mass" match; case
			// must be exact.
			if (confidence.name().equals(name) || confidence.getName().equals(name)) {
				return confidence;
			}
		}
		return UNKNOWN_ACCURATE_MASS_RT;
	}
}
