/*
 * Wraps a list of tandem mass spectrum scans. The copy constructor adds the given scans into its
 * own list, and toString gives a fixed label.
 */
package com.solleren.clusterfinder.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Class: Container/wrapper for a number of individual tandem mass spectrum scans.
 *
 */
public class TandemMassSpectrumCollection implements Serializable {

    private static final long serialVersionUID = -1393236618327804905L;
    public static final String COLLECTION_NAME = "Individual MSMS scans";
    /**
     * Set at declaration, so the no-arg constructor yields an empty list. The getter returns this
     * live list.
     */
    private Collection<TandemMassSpectrum> msmsCollection = new ArrayList<>();

    public TandemMassSpectrumCollection() {
    }

    /**
     * addAll copies the references into this list, so later changes to the passed collection do
     * not show up here. A null argument throws NullPointerException.
     */
    public TandemMassSpectrumCollection(Collection<TandemMassSpectrum> collection) {
        this.msmsCollection.addAll(collection);
    }

    @Override
    public String toString() {
        return COLLECTION_NAME;
    }

    public Collection<TandemMassSpectrum> getMsmsCollection() {
        return msmsCollection;
    }
}
