package com.solleren.clusterfinder.data;

import java.io.Serializable;

/**
 * One m/z-intensity point of a spectrum, with the number of the scan it came from (0 when the
 * point does not come from a scan, e.g. a theoretical pattern or an averaged point).
 * Two points are equal when m/z, intensity and scan are all equal, so sets of points drop exact
 * duplicates only.
 */
public class MsPoint implements Serializable {

    private static final long serialVersionUID = -3391538412087432197L;

    private double mz;
    private double intensity;
    private int scan;

    /**
     * Leaves m/z, intensity and scan at 0. m/z has no setter, so it stays 0 unless a subclass or
     * deserialization sets the field.
     */
    protected MsPoint() {
    }

    /**
     * The scan stays 0, which marks a point that did not come from a scan.
     */
    public MsPoint(double mz, double intensity) {
        this.mz = mz;
        this.intensity = intensity;
    }

    public MsPoint(double mz, double intensity, int scan) {
        this.mz = mz;
        this.intensity = intensity;
        this.scan = scan;
    }

    public double getMz() {
        return mz;
    }

    public double getIntensity() {
        return intensity;
    }

    /**
     * Intensity is part of equals and hashCode, so changing it on a point held in a hash set or
     * map makes that entry unreachable.
     */
    public void setIntensity(double intensity) {
        this.intensity = intensity;
    }

    public int getScan() {
        return scan;
    }

    public void setScan(int scan) {
        this.scan = scan;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MsPoint)) {
            return false;
        }
        MsPoint other = (MsPoint) obj;
        // Double.compare makes NaN equal to NaN and 0.0 differ from -0.0, which keeps equals
        // consistent with Double.hashCode.
        return Double.compare(mz, other.mz) == 0
                && Double.compare(intensity, other.intensity) == 0
                && scan == other.scan;
    }

    @Override
    public int hashCode() {
        int hash = Double.hashCode(mz);
        hash = 31 * hash + Double.hashCode(intensity);
        return 31 * hash + scan;
    }

    @Override
    public String toString() {
        return mz + " (" + intensity + ")";
    }
}
