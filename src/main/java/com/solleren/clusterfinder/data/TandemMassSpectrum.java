package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.compare.MsPointComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.enums.SpectrumSource;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.utils.Range;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * An MSn spectrum: the parent (precursor) point and the fragment points, with where the spectrum
 * came from (scan numbers, isolation window, collision settings, library or database source) and
 * which adduct or pattern of the MS1 spectrum its parent belongs to. The unique id names the
 * spectrum in the library database; it can be reset (e.g. when a library is duplicated), so
 * spectra compare by identity.
 */
public class TandemMassSpectrum implements Serializable, AnnotatedFeature {

    private static final long serialVersionUID = 1620311735318224862L;

    private String uniqueId;
    /**
     * MS level, 2 for MS/MS.
     */
    private int depth;
    /**
     * May be null, for example after create() or the library constructor, until setParent is
     * called.
     */
    private MsPoint parent;
    private Collection<MsPoint> spectrum;
    private Polarity polarity;
    private double fragmenterVoltage;
    private double cidLevel;
    private SpectrumIdentity spectrumIdentity;
    private ChemicalModification parentAdduct;
    private String parentPatternKey;
    /**
     * 0 means no scan number is set, and the label then leaves the scan out.
     */
    private int scanNumber;
    /**
     * Boxed so that null can stand for no parent scan.
     */
    private Integer parentScanNumber;
    private Range isolationWindow;
    private boolean diaSourced;
    private double entropy;
    /**
     * A TreeMap keeps the entries in ascending scan order.
     */
    private Map<Integer, Double> scanRtMap;
    /**
     * For an averaged spectrum: scan number to parent scan number of every spectrum averaged.
     */
    private Map<Integer, Integer> averagedScanNumbers;
    /**
     * Other MS1 ions inside the isolation window, and the parent peak they are measured against.
     */
    private Collection<MsPoint> minorParentIons;
    private MsPoint minorParentIonReference;
    private Collection<FeatureTextAnnotation> annotations;

    protected TandemMassSpectrum() {
    }

    public TandemMassSpectrum(int depth, MsPoint parent) {
        // Each new spectrum gets a fresh random id. The library constructor overwrites it with the
        // stored one.
        this.uniqueId = DataPrefix.MSMS_SPECTRUM.getName() + UUID.randomUUID().toString();
        this.depth = depth;
        this.parent = parent;
        this.spectrum = new ArrayList<>();
        // Every new spectrum starts as instrument-sourced until setSpectrumIdentity replaces it.
        this.spectrumIdentity = new SpectrumIdentity(SpectrumSource.INSTRUMENT);
        this.scanRtMap = new TreeMap<>();
        this.averagedScanNumbers = new TreeMap<>();
        this.minorParentIons = new ArrayList<>();
        // A set, so adding an annotation equal to one already held keeps only one.
        this.annotations = new HashSet<>();
    }

    public TandemMassSpectrum(int depth, MsPoint parent, Collection<MsPoint> spectrum) {
        this(depth, parent);
        // The points go into this spectrum's own list, so later changes to the argument collection
        // do not reach it.
        this.spectrum.addAll(spectrum);
    }

    public TandemMassSpectrum(int depth, MsPoint parent, Collection<MsPoint> spectrum, Polarity polarity) {
        this(depth, parent, spectrum);
        this.polarity = polarity;
    }

    /**
     * A library spectrum as stored in MS_LIBRARY_COMPONENT; the parent and the peaks are added
     * after loading.
     */
    public TandemMassSpectrum(String uniqueId, int depth, double fragmenterVoltage, double cidLevel) {
        // Chains to the main constructor so that every collection exists before the stored id
        // replaces the generated one.
        this(depth, null);
        this.uniqueId = uniqueId;
        this.fragmenterVoltage = fragmenterVoltage;
        this.cidLevel = cidLevel;
    }

    /**
     * Copy with the same unique id and its own point, map and annotation collections (the points
     * themselves are shared).
     */
    public TandemMassSpectrum(TandemMassSpectrum source) {
        this.uniqueId = source.uniqueId;
        this.depth = source.depth;
        this.parent = source.parent;
        // Adding or removing points on the copy leaves the source unchanged. Changing a point's
        // intensity changes both, because the points are shared.
        this.spectrum = new ArrayList<>(source.spectrum);
        this.polarity = source.polarity;
        this.fragmenterVoltage = source.fragmenterVoltage;
        this.cidLevel = source.cidLevel;
        // The identity, adduct and minor parent ion reference are shared with the source, so
        // changing them through one spectrum affects the other.
        this.spectrumIdentity = source.spectrumIdentity;
        this.parentAdduct = source.parentAdduct;
        this.parentPatternKey = source.parentPatternKey;
        this.scanNumber = source.scanNumber;
        this.parentScanNumber = source.parentScanNumber;
        // A new Range, so changing the copy's window leaves the source's window unchanged.
        this.isolationWindow = source.isolationWindow == null ? null : new Range(source.isolationWindow);
        this.diaSourced = source.diaSourced;
        this.entropy = source.entropy;
        this.scanRtMap = new TreeMap<>(source.scanRtMap);
        this.averagedScanNumbers = new TreeMap<>(source.averagedScanNumbers);
        this.minorParentIons = new ArrayList<>(source.minorParentIons);
        this.minorParentIonReference = source.minorParentIonReference;
        this.annotations = new HashSet<>(source.annotations);
    }

    /**
     * An empty MS/MS spectrum with a new unique id; the parent and points are set afterwards.
     */
    public static TandemMassSpectrum create() {
        // Depth 2 means MS/MS.
        return new TandemMassSpectrum(2, null);
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public void setUniqueId(String uniqueId) {
        // The new id is checked neither for its prefix nor for uniqueness.
        this.uniqueId = uniqueId;
    }

    public int getDepth() {
        return depth;
    }

    public MsPoint getParent() {
        return parent;
    }

    public void setParent(MsPoint parent) {
        this.parent = parent;
    }

    /**
     * The live point collection; callers add loaded points to it.
     */
    public Collection<MsPoint> getSpectrum() {
        return spectrum;
    }

    public void setSpectrum(Collection<MsPoint> spectrum) {
        // Copies the argument, so the caller's collection stays detached. A null argument throws
        // NullPointerException.
        this.spectrum = new ArrayList<>(spectrum);
    }

    /**
     * A new array of the points in ascending m/z order.
     */
    public MsPoint[] getMassSortedSpectrum() {
        // Sorting works on a stream, so the stored order is left unchanged.
        return spectrum.stream().sorted(new MsPointComparator(SortProperty.MZ)).toArray(MsPoint[]::new);
    }

    public double getTotalIntensity() {
        // Gives 0 for a spectrum without points.
        return spectrum.stream().mapToDouble(MsPoint::getIntensity).sum();
    }

    public double getFragmenterVoltage() {
        return fragmenterVoltage;
    }

    public double getCidLevel() {
        return cidLevel;
    }

    public void setCidLevel(double cidLevel) {
        this.cidLevel = cidLevel;
    }

    public SpectrumIdentity getSpectrumIdentity() {
        return spectrumIdentity;
    }

    public void setSpectrumIdentity(SpectrumIdentity spectrumIdentity) {
        this.spectrumIdentity = spectrumIdentity;
    }

    public ChemicalModification getParentAdduct() {
        return parentAdduct;
    }

    public void setParentAdduct(ChemicalModification parentAdduct) {
        this.parentAdduct = parentAdduct;
    }

    public String getParentPatternKey() {
        return parentPatternKey;
    }

    public void setParentPatternKey(String parentPatternKey) {
        this.parentPatternKey = parentPatternKey;
    }

    public int getScanNumber() {
        return scanNumber;
    }

    public void setScanNumber(int scanNumber) {
        this.scanNumber = scanNumber;
    }

    public Integer getParentScanNumber() {
        return parentScanNumber;
    }

    public void setParentScanNumber(Integer parentScanNumber) {
        this.parentScanNumber = parentScanNumber;
    }

    /**
     * The stored range itself, not a copy.
     */
    public Range getIsolationWindow() {
        return isolationWindow;
    }

    public void setIsolationWindow(Range isolationWindow) {
        // Stores the caller's range itself, so later changes to it show here.
        this.isolationWindow = isolationWindow;
    }

    public boolean isDiaSourced() {
        return diaSourced;
    }

    public void setDiaSourced(boolean diaSourced) {
        this.diaSourced = diaSourced;
    }

    public void setEntropy(double entropy) {
        this.entropy = entropy;
    }

    /**
     * The live scan number to retention time map.
     */
    public Map<Integer, Double> getScanRtMap() {
        return scanRtMap;
    }

    public void addAveragedScanNumbers(int scanNumber, Integer parentScanNumber) {
        // A scan number added again replaces its earlier parent scan number.
        averagedScanNumbers.put(scanNumber, parentScanNumber);
    }

    public void setMinorParentIons(Collection<MsPoint> minorParentIons, MsPoint referenceParentPeak) {
        // The list is copied; the reference peak is stored as given.
        this.minorParentIons = new ArrayList<>(minorParentIons);
        this.minorParentIonReference = referenceParentPeak;
    }

    @Override
    public Collection<FeatureTextAnnotation> getAnnotations() {
        return annotations;
    }

    @Override
    public void addAnnotation(FeatureTextAnnotation annotation) {
        annotations.add(annotation);
    }

    @Override
    public void removeAnnotation(FeatureTextAnnotation annotation) {
        annotations.remove(annotation);
    }

    /**
     * A label such as "MS2 301.1234 scan 812" for trees and plots.
     */
    public String getUserFriendlyId() {
        StringBuilder label = new StringBuilder("MS" + depth);
        if (parent != null) {
            label.append(' ').append(ClusterFinderConfiguration.getMzFormat().format(parent.getMz()));
        }
        // Scan numbers of 0 or below count as unset and are left out of the label.
        if (scanNumber > 0) {
            label.append(" scan ").append(scanNumber);
        }
        return label.toString();
    }

    @Override
    public String toString() {
        return getUserFriendlyId();
    }
}
