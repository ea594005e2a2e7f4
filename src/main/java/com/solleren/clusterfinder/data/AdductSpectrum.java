/*
 * Holds one adduct together with its spectrum points and can return those points as an m/z-ordered
 * isotope pattern.
 */
package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.compare.MsPointComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;

import java.io.Serializable;
import java.util.Collection;

/**
 *  A simple class for an adduct spectrum: an adduct and its data points.
 */
public class AdductSpectrum implements Serializable {

    private static final long serialVersionUID = -664860083430879238L;

    private ChemicalModification adduct;
    private Collection<MsPoint> spectrum;

    protected AdductSpectrum() {
    }

    public AdductSpectrum(ChemicalModification adduct, Collection<MsPoint> spectrum) {
        this.adduct = adduct;
        this.spectrum = spectrum;
    }

    public ChemicalModification getAdduct() {
        return adduct;
    }

    public Collection<MsPoint> getSpectrum() {
        return spectrum;
    }

    /**
     * Sorts by m/z with MsPointComparator on each call and returns a new array; the stored
     * collection itself is not reordered.
     */
    public MsPoint[] getIsotopicPattern() {
        return spectrum
                .stream()
                .sorted(new MsPointComparator(SortProperty.MZ))
                .toArray(MsPoint[]::new);
    }
}
