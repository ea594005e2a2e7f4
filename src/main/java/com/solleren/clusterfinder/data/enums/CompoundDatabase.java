package com.solleren.clusterfinder.data.enums;

/**
 * Compound databases an identity can cite. The name is the value stored in SOURCE_DATABASE /
 * SOURCE_DB columns and library files and equals name() and toString(), so readers matching any
 * of them find the same constant. Rank orders databases when picking the primary id (1 first);
 * the link prefix and suffix wrap an accession into the database's web page address.
 */
public enum CompoundDatabase {

	/**
	 * The names are stored in databases and files, so renaming a constant breaks reading stored
	 * rows. Ranks are 1 to 7 with no ties, and changing one changes which id becomes primary.
	 */
	PUBCHEM("PUBCHEM", 1, "https://pubchem.ncbi.nlm.nih.gov/compound/", ""),
	HMDB("HMDB", 2, "https://hmdb.ca/metabolites/", ""),
	KEGG("KEGG", 3, "https://www.genome.jp/entry/", ""),
	CHEBI("CHEBI", 4, "https://www.ebi.ac.uk/chebi/searchId.do?chebiId=CHEBI:", ""),
	LIPIDMAPS("LIPIDMAPS", 5, "https://www.lipidmaps.org/databases/lmsd/", ""),
	/**
	 * The only database whose page address needs a suffix after the accession.
	 */
	CHEMSPIDER("CHEMSPIDER", 6, "https://www.chemspider.com/Chemical-Structure.", ".html"),
	CAS("CAS", 7, "https://commonchemistry.cas.org/detail?cas_rn=", "");

	private final String name;
	private final int rank;
	private final String dbLinkPrefix;
	private final String dbLinkSuffix;

	private CompoundDatabase(String name, int rank, String dbLinkPrefix, String dbLinkSuffix) {
		this.name = name;
		this.rank = rank;
		this.dbLinkPrefix = dbLinkPrefix;
		this.dbLinkSuffix = dbLinkSuffix;
	}

	public String getName() {
		return name;
	}

	public int getRank() {
		return rank;
	}

	public String getDbLinkPrefix() {
		return dbLinkPrefix;
	}

	public String getDbLinkSuffix() {
		return dbLinkSuffix;
	}

	/**
	 * Matches the stored name; an unknown or null name gives null, which callers skip.
	 */
	public static CompoundDatabase getDatabaseByName(String name) {

		// values() returns a new array on every call.
		for (CompoundDatabase database : CompoundDatabase.values()) {
			// An exact, case-sensitive match. Calling equals on the constant's name makes a null
			// argument give null instead of throwing.
			if (database.getName().equals(name)) {
				return database;
			}
		}
		return null;
	}
}
