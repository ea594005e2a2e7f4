/*
 * Groups the tandem mass spectra of one cluster and derives combined views from them: sorted scan
 * numbers, the sorted set of precursor m/z values, a consensus spectrum binned by a ppm tolerance,
 * per-precursor consensus or normalized spectra, and XICs keyed by binned m/z.
 * getRepresentativeSpectrum stores its result in transient fields keyed by its two arguments, so
 * repeated calls with the same tolerance and cutoff reuse it, and the stored result is not
 * serialized. getApicalComposite narrows the group to the spectra nearest a retention time apex
 * and copies over the IROA fragment set.
 */
package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class CompositeTandemMs implements Serializable {
    private static final long serialVersionUID = -8228588920857053990L;

    private Collection<TandemMassSpectrum> spectraMap;
    private Collection<IROAmsmsFragment> iroaFragments;

    private transient Collection<MsPoint> cachedRepresentativeSpectrum;

    /**
     * Together with cachedCutoff, this holds the arguments of the stored representative spectrum;
     * -1 with a null list means nothing is stored yet.
     */
    private transient double cachedBinningWindow = -1;

    private transient double cachedCutoff = -1;

    private transient String displayLabel;

    protected CompositeTandemMs() {
    }

    public CompositeTandemMs(Collection<TandemMassSpectrum> spectraMap) {
        this.spectraMap = spectraMap;
        iroaFragments = new HashSet<>();
    }

    public Collection<Integer> getScanNumbers() {
        return spectraMap.stream().map(TandemMassSpectrum::getScanNumber).collect(Collectors.toCollection(TreeSet::new));
    }

    public Collection<TandemMassSpectrum> getSpectraMap() {
        return spectraMap;
    }

    public Range getIsolationWindow() {
        return spectraMap.stream()
                .map(TandemMassSpectrum::getIsolationWindow)
                .filter(m -> m != null)
                .findFirst()
                .map(m -> new Range(m.getMin(), m.getMax())).orElse(null);
    }

    /**
     * For each distinct precursor m/z, this picks from the spectra within ±0.1 of it the one whose
     * mean scan retention time lies closest to apex, skipping spectra with no retention times.
     * distinct() removes repeats: precursors 300.05 and 300.12 both match a spectrum at 300.10,
     * and it is kept once.
     */
    public CompositeTandemMs getApicalComposite(double apex) {
        List<TandemMassSpectrum> spectra = getPrecursors().stream()
                .map(m -> {
                    var tolerance = new Range(m - 0.1, m + 0.1);

                    return spectraMap.stream()
                            .filter(s -> tolerance.contains(s.getParent().getMz()))
                            .filter(s -> !s.getScanRtMap().isEmpty())
                            .min(Comparator.comparingDouble(s -> Math.abs(s.getScanRtMap().values().stream().mapToDouble(f -> f).average().getAsDouble() - apex)));
                }).filter(Optional::isPresent)
                .map(Optional::get)
                .distinct()
                .collect(Collectors.toList());

        // When nothing matched, the same instance is returned rather than a copy.
        if (spectra.isEmpty()) return this;

        var e = new CompositeTandemMs(spectra);
        e.getIroaFragments().addAll(iroaFragments);
        return e;
    }

    public Collection<Double> getPrecursors() {
        return spectraMap.stream()
                .map(s -> s.getParent().getMz())
                .collect(Collectors.toCollection(TreeSet::new));
    }

    public Collection<MsPoint> getRepresentativeSpectrum(double mzDevPPM, double repCutoff) {
        // Results are reused only when both arguments match the stored ones exactly.
        if (cachedRepresentativeSpectrum != null && this.cachedBinningWindow == mzDevPPM && this.cachedCutoff == repCutoff) {
            return cachedRepresentativeSpectrum;
        }

        var points = spectraMap.stream()
                .filter(f -> f.getSpectrum() != null)
                .flatMap(m -> m.getSpectrum().stream()).collect(Collectors.toList());

        if (points.isEmpty()) {
            cachedRepresentativeSpectrum = points;
            this.cachedBinningWindow = mzDevPPM;
            this.cachedCutoff = repCutoff;
            return points;
        }

        // Sets the minimum bin size from the share of all spectra. For example, 10 spectra with a
        // cutoff of 0.3 gives floor(3.0) = 3.
        int totalScans = (int) Math.floor(spectraMap.size() * repCutoff);

        cachedRepresentativeSpectrum = SpectrumUtils.bucketsWithMinSize(points, mzDevPPM, MassErrorType.ppm, totalScans);

        this.cachedBinningWindow = mzDevPPM;
        this.cachedCutoff = repCutoff;

        return cachedRepresentativeSpectrum;
    }

    public Collection<MsPoint> getRepresentativeSpectrumForPrecursor(double mzDevPPM, double repCutoff, double precursorMz) {
        // With a single spectrum, its raw spectrum is returned unbinned, and precursorMz and the
        // cutoff are ignored.
        if (spectraMap.size() == 1) {
            return spectraMap.stream().findFirst().get().getSpectrum();
        }


        var tolerance = new Range(precursorMz - 0.1, precursorMz + 0.1);

        var points = spectraMap.stream()
                .filter(s -> tolerance.contains(s.getParent().getMz()))
                .flatMap(m -> m.getSpectrum().stream()).collect(Collectors.toList());

        if (points.isEmpty()) {
            return points;
        }

        // The count uses every spectrum, not only those matching the precursor. For example, 4
        // spectra × 0.2 floors to 0, which is then raised to 1.
        int totalScans = (int) Math.floor(spectraMap.size() * repCutoff);

        if (totalScans == 0)
            totalScans = 1;
        return SpectrumUtils.bucketsWithMinSize(points, mzDevPPM, MassErrorType.ppm, totalScans);
    }


    public MsPoint[] getAverageNormalizedSpectrumForPrecursor(double mzDevPPM, double precursorMz) {
        var tolerance = new Range(precursorMz - 0.1, precursorMz + 0.1);

        var points = spectraMap.stream()
                .filter(s -> tolerance.contains(s.getParent().getMz()))
                .flatMap(m -> m.getSpectrum().stream()).collect(Collectors.toList());

        if (points.isEmpty()) {
            return new MsPoint[]{};
        }

        // A minimum bin size of 1 keeps every bin. The bins are then rescaled by
        // normalizeIntensity with 999 as its argument.
        return SpectrumUtils.normalizeIntensity(SpectrumUtils.bucketsWithMinSize(points, mzDevPPM, MassErrorType.ppm, 1), 999.);
    }

    /**
     * Each averaged bin centre becomes a key, sorted by m/z. Its value holds every raw point from
     * all spectra within the ppm tolerance of that centre, so a point can fall under several keys
     * when ranges overlap.
     */
    public Map<Double, Collection<MsPoint>> getCompositeXicCollection(double mzDevPPM) {
        var xics = new TreeMap<Double, Collection<MsPoint>>();

        var points = spectraMap.stream().flatMap(m -> m.getSpectrum().stream())
                .collect(Collectors.toList());

        for (var m : SpectrumUtils.bucketAveragePoints(points, mzDevPPM, MassErrorType.ppm)) {
            var xicRange = SpectrumUtils.ppmRange(m.getMz(), mzDevPPM);

            var xic = points.stream().filter(
                    p -> xicRange.contains(p.getMz())
            ).collect(Collectors.toList());

            xics.put(m.getMz(), xic);
        }
        return xics;
    }

    public void setDisplayLabel(String label) {
        this.displayLabel = label;
    }

    @Override
    public String toString() {
        // A label set through setDisplayLabel replaces the generated text; it is transient and is
        // lost on serialization.
        if (displayLabel != null) {
            return displayLabel;
        }

        // Takes the lowest and highest precursor m/z values for a "min ~ max (n scans)" label.
        Double[] tsp = getPrecursors().stream().sorted().toArray(Double[]::new);

        return ClusterFinderConfiguration.getMzFormat().format(tsp[0]) + " ~ "
                + ClusterFinderConfiguration.getMzFormat().format(tsp[tsp.length - 1])
                + " (" + spectraMap.size() + " scans)";
    }

    public Collection<IROAmsmsFragment> getIroaFragments() {
        return iroaFragments;
    }

    public void addIroaMsmsFragment(IROAmsmsFragment m) {
        iroaFragments.add(m);
    }
}
