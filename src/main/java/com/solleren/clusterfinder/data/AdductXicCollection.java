/*
 * Holds one adduct's extracted ion chromatograms, keyed by isotope m/z in a TreeMap, and treats
 * the lowest m/z as the monoisotopic trace. Callers add traces with addXic, then read them per
 * isotope, flattened, or summarized as an isotope pattern or an apex ratio.
 */
package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.compare.MsPointComparator;
import com.solleren.clusterfinder.data.compare.SortDirection;
import com.solleren.clusterfinder.data.compare.SortProperty;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class AdductXicCollection implements Serializable {

    private static final long serialVersionUID = -512714544041715081L;

    private Map<Double, Collection<MsPoint>> xicMap;

    public AdductXicCollection() {
        this.xicMap = new TreeMap<>();
    }

    public void addXic(double mz, Collection<MsPoint> xic) {
        // Keys are exact doubles, so adding the same m/z replaces the earlier trace, and lookups
        // need the identical value.
        this.xicMap.put(mz, xic);
    }

    public Collection<MsPoint> getIsotopeXic(double mz) {
        return xicMap.get(mz);
    }

    public Map<Double, Collection<MsPoint>> getXicMap() {
        return xicMap;
    }

    public Collection<MsPoint> getAllDataPoints() {
        return xicMap
                .values()
                .stream()
                .flatMap(xics -> xics.stream())
                .collect(Collectors.toList());
    }

    public Collection<MsPoint> getMonoisotopicXic() {
        // Returns the trace at the lowest m/z key; firstKey throws NoSuchElementException when no
        // trace has been added.
        return xicMap.get(((TreeMap<Double, Collection<MsPoint>>) xicMap).firstKey());
    }

    /**
     * Each isotope's intensity is the sum over its whole trace. The set is ordered by the m/z
     * comparator, so entries that comparator treats as equal collapse into one.
     */
    public Collection<MsPoint> getObservedIsotopicPattern() {
        Set<MsPoint> observedIsotopes = new TreeSet<>(new MsPointComparator(SortProperty.MZ));
        xicMap.forEach((mz, xic) -> {
            double isoIntensity = xic.stream().mapToDouble(m -> m.getIntensity()).sum();
            observedIsotopes.add(new MsPoint(mz, isoIntensity));
        });

        return observedIsotopes;
    }

    /**
     * Gives the apex intensity of the first isotope divided by that of the second; for example,
     * apexes of 800 and 400 give 2.0. A missing first isotope gives 0, and so does a missing
     * second isotope or one with a zero apex.
     */
    public double getIsotopeIntensityRatio(double isoMz1, double isoMz2) {
        double iso1Int = 0;
        double iso2Int = 0;
        MsPointComparator pSorter = new MsPointComparator(SortProperty.Intensity, SortDirection.DESC);
        
        if(xicMap.get(isoMz1) != null){
            iso1Int = xicMap.get(isoMz1).stream().sorted(pSorter).toArray(MsPoint[]::new)[0].getIntensity();
        } 
        if(xicMap.get(isoMz2)!=null) {
            iso2Int = xicMap.get(isoMz2).stream().sorted(pSorter).toArray(MsPoint[]::new)[0].getIntensity();
        }
        
        if(iso2Int > 0){
            return iso1Int / iso2Int;
        } else {
            return 0;
        }
    }
}
