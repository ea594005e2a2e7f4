/*
 * Field labels for a text library, such as "PubChem ID" or "M/Z", returned by getName.
 */
package com.solleren.clusterfinder.data.enums;

public enum DiscoveryTextLibraryField {

		LOCATION("Location"),
		PUBCHEM_ID("PubChem ID"),
		NAME("Name"),
		FORMULA("Formula"),
		SMILES("SMILES"),
		MS_METHOD("MS method"),
		MS_MODE("MS mode"),
		ADDUCT_TYPE("Adduct type"),
		MZ("M/Z"),
		RETENTION("Retention"),
		HMDB("HMDB"),
		KEGG("KEGG"),
		METLIN("METLIN");

	    private final String name;

	    private DiscoveryTextLibraryField(final String name) {
	        this.name = name;
	    }

	    public String getName() {
	        return name;
	    }

	    /**
	     * Unlike most lookups here, this matches the label, case-sensitively: "PubChem ID" gives
	     * PUBCHEM_ID, while "PUBCHEM_ID" or null gives null.
	     */
	    public static DiscoveryTextLibraryField getFieldByName(String name) {
	        for (DiscoveryTextLibraryField format : values()) {
	            if (format.getName().equals(name)) {
	                return format;
	            }
	        }
	        return null;
	    }
	}
