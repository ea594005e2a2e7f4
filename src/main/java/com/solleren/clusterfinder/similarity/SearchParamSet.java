/*
 * Holds the settings for one spectrum search: tolerance and its type for peak matching, a separate
 * tolerance, type and noise cutoff for entropy scoring, peak and noise cutoffs, normalization, the
 * adduct-matching flag and the search direction. The id alone decides equals and hashCode. md5 is
 * set by SearchSettingsHasher only in the full constructor; setters change fields but leave md5 as
 * it was.
 */
package com.solleren.clusterfinder.similarity;

import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.MSMSSearchDirection;
import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.utils.SearchSettingsHasher;

import java.util.UUID;

/**
 * Parameter set for match method
 */
public class SearchParamSet {

    /**
     * Fields up to md5 are protected, so subclasses can set them directly; the rest are private
     * and reached only through the accessors.
     */
    protected String id;

    protected String name;

    protected double massError;

    protected MassErrorType massErrorType;

    protected double noiseCutoff;

    protected double peakCutoff;

    protected String md5;

    private boolean matchAllAdducts;

    private boolean normalized;

    private double entropyMassError;

    private MassErrorType entropyMassErrorType;

    private double entropyNoiseCutoff;

    private MSMSSearchDirection searchDirection;


    public SearchParamSet() {
        // The id is the search-parameter prefix plus the first 12 characters of a random UUID
        // string, which include its first hyphen; name, settings and md5 stay unset.
        this.id = DataPrefix.MSMS_SEARCH_PARAM_SET.getName() + UUID.randomUUID().toString().substring(0, 12);
    }

    public SearchParamSet(String id, String name, double massError, MassErrorType massErrorType, double noiseCutoff, boolean normalized, double peakCutoff, double entropyMassError, MassErrorType entropyMassErrorType, double entropyNoiseCutoff, boolean matchAllAdducts, MSMSSearchDirection searchDirection
    ) {
        this.name = name;
        this.massError = massError;
        this.massErrorType = massErrorType;
        this.noiseCutoff = noiseCutoff;
        this.peakCutoff = peakCutoff;
        this.id = id;
        this.normalized = normalized;
        this.entropyMassError = entropyMassError;
        this.entropyMassErrorType = entropyMassErrorType;
        this.entropyNoiseCutoff = entropyNoiseCutoff;
        this.matchAllAdducts = matchAllAdducts;
        this.searchDirection = searchDirection;
        // Runs after every field is assigned, since the hasher is handed this object as it stands
        // at that moment.
        this.md5 = SearchSettingsHasher.hashSettings(this);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getMassError() {
        return massError;
    }

    public void setMassError(double massError) {
        this.massError = massError;
    }

    public MassErrorType getMassErrorType() {
        return massErrorType;
    }

    public void setMassErrorType(MassErrorType massErrorType) {
        this.massErrorType = massErrorType;
    }

    public double getNoiseCutoff() {
        return noiseCutoff;
    }

    public void setNoiseCutoff(double noiseCutoff) {
        this.noiseCutoff = noiseCutoff;
    }

    public double getPeakCutoff() {
        return peakCutoff;
    }

    public void setPeakCutoff(double peakCutoff) {
        this.peakCutoff = peakCutoff;
    }

    public String getMd5() {
        return md5;
    }

    /**
     * Lets a stored hash be restored or replaced; nothing here checks it against the current
     * fields.
     */
    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public boolean isNormalized() {
        return normalized;
    }

    public void setNormalized(boolean normalized) {
        this.normalized = normalized;
    }

    public double getEntropyMassError() {
        return entropyMassError;
    }

    public void setEntropyMassError(double entropyMassError) {
        this.entropyMassError = entropyMassError;
    }

    public MassErrorType getEntropyMassErrorType() {
        return entropyMassErrorType;
    }

    public void setEntropyMassErrorType(MassErrorType entropyMassErrorType) {
        this.entropyMassErrorType = entropyMassErrorType;
    }

    public double getEntropyNoiseCutoff() {
        return entropyNoiseCutoff;
    }

    public void setEntropyNoiseCutoff(double entropyNoiseCutoff) {
        this.entropyNoiseCutoff = entropyNoiseCutoff;
    }

    public boolean isMatchAllAdducts() {
        return matchAllAdducts;
    }

    public void setMatchAllAdducts(boolean matchAllAdducts) {
        this.matchAllAdducts = matchAllAdducts;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // isAssignableFrom lets a subclass instance compare equal to a SearchParamSet with the
        // same id.
        if (!SearchParamSet.class.isAssignableFrom(obj.getClass())) {
            return false;
        }

        final SearchParamSet other = (SearchParamSet) obj;
        // Two sets with null ids are equal; otherwise ids must match by String.equals, whatever
        // the other settings.
        if ((this.id == null) ? (other.getId() != null) : !this.id.equals(other.getId())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Consistent with equals because only id feeds the hash; a null id hashes to 53 * 3 = 159.
        hash = 53 * hash + (this.id != null ? this.id.hashCode() : 0);
        return hash;
    }

    public MSMSSearchDirection getSearchDirection() {
        return searchDirection;
    }

    public void setSearchDirection(MSMSSearchDirection searchDirection) {
        this.searchDirection = searchDirection;
    }


}
