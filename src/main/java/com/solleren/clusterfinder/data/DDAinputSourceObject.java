package com.solleren.clusterfinder.data;

/**
 * DDA source data class prepared for the LTRS DDA network search
 */
public class DDAinputSourceObject {

    private DataFile df; //Data File source of this DDA spectrum
    private String ltrsBinId; //id of LTRS bin that this DDA spectrum is associated with
    private int numCarbons; //number of carbon isotopologues identified by the LTRS analysis
    private double c12monoisotopicMz; //monoisotopic m/z value from the C12 peak
    private double c13monoisotopicMz; //monoisotopic m/z value from adjacent C13 peak
    private double rtMin; //min apex Rt of this LTRS bin
    private double rtMax; //max apex Rt of this LTRS bin
    private double rt; //Rt of the DDA scan

    public DDAinputSourceObject(DataFile df, String ltrsBinId, int numCarbons, double c12monoisotopicMz,
            double c13monoisotopicMz, double rtMin, double rtMax, double rt) {

        this.df = df;
        this.ltrsBinId = ltrsBinId;
        this.numCarbons = numCarbons;
        this.c12monoisotopicMz = c12monoisotopicMz;
        this.c13monoisotopicMz = c13monoisotopicMz;
        this.rtMin = rtMin;
        this.rtMax = rtMax;
        this.rt = rt;
    }

    public DataFile getDf() {
        return df;
    }

    public String getLtrsBinId() {
        return ltrsBinId;
    }

    public int getNumCarbons() {
        return numCarbons;
    }

    public double getC12monoisotopicMz() {
        return c12monoisotopicMz;
    }

    public double getC13monoisotopicMz() {
        return c13monoisotopicMz;
    }

    public double getRtMin() {
        return rtMin;
    }

    public double getRtMax() {
        return rtMax;
    }

    public double getRt() {
        return rt;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!DDAinputSourceObject.class.isAssignableFrom(obj.getClass())) {
            return false;
        }
        final DDAinputSourceObject other = (DDAinputSourceObject) obj;
        // Identity is the data file plus the LTRS bin ID; m/z, carbon count and RT values are
        // ignored. Both fields must be non-null or this throws.
        if (!this.df.equals(other.getDf()) || !this.ltrsBinId.equals(other.getLtrsBinId())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Sums the two hashes to match the two fields used in equals.
        return this.df.hashCode() + this.ltrsBinId.hashCode();
    }
}
