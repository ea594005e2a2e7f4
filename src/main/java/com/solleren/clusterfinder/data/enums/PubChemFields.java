package com.solleren.clusterfinder.data.enums;

/**
 * PubChem SDF properties read when a compound is added; toString gives the property key.
 */
public enum PubChemFields {

	PUBCHEM_ID("PUBCHEM_COMPOUND_CID"),
	SMILES_CANONICAL("PUBCHEM_OPENEYE_CAN_SMILES"),
	SMILES_ISOMERIC("PUBCHEM_OPENEYE_ISO_SMILES"),
	INCHI("PUBCHEM_IUPAC_INCHI"),
	INCHIKEY("PUBCHEM_IUPAC_INCHIKEY"),
	XLOGP3("PUBCHEM_XLOGP3");

	private final String key;

	private PubChemFields(String key) {
		this.key = key;
	}

	/**
	 * String concatenation and logging show the SDF key; name() still gives the constant name.
	 */
	@Override
	public String toString() {
		return key;
	}
}
