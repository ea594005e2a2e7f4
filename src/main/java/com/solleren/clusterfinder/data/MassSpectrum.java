package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.compare.MsPointComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.utils.Range;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * The MS1 spectrum of a feature: an isotope pattern per adduct (the first adduct added is the
 * primary one), further patterns keyed by a name, points not assigned to any adduct (e.g. an
 * averaged raw spectrum), and the tandem spectra measured for the feature.
 */
public class MassSpectrum implements Serializable {

    private static final long serialVersionUID = -2167418359164523817L;

    /**
     * Tandem spectra count as taken from a parent m/z when their parent lies this close (in m/z).
     */
    private static final double PARENT_MZ_WINDOW = 0.1;

    /**
     * Insertion order of this map decides the primary adduct. Putting an existing key again keeps
     * its position, so replacing the primary adduct's pattern keeps it primary.
     */
    private Map<ChemicalModification, Collection<MsPoint>> adductMap;
    private Map<String, Collection<MsPoint>> patternMap;
    private Collection<MsPoint> dataPoints;
    /**
     * Ordered set: equal spectra are held once, and getTandemSpectrum returns the earliest one
     * added.
     */
    private Set<TandemMassSpectrum> tandemSpectra;

    public MassSpectrum() {
        adductMap = new LinkedHashMap<>();
        patternMap = new LinkedHashMap<>();
        dataPoints = new ArrayList<>();
        tandemSpectra = new LinkedHashSet<>();
    }

    /**
     * Copy with its own collections; points and tandem spectra are shared with the source.
     */
    public MassSpectrum(MassSpectrum source) {
        this(source, false);
    }

    /**
     * Copy with its own collections. With deepCopy the points and tandem spectra are copied too,
     * and the tandem spectra get new unique ids, so the copy can be stored beside the source.
     */
    public MassSpectrum(MassSpectrum source, boolean deepCopy) {
        this();
        // Adduct and pattern keys are shared with the source even in a deep copy; only the point
        // lists are new.
        source.adductMap.forEach((adduct, points) -> adductMap.put(adduct, copyPoints(points, deepCopy)));
        source.patternMap.forEach((key, points) -> patternMap.put(key, copyPoints(points, deepCopy)));
        dataPoints.addAll(copyPoints(source.dataPoints, deepCopy));
        for (TandemMassSpectrum tms : source.tandemSpectra) {
            if (deepCopy) {
                TandemMassSpectrum copy = new TandemMassSpectrum(tms);
                copy.setUniqueId(DataPrefix.MSMS_SPECTRUM.getName() + UUID.randomUUID().toString());
                tandemSpectra.add(copy);
            } else {
                tandemSpectra.add(tms);
            }
        }
    }

    /**
     * Without deepCopy this returns a new list of the same point objects. With it, each new point
     * carries only m/z, intensity and scan.
     */
    private static Collection<MsPoint> copyPoints(Collection<MsPoint> points, boolean deepCopy) {
        if (!deepCopy) {
            return new ArrayList<>(points);
        }
        return points.stream()
                .map(p -> new MsPoint(p.getMz(), p.getIntensity(), p.getScan()))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    private static MsPoint[] sortByMz(Collection<MsPoint> points) {
        // A missing adduct or pattern gives an empty array, so the getMs methods never return
        // null.
        if (points == null) {
            return new MsPoint[0];
        }
        return points.stream().sorted(new MsPointComparator(SortProperty.MZ)).toArray(MsPoint[]::new);
    }

    /**
     * Points scaled so that the most intense one is 100, in ascending m/z order.
     */
    private static MsPoint[] relativeIntensities(MsPoint[] points) {
        // Example: intensities 50 and 200 become 25 and 100.
        double max = 0;
        for (MsPoint p : points) {
            max = Math.max(max, p.getIntensity());
        }
        // An empty array, or one with no positive intensity, comes back as the same array
        // instance, unscaled.
        if (max <= 0) {
            return points;
        }
        MsPoint[] scaled = new MsPoint[points.length];
        for (int i = 0; i < points.length; i++) {
            scaled[i] = new MsPoint(points[i].getMz(), points[i].getIntensity() / max * 100d, points[i].getScan());
        }
        return scaled;
    }

    // ---- adducts ----

    /**
     * Sets the pattern of an adduct to a copy of the given points, replacing any earlier pattern
     * of that adduct.
     */
    public void addSpectrumForAdduct(ChemicalModification adduct, Collection<MsPoint> points) {
        adductMap.put(adduct, new ArrayList<>(points));
    }

    public void replaceSpectrumForAdduct(ChemicalModification adduct, MsPoint[] points) {
        // Wrapped in an ArrayList so the pattern can grow and does not follow later writes to the
        // caller's array.
        adductMap.put(adduct, new ArrayList<>(Arrays.asList(points)));
    }

    public void removeAdduct(ChemicalModification adduct) {
        adductMap.remove(adduct);
    }

    /**
     * The adducts in the order they were added.
     */
    public Set<ChemicalModification> getAdducts() {
        // Live key set: removing an adduct from it removes that adduct's pattern.
        return adductMap.keySet();
    }

    /**
     * The live adduct to points map.
     */
    public Map<ChemicalModification, Collection<MsPoint>> getAdductMap() {
        return adductMap;
    }

    /**
     * The first adduct added (and not removed since), or null when the spectrum has no adducts.
     */
    public ChemicalModification getPrimaryAdduct() {
        return adductMap.isEmpty() ? null : adductMap.keySet().iterator().next();
    }

    /**
     * The live points of an adduct, or null when the adduct has no pattern here.
     */
    public Collection<MsPoint> getSpectrumForAdduct(ChemicalModification adduct) {
        return adductMap.get(adduct);
    }

    /**
     * A new array of the adduct's points in ascending m/z order; empty when the adduct has no
     * pattern here.
     */
    public MsPoint[] getMsForAdduct(ChemicalModification adduct) {
        return sortByMz(adductMap.get(adduct));
    }

    /**
     * As getMsForAdduct; with relative set the intensities are scaled so that the most intense
     * point of the pattern is 100.
     */
    public MsPoint[] getMsForAdduct(ChemicalModification adduct, boolean relative) {
        MsPoint[] points = getMsForAdduct(adduct);
        return relative ? relativeIntensities(points) : points;
    }

    // ---- named patterns ----

    public void addSpectrumForPattern(String patternKey, Collection<MsPoint> points) {
        // A key that is already present keeps its place and gets the new points.
        patternMap.put(patternKey, new ArrayList<>(points));
    }

    public Set<String> getPatterns() {
        return patternMap.keySet();
    }

    /**
     * The live pattern key to points map.
     */
    public Map<String, Collection<MsPoint>> getPatternMap() {
        return patternMap;
    }

    /**
     * The live points of a pattern, or null when there is no such pattern.
     */
    public Collection<MsPoint> getPattern(String patternKey) {
        return patternMap.get(patternKey);
    }

    public Collection<MsPoint> getSpectrumForPattern(String patternKey) {
        return patternMap.get(patternKey);
    }

    public MsPoint[] getMsForPattern(String patternKey) {
        return sortByMz(patternMap.get(patternKey));
    }

    public MsPoint[] getMsForPattern(String patternKey, boolean relative) {
        MsPoint[] points = getMsForPattern(patternKey);
        return relative ? relativeIntensities(points) : points;
    }

    // ---- points without adduct ----

    public void addDataPoints(Collection<MsPoint> points) {
        // Appends; points already present are not checked for, so duplicates are kept.
        dataPoints.addAll(points);
    }

    /**
     * Replaces the points that belong to no adduct or pattern.
     */
    public void replaceDataPoints(Collection<MsPoint> points) {
        // Swaps in a new list, so a list obtained earlier no longer affects this spectrum.
        dataPoints = new ArrayList<>(points);
    }

    /**
     * Removes the MS1 content (adduct patterns, named patterns and loose points); tandem spectra
     * are kept.
     */
    public void clearSpectrum() {
        adductMap.clear();
        patternMap.clear();
        dataPoints.clear();
    }

    /**
     * A new list of every MS1 point: loose points, then adduct patterns, then named patterns.
     */
    public Collection<MsPoint> getAllPoints() {
        // Nothing is deduplicated: a point held in two groups appears twice.
        List<MsPoint> all = new ArrayList<>(dataPoints);
        adductMap.values().forEach(all::addAll);
        patternMap.values().forEach(all::addAll);
        return all;
    }

    /**
     * True when there are neither MS1 points nor tandem spectra.
     */
    public boolean isEmpty() {
        return dataPoints.isEmpty() && adductMap.isEmpty() && patternMap.isEmpty() && tandemSpectra.isEmpty();
    }

    /**
     * The lowest m/z of the primary adduct's pattern, or of all points when there is no adduct;
     * 0 for an empty spectrum.
     */
    public double getMonoisotopicMz() {
        // As soon as there is an adduct, loose points and named patterns are ignored here.
        // Example: a primary pattern at 301.2 and 302.2 gives 301.2.
        Collection<MsPoint> points = adductMap.isEmpty() ? getAllPoints() : adductMap.get(getPrimaryAdduct());
        return points.stream().mapToDouble(MsPoint::getMz).min().orElse(0d);
    }

    /**
     * The most intense point, or null for an empty spectrum.
     */
    public MsPoint getBasePeak() {
        // On equal intensities the point that comes first in getAllPoints order wins.
        return getAllPoints().stream().max(Comparator.comparingDouble(MsPoint::getIntensity)).orElse(null);
    }

    /**
     * The m/z of the most intense point, or 0 for an empty spectrum.
     */
    public double getBasePeakMz() {
        MsPoint basePeak = getBasePeak();
        return basePeak != null ? basePeak.getMz() : 0d;
    }

    /**
     * All MS1 points in ascending m/z order; with relative set the intensities are scaled so that
     * the most intense point is 100.
     */
    public MsPoint[] getCompletePattern(boolean relative) {
        MsPoint[] points = sortByMz(getAllPoints());
        return relative ? relativeIntensities(points) : points;
    }

    /**
     * Groups all points into isotope series: in ascending m/z order each point joins the first
     * group it continues (one isotope step of 1/z for z = 1 to 3) or starts a new group.
     */
    public Collection<BasicIsotopicPattern> getIsotopicGroups() {
        List<BasicIsotopicPattern> groups = new ArrayList<>();
        // Groups are tried in the order they were created, each with charge 1, 2 and then 3, so an
        // earlier group takes the point even when a later group would fit it too.
        for (MsPoint point : sortByMz(getAllPoints())) {
            boolean added = false;
            for (BasicIsotopicPattern group : groups) {
                for (int charge = 1; charge <= 3 && !added; charge++) {
                    added = group.addDataPoint(point, charge);
                }
                if (added) {
                    break;
                }
            }
            if (!added) {
                groups.add(new BasicIsotopicPattern(point));
            }
        }
        return groups;
    }

    // ---- tandem spectra ----

    public void addTandemMs(TandemMassSpectrum tandemMs) {
        tandemSpectra.add(tandemMs);
    }

    /**
     * The live collection of tandem spectra.
     */
    public Set<TandemMassSpectrum> getTandemSpectra() {
        return tandemSpectra;
    }

    /**
     * The first tandem spectrum, or null when there is none.
     */
    public TandemMassSpectrum getTandemSpectrum() {
        return tandemSpectra.isEmpty() ? null : tandemSpectra.iterator().next();
    }

    public Collection<TandemMassSpectrum> getTandemMassSpectraForAdduct(ChemicalModification adduct) {
        // A spectrum without a parent adduct never matches, so a null adduct returns an empty
        // list.
        return tandemSpectra.stream()
                .filter(t -> t.getParentAdduct() != null && t.getParentAdduct().equals(adduct))
                .collect(Collectors.toList());
    }

    public Collection<TandemMassSpectrum> getTandemMassSpectraForPattern(String patternKey) {
        // A spectrum without a parent pattern key never matches, so a null key returns an empty
        // list.
        return tandemSpectra.stream()
                .filter(t -> t.getParentPatternKey() != null && t.getParentPatternKey().equals(patternKey))
                .collect(Collectors.toList());
    }

    /**
     * Tandem spectra whose parent m/z lies within 0.1 of the given m/z.
     */
    public Collection<TandemMassSpectrum> getTandemMassSpectraByParentMZ(double parentMz) {
        // Example: a parent m/z of 500.0 gives a window from 499.9 to 500.1.
        Range window = new Range(parentMz - PARENT_MZ_WINDOW, parentMz + PARENT_MZ_WINDOW);
        return tandemSpectra.stream()
                .filter(t -> t.getParent() != null && window.contains(t.getParent().getMz()))
                .collect(Collectors.toList());
    }
}
