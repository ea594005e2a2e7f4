package com.solleren.clusterfinder.data.enums;

/**
 * Charged building blocks that ChemicalModificationCache.buildAdducts combines pairwise into
 * adduct names such as "M+2Na-H". The name is the group's formula, the charge that of one unit;
 * removable units are subtracted from the molecule ("-H") instead of added. Pairs (i, j > i) are
 * combined, and each value also stands on its own.
 */
public enum ElementaryAdducts {

	PROTON_GAIN("H", 1, false),
	PROTON_LOSS("H", -1, true),
	SODIUM("Na", 1, false),
	POTASSIUM("K", 1, false),
	AMMONIUM("NH4", 1, false),
	CHLORIDE("Cl", -1, false),
	FORMATE("HCOO", -1, false);

	private final String name;
	private final int charge;
	private final boolean allowToRemove;

	private ElementaryAdducts(String name, int charge, boolean allowToRemove) {
		this.name = name;
		this.charge = charge;
		this.allowToRemove = allowToRemove;
	}

	public String getName() {
		return name;
	}

	public int getCharge() {
		return charge;
	}

	public boolean allowToRemove() {
		return allowToRemove;
	}
}
