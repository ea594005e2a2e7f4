/*
 * Extends a compound library with a list of IROA library features, copying the id, name,
 * description, polarity, type and dates of an existing library.
 */
package com.solleren.clusterfinder.data;

import java.util.ArrayList;
import java.util.Collection;

public class IROACompoundLibrary extends CompoundLibrary {

    private static final long serialVersionUID = 3777910527032256417L;

    Collection<IROALibraryFeature> iroaFeatures;

    public IROACompoundLibrary(CompoundLibrary library) {
        // Polarity and type are passed as enum names, so a null value in either would throw here.
        super(library.getLibraryId(), library.getLibraryName(), library.getLibraryDescription(), library.getPolarity().name(), library.getLibraryType().name());
        this.setDateCreated(library.getDateCreated());
        this.setLastModified(library.getLastModified());
        // Starts empty; setIroaFeatures replaces the whole list.
        this.iroaFeatures = new ArrayList<>();
    }

    public Collection<IROALibraryFeature> getIroaFeatures() {
        return iroaFeatures;
    }

    public void setIroaFeatures(Collection<IROALibraryFeature> iroaFeatures) {
        this.iroaFeatures = iroaFeatures;
    }

}
