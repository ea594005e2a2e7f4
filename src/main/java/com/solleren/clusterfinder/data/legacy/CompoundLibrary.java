package com.solleren.clusterfinder.data.legacy;

import com.solleren.clusterfinder.data.enums.Polarity;

import java.util.Collection;

/**
 * Represents a Standards library file.
 *
 */
public interface CompoundLibrary {

    /**
     * Gets the library name (corresponds to a column in a spectrum file).
     *
     * @return the library name.
     */
    String getLibraryName();

    /**
     * Sets the library name (corresponds to a column in a spectrum file).
     *
     * @param libraryName the new library name.
     */
    void setLibraryName(String libraryName);

    /**
     * Gets the library description.
     *
     * @return the library description.
     */
    String getLibraryDescription();

    /**
     * Sets the library description.
     *
     * @param libraryDescription the new library description.
     */
    void setLibraryDescription(String libraryDescription);

    /**
     * Get the library unique identifier. This is used in
     * a database to cross reference the library to a sample.
     *
     * @return the library unique identifier.
     */
    String getLibraryId();

    /**
     * Set the library unique identifier. This is used in
     * a database to cross reference the library to a sample.
     *
     * @param id the new library identifier.
     */
    void setLibraryId(String id);

    /**
     * Get the name of the library file.
     * @return the name of the library file.
     */
    String getLibraryFileName();
    
    /**
     * Set the name of the library file.
     * @param filename the name of the library file.
     */
    void setLibraryFileName(String filename);

    /**
     * Adds a new library feature at the end of the feature list. This is used
     * to organize features as they appear in the file.
     *
     * @param libraryFeature the new library feature.
     */
    void addLibraryFeature(LibraryFeature libraryFeature);

    /**
     * Remove a feature from the library.
     *
     * @param f the feature to remove.
     */
    void removeLibraryFeature(LibraryFeature f);

    /**
     * Remove a group of features from the library.
     *
     * @param features the features to remove.
     */
    void removeLibraryFeatures(Collection<LibraryFeature> features); 
    
    /**
     * Gets the library contents in a proper sorted by occurrence order.
     *
     * @return a LibraryFeature array with the library contents.
     */
    LibraryFeature[] getFeatures();

    /**
     * Set the polarity of the library.
     *
     * @param polarity the library polarity.
     */
    void setPolarity(Polarity polarity);

    /**
     * Gets the library polarity.
     *
     * @return the library polarity.
     */
    Polarity getPolarity();

    /**
     * Gets the library absolute path on the user's file system.
     * @return the absolute path.
     */
    String getAbsolutePath();

    /**
     * Sets the library absolute path on the user's file system.
     * @param path the absolute path.
     */
    void setAbsolutePath(String path);
    
    /**
     * Clear the features list and data maps.
     */
    void clearFeatures();
    
    /**
     * Get a {@linkplain LibraryFeature} using a LibraryFeature ID.
     * @param id the id to use on the lookup.
     * @return a {@linkplain LibraryFeature} or null if no feature is found.
     */
    LibraryFeature getFeatureById(String id);
}
