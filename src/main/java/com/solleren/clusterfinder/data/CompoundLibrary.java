/*
 * Holds a named set of library MS features together with its ID, description, dates, enabled flag,
 * library type and polarity. Features enter through addFeature, which stamps this library's ID and
 * name on each one, or through addFeatures, which adds them as given. Lookups by name, unique ID
 * or compound identity scan the whole collection and return the first match or a new list.
 * Equality, hashing, ordering and toString all rest on libraryName alone, so the name should be
 * set before a library goes into a hashed or sorted collection and left unchanged while it is
 * there.
 */
package com.solleren.clusterfinder.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.MsLibraryType;
import com.solleren.clusterfinder.data.enums.Polarity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Data class representing a compound library object
 */
public class CompoundLibrary implements Serializable, Comparable<CompoundLibrary> {

    private static final long serialVersionUID = -1804190912004265130L;
    protected String libraryId; //unique ID of data set
    protected String libraryName; //name of the library
    protected String libraryDescription; //description of the library
    protected Date dateCreated; //Date the library was created or uploaded
    protected Date lastModified; //Date of last modification to the library
    protected boolean enabled; //used to determine if this library will be used
    /**
     * Only the five-argument constructor or the setters give libraryType and polarity a value;
     * every other constructor leaves them null.
     */
    protected MsLibraryType libraryType;
    protected Polarity polarity;
    /**
     * The concrete type depends on the constructor: the (name, description) constructor makes a
     * HashSet, and the others make an ArrayList. Only the ArrayList keeps duplicates and insertion
     * order. The Jackson constructor leaves this null.
     */
    private Collection<LibraryMsFeature> libraryFeatures; //set of all library spectra in this library

    //default constructor for Jackson
    @JsonCreator
    protected CompoundLibrary() { }

    /**
     * Takes all metadata from the caller; library type and polarity stay null.
     */
    public CompoundLibrary(String libraryId, String libraryName, String libraryDescription, Date dateCreated, Date lastModified, boolean enabled) {

        this.libraryId = libraryId;
        this.libraryName = libraryName;
        this.libraryDescription = libraryDescription;
        this.dateCreated = dateCreated;
        this.lastModified = lastModified;
        this.enabled = enabled;

        libraryFeatures = new ArrayList<>();
    }
    
    /**
     * The description repeats the name, and the ID is the MS library prefix followed by a random
     * UUID. The created and modified dates are the same instant.
     */
    public CompoundLibrary(String libraryName) {
        
        this.libraryName = libraryName;
        this.libraryDescription = libraryName;
        libraryId = DataPrefix.MS_LIBRARY.getName()+ UUID.randomUUID().toString();
        dateCreated = new Date();
        lastModified = dateCreated;
        enabled = true;
        
        libraryFeatures = new ArrayList<>();

    }

    /**
     * Works like the name-only constructor but stores features in a HashSet, so adding a feature
     * equal to one already present changes nothing.
     */
    public CompoundLibrary(String libraryName, String libraryDescription) {
        
        this.libraryName = libraryName;
        this.libraryDescription = libraryDescription;
        
        libraryId = DataPrefix.MS_LIBRARY.getName()+ UUID.randomUUID().toString();
        dateCreated = new Date();
        lastModified = dateCreated;
        enabled = true;
        
        libraryFeatures = new HashSet<>();
    }
    
    /**
     * Keeps the caller's ID, stamps both dates with the current time and enables the library.
     */
    public CompoundLibrary(String libraryId, String libraryName, String libraryDescription) {

        this.libraryId = libraryId;
        this.libraryName = libraryName;
        this.libraryDescription = libraryDescription;
        
        dateCreated = new Date();
        lastModified = dateCreated;
        enabled = true;

        libraryFeatures = new ArrayList<>();
    }
    
     /**
      * Polarity becomes Negative only when polarityName exactly matches Polarity.Negative's name,
      * and Positive otherwise; polarityName must not be null. A null result from getTypeByName
      * falls back to Regular. Both dates are left null and enabled stays false.
      */
     public CompoundLibrary(String libraryId, String libraryName, String libraryDescription, 
             String polarityName, String libraryTypeName) {

        this.libraryId = libraryId;
        this.libraryName = libraryName;
        this.libraryDescription = libraryDescription;
        
        polarity = Polarity.Positive;
        if(polarityName.equals(Polarity.Negative.name()))
            polarity = Polarity.Negative;
        
        libraryType = MsLibraryType.getTypeByName(libraryTypeName);
        if(libraryType == null)
            libraryType = MsLibraryType.Regular;
        
        libraryFeatures = new ArrayList<>();
     }

    /**
     * Modifies the passed feature itself, setting its library ID and name before storing it, so
     * the feature reports this library as its owner.
     */
    public void addFeature(LibraryMsFeature feature) {
        
        //add library ID and name to feature
        feature.setLibraryId(libraryId);
        feature.setLibraryName(libraryName);
        
        libraryFeatures.add(feature);
    }
    
    /**
     * Adds the features as given, without setting their library ID or name.
     */
    public void addFeatures(Collection<LibraryMsFeature> features) {
        libraryFeatures.addAll(features);
    }
    
    /**
     * Builds a new TreeMap on each call, so iteration follows feature-name order. When two
     * features share a name, the one met later in the collection replaces the earlier one.
     */
    public Map<String, LibraryMsFeature> getNameMap() {
        Map<String, LibraryMsFeature> map = new TreeMap<>();
        
        libraryFeatures.stream().forEach((feature) -> {
            map.put(feature.getName(), feature);
        });
        return map;

    }
    
    /**
     * Removal matches by LibraryMsFeature equality; with an ArrayList only the first matching
     * occurrence is removed.
     */
    public void removeFeature(LibraryMsFeature feature) {
        libraryFeatures.remove(feature);
    }
    
    public void removeFeatures(Collection<LibraryMsFeature> features) {
        libraryFeatures.removeAll(features);
    }
    
    /**
     * Orders by library name alone; a null name on either side throws NullPointerException.
     */
    @Override
    public int compareTo(CompoundLibrary o) {
        return libraryName.compareTo(o.getLibraryName());
    }
    
    /**
     * Returns the live collection, so adding or removing through it changes this library directly
     * and skips the ID and name stamping done by addFeature.
     */
    public Collection<LibraryMsFeature> getFeatures() {
        return libraryFeatures;
    }
    
    /**
     * Returns a new sorted list and leaves the stored collection's order untouched.
     */
    public Collection<LibraryMsFeature> getSortedFeatures(Comparator<LibraryMsFeature> c) {
        return libraryFeatures.stream().sorted(c).collect(Collectors.toList());
    }
    
    public Date getDateCreated() {
        return dateCreated;
    }

    /**
     * Collects the features whose unique ID appears in featureIds, then subtracts them from the
     * full collection. For example, features with IDs A, B and C and featureIds {B} give a new
     * collection holding A and C.
     */
    public Collection<LibraryMsFeature> getFeaturesNotInList(Collection<String> featureIds) {
        
        Collection<LibraryMsFeature> featuresToRemove = libraryFeatures.stream().
                filter(a -> featureIds.contains(a.getUniqueId())).collect(Collectors.toSet());
        return CollectionUtils.subtract(libraryFeatures, featuresToRemove);
    }
    
    /**
     * Linear scan that returns the first feature with exactly this name, or null. With the HashSet
     * form, "first" follows hash order.
     */
    public LibraryMsFeature getFeatureByName(String name) {

        return libraryFeatures.stream().filter(a -> a.getName().equals(name)).
                findFirst().orElse(null);
    }
    
    public LibraryMsFeature getFeatureById(String id) {
       
        return libraryFeatures.stream().filter(a -> a.getUniqueId().equals(id)).
                findFirst().orElse(null);
    }

    /**
     * Features whose primary identity has no compound identity are dropped before the equality
     * test; every feature's primary identity must itself be non-null.
     */
    public Collection<LibraryMsFeature> getFeaturesForCompoundId(CompoundIdentity compoundIdentity) {
        
        return libraryFeatures.stream().filter(a -> a.getPrimaryIdentity().getCompoundIdentity() != null).
                filter(a -> a.getPrimaryIdentity().getCompoundIdentity().equals(compoundIdentity)).
                collect(Collectors.toList());

    }
    
    public Date getLastModified() {
        return lastModified;
    }

    public String getLibraryDescription() {
        return libraryDescription;
    }

    public String getLibraryId() {
        return libraryId;
    }

    public String getLibraryName() {
        return libraryName;
    }
    
    @Override
    public String toString() {
        return libraryName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public void setLibraryDescription(String libraryDescription) {
        this.libraryDescription = libraryDescription;
    }

    public void setLibraryName(String libraryName) {
        this.libraryName = libraryName;
    }

    public MsLibraryType getLibraryType() {
        return libraryType;
    }

    public void setLibraryType(MsLibraryType libraryType) {
        this.libraryType = libraryType;
    }

    /**
     * Two libraries are equal when their names match, with two null names counting as a match,
     * whatever their IDs, dates or features. An instance of a subclass can compare equal to a
     * plain CompoundLibrary.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!CompoundLibrary.class.isAssignableFrom(obj.getClass())) {
            return false;
        }
        final CompoundLibrary other = (CompoundLibrary) obj;
        if ((this.libraryName == null) ? (other.getLibraryName() != null) : !this.libraryName.equals(other.getLibraryName())) {
            return false;
        }
        return true;
    }

    /**
     * Derived from the name only, matching equals: 53 * 3 plus the name's hash, or 159 when the
     * name is null.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 53 * hash + (this.libraryName != null ? this.libraryName.hashCode() : 0);
        return hash;
    }

    public Polarity getPolarity() {
        return polarity;
    }

    public void setPolarity(Polarity polarity) {
        this.polarity = polarity;
    }
}
