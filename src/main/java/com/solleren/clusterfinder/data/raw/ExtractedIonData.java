package com.solleren.clusterfinder.data.raw;

/**
 * One extracted ion chromatogram: the target m/z with the retention times of the scanned points
 * and the intensity summed inside the m/z window at each of them (index for index).
 */
public class ExtractedIonData {

    private final double mz;
    /**
     * Both arrays are held as given and returned without copying. Index i of both describes the
     * same point, so the lengths must match.
     */
    private final double[] timeValues;
    private final double[] intensityValues;

    public ExtractedIonData(double mz, double[] timeValues, double[] intensityValues) {
        this.mz = mz;
        this.timeValues = timeValues;
        this.intensityValues = intensityValues;
    }

    public double getMz() {
        return mz;
    }

    public double[] getTimeValues() {
        return timeValues;
    }

    public double[] getIntensityValues() {
        return intensityValues;
    }
}
