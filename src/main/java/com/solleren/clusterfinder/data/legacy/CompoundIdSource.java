/*
 * Lists compound databases, each with a display name and a base URL prefix that CompoundId.getUrl
 * extends with an id. CAS, METLIN and MANUAL_ID have empty prefixes, so their URLs equal the bare
 * id. getName returns the display name, which for MANUAL_ID is "Manual ID" rather than the
 * constant's name.
 */
package com.solleren.clusterfinder.data.legacy;

/**
 * Keep identifiers to compound databases.
 *
 */
public enum CompoundIdSource {

    CAS("CAS", ""),
    KEGG("KEGG", "http://www.genome.jp/dbget-bin/www_bget?cpd:"),
    PUBCHEM("PUBCHEM", "https://pubchem.ncbi.nlm.nih.gov/summary/summary.cgi?cid="),
    PUBCHEM_SUBSTANCE("PUBCHEM_SUBSTANCE", "http://pubchem.ncbi.nlm.nih.gov/summary/summary.cgi?sid="),
    HMDB("HMDB", "http://www.hmdb.ca/metabolites/"),
    METLIN("METLIN", ""),
    CHEMSPIDER("CHEMSPIDER", "http://www.chemspider.com/Chemical-Structure."),
    CHEBI("CHEBI", "http://www.ebi.ac.uk/chebi/searchId.do?chebiId=CHEBI:"),
    LIPIDMAPS("LIPIDMAPS", "http://www.lipidmaps.org/data/LMSDRecord.php?LMID="),
    MANUAL_ID("Manual ID", "");

    private final String baseUrl;
    private final String source;

    private CompoundIdSource(String source, String baseUrl) {
        this.baseUrl = baseUrl;
        this.source = source;
    }

    public String getBaseUrl() {
        return this.baseUrl;
    }

    public String getName() {
        return this.source;
    }
}
