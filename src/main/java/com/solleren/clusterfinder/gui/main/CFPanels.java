package com.solleren.clusterfinder.gui.main;

/**
 * The main window's dockable panels, in the order the Panels menu lists them. The name is the
 * panel's title and the action command of its Panels menu check box, so it must not equal any
 * ClusterFinderCommand name.
 */
public enum CFPanels {

	IROA_PROJECT_SETUP("IROA project setup"),
	MLS_PROJECT_SETUP("MLS project setup"),
	RAW_DATA_EXAMINER("Raw data examiner"),
	UNTARGETED_ANALYSIS("Untargeted analysis"),
	TARGETED_ANALYSIS("Targeted analysis"),
	PEAK_CORRELATION_ANALYSIS("Peak correlation analysis"),
	QA_QC("QA/QC"),
	BATCH_PROCESSING("Batch processing"),
	LIBRARY_MANAGEMENT("Library management"),
	LTRS_REFERENCE_MANAGEMENT("LTRS reference management"),
	MLS_DATA_REVIEW("MLS data review");

	/**
	 * The name identifies the panel through its menu check box, so names must also differ from
	 * each other.
	 */
	private final String name;

	private CFPanels(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
