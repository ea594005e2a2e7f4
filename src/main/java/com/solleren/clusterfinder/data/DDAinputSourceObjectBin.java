package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.utils.SpectrumUtils;
import com.solleren.clusterfinder.utils.Range;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * Used for binning DDA input source object according to molecular formula
 */
public class DDAinputSourceObjectBin {

    private String uniqueId;

    private Set<DDAinputSourceObject> ddaObjects;
    private DescriptiveStatistics c12MZstats;
    private DescriptiveStatistics c13MZstats;
    private DescriptiveStatistics rtStats;
    private Range c12mzRange;
    private Range c13mzRange;
    private Range rtRange;

    //number of carbons
    private int numCarbons;

    /**
     * The bin ID is the DDA_BIN prefix followed by a random UUID, so every new bin is distinct
     * under equals.
     */
    public DDAinputSourceObjectBin() {
        uniqueId = DataPrefix.DDA_BIN.getName() + UUID.randomUUID().toString();
        ddaObjects = new HashSet<>();
        c12MZstats = new DescriptiveStatistics();
        c13MZstats = new DescriptiveStatistics();
        rtStats = new DescriptiveStatistics();
    }

    /**
     * Attempts to add a new DDA input object to an existing DDA bin. Returns
     * true if addition was successful and returns false if DDA object could not
     * be added
     *
     * @param ddaObject
     * @param massError
     * @param massErrorType
     * @param rtWindow
     * @return
     */
    public boolean addNewDDAinputSourceObject(DDAinputSourceObject ddaObject,
                                              double massError, MassErrorType massErrorType, double rtWindow) {

        //is this the first object in this collection
        if (ddaObjects.isEmpty()) {

            // The first object is always accepted and fixes the carbon count for the bin.
            ddaObjects.add(ddaObject);
            c12MZstats.addValue(ddaObject.getC12monoisotopicMz());
            c13MZstats.addValue(ddaObject.getC13monoisotopicMz());
            rtStats.addValue(ddaObject.getRt());
            numCarbons = ddaObject.getNumCarbons();
            return true;
        }

        //is numCarbons the same?
        if (ddaObject.getNumCarbons() != numCarbons) {
            return false;
        }

        //test if C12 peak m/z can be assigned to bin
        double c12MedianMz = c12MZstats.getPercentile(50);
        // Stored in a field so the last computed window is kept; it is recomputed on each call.
        c12mzRange = SpectrumUtils.toleranceRange(c12MedianMz, massError, massErrorType);

        if (!c12mzRange.contains(ddaObject.getC12monoisotopicMz())) {
            return false;
        }

        //test if C13 peak m/z can be assigned to bin
        double c13MedianMz = c13MZstats.getPercentile(50);
        c13mzRange = SpectrumUtils.toleranceRange(c13MedianMz, massError, massErrorType);

        if (!c13mzRange.contains(ddaObject.getC13monoisotopicMz())) {
            return false;
        }

        //test if apex rt can be assigned to bin
        double rtMedian = rtStats.getPercentile(50);
        rtRange = new Range(rtMedian - rtWindow, rtMedian + rtWindow);

        if (!rtRange.contains(ddaObject.getRt())) {
            return false;
        }

        //dda object can fit in this bin so add it
        ddaObjects.add(ddaObject);
        c12MZstats.addValue(ddaObject.getC12monoisotopicMz());
        c13MZstats.addValue(ddaObject.getC13monoisotopicMz());
        rtStats.addValue(ddaObject.getRt());
        return true;
    }

    public int getSize() {
        return ddaObjects.size();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!DDAinputSourceObjectBin.class.isAssignableFrom(obj.getClass())) {
            return false;
        }
        final DDAinputSourceObjectBin other = (DDAinputSourceObjectBin) obj;
        if ((this.uniqueId == null) ? (other.getUniqueId() != null) : !this.uniqueId.equals(other.getUniqueId())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Throws if uniqueId was set to null, even though equals tolerates a null ID.
        return uniqueId.hashCode();
    }

    public Set<DDAinputSourceObject> getDdaObjects() {
        return ddaObjects;
    }

    public double getMedianC12Mz() {
        return c12MZstats.getPercentile(50);
    }

    public double getMedianC13Mz() {
        return c13MZstats.getPercentile(50);
    }

    public int getNumCarbons() {
        return numCarbons;
    }

    public double getMedianRt() {
        return rtStats.getPercentile(50);
    }

    /**
     * From the lowest RT_MIN to the highest RT_MAX of the source objects.
     */
    public Range getRtWindow() {
        return new Range(ddaObjects.stream().mapToDouble(DDAinputSourceObject::getRtMin).min().orElse(0),
                ddaObjects.stream().mapToDouble(DDAinputSourceObject::getRtMax).max().orElse(0));
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }
}
