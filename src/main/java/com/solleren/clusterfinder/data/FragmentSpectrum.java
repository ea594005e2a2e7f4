package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.compare.MsPointComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;

import java.io.Serializable;
import java.util.Collection;

/**
 * Pairs a fragment string with its MS data points.
 */
public class FragmentSpectrum implements Serializable {

    private static final long serialVersionUID = -6382569376626479084L;

    private String fragment;
    private Collection<MsPoint> spectrum;

    protected FragmentSpectrum() {

    }

    /**
     * <p>
     * This class represents a MS fragment for a molecular formula</p>
     *
     * @param fragment - the fragment as a string
     * @param spectrum - the fragment spectrum
     */
    public FragmentSpectrum(String fragment, Collection<MsPoint> spectrum) {
        this.fragment = fragment;
        // The collection is stored as given, so changes the caller makes to it later show up here.
        this.spectrum = spectrum;
    }

    /**
     * <p>
     * Returns the fragment for which the spectrum was obtained</p>
     *
     * @return the fragment name as a string
     */
    public String getFragment() {
        return fragment;
    }

    /**
     * <p>
     * Returns the MS spectrum</p>
     *
     * @return the spectrum
     */
    public Collection<MsPoint> getSpectrum() {
        return spectrum;
    }

    /**
     * <p>
     * Returns the spectrum as a sorted array</p>
     *
     * @return MS data points sorted low to high mass
     */
    public MsPoint[] getIsotopicPattern() {
        // Returns a new array sorted by m/z and leaves the stored collection in its original
        // order. A null spectrum throws NullPointerException.
        return spectrum
                .stream()
                .sorted(new MsPointComparator(SortProperty.MZ))
                .toArray(MsPoint[]::new);
    }

}
