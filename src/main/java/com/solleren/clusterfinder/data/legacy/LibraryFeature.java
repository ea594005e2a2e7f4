/*
 * Declares a library entry built around one chemical entity. It holds isotopic patterns keyed by
 * adduct and by fragment, retention time with RT and m/z tolerances, polarity, an active flag, an
 * acquisition method and a set of annotations. CompoundLibraryImpl uses the id, polarity,
 * retention time, RT tolerance and active flag: it looks features up by id, pushes library
 * polarity into each one, and keeps only active features when filtering by retention.
 */
package com.solleren.clusterfinder.data.legacy;

import com.solleren.clusterfinder.data.enums.Polarity;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.openscience.cdk.formula.IsotopePattern;

public interface LibraryFeature {




    /**
     * CompoundLibraryImpl.getFeatureById matches on getFeatureId with String.equals.
     */
    void setFeatureId(String featureId);
    
    public String getFeatureId();

    public ChemicalEntity getChemicalEntity();

    public Adduct[] getAdducts();

    /**
     * MS and MS/MS patterns are kept separately for each adduct; getMsmsMap exposes the MS/MS side
     * as a map.
     */
    public IsotopicPattern getMsForAdduct(Adduct adduct);

    public IsotopicPattern getMsMsForAdduct(Adduct adduct);

    public Polarity getPolarity();

    public double getRetentionTime();

    public RTTolerance getRTTolerance();

    public MZTolerance getMZTolerance();

    public double getMonoisotopicMass();

    public void setChemicalEntity(ChemicalEntity chemicalEntity);

    /**
     * Takes the project's own IsotopicPattern; the overload further down takes a CDK
     * IsotopePattern for the same adduct.
     */
    public void setMsForAdduct(IsotopicPattern ms, Adduct adduct);

    public void setMsMsForAdduct(IsotopicPattern msms, Adduct adduct);

    public void setRetention(double rt);

    public void setRTTolerance(RTTolerance mzTolerance);

    public void setMZTolerance(MZTolerance mzTolerance);

    public DataPoint[] getCompleteMs();

    public DataPoint[] getCompleteMsMs();

    /**
     * CompoundLibraryImpl.setPolarity calls this on every feature it holds.
     */
    public void setPolarity(Polarity polarity);

    public Adduct getPrimaryAdduct();

    public Fragment getPrimaryFragment();

    Map<Adduct, IsotopicPattern> getMsmsMap();

    double getMinimalPeakHeight();

    void setMinimalPeakHeight(double minimalPeakHeight);

    public void setMsForAdduct(IsotopePattern isotopePattern, Adduct adduct);
    
    FeatureType getFeatureType();
    
    void setFeatureType(FeatureType type);
    
    /**
     * Gets list of fragment of library features
     */
    Fragment[] getFragments();

    /**
     * Gets MS spectra for a particular fragment
     * @param fragment
     */
    IsotopicPattern getMsForFragment(Fragment fragment);

    /**
     * Gets MS/MS spectra for a particular fragment
     * @param fragment
     */
    IsotopicPattern getMsMsForFragment(Fragment fragment);
    /**
     * Sets MS spectra for a particular fragment
     * @param pattern
     * @param fragment
     */
    void setMsForFragment(IsotopicPattern pattern, Fragment fragment);

    /**
     * Sets MS/MS spectra for a particular fragment
     * @param pattern
     * @param fragment
     */
    void setMsMsForFragment(IsotopicPattern pattern, Fragment fragment);
    
    /**
     * Inactive features are left out of CompoundLibraryImpl's retention filter.
     */
    boolean isActive();
    
    void setActive(boolean isActive);
    
    // multiple annotations per feature
    public void addAnnotation(LibraryFeatureAnnotation annotation);

    /**
     * Annotations are returned as a Set, and each LibraryFeatureAnnotation keeps a reference back
     * to its parent feature.
     */
    public void removeAnnotation(LibraryFeatureAnnotation annotation);

    public Set<LibraryFeatureAnnotation> getAnnotations();
    
    public void setAcquisitionMethod(AcquisitionMethod acquisitionMethod);
    
    public AcquisitionMethod getAcquisitionMethod();
    
    public Date getDateCreated();
}
