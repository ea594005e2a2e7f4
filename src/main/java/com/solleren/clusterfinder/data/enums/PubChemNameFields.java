package com.solleren.clusterfinder.data.enums;

/**
 * PubChem SDF properties holding IUPAC names, stored as synonyms; toString gives the property key.
 */
public enum PubChemNameFields {

	IUPAC_NAME("PUBCHEM_IUPAC_NAME"),
	IUPAC_OPENEYE_NAME("PUBCHEM_IUPAC_OPENEYE_NAME"),
	IUPAC_CAS_NAME("PUBCHEM_IUPAC_CAS_NAME"),
	IUPAC_SYSTEMATIC_NAME("PUBCHEM_IUPAC_SYSTEMATIC_NAME"),
	IUPAC_TRADITIONAL_NAME("PUBCHEM_IUPAC_TRADITIONAL_NAME");

	private final String key;

	private PubChemNameFields(String key) {
		this.key = key;
	}

	/**
	 * Printing a value yields its SDF key; name() still gives the constant name.
	 */
	@Override
	public String toString() {
		return key;
	}
}
