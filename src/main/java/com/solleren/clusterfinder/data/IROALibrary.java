/*
 * Holds metadata for a library of IROA features and the mutable list of those features, stamping
 * each added feature with this library's ID. The convenience constructors all chain to the full
 * one, generating a prefixed random UUID ID and current dates when these are not supplied. Lookups
 * scan the list in insertion order. Equality, hashing and the natural ordering all use the library
 * name rather than the ID, so two libraries with different IDs but the same name are equal.
 */
package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.MsLibraryType;
import com.solleren.clusterfinder.data.enums.Polarity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Some metadata about a MS data library. 
 *
 */
public class IROALibrary implements Serializable, Comparable<IROALibrary> {

    private static final long serialVersionUID = -1804190912004265130L;
    
    protected String libraryId;
    protected String libraryName;
    protected String libraryDescription;
    
    protected Date dateCreated;
    protected Date lastModified;
    protected boolean enabled;
    protected MsLibraryType libraryType;
    protected Polarity polarity;
    
    /**
     * Backed by an ArrayList in the public constructors, so duplicates are kept and insertion
     * order is preserved.
     */
    private Collection<IROALibraryFeature> libraryFeatures;
    
    /**
     * Leaves every field at its default, including libraryFeatures as null, so feature methods
     * need the list assigned before use.
     */
    protected IROALibrary() {  
    }
    
    public IROALibrary(String libraryId, String libraryName, String libraryDescription, Date dateCreated, Date lastModified, 
            boolean enabled, Polarity polarity) {
        this.libraryId = libraryId;
        this.libraryName = libraryName;
        this.libraryDescription = libraryDescription;
        
        this.dateCreated = dateCreated;
        this.lastModified = lastModified;
        this.enabled = enabled;
        // Every public construction path sets the type to IROA; only setLibraryType changes it
        // afterwards.
        this.libraryType = MsLibraryType.IROA;
        this.polarity = polarity;
        
        this.libraryFeatures = new ArrayList<IROALibraryFeature>();
    }
    
    public IROALibrary(String libraryName) {
        // Both dates come from separate new Date() calls, so they can differ by a millisecond.
        this(DataPrefix.MS_LIBRARY.getName() + UUID.randomUUID().toString(), libraryName, null, new Date(), new Date(), true, null);
    }
    
    public IROALibrary(String libraryName, Polarity polarity) {
        this(DataPrefix.MS_LIBRARY.getName() + UUID.randomUUID().toString(), libraryName, null, new Date(), new Date(), true, polarity);
    }
    
    public IROALibrary(String libraryName, String libraryDescription) {
        this(DataPrefix.MS_LIBRARY.getName() + UUID.randomUUID().toString(), libraryName, libraryDescription, new Date(), new Date(), true, null);
    }
    
    public IROALibrary(String libraryId, String libraryName, String libraryDescription) {
        this(libraryId, libraryName, libraryDescription, new Date(), new Date(), true, null);
    }
    
    public void addFeature(IROALibraryFeature feature) {
        // Overwrites any library ID the feature already carried before adding it.
        feature.setLibraryId(libraryId);
        libraryFeatures.add(feature);
    }
    
    public void addFeatures(Collection<IROALibraryFeature> collection) {
        // Every feature in the collection is stamped before any is added.
        collection.stream().forEach((feature) -> { feature.setLibraryId(libraryId); });
        
        libraryFeatures.addAll(collection);
    }
    
    /**
     * A TreeMap sorted by name; when two features share a name, the later one in the list replaces
     * the earlier, and a null name makes TreeMap throw NullPointerException.
     */
    public Map<String, IROALibraryFeature> getNameMap() {
        Map<String, IROALibraryFeature> nameMap = new TreeMap();
        libraryFeatures.stream().forEach((feature) -> {
            nameMap.put(feature.getName(), feature);
        });
        return nameMap;
    }
    
    public void removeFeature(IROALibraryFeature feature) {
        // ArrayList.remove drops only the first equal element; removeFeatures below removes every
        // occurrence.
        libraryFeatures.remove(feature);
    }
    
    public void removeFeatures(Collection<IROALibraryFeature> collection) {
        libraryFeatures.removeAll(collection);
    }
    
    @Override
    public int compareTo(IROALibrary library) {
        // Throws NullPointerException if this library's name is null; its ordering agrees with
        // equals, which also compares names.
        return this.libraryName.compareTo(library.getLibraryName());
    }

    public Collection<IROALibraryFeature> getFeatures() {
        // Returns the live list, so changes made by callers affect this library.
        return this.libraryFeatures;
    }
    
    /**
     * Returns a new sorted list and leaves the stored order untouched.
     */
    public Collection<IROALibraryFeature> getSortedFeatures(Comparator<IROALibraryFeature> comparator) {
        return libraryFeatures.stream()
            .sorted(comparator)
            .collect(Collectors.toList());
    }

    public Date getDateCreated() {
        return dateCreated;
    }
    
    /**
     * Collects the features whose unique ID appears in uniqueIds, then subtracts them from the
     * full list to return a new collection of the rest.
     */
    public Collection<IROALibraryFeature> getFeaturesNotInList(Collection<String> uniqueIds) {
        Collection<IROALibraryFeature> matchedFeatures = libraryFeatures.stream()
            .filter(feature -> uniqueIds.contains(feature.getUniqueId()))
            .collect(Collectors.toSet());
        return CollectionUtils.subtract(libraryFeatures, matchedFeatures);
    }
    
    /**
     * Returns the first feature with this name in insertion order, or null if there is none.
     */
    public IROALibraryFeature getFeatureByName(String name) {
        return libraryFeatures.stream()
            .filter(feature -> feature.getName().equals(name))
            .findFirst()
            .orElse(null);
    }
    
    public IROALibraryFeature getFeatureById(String id) {
        return libraryFeatures.stream()
            .filter(feature -> feature.getUniqueId().equals(id))
            .findFirst()
            .orElse(null);
    }
    
    /**
     * Features without an identity or a compound identity are skipped before the equality test.
     */
    public Collection<IROALibraryFeature> getFeaturesForCompoundId(CompoundIdentity identity) {
        return libraryFeatures.stream()
            .filter(feature -> feature.getIdentity() != null && feature.getIdentity().getCompoundIdentity() != null)
            .filter(feature -> feature.getIdentity().getCompoundIdentity().equals(identity))
            .collect(Collectors.toList());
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
    
    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        
        if (o == null)
            return false;
        
        if (!IROALibrary.class.isAssignableFrom(o.getClass())) 
            return false;
        
        IROALibrary library = (IROALibrary)o;
        
        // Names are compared with null-safe logic, so two libraries with null names are equal.
        if (libraryName == null ? library.getLibraryName() != null :
                !libraryName.equals(library.getLibraryName()))
            return false;
        
        return true;
    }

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
