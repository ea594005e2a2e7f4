/*
 * Holds a library target: a named feature with a reference spectrum, creation and modification
 * dates, library id and name, IROA MS/MS fragments, a carbon count and a suppression correction
 * value with its source. The constructors build a target from another target, from an observed
 * feature, from stored column values, from a name with a spectrum or a mass, from a data file and
 * identity, or from an IROA library feature. Every public constructor starts the suppression value
 * at 0 with source NONE. The overridden getters take the primary identity first and the library
 * spectrum second. getCompleteIROAmsmsPairs needs a carbon count, which it works out from the
 * identity's formula and stores when none was set.
 */
package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.enums.SuppressionCorrectionValueSource;
import com.solleren.clusterfinder.utils.SpectrumUtils;
import com.solleren.clusterfinder.utils.FormulaUtils2;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Contains library spectral data for a compound
 *
 */
public class LibraryMsFeature extends LCMSFeature {

    private static final long serialVersionUID = 4462209780734866111L;

    /**
     * libraryId is separate from uniqueId and is only filled by the copy constructor or
     * setLibraryId.
     */
    private String libraryId;
    private String libraryName;

    private Date dateCreated;

    private Date lastModified;

    private MassSpectrum librarySpectrum;

    private Collection<IROAmsmsFragment> iroaFragments;

    /**
     * 0 means the count is not known yet; getCompleteIROAmsmsPairs then tries to fill it from the
     * primary identity's formula.
     */
    private int numCarbons;
    
    /**
     * Set only together with its source, through setMinimallySuppressedValue.
     */
    private double minimallySuppressedValue;
    private SuppressionCorrectionValueSource suppressionCorrectionValueSource;
    
    /**
     * Leaves every field at its Java default, so the fragment collection and the suppression
     * source are null.
     */
    protected LibraryMsFeature() {}
    
    public LibraryMsFeature(LibraryMsFeature libFeature) {
        this(libFeature, false);
    }
    
    /**
     * Copies a library target under a new unique id.
     * With forIROA set, the spectrum is copied in IROA mode
     * and the annotations are copied one by one.
     * 
     * @param libFeature
     * @param forIROA 
     */
    public LibraryMsFeature(LibraryMsFeature libFeature, boolean forIROA) {
        super(libFeature);
        // The copy gets fresh dates and a newly generated id, so it never shares the source
        // target's id.
        dateCreated = new Date();
        lastModified = new Date();
        uniqueId = DataPrefix.MS_LIBRARY_TARGET.getName() + UUID.randomUUID().toString();
        
        if (forIROA) {
            librarySpectrum = new MassSpectrum(libFeature.getLibrarySpectrum(), true);
            
            // Clearing first stops the list from holding both what the superclass copy put there
            // and the new annotation copies.
            this.annotations.clear();
            libFeature.getAnnotations().stream().forEach(a -> annotations.add(new FeatureTextAnnotation(a)));
        }
        else {
            librarySpectrum = new MassSpectrum(libFeature.getLibrarySpectrum());
        }
        
        if (this.iroaFragments == null) this.iroaFragments = new HashSet<>();
        // Only references are copied, so the fragment objects themselves are shared with the
        // source target.
        this.iroaFragments.addAll(libFeature.getIroaFragments());
        
        minimallySuppressedValue = 0;
        suppressionCorrectionValueSource = SuppressionCorrectionValueSource.NONE;
        
        // Library id and name are carried over, while dates and uniqueId are not.
        this.libraryId = libFeature.getLibraryId();
        this.libraryName = libFeature.getLibraryName();
    }
    
    public LibraryMsFeature(MsFeature feature) {
        super(feature);
        dateCreated = new Date();
        lastModified = new Date();
        uniqueId = DataPrefix.MS_LIBRARY_TARGET.getName() + UUID.randomUUID().toString();

        if (feature.getObservedSpectrum() != null) {
            // The observed spectrum is copied with its own collections, so the adduct rewrite
            // below leaves the source feature's spectrum as it was.
            this.librarySpectrum = new MassSpectrum(feature.getObservedSpectrum());
            // The feature's own adduct, not the spectrum's, decides which adduct the peaks end up
            // under.
            ChemicalModification primaryAdduct = feature.getPrimaryAdduct();

            ChemicalModification specPrimaryAdduct = librarySpectrum.getPrimaryAdduct();
            if (primaryAdduct != null) {
                // When the feature's primary adduct differs from the spectrum's, the peaks are
                // moved to the feature's adduct and every other adduct entry is cleared. A
                // spectrum without adducts has all its points moved.
                if (!primaryAdduct.equals(specPrimaryAdduct)) {
                    // The points are read into ms before clearSpectrum runs, because after the
                    // clear the spectrum no longer holds them.
                    Collection<MsPoint> ms = specPrimaryAdduct == null ? librarySpectrum.getAllPoints()
                            : librarySpectrum.getAdductMap().remove(specPrimaryAdduct);
                    librarySpectrum.clearSpectrum();
                    librarySpectrum.addSpectrumForAdduct(primaryAdduct, ms);
                }
            }
            
            // Without a primary identity the name stays as the superclass constructor set it.
            if (feature.getPrimaryIdentity() != null) {
                if (feature.getPrimaryIdentity().getCompoundIdentity().getName() != null) {
                    this.name = feature.getPrimaryIdentity().getCompoundIdentity().getName();
                }
                else this.name =  feature.getPrimaryIdentity().getIdentityName();
            }
            
            // Fragments are never taken from the observed feature; the set starts empty.
            this.iroaFragments = new HashSet<>();
            minimallySuppressedValue = 0;
            suppressionCorrectionValueSource = SuppressionCorrectionValueSource.NONE;
        }
        else {
            throw new IllegalArgumentException(feature.getName() 
                    + " has no spectrum!");
        }
    }
    
    public LibraryMsFeature(String name, double rt, String active, String libraryId, 
            long dateCreated, long lastModified) {
        // The mass passed up is 0, so getNeutralMass here relies on an identity or spectrum added
        // later.
        super(name, 0, rt);
        this.active = false;
        // Only the exact string "Y" makes the target active, so "y" or "N" give false; active must
        // not be null.
        if (active.equals("Y")) {
            this.active = true;
        }
        
        // The libraryId argument becomes the unique id, and the libraryId field stays null.
        this.uniqueId = libraryId;
        
        this.dateCreated = new Date(dateCreated);
        this.lastModified = new Date(lastModified);
        
        this.iroaFragments = new HashSet<>();
        minimallySuppressedValue = 0;
        suppressionCorrectionValueSource = SuppressionCorrectionValueSource.NONE;
    }

    public LibraryMsFeature(String name, MassSpectrum librarySpectrum, double rt) {
        super(name, rt);
        // The spectrum is stored by reference, so later changes to the caller's spectrum show in
        // this target.
        this.librarySpectrum = librarySpectrum;
        dateCreated = new Date();
        lastModified = new Date();
        uniqueId = DataPrefix.MS_LIBRARY_TARGET.getName() + UUID.randomUUID().toString();
        
        this.iroaFragments = new HashSet<>();
        minimallySuppressedValue = 0;
        suppressionCorrectionValueSource = SuppressionCorrectionValueSource.NONE;
    }
    
    public LibraryMsFeature(String name, double rt, double neutralMass) {
        super(name, 0, rt);
        // Used by getNeutralMass only when there is neither a primary identity nor a library
        // spectrum.
        this.neutralMass = neutralMass;
        dateCreated = new Date();
        lastModified = new Date();
        uniqueId = DataPrefix.MS_LIBRARY_TARGET.getName() + UUID.randomUUID().toString();

        iroaFragments = new HashSet<>();
        minimallySuppressedValue = 0;
        suppressionCorrectionValueSource = SuppressionCorrectionValueSource.NONE;
    }
    
    /**
     * Dates and uniqueId are not set here and stay as the superclass leaves them.
     */
    public LibraryMsFeature(DataFile dataFile, CompoundIdentity identity) {
        super(dataFile, identity);
        iroaFragments = new HashSet<>();
        minimallySuppressedValue = 0;
        suppressionCorrectionValueSource = SuppressionCorrectionValueSource.NONE;
    }
    
    public LibraryMsFeature(IROALibraryFeature ifeature) {
        super(ifeature.getName(), ifeature.getRt());
        dateCreated = new Date();
        lastModified = new Date();
        // Keeps the IROA feature's id instead of generating one; the library spectrum stays null.
        uniqueId = ifeature.getUniqueId();
        
        iroaFragments = new HashSet<>();
        minimallySuppressedValue = 0;
        suppressionCorrectionValueSource = SuppressionCorrectionValueSource.NONE;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public String getLibraryId() {
        return libraryId;
    }

    /**
     * With a primary identity, the compound's exact mass is used, and 0 is returned if that mass
     * is not positive. Without one, the mass comes from the first peak for the spectrum's primary
     * adduct, which needs at least one peak for that adduct; without a spectrum it is the neutral
     * mass the target was given (0 if none).
     */
    @Override
    public double getNeutralMass() {
        double mass = 0;
        if (primaryIdentity != null) {
            if (primaryIdentity.getCompoundIdentity().getExactMass() > 0) {
                mass = primaryIdentity.getCompoundIdentity().getExactMass();
            }
        } else if (librarySpectrum != null) {
            ChemicalModification adduct = librarySpectrum.getPrimaryAdduct();
            // The first peak listed for the primary adduct is taken as the adduct's ion m/z and
            // turned into a neutral mass.
            mass = SpectrumUtils.toNeutralMass(
                    librarySpectrum.getMsForAdduct(adduct)[0].getMz(),
                    adduct);
        } else {
            mass = neutralMass;
        }
        return mass;
    }

    @Override
    public Polarity getPolarity() {
        // Only the sign of the adduct charge counts: charge -1 gives Negative, +2 Positive, and 0
        // or no adduct stays Neutral.
        Polarity pol = Polarity.Neutral;
        if (librarySpectrum != null && librarySpectrum.getPrimaryAdduct() != null) {
            if (librarySpectrum.getPrimaryAdduct().getCharge() < 0) {
                pol = Polarity.Negative;
            }
            if (librarySpectrum.getPrimaryAdduct().getCharge() > 0) {
                pol = Polarity.Positive;
            }
        }

        return pol;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public void setLibraryId(String libraryId) {
        this.libraryId = libraryId;
    }

    @Override
    public boolean addIdentity(MsFeatureIdentity identity) {
        // The identity is stamped with this target's id and name before the superclass adds it, so
        // it changes even when super.addIdentity returns false.
        identity.setLibraryTargetId(uniqueId);
        identity.setIdentityName(name);
        return super.addIdentity(identity);
    }
    
    public MassSpectrum getLibrarySpectrum() {
        return librarySpectrum;
    }
    
    public void setLibrarySpectrum(MassSpectrum spectrum) {
        this.librarySpectrum = spectrum;
    }
    
    @Override
    public MassSpectrum getSpectrum() {
        // Code that asks for the feature's spectrum gets the library spectrum.
        return librarySpectrum;
    }
    
    public Collection<IROAmsmsFragment> getIroaFragments() {
        // Returns the live collection, so changes by callers show in this target.
        return this.iroaFragments;
    }
    
    public void addIroaMsmsFragment(IROAmsmsFragment fragment) {
        // In targets from the public constructors this is a HashSet, so an equal fragment is not
        // added twice.
        this.iroaFragments.add(fragment);
    }
    
    public int getNumCarbons() {
        return numCarbons;
    }

    public void setNumCarbons(int numCarbons) {
        this.numCarbons = numCarbons;
    }
    
    public Map<TandemMassSpectrum, TandemMassSpectrum> getCompleteIROAmsmsPairs() {
        if (numCarbons == 0) {
            MsFeatureIdentity primaryIdentity = getPrimaryIdentity();
            if (primaryIdentity != null && primaryIdentity.getCompoundIdentity() != null) {
                // The count is stored, so later calls skip the formula; a formula with no carbon
                // leaves 0 and the lookup repeats on every call.
                numCarbons = FormulaUtils2.getCarbonCount(primaryIdentity.getCompoundIdentity().getFormula());
            }
        }
        
        Map<TandemMassSpectrum, TandemMassSpectrum> result = new HashMap<>();
        
        if (this.numCarbons == 0 || librarySpectrum == null ||
                librarySpectrum.getTandemSpectra() == null || 
                librarySpectrum.getTandemSpectra().isEmpty()) {
            // An empty map, never null, means no pairs could be formed.
            return result;
        }
        
        
        for (ChemicalModification adduct : librarySpectrum.getAdducts()) {
            // For example, with 6 carbons and a first peak at m0, m13 is m0 plus 6 times the 13C
            // mass difference.
            double m0 = librarySpectrum.getMsForAdduct(adduct)[0].getMz();
            // parent m/z with every carbon labeled as 13C
            double m13 = m0 + (numCarbons * SpectrumUtils.C13_MASS_DIFFERENCE);
            
            Collection<TandemMassSpectrum> unlabeledSpectra = librarySpectrum.getTandemMassSpectraByParentMZ(m0);
            Collection<TandemMassSpectrum> tms13 = librarySpectrum.getTandemMassSpectraByParentMZ(m13);
            
            // Both labeled and unlabeled spectra must exist for an adduct, or that adduct adds
            // nothing.
            if (!unlabeledSpectra.isEmpty() && !tms13.isEmpty()) {
                for (TandemMassSpectrum tms12 : unlabeledSpectra) {
                    // This marks the tandem spectra themselves, so the pairing changes objects
                    // held by the library spectrum.
                    tms12.setParentAdduct(adduct);
                    
                    for (TandemMassSpectrum msMs13 : tms13) {
                        msMs13.setParentAdduct(adduct);
                        // Each put for the same key overwrites the last, so with unlabeled A and B
                        // and labeled X then Y the map ends as A→Y and B→Y.
                        result.put(tms12, msMs13);
                    }
                }
            }
        }
        
        return result;
    }

    /**
     * The identity's adduct wins; the spectrum's adduct is the fallback, and null is returned when
     * there is neither.
     */
    @Override
    public ChemicalModification getPrimaryAdduct() {
        ChemicalModification primaryAdduct = null;
        
        if (getPrimaryIdentity() != null) {
            primaryAdduct = getPrimaryIdentity().getPrimaryAdduct();
        }
        
        if (primaryAdduct == null && librarySpectrum != null) {
            primaryAdduct = librarySpectrum.getPrimaryAdduct(); 
        }
        
        return primaryAdduct;
    }

    public double getMinimallySuppressedValue() {
        return minimallySuppressedValue;
    }

    public SuppressionCorrectionValueSource getSuppressionCorrectionValueSource() {
        return suppressionCorrectionValueSource;
    }

    public void setMinimallySuppressedValue(double minimallySuppressedValue, 
            SuppressionCorrectionValueSource suppressionCorrectionValueSource) {
        this.minimallySuppressedValue = minimallySuppressedValue;
        this.suppressionCorrectionValueSource = suppressionCorrectionValueSource;
    }

    public String getLibraryName() {
        return libraryName;
    }

    public void setLibraryName(String libraryName) {
        this.libraryName = libraryName;
    }
    
}
