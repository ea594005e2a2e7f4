package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.enums.CompoundIdSource;
import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;

/**
 * A library feature read from the database together with the identification data stored in its
 * row: the compound accession, the confidence and source of the identification, the QC standard
 * flag and the LTRS reference id.
 */
public class LibraryMsFeatureDbBundle {

    private final LibraryMsFeature feature;
    private final String conmpoundDatabaseAccession;
    private final CompoundIdentificationConfidence idConfidence;
    private final CompoundIdSource idSource;
    private final boolean qcStandard;
    /**
     * Not taken by the constructor; null until setLtrsReferenceId is called.
     */
    private String ltrsReferenceId;

    /**
     * The LTRS reference id is not part of the constructor and has to be set afterwards.
     */
    public LibraryMsFeatureDbBundle(LibraryMsFeature feature, String conmpoundDatabaseAccession,
            CompoundIdentificationConfidence idConfidence, CompoundIdSource idSource, boolean qcStandard) {
        this.feature = feature;
        this.conmpoundDatabaseAccession = conmpoundDatabaseAccession;
        this.idConfidence = idConfidence;
        this.idSource = idSource;
        this.qcStandard = qcStandard;
    }

    public LibraryMsFeature getFeature() {
        return feature;
    }

    public String getConmpoundDatabaseAccession() {
        return conmpoundDatabaseAccession;
    }

    public CompoundIdentificationConfidence getIdConfidence() {
        return idConfidence;
    }

    public CompoundIdSource getIdSource() {
        return idSource;
    }

    public boolean isQcStandard() {
        return qcStandard;
    }

    public String getLtrsReferenceId() {
        return ltrsReferenceId;
    }

    public void setLtrsReferenceId(String ltrsReferenceId) {
        this.ltrsReferenceId = ltrsReferenceId;
    }
}
