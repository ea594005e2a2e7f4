/*
 * Describes one spectrum point: read-only m/z and intensity, plus a mutable processed flag and
 * scan number.
 */
package com.solleren.clusterfinder.data.legacy;

public interface DataPoint {

    public double getMZ();

    public double getIntensity();

    public boolean isProcessed();

    void setProcessed(boolean isProcessed);

    void setScanNumber(int scanNumber);

    int getScanNumber();
}
