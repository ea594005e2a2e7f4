/*
 * Keys for molecule properties; toString yields the key string, such as "CAN_SMILES" for
 * SMILES_CANONICAL. No getter or reverse lookup is defined.
 */
package com.solleren.clusterfinder.data.enums;

public enum MoleculeProperties {
    FORMULA("MOLECULAR_FORMULA"),
    EXACT_MASS("EXACT_MASS"),
    INCHI("INCHI"),
    INCHIKEY("INCHIKEY"),
    SMILES_CANONICAL("CAN_SMILES"),
    SMILES_ISOMERIC("ISO_SMILES");
   
    private final String name;

    private MoleculeProperties(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
