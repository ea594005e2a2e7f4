package com.solleren.clusterfinder.gui.cf.dockables;

/**
 * Enumeration of data/metrics that can be examined on the chart
 * or table in the QC dockable.
 */
public enum QcDataType {

	RT("Retention time"),
	
	C12_MONOISOTOPIC_MZ("C12 monoisotopic M/Z"),
	
	C13_MONOISOTOPIC_MZ("C13 monoisotopic M/Z"),
	
	C12_PLUS_ONE_RATIO("C12/C12+1 isotope ratio"),
	
	C13_MINUS_ONE_RATIO("C13/C13-1 isotope ratio"),
	
	C12_AREA("C12 raw area"),
	
	C13_AREA("C13 raw area"),
	
	C13_C12_AREA_RATIO("C13/C12 area ratio"),
	
	/**
	 * Values from here on are not offered in DataTypeSelectorPanel and have no value mapping in
	 * the chart.
	 */
	NUM_LTRS_STANDARDS_DETECTED("Number of LTRS standards detected"),
	
	ADDUCT_FRAGMENT_AREAS("Adduct/fragment areas"),
	ADDUCT_FRAGMENT_RATIO("Adduct/fragment ratio"),
	C12_AND_C13_AREA("C12 and C13 raw areas");
	
	
	
	private final String name;
	
	private QcDataType(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	@Override
	public String toString() {
		return this.name;
	}
	
	public static QcDataType fromName(String name) {
		for(QcDataType m : QcDataType.values()){
		    // This matches the constant identifier such as "C12_AREA", not the display name
		    // returned by getName.
		    if (m.name().equals(name)) {
		        return m;
		    }
		}
		// If no match was found, return null
		return null;
	}
	
}
