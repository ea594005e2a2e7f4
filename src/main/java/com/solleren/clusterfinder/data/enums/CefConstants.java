/*
 * Fixed strings attached to constants; getName and toString both return the string, so
 * concatenating MS1_SPECTRUM yields "MS1" rather than the constant name.
 */
package com.solleren.clusterfinder.data.enums;

public enum CefConstants {

	MS1_SPECTRUM("MS1"),
	
	MS2_SPECTRUM("MS2"),
	
	ADDUCT_SPECTRUM("ADDUCT"),
	
	FRAGMENT_SPECTRUM("FRAGMENT"),

	NO_FORMULA_STRING("noMF"), 	

    NO_CAS_STRING("noCAS"),
    
    NO_SMILES_STRING("noSmiles"),
    
	MS1_SCAN_TYPE("Scan"),
	
	MS2_SCAN_TYPE("ProductIon"),
    
    PATTERN_ID_ATTRIBUTE("patternId"),

	ADDUCT_ID_ATTRIBUTE("adduct"),
	
	FORMAT_VERSION("formatVersion");
	
	
    private final String name;

    private CefConstants(final String name) {
        this.name = name;
    }

    public String getName() {
            return name;
    }

    public String toString(){
            return name;
    }

}
