/*
 * Keeps a named library of LibraryFeature objects in insertion order, together with its id,
 * description, file name, path and polarity. Features are added, removed or cleared through the
 * set. They can be listed as an array snapshot or found by id with a linear scan. Setting the
 * library polarity pushes that value into every feature already held. Features added afterwards
 * keep their own polarity.
 */
package com.solleren.clusterfinder.data.legacy;

import com.solleren.clusterfinder.data.enums.Polarity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.UUID;

import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.config.Isotopes;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IIsotope;

public class CompoundLibraryImpl implements CompoundLibrary {

    private String libraryName;
    private String libraryDescription;
    private String libraryId;
    private String libraryFileName;
    private String absolutePath;

    /**
     * Insertion order is kept, and getFeatures and getFeatureById follow it; adding a feature that
     * equals one already present leaves the set unchanged.
     */
    private LinkedHashSet<LibraryFeature> featureList;
    private Polarity polarity;
    private IChemObjectBuilder builder;
    private IIsotope carbon;



    public CompoundLibraryImpl(String libraryName) {
        this.libraryName = libraryName;
        // Each new library gets a random UUID string as its id, which setLibraryId can later
        // replace.
        libraryId = UUID.randomUUID().toString();
        featureList = new LinkedHashSet();
        // Stays null until setPolarity is called.
        polarity = null;

        builder = DefaultChemObjectBuilder.getInstance();
        carbon = null;
        // If loading isotope data throws IOException, the stack trace is printed and carbon stays
        // null; construction still succeeds.
        try {
            carbon = Isotopes.getInstance().getMajorIsotope("C");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void addLibraryFeature(LibraryFeature feature) {
        featureList.add(feature);
    }

    @Override
    public void removeLibraryFeature(LibraryFeature feature) {

        featureList.remove(feature);
    }

    @Override
    public String getLibraryName() {
        return libraryName;
    }

    @Override
    public void setLibraryName(String libraryName) {
        this.libraryName = libraryName;
    }

    @Override
    public LibraryFeature[] getFeatures() {
        // Returns a new array in insertion order, so resizing or reordering it does not touch the
        // set, though the feature objects are shared.
        return featureList.toArray(new LibraryFeature[featureList.size()]);
    }
    
    /**
     * Keeps only active features whose own tolerance window, built around the feature's retention
     * time, contains rt; for example, a window of 4.9 to 5.1 accepts rt 5.05 but not 5.2.
     */
    private LibraryFeature[] filterByRetention(double rt, RTTolerance rtTolerance) {
        ArrayList<LibraryFeature> features = new ArrayList();
        for (LibraryFeature feature : featureList) {
            if (rtTolerance.getToleranceRange(feature.getRetentionTime()).contains(rt) && feature.isActive()) {
                features.add(feature);
            }
        }
        return features.toArray(new LibraryFeature[features.size()]);
    }

    @Override
    public void setPolarity(Polarity polarity) {
        this.polarity = polarity;
        // Only features present now are updated; addLibraryFeature does not apply the library
        // polarity to later additions.
        for (LibraryFeature feature : featureList) {
            feature.setPolarity(polarity);
        }
    }

    @Override
    public Polarity getPolarity() {
        return polarity;
    }

    @Override
    public String getLibraryFileName() {

        return libraryFileName;
    }

    @Override
    public void setLibraryFileName(String libraryFileName) {
        this.libraryFileName = libraryFileName;
    }

    @Override
    public String getAbsolutePath() {
        return absolutePath;
    }

    @Override
    public void setAbsolutePath(String absolutePath) {

        this.absolutePath = absolutePath;
    }

    @Override
    public String getLibraryId() {
        return libraryId;
    }

    @Override
    public void setLibraryId(String libraryId) {
        this.libraryId = libraryId;
    }

    @Override
    public String getLibraryDescription() {
        return libraryDescription;
    }

    @Override
    public void setLibraryDescription(String libraryDescription) {
        this.libraryDescription = libraryDescription;
    }

    @Override
    public void clearFeatures() {
        this.featureList.clear();
    }

    @Override
    public void removeLibraryFeatures(Collection<LibraryFeature> featuresToRemove) {
        // Removal goes by LibraryFeature.equals, and entries not in the set are ignored.
        featureList.removeAll(featuresToRemove);
    }

    @Override
    public LibraryFeature getFeatureById(String featureId) {
        // Gives the same null result the loop would give on an empty set.
        if (featureList.isEmpty()) {
            return null;
        }

        for (LibraryFeature libraryFeature : featureList) {
            // The first match in insertion order wins; a null featureId finds nothing, because
            // equals(null) is false.
            if (libraryFeature.getFeatureId().equals(featureId)) {
                return libraryFeature;
            }

        }
        return null;
    }

    @Override
    public String toString() {
        return this.libraryName;
    }

}
