package com.solleren.clusterfinder.data.enums;

public enum PubChemFields {

	INCHI,
	INCHIKEY,
	PUBCHEM_ID,
	SMILES_CANONICAL,
	SMILES_ISOMERIC,
	XLOGP3;
}
