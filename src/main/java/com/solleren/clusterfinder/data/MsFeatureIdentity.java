package com.solleren.clusterfinder.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.solleren.clusterfinder.data.enums.CompoundDatabase;
import com.solleren.clusterfinder.data.enums.CompoundIdSource;
import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;
import com.solleren.clusterfinder.data.enums.PropertyLinkage;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.openscience.cdk.interfaces.IMolecularFormula;

/**
 * Data object that represents matching information between
 * a chemical compound(compound identity with a certain confidence score) 
 * and an MS Feature
 *
 */
public class MsFeatureIdentity implements Serializable, Comparable<MsFeatureIdentity>  {
    
    private static final long serialVersionUID = -902985847416097221L;
    
    //compound identity (name, description, formula, etc.)
    private CompoundIdentity compoundIdentity;
            
    //ID confidence level.  The higher the level, the more confident a lab 
    //user can be about the identity of a compound. (1=highest confidence, 5=lowest confidence)
    private CompoundIdentificationConfidence confidenceLevel;   
    // match score for library matches.
    // The score can have a different meaning between different libraries/algorithms.
    // i.e. combined spectral dot product for GNPS libraries, or accurate mass for compound libraries 
    private double score;
               
    //identifier from library matching algorithm
    private String libraryName;
    private String libraryTargetId;
    private String ltrsReferenceId;
    
    //String name for the compound
    @JsonIgnore
    private String compoundIdName;
    
    //adduct matches, ranked by their score
    private Set<AdductMatch> adductScoreMap;
    
    private PropertyLinkage linkage;
    
    //if this is the representative identity
    //for its PROPERTY linkage (if not PROPERTY, will just be false)
    private boolean isPrimary;
    
    //predicted retention time.  0 is an invalid default value... in other words
    //the RT error is only available if this value > 0.0!
    private double expectedRetention;
    
    //observed retention time
    private double observedRetention;
    
    //information about what produced the ID (MS2 spectral library search, in-silico, database property)
    private CompoundIdSource idSource;
    
    private boolean qcStandard;     //if this compound is in the experimental QC standard
    
    private ChemicalModification manuallyAssignedAdduct;
    
    private BinIdentityScorecard scorecard;
    
    
    ////////////////////////////////////////////
    //constructors
    
    /**
     * Empty constructor
     */
    protected MsFeatureIdentity() {        
    }
    
    public MsFeatureIdentity(CompoundIdentity compoundIdentity, 
                    CompoundIdentificationConfidence confidenceLevel) {
        // Delegates with a score of 0 and no library target ID or name, so getIdentityName()
        // builds the name lazily from the compound identity and top adduct.
        this(compoundIdentity, confidenceLevel, 0, null, null);
    }
    
    public MsFeatureIdentity(CompoundIdentity compoundIdentity, 
                    CompoundIdentificationConfidence confidenceLevel, String libraryTargetId, String compoundIdName) {
        this(compoundIdentity, confidenceLevel, 0, libraryTargetId, compoundIdName);
    }
    
    public MsFeatureIdentity(CompoundIdentity compoundIdentity, 
                    CompoundIdentificationConfidence confidenceLevel, double score, String libraryTargetId, String compoundIdName) {
        this.compoundIdentity = compoundIdentity;
        this.confidenceLevel = confidenceLevel;
        this.score = score;
        this.libraryTargetId = libraryTargetId;
        this.compoundIdName = compoundIdName;
        adductScoreMap = new HashSet<>();
        linkage = PropertyLinkage.STANDALONE;   //default value
        isPrimary = false;  //default value
        
        //set the ID source based on the confidence level        
        if(confidenceLevel.getLevel() < 4)
            idSource = CompoundIdSource.LIBRARY;        
        if(confidenceLevel.getLevel() == 4)
            idSource = CompoundIdSource.DATABASE;
        if(confidenceLevel.getLevel() > 4)
            idSource = CompoundIdSource.UNKNOWN;
        
    }
    
    
    /**
     * 
     * Copy constructor
     */
    public MsFeatureIdentity(MsFeatureIdentity copy) {
        // The compound identity and scorecard are shared by reference with the source, not
        // deep-copied. observedRetention and manuallyAssignedAdduct are not carried over, so the
        // copy starts with observedRetention 0 and getRtError() returns null.
        this.compoundIdentity = copy.getCompoundIdentity();
        this.confidenceLevel = copy.getConfidenceLevel();
        this.idSource = copy.getIdSource();
        this.score = copy.getScore();
        this.libraryName = copy.getLibraryName();
        this.libraryTargetId = copy.getLibraryTargetId();
        this.ltrsReferenceId = copy.getLtrsReferenceId();
        // This goes through getIdentityName(), which may first fill in the source's lazily built
        // name, so the copy gets the composed name rather than null.
        this.compoundIdName = copy.getIdentityName();
        this.expectedRetention = copy.getExpectedRetention();
        this.qcStandard = copy.isQcStandard();
        
        // A new set is built so that adding or removing adduct matches on the copy does not change
        // the source; the AdductMatch objects themselves are still shared.
        adductScoreMap = new HashSet<>();
        adductScoreMap.addAll(copy.getAdductScoreMap());
        this.linkage = copy.getLinkage();
        this.isPrimary = copy.isPrimary();
        this.scorecard = copy.getScorecard();
    }
        
    /**
     * @return the adductScoreMap
     */
    public Set<AdductMatch> getAdductScoreMap() {
        // Returns the live set and not a copy, so callers that change it change this identity.
        return adductScoreMap;
    }

    /**
     * @param adductScoreMap the adductScoreMap to set
     */
    public void setAdductScoreMap(Set<AdductMatch> adductScoreMap) {
        this.adductScoreMap = adductScoreMap;
    }

    /**
     * 
     * @return the highest score for an adduct match.  The score can have a different
     * meaning between different libraries/algorithms.  i.e. combined spectral dot product 
     * for GNPS libraries, or accurate mass for compound libraries
     */
    public double getTopAdductScore() {
        // The empty check is needed because reduce() on an empty stream returns an empty Optional
        // and get() would throw. With matches scoring 0.7 and 0.9 this returns 0.9.
        if (!adductScoreMap.isEmpty()) {
            return adductScoreMap.stream().map(adductMatch -> adductMatch.getScore()) //list the scores
                    .reduce(Double::max) //get the biggest one, if any
                    .get();
        } else {
            return 0.0;
        }
    }
    
    /**
     * @return the top match for an adduct
     * The score can have a different
     * meaning between different libraries/algorithms.  i.e. combined spectral dot product 
     * for GNPS libraries, or accurate mass for compound libraries
     */
    public AdductMatch getTopAdductMatch() {
        // The top match is the first in AdductMatch's natural order, which may differ from the
        // highest score returned by getTopAdductScore(). Returns null when there are no matches.
        if(!adductScoreMap.isEmpty())
            return adductScoreMap.stream().sorted().findFirst().get();
        else
            return null;        
    }
    
    /**
     * @return the top adduct for an adduct match
     * The score can have a different
     * meaning between different libraries/algorithms.  i.e. combined spectral dot product 
     * for GNPS libraries, or accurate mass for compound libraries
     */
    public ChemicalModification getPrimaryAdduct() {
        // getTopAdductMatch() sorts the set again on each call, so this method sorts it twice.
        if(getTopAdductMatch() == null)
            return null;
        else
            return getTopAdductMatch().getLibraryMatch();
    }
    
    /**
     * @param libraryTargetId the libraryTargetId to set
     */
    public void setLibraryTargetId(String libraryTargetId) {
        this.libraryTargetId = libraryTargetId;
    }
        
    /**
     * @return the compound identity
     */
    public CompoundIdentity getCompoundIdentity() {
        return compoundIdentity;
    }

    /**
     * @param compoundIdentity the compound identity to set
     */
    public void setCompoundIdentity(CompoundIdentity compoundIdentity) {
        this.compoundIdentity = compoundIdentity;
    }

    /**
     * @param confidenceLevel the confidenceLevel to set
     */
    public void setConfidenceLevel(CompoundIdentificationConfidence confidenceLevel) {
        this.confidenceLevel = confidenceLevel;
    }
    
    /**
     * @return the confidence level
     */
    public CompoundIdentificationConfidence getConfidenceLevel() {
        return confidenceLevel;
    }
    
    /**
     * @return the score
     */
    public double getScore() {
        return score;
    }

    /**
     * @param score the score to set
     */
    public void setScore(double score) {
        this.score = score;
    }

    /**
     * @return the scorecard
     */
    public BinIdentityScorecard getScorecard() {
        return scorecard;
    }

    /**
     * @param scorecard the scorecard to set
     */
    public void setScorecard(BinIdentityScorecard scorecard) {
        this.scorecard = scorecard;
    }
    
    @Override
    public String toString() {
        return getIdentityName(); 
    }

    /////////////////
    //compound identity delegation
    
    public CompoundDatabase getPrimaryDatabase() {
        return compoundIdentity.getPrimaryDatabase();
    }

    public String getPrimaryLinkAddress() {
        return compoundIdentity.getPrimaryLinkAddress();
    }

    /**
     * The label is the primary database ID, not a separate label field.
     */
    public String getPrimaryLinkLabel() {
        return compoundIdentity.getPrimaryDatabaseId();
    }
    
    /**
     * @return if this is the primary feature identity for PROPERTY linked features
     */
    public boolean isPrimary() {
        return isPrimary;
    }

    /**
     * Set if this is the primary feature identity for PROPERTY linked features
     * @param isPrimary 
     */
    public void setPrimary(boolean isPrimary) {
        this.isPrimary = isPrimary;
    }

    /**
     * @return the property linkage
     */
    public PropertyLinkage getLinkage() {
        return linkage;
    }

    /**
     * Set the property linkage
     * @param linkage 
     */
    public void setLinkage(PropertyLinkage linkage) {
        this.linkage = linkage;
    }

    /**
     * @return the predicted retention time for this compound
     */
    public double getExpectedRetention() {
        return expectedRetention;
    }

    /**
     * Set the predicted retention time for this compound
     * @param expectedRetention 
     */
    public void setExpectedRetention(double expectedRetention) {
        this.expectedRetention = expectedRetention;
    }

    /**
     * @return the source of this compound identification
     */
    public CompoundIdSource getIdSource() {
        return idSource;
    }

    /**
     * @param idSource the source of this compound identification
     */
    public void setIdSource(CompoundIdSource idSource) {
        this.idSource = idSource;
    }    

    /**
     * @return the libraryTargetId
     */
    public String getLibraryTargetId() {
        return libraryTargetId;
    }
    
    /**
     * @return if this compound is in the experimental QC standard 
     */
    public boolean isQcStandard() {
        return qcStandard;
    }

    /**
     * Set if this compound is in the experimental QC standard
     * @param qcStandard 
     */
    public void setQcStandard(boolean qcStandard) {
        this.qcStandard = qcStandard;
    }
    
    
    //convenience getters

    /**
     * @return the expected m/z for the formula and top adduct, or 0 if unavailable
     */
    public double getExpectedMz() {
        // Returns 0.0 unless a formula and at least one adduct match are present, so callers must
        // treat 0 as "not available".
        if (compoundIdentity != null && compoundIdentity.getFormula() != null
                && getTopAdductMatch() != null) {
            return SpectrumUtils.calculateMzForFormula(
                    compoundIdentity.getFormula(), getTopAdductMatch().getLibraryMatch());
        }
        return 0.0;
    }
    
    public String getIdentityName() {

        // The name is built once and cached. Later changes to the compound or its adducts do not
        // update it unless setIdentityName(null) clears the cache. With compound "Glucose" and top
        // adduct "[M+H]+" the name becomes "Glucose ([M+H]+)".
        if (compoundIdName == null) {
            // Throws NullPointerException if both the cached name and the compound identity are
            // null; toString() has the same failure.
            compoundIdName = compoundIdentity.getName();
            if (getPrimaryAdduct() != null) {
                compoundIdName += " (" + getPrimaryAdduct().getName() + ")";
            }
        }
        return compoundIdName;
    }

    public void setIdentityName(String compoundIdName) {
        this.compoundIdName = compoundIdName;
    }

    public IMolecularFormula getObservedFormula() {
        //the observed formula is not computed
        return null;
    }
    
    /**
     * Ordering: compound name ignoring case (null treated as ""), then confidence level ascending
     * (null sorts last), then score descending, then library target ID. This ordering is not the
     * same as equals(), which also compares idSource and the primary adduct.
     */
    @Override
    public int compareTo(MsFeatureIdentity o) {
        //compare the compound identities
        int comparison = (this.compoundIdentity != null ? 
                this.compoundIdentity.getName() : "").compareToIgnoreCase(
                        (o.compoundIdentity != null ? o.compoundIdentity.getName() : ""));
        if(comparison != 0)
            return comparison;
        
        //compound id is the same, compare the ID level
        comparison = Integer.compare(confidenceLevel != null ? confidenceLevel.getLevel() : Integer.MAX_VALUE, 
                o.confidenceLevel != null ? o.confidenceLevel.getLevel() : Integer.MAX_VALUE);
        if(comparison != 0)
            return comparison;
        
        //ID level the same, compare the match score
        comparison = Double.compare(o.score, this.score);   //highest first
        if(comparison != 0)
            return comparison;
        
        //everything else would be equal, compare the library target ID
        return (libraryTargetId != null ? libraryTargetId : "").compareTo(
                o.libraryTargetId != null ? o.libraryTargetId : "");
    }
    
    /**
     * Checks the equality of compound ID matches according
     * to critical ID attributes (compound identity, confidence level,
     * library target ID, ID source, score and primary adduct).  Does not
     * compare things like the identity name or link type
     * @param o
     * @return 
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        
        if (o == null) {
            return false;
        } else if (!(MsFeatureIdentity.class).isAssignableFrom(o.getClass())) {
            return false;
        }
        
        MsFeatureIdentity identity = (MsFeatureIdentity) o;
        
        if (compoundIdentity == null ? identity.getCompoundIdentity() != null 
                : !compoundIdentity.equals(identity.getCompoundIdentity())) {
            return false;
        }
        
        if (confidenceLevel == null ? identity.getConfidenceLevel() != null : 
                !confidenceLevel.equals(identity.getConfidenceLevel())) {
            return false;
        }
        
        if (libraryTargetId == null ? identity.getLibraryTargetId() != null : 
                !libraryTargetId.equals(identity.getLibraryTargetId())) {
            return false;
        }
        
        if (idSource == null ? identity.getIdSource() != null : 
                !idSource.equals(identity.getIdSource())) {
            return false;
        }
        
        // Exact double comparison, so scores that differ only by rounding are not equal.
        if(score != identity.getScore())
            return false;
        
        if (getPrimaryAdduct() == null ? identity.getPrimaryAdduct() != null : 
                !getPrimaryAdduct().equals(identity.getPrimaryAdduct())) {
            return false;
        }
        
        return true;
        
    }
    
    @Override
    public int hashCode() {
        // Summed fields make the hash independent of field order, which is fine for a hash. Enums
        // hash by name() so the value is stable across runs. The primary adduct is left out, which
        // is allowed because equal objects still hash the same.
        return 53 * 3 + (this.compoundIdentity != null ? this.compoundIdentity.hashCode() : 0)
                + (this.confidenceLevel != null ? this.confidenceLevel.name().hashCode() : 0)
                + (this.libraryTargetId != null ? this.libraryTargetId.hashCode(): 0)
                + (this.idSource != null ? this.idSource.name().hashCode() : 0)
                + Double.toString(score).hashCode();
    }

    /**
     * @return the ltrsReferenceId
     */
    public String getLtrsReferenceId() {
        return ltrsReferenceId;
    }

    /**
     * @param ltrsReferenceId the ltrsReferenceId to set
     */
    public void setLtrsReferenceId(String ltrsReferenceId) {
        this.ltrsReferenceId = ltrsReferenceId;
    }

    /**
     * @return the libraryName
     */
    public String getLibraryName() {
        return libraryName;
    }

    /**
     * @param libraryName the libraryName to set
     */
    public void setLibraryName(String libraryName) {
        this.libraryName = libraryName;
    }

    /**
     * @return the observedRetention
     */
    public double getObservedRetention() {
        return observedRetention;
    }

    /**
     * @param observedRetention the observedRetention to set
     */
    public void setObservedRetention(double observedRetention) {
        this.observedRetention = observedRetention;
    }

    /**
     * Null means no error can be computed: both times must be above 0, since 0 is the unset
     * default. For observed 5.2 and expected 5.0 the result is about 0.2.
     */
    public Double getRtError() {
        if (observedRetention > 0.0 && expectedRetention > 0.0) {
            return observedRetention - expectedRetention;
        } else {
            return null;
        }
    }

    public boolean hasMatchForAdduct(ChemicalModification adduct) {

        if (adductScoreMap == null
                || adductScoreMap.isEmpty()) {
            return false;
        }

        // Matches adducts by equals() on the library match; a null adduct never matches unless a
        // library match is also null.
        AdductMatch match
                = adductScoreMap.stream()
                        .filter(m -> m.getLibraryMatch().equals(adduct))
                        .findFirst().orElse(null);

        return match != null;

    }
    
}
