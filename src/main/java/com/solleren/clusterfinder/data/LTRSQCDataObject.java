/*
 * Holds values tied to an injection id, an LTRS id and a library target id: retention time, sample
 * type, c12 and c13 monoisotopic m/z, their ratios and their areas. Every value except the QC flag
 * is set once in the constructor and afterwards only read. The QC flag starts false and changes
 * only through setQc. The single derived value is the c13-to-c12 area ratio.
 */
package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.enums.TruQuantSampleType;

public class LTRSQCDataObject {
    private String injectionId;
    private String ltrsId;
    private String libTargeteId;
    private TruQuantSampleType sampleType;
    private double rt;
    private double c12monoisotopicMz;
    private double c13monoisotopicMz;
    private double c12plusOneRatio;
    private double c13minusOneRatio;
    private double c12area;
    private double c13area;
    /**
     * The constructor does not set it, so it is false until setQc is called.
     */
    private boolean isQc;


    /**
     * Takes every value except the QC flag and checks none of them.
     */
    public LTRSQCDataObject(String injectionId,
                            String ltrsId,
                            String libTargeteId,
                            TruQuantSampleType sampleType,
                            double rt,
                            double c12monoisotopicMz,
                            double c13monoisotopicMz,
                            double c12plusOneRatio,
                            double c13minusOneRatio,
                            double c12area,
                            double c13area
    ) {

        this.injectionId = injectionId;
        this.ltrsId = ltrsId;
        this.libTargeteId = libTargeteId;
        this.sampleType = sampleType;
        this.rt = rt;
        this.c12monoisotopicMz = c12monoisotopicMz;
        this.c13monoisotopicMz = c13monoisotopicMz;
        this.c12plusOneRatio = c12plusOneRatio;
        this.c13minusOneRatio = c13minusOneRatio;
        this.c12area = c12area;
        this.c13area = c13area;
    }

    public String getInjectionId() {
        return injectionId;
    }

    public String getLtrsId() {
        return ltrsId;
    }

    public String getLibTargeteId() {
        return libTargeteId;
    }

    public TruQuantSampleType getSampleType() {
        return sampleType;
    }

    public double getRt() {
        return rt;
    }

    public double getC12monoisotopicMz() {
        return c12monoisotopicMz;
    }

    public double getC13monoisotopicMz() {
        return c13monoisotopicMz;
    }

    public double getC12plusOneRatio() {
        return c12plusOneRatio;
    }

    public double getC13minusOneRatio() {
        return c13minusOneRatio;
    }

    public double getC12area() {
        return c12area;
    }

    public double getC13area() {
        return c13area;
    }

    public double getC13C12AreaRatio() {
        // Both areas must be positive: c12 area 2000 and c13 area 500 give 0.25, while a zero or
        // negative area on either side returns 0.0 without dividing.
        if (c12area > 0 && c13area > 0) {
            return c13area / c12area;
        } else {
            return 0.0;
        }
    }

    public boolean isQc() {
        return isQc;
    }

    public void setQc(boolean qc) {
        isQc = qc;
    }
}
