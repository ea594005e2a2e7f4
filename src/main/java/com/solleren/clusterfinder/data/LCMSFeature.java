/*
 * Holds one LC-MS feature whose measured points sit in per-adduct XIC collections, with scan
 * numbers mapped to retention times. Every point-based query starts from getAllMsPoints, which
 * flattens all adduct collections into one list, so areas, base peaks and XICs mix points from
 * every adduct. The scan-to-RT map is shared state filled by fillSacanToRtMap from the points
 * present when it is called, so it must run after the XIC collections are added. Scan-keyed and
 * RT-keyed results drop points whose scan is not in that map, and equals and hashCode rest on the
 * inherited uniqueId alone.
 */
package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;
import com.solleren.clusterfinder.utils.SpectrumUtils;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.CorrelationUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class LCMSFeature extends MsFeature {

    private static final long serialVersionUID = -80718454098820503L;
    protected DataFile dataFile;
    protected Map<Integer, Double> scanRetentionMap;
    /**
     * Kept in a TreeMap, so ChemicalModification keys must be mutually comparable; adding the same
     * adduct again replaces its collection.
     */
    protected Map<ChemicalModification, AdductXicCollection> adductXicMap;

    /**
     * Leaves both maps and the data file null.
     */
    protected LCMSFeature() {
    }

    public LCMSFeature(String name, double precursorMz) {
        super(name, precursorMz);
        this.scanRetentionMap = new TreeMap<>();
        this.adductXicMap = new TreeMap<>();
    }

    public LCMSFeature(DataFile dataFile, CompoundIdentity compoundIdentity) {
        // Precursor m/z is passed as 0 and the name comes from the compound identity, which also
        // becomes the primary identity at accurate-mass-and-RT confidence.
        super(compoundIdentity.getName(), 0);
        this.dataFile = dataFile;
        this.setPrimaryIdentity(new MsFeatureIdentity(compoundIdentity,CompoundIdentificationConfidence.ACCURATE_MASS_RT));
        this.scanRetentionMap = new TreeMap<>();
        this.adductXicMap = new TreeMap<>();
    }

    public LCMSFeature(String name, double precursorMz, double retentionTimeInMin) {
        super(name, precursorMz, retentionTimeInMin);
        this.scanRetentionMap = new TreeMap<>();
        this.adductXicMap = new TreeMap<>();
    }

    public LCMSFeature(MsFeature msFeature) {
        super(msFeature);
        this.scanRetentionMap = new TreeMap<>();
        this.adductXicMap = new TreeMap<>();
    }

    public DataFile getDataFile() {
        return dataFile;
    }

    public void setDataFile(DataFile dataFile) {
        this.dataFile = dataFile;
    }

    /**
     * Needs a data file, set either through the constructor taking one or through setDataFile.
     */
    public String getFileName() {
        return dataFile.getFileName();
    }

    public Collection<MsPoint> getAllMsPoints() {

        // Builds a new list on each call; with no adduct collections the list is empty.
        return adductXicMap.values().stream()
                .flatMap(c -> c.getAllDataPoints().stream())
                .collect(Collectors.toList());
    }

    public MsPoint getBasePeak() {
        Collection<MsPoint> pointCollection = getAllMsPoints();
        if (pointCollection.isEmpty()) {
            return null;
        }
        // Highest-intensity point across all adducts, or null when there are no points.
        return pointCollection.stream()
                .sorted(SpectrumUtils.BY_INTENSITY_DESC)
                .findFirst()
                .get();
    }

    public Collection<MsPoint> getBasePeakXic() {

        MsPoint basePoint = getBasePeak();
        if (basePoint != null) {
            // Uses a window of ±0.1 around the base peak m/z: a base peak at 301.14 selects points
            // between 301.04 and 301.24, from any adduct and any scan.
            Range rangeForBasePoint = new Range(basePoint.getMz() - 0.1d, basePoint.getMz() + 0.1d);
            Collection<MsPoint> xic = getAllMsPoints()
                    .stream()
                    .filter(p -> rangeForBasePoint.contains(p.getMz()))
                    .collect(Collectors.toList());
            return xic;
        }
        return null;
    }

    public double getTotalArea() {
        Collection<MsPoint> pointCollection = getAllMsPoints();
        // Plain sum of point intensities, with no RT-based integration.
        return pointCollection.stream().mapToDouble(point -> point.getIntensity()).sum();
    }

    public double getBasePeakArea() {
        Collection<MsPoint> basePeakPointCollection = getBasePeakXic();
        if (basePeakPointCollection == null) {
            // No points means no base peak, which gives zero area.
            return 0.0;
        }
        return basePeakPointCollection.stream().mapToDouble(point -> point.getIntensity()).sum();
    }

    public Map<Integer, Double> getAreaByScan() {
        Collection<MsPoint> pointCollection = getAllMsPoints();
        // Sums intensities per scan, keeping only scans present in the RT map: points at scan 12
        // with intensities 100 and 50 give 12 → 150.
        Map<Integer, Double> areaByScan = pointCollection.stream()
                .filter(point -> scanRetentionMap.containsKey(point.getScan()))
                .collect(Collectors.groupingBy(MsPoint::getScan, Collectors.reducing(0.0, MsPoint::getIntensity, (i1, i2) -> (i1 + i2))));
        return areaByScan;
    }

    public Map<Double, Double> getAreaByRT() {
        Map<Double, Double> areaByRT = new TreeMap<>();
        // Re-keys the per-scan sums by retention time in a TreeMap, so entries come in ascending
        // RT order; if two scans map to the same RT, only the later sum is kept.
        getAreaByScan().forEach((s, a) -> areaByRT.put(scanRetentionMap.get(s), a));
        return areaByRT;
    }

    public List<Integer> getScanList() {
        // Scans come out in ascending order when the map is the TreeMap that the public
        // constructors create.
        return scanRetentionMap.keySet().stream().collect(Collectors.toList());
    }


    public void fillSacanToRtMap(Map<Integer, Double> scanToRtMap) {
        // Records each point's scan with its time from scanToRtMap, and a scan absent from that
        // map is stored with a null time. Points added after this call are not covered until it
        // runs again.
        getAllMsPoints().forEach(point -> {scanRetentionMap.put(point.getScan(), scanToRtMap.get(point.getScan()));
        });
    }

    public int getRepresentativeScanNumber() {
        // Returns the scan with the largest summed intensity. Collections.max throws
        // NoSuchElementException when getAreaByScan is empty, for example before fillSacanToRtMap
        // has run.
        Map.Entry<Integer, Double> maxScan =  Collections.max(getAreaByScan().entrySet(), Comparator.comparingDouble(Map.Entry::getValue));
        return maxScan.getKey();
    }

    @Override
    public Range getRtRange() {
        if (scanRetentionMap.isEmpty()) {
            // With no mapped scans, the range is built from 0.0 alone.
            return new Range(0.0d);
        }
        // Sorting the RT values makes the first and last entries the earliest and latest times.
        double[] rtarray = scanRetentionMap.values().stream().mapToDouble(Double::doubleValue).sorted().toArray();
        return new Range(rtarray[0], rtarray[rtarray.length - 1]);
    }

    public Collection<MsPoint> getXicForMz(double mz) {

        // Same ±0.1 window as getBasePeakXic, centred on the given m/z.
        Range rFilter = new Range(mz - 0.1d, mz + 0.1d);
        Collection<MsPoint> xic = getAllMsPoints()
                .stream()
                .filter(p -> rFilter.contains(p.getMz()))
                .collect(Collectors.toList());
        return xic;
    }

    public Collection<MsPoint> getSmoothedXicForMz(double mz) {
        Collection<MsPoint> xic = getXicForMz(mz);
        // Smoothing is handed to CorrelationUtils, which receives the scan-to-RT map along with
        // the XIC points.
        return CorrelationUtils.smoothIntensities(xic, this.scanRetentionMap);
    }

    public Map<Double, Double> getXicForMass(double mz) {
        Range rFilter = new Range(mz - 0.1d, mz + 0.1d);
        Map<Double, Double> xicRtMap = new TreeMap<>();
        try {
            // Keeps only points whose scan has an RT. When several points in the window share a
            // scan, for example from different adducts, the last one overwrites the earlier
            // intensity instead of adding to it.
            getAllMsPoints()
            .stream().filter(p ->  rFilter.contains(p.getMz()))
            .filter(p -> scanRetentionMap.containsKey(p.getScan()))
            .forEach(p -> xicRtMap.put(scanRetentionMap.get(p.getScan()), p.getIntensity()));
        } catch (Exception e) {
            // A failure is printed, and the map is returned with whatever was added before it.
            e.printStackTrace();;
        }
        return xicRtMap;
    }


    public Map<Double, Double> getSmoothedXicForMass(double mz) {

        Collection<MsPoint> xic = CorrelationUtils.smoothIntensities(getXicForMz(mz), scanRetentionMap);
        Map<Double, Double> xicRtMap = new TreeMap<>();
        // Keyed by RT in the same way as getXicForMass, but here any exception reaches the caller.
        xic.stream().filter(p -> scanRetentionMap.containsKey(p.getScan()))
                .forEach( p -> xicRtMap.put(scanRetentionMap.get(p.getScan()), p.getIntensity()));
        return xicRtMap;
    }

    public void addXicCollectionForAduct(ChemicalModification adduct, AdductXicCollection xicCollection) {
        adductXicMap.put(adduct, xicCollection);
    }

    public void removeXicCollectionForAduct(ChemicalModification adduct) {
        adductXicMap.remove(adduct);
    }

    public AdductXicCollection getXicForAduct(ChemicalModification adduct) {
        return adductXicMap.get(adduct);
    }

    /**
     * Returns the live map, so changes made through it alter the points this feature reports.
     */
    public Map<ChemicalModification, AdductXicCollection> getAdductXicMap() {
        return adductXicMap;
    }

    /**
     * Returns the live map, so edits change which scans the area and XIC methods accept.
     */
    public Map<Integer, Double> getScanRetentionMap() {
        return scanRetentionMap;
    }


    @Override
    public boolean equals(final Object obj) {

        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }

        // Accepts any LCMSFeature subclass, and then the decision rests on uniqueId only.
        if (!LCMSFeature.class.isAssignableFrom(obj.getClass())) {
            return false;
        }

        final LCMSFeature objFeature = (LCMSFeature) obj;

        if (!this.uniqueId.equals(objFeature.getUniqueId())) {
            return false;
        }

        return true;

    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Only uniqueId, the field equals compares, so equal features hash alike.
        hash = 53 * hash + (this.uniqueId != null ? this.uniqueId.hashCode() : 0);
        return hash;
    }
}
