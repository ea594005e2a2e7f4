/*
 * Searches one data file for every library compound, adduct by adduct, and for each adduct either
 * records an IROAFeature built from matching extracted-ion chromatograms (XICs) or records text
 * notes saying where the search stopped. run prepares the file data and the library through the
 * inherited search machinery, then calls searchFeature for each library entry. Each searchFeature
 * call resets that entry's notes and picks an RT range with findRtRange. It then checks, for each
 * adduct, the monoisotopic C12 trace, the C12 isotopes and, in labelled runs, the C13 half of the
 * pattern. Results build up in two maps keyed by library feature and adduct, which
 * getIdentifiedFeatures and getNotes return.
 */
package com.solleren.clusterfinder.targeted;

import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.search.AbstractSearchTask;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.AdductMatch;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.XicDataBundle;
import com.solleren.clusterfinder.data.enums.C13LabelType;
import com.solleren.clusterfinder.data.enums.CompoundIdSource;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.gui.dialogs.TaskError;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.parameters.BooleanParameter;
import com.solleren.clusterfinder.main.config.parameters.IntegerParameter;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.utils.SpectrumUtils;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.CorrelationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class TargetedLibrarySearch2 extends AbstractSearchTask {

    /**
     * The constructor arguments are kept so that duplicate can build an equivalent task from them.
     */
    private DataFile df;
    private double mzTolerance;
    private double rtTolerance;
    private Collection<LibraryMsFeature> libraryFeatures;
    private C13LabelType labelType;
    private ParameterSet parameters;

    /**
     * Enrichment percentages passed to computeLabelingScore: the control value is always the high
     * one, while the sample value is the default one, or the low one for IROA runs.
     */
    private double labelPercentControl, labelPercentSample;
    /**
     * For each library entry, one IROAFeature per adduct that passed every required check; an
     * entry has no key here until one of its adducts passes.
     */
    private Map<LibraryMsFeature, Map<ChemicalModification, IROAFeature>> identifiedFeatures;
    /**
     * For each library entry and adduct, the reasons the search rejected it or stopped early, in
     * the order they were added.
     */
    private Map<LibraryMsFeature, Map<ChemicalModification, Collection<String>>> notes;
    /**
     * When true, an adduct whose first isotope (M+1 for C12, M-1 for C13) fails is dropped; when
     * false, the adduct can be kept with only its monoisotopic trace.
     */
    private boolean requireC12Isotopes, requireC13Isotopes;
    /**
     * Fraction, not percent: a parameter value of 20 becomes 0.20, the bound on the relative error
     * of an isotope area ratio.
     */
    private double maxIsotopeIntensityError;

    public TargetedLibrarySearch2(DataFile df, ParameterSet parameters, final double mzTolerance, final double rtTolerance, Collection<LibraryMsFeature> libraryFeatures, C13LabelType labelType) {
        super(df, parameters);
        this.df = df;
        this.parameters=parameters;
        this.mzTolerance = mzTolerance;
        this.rtTolerance = rtTolerance;
        this.libraryFeatures = libraryFeatures;
        this.labelType = labelType;
        // dataFile is the inherited field and is presumably set by the super call, which runs
        // first.
        this.statusMessage = dataFile.getFileName() + " - Looking for library targets";
        this.labelPercentControl = SpectrumUtils.HIGH_ENRICHMENT_PERCENT;
        this.labelPercentSample = SpectrumUtils.DEFAULT_ENRICHMENT_PERCENT;
        // In IROA runs the sample is scored against the low enrichment level instead of the
        // default one.
        if (labelType.equals(C13LabelType.IROA)) {
            labelPercentSample = SpectrumUtils.LOW_ENRICHMENT_PERCENT;
        }

        requireC12Isotopes = true;
        // If a parameter is absent the default of true stays, so parameter sets without these
        // options still require both isotopes.
        if (parameters.getParameter("Require at least two C12 isotopes") != null) {
            requireC12Isotopes = ((BooleanParameter) parameters.getParameter("Require at least two C12 isotopes")).getBooleanValue();
        }
        requireC13Isotopes = true;
        if (parameters.getParameter("Require at least two C13 isotopes") != null) {
            requireC13Isotopes = ((BooleanParameter) parameters.getParameter("Require at least two C13 isotopes")).getBooleanValue();
        }

        // This parameter is read without a presence check, unlike the two boolean ones above.
        maxIsotopeIntensityError = ((IntegerParameter) parameters.getParameter("Max error in relative IROA isotopes intensity, %")).getIntegerValue()/100d;
        identifiedFeatures = new HashMap<>();
        notes = new HashMap<>();
    }

    @Override
    public void run() {
        // The steps must run in this order: prepareData and prepareLibrary fill the inherited
        // caches and scanInterval that scanWindow and searchFeature rely on.
        setState(TaskState.PROCESSING);

        try {
            prepareData(dataFile);
            if (this.isCancelled()) {
                dataCache.releaseMemory();
                return;
            }

            prepareLibrary();
            if (this.isCancelled()) {
                dataCache.releaseMemory();
                return;
            }

            // scanWindow counts how many scans span 1.5 times the RT tolerance, rounded up; with a
            // tolerance of 0.2 min and a scan interval of 0.01 min it is ceil(30.0) = 30.
            rtWindowFactor = 1.5;
            scanWindow = (int) Math.ceil(rtTolerance / scanInterval * rtWindowFactor);
            totalTargets = libraryFeatures.size();
            processedTargets = 0;

            // Each library entry is searched in turn. An exception from one entry is printed and
            // skipped, and processedTargets still advances, so progress reaches totalTargets.
            for (LibraryMsFeature feature : libraryFeatures) {
                if (isCancelled()) {
                    return;
                }
                try {
                    searchFeature(feature);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                processedTargets++;
            }
            dataCache.releaseMemory();
            statusMessage = dataFile.getFileName() + " - Finished looking for library targets";
            setState(TaskState.FINISHED);

        } catch (Exception ex) {
            // Any failure outside the per-feature loop, including in data preparation, ends the
            // whole task in the ERROR state.
            setState(TaskState.ERROR);
            error = new TaskError("Targeted search failed!", ex, null);
            return;
        }
        // This is skipped after an error, so the final state stays ERROR in that case.
        // The failure is also kept in the error field.
        setState(TaskState.FINISHED);
    }

    /**
     * Runs the checks below for each adduct of one library entry, and stops an adduct at its first
     * failed check. The checks are: find a scan, C12 monoisotopic XIC, C12 isotopes and, if
     * labelled, C13 monoisotopic XIC, C12/C13 correlation and C13 isotopes. Only adducts that pass
     * everything required get an IROAFeature.
     */
    private void searchFeature(LibraryMsFeature feature) {
        if (isCancelled()) {
            return;
        }
        statusMessage = dataFile.getFileName() + ": looking for " + feature.getName();
        // This must happen before any addNote call, because addNote looks up this map without a
        // null check; it also clears notes from an earlier run for the same entry.
        notes.put(feature, new TreeMap<>());
        Range featureRange = findRtRange(feature);
        // findRtRange returns null only on cancellation; a zero size arises when the entry has no
        // RT range and rtTolerance is 0.
        if ((featureRange == null) || (featureRange.getSize() == 0)) { //could not find rt range
            addNote(feature, feature.getSpectrum().getPrimaryAdduct(), "No RT range found for " + feature.getName());
            return;
        }
        // Each adduct is handled on its own: a continue below abandons only the current adduct.
        for (ChemicalModification modification : feature.getSpectrum().getAdducts()) {
            MsPoint[] adductPoints = feature.getSpectrum().getMsForAdduct(modification);
            // For labelled runs c12Points is limited to the C12 half of the pattern, in its original order.
            MsPoint[] c12Points = feature.getSpectrum().getMsForAdduct(modification);
            if ((c12Points != null) && (c12Points.length != 0)
                    && (labelType.equals(C13LabelType.PHENOTYPIC) || labelType.equals(C13LabelType.IROA))) {
                // Midpoint between the first and last m/z of the pattern; for a pattern running
                // from 100 to 140 it is 120, so points at or below 120 count as C12.
                double mid = c12Points[0].getMz() + (c12Points[c12Points.length - 1].getMz() - c12Points[0].getMz()) / 2d;
                c12Points = Arrays.stream(c12Points).filter(p -> p.getMz() <= mid).toArray(MsPoint[]::new);
            }
            if ((c12Points != null) && (c12Points.length != 0)) {
                // A scan value of zero or less means no scan was found for the monoisotopic C12
                // m/z within the feature range.
                int scan = findScan(c12Points[0].getMz(), featureRange);
                if (scan <= 0) {
                    addNote(feature, modification, "Couldn't find any data for C12 monoisotopic peak "
                            + ClusterFinderConfiguration.getMzFormat().format(c12Points[0].getMz())
                            + " in " + dataFile.getFileName() + " in RT range "
                            + ClusterFinderConfiguration.getRtFormat().format(featureRange.getMin()) + " ~ "
                            + ClusterFinderConfiguration.getRtFormat().format(featureRange.getMax()));
                    continue;
                }
                // Every C12 point is given the scan found above before its XIC is extracted.
                for (MsPoint point : c12Points) {
                    point.setScan(scan);
                }
                double scanRt = scanRts.get(scan);
                // The window has the same width as the feature range but is centred on the found
                // scan; a range of 5.0–5.4 and a scan at 5.3 give 5.1–5.5.
                Range window = new Range(scanRt - featureRange.getSize() / 2d, scanRt + featureRange.getSize() / 2d);
                XicDataBundle c12Bundle = extractXic(c12Points[0], scan, window);
                // The adduct is rejected if the XIC is missing, its smoothed trace has fewer than
                // 2 points, or its highest intensity is below the inherited minIntensity.
                if ((c12Bundle == null) || (c12Bundle.getSmoothXic().size() < 2) || c12Bundle.getmaxIntensity() < minIntensity) {
                    addNote(feature, modification, "XIC for C12 monoisotopic peak "
                            + ClusterFinderConfiguration.getMzFormat().format(c12Points[0].getMz())
                            + " has less than 2 data points in RT range "
                            + ClusterFinderConfiguration.getRtFormat().format(featureRange.getMin())
                            + " ~ " + ClusterFinderConfiguration.getRtFormat().format(featureRange.getMax())
                            + " Target search aborted");

                    continue;
                }
                double relativePeakCutoff;
                //c12 isotope peaks
                List<Collection<MsPoint>> c12Traces = new ArrayList<>();
                // The trace at index 0 is the smoothed monoisotopic XIC; each accepted isotope
                // adds one more trace.
                c12Traces.add(c12Bundle.getSmoothXic());
                double apex = apexRt(c12Bundle.getSmoothXic());
                Range peakRange = new Range(c12Bundle.getPeakRtRange());
                // The feature starts as a C12 orphan and is upgraded to COMPLETE_PATTERN only if
                // the C13 checks below pass.
                IROAFeature iroaFeature = new IROAFeature(dataFile, peakRange);
                iroaFeature.setIroaPatternClass(IROAPatternClass.C12_ORPHAN);
                iroaFeature.setCharge(modification.getCharge());
                //extract C12 peak
                double maxApexDiff = peakRange.getSize() / 3d;
                // Isotopes are taken in pattern order, and any rejection ends the loop, so
                // c12Traces always holds exactly i traces on entry and get(i - 1) is the previous
                // isotope.
                for (int i = 1; i < c12Points.length; i++) {
                    Collection<MsPoint> isotopePoints = extractPoints(c12Points[i], c12Bundle.getPeakRtRange(), c12Bundle.getXicExtractionRtRange());
                    if (isotopePoints.size() < 2) {
                        if (i == 1)
                        {
                            addNote(feature, modification, "Smoothed isotopic peak has less than 2 points for C12+1 peak " + ClusterFinderConfiguration.getMzFormat().format(c12Points[i].getMz()) + " Target search aborted");
                        }
                        break;
                    }
                    double c12Correlation = CorrelationUtils.scanCorrelation(c12Bundle.getSmoothXic(), isotopePoints);
                    double sumIntensity = isotopePoints.stream().mapToDouble(point -> point.getIntensity()).sum();
                    double previousSumIntensity = c12Traces.get(i - 1).stream().mapToDouble(point -> point.getIntensity()).sum();
                    double expectedRatio = c12Points[i].getIntensity() / c12Points[i - 1].getIntensity();
                    // Relative error between the library intensity ratio and the observed area
                    // ratio: library intensities of 100 and 50 expect 0.5; observed sums of 1000
                    // and 600 give 0.6 and an error of 0.2, which fails a 20% limit because the
                    // test is strict.
                    double ratioError = Math.abs(expectedRatio - sumIntensity / previousSumIntensity) / expectedRatio;
                    double apexDiff = Math.abs(apex - apexRt(isotopePoints));
                    // The correlation cutoff relaxes by 0.5 per isotope after the first: with a
                    // base cutoff of 0.8, M+1 needs 0.8 and M+2 needs 0.3.
                    relativePeakCutoff = peakCorrelationCutoff - 0.5 * (i - 1);
                    // An accepted isotope is stored smoothed, so the next ratio compares raw
                    // summed points against this smoothed trace.
                    if ((c12Correlation >= relativePeakCutoff) && (apexDiff < maxApexDiff) && (ratioError < maxIsotopeIntensityError)) {
                        c12Traces.add(smoothPoints(isotopePoints));
                    } else {
                        if ((i == 1) && requireC12Isotopes) {
                            // When several checks fail, later assignments overwrite earlier ones,
                            // so the apex message takes priority over the ratio message, which in
                            // turn takes priority over the correlation message.
                            String message = "";
                            if (c12Correlation < relativePeakCutoff) {
                                message = "XIC correlation betwen C12 and C12+1 peaks " + ClusterFinderConfiguration.getMzFormat().format(c12Points[0].getMz())
                                        + " and " + ClusterFinderConfiguration.getMzFormat().format(c12Points[1].getMz())
                                        + " = " + correlationFormat.format(c12Correlation)
                                        + " (below adjusted value " + correlationFormat.format(relativePeakCutoff) + ")"
                                        + " in RT range "
                                        + ClusterFinderConfiguration.getRtFormat().format(featureRange.getMin()) + " ~ "
                                        + ClusterFinderConfiguration.getRtFormat().format(featureRange.getMax());
                            }
                            if (ratioError >= maxIsotopeIntensityError) {
                                message = "C12 and C12+1 peaks " + ClusterFinderConfiguration.getMzFormat().format(c12Points[0].getMz())
                                        + " and " + ClusterFinderConfiguration.getMzFormat().format(c12Points[1].getMz())
                                        + " have wrong area ratio "
                                        + " in RT range "
                                        + ClusterFinderConfiguration.getRtFormat().format(featureRange.getMin()) + " ~ "
                                        + ClusterFinderConfiguration.getRtFormat().format(featureRange.getMax());
                            }
                            if (apexDiff >= maxApexDiff) {
                                message = "Apexes of C12 and C12+1 peaks "
                                        + ClusterFinderConfiguration.getMzFormat().format(c12Points[0].getMz())
                                        + " and " + ClusterFinderConfiguration.getMzFormat().format(c12Points[1].getMz())
                                        + " differ by  " + ClusterFinderConfiguration.getRtFormat().format(apexDiff)
                                        + " min";
                            }
                            addNote(feature, modification, message + " Target search aborted");
                        }
                        break;
                    }
                }
                // With requireC12Isotopes false, the adduct goes on with only the monoisotopic
                // trace.
                if ((c12Traces.size() < 2) && requireC12Isotopes) {
                    addNote(feature, modification, "Didn't find second C12 isotope peak" + " Target search aborted");
                    continue;
                }
                // Every point from every accepted C12 trace is added with the retention time of
                // its own scan.
                c12Traces.stream().flatMap(trace -> trace.stream())
                        .forEach(point -> iroaFeature.addC12MsPoint(point, scanRts.get(point.getScan())));
                //second step: look at related peaks and decide whether this is IROA of some else
                if (labelType.equals(C13LabelType.PHENOTYPIC)
                        || labelType.equals(C13LabelType.IROA)) {
                    // The C13 half is taken from the full adduct pattern. c12Points holds only the
                    // C12 half, so the C12 isotope loop stays within C12 m/z values.
                    MsPoint[] c13Points = selectPatternPoints(adductPoints, IROAPatternClass.C13_ORPHAN);
                    // An empty result means every adduct point lies at or below the midpoint, as
                    // happens for a single-point pattern.
                    if ((c13Points == null) || (c13Points.length == 0)) {
                        addNote(feature, modification, "Something wrong, no peaks in C13 pattern to look for in " + feature.getName() + " (" + modification.getName() + ")");
                        continue;
                    }
                    // C13 points reuse the C12 scan and window, so both halves are extracted
                    // around the same retention time.
                    for (MsPoint point : c13Points) {
                        point.setScan(scan);
                    }
                    XicDataBundle c13Bundle = extractXic(c13Points[0], scan, window);
                    if ((c13Bundle == null) || (c13Bundle.getSmoothXic().size() < 2) || c13Bundle.getmaxIntensity() < minIntensity) {
                        addNote(feature, modification, "XIC for C13 monoisotopic peak "
                                + ClusterFinderConfiguration.getMzFormat().format(c13Points[0].getMz())
                                + " has less than 2 data points in RT range "
                                + ClusterFinderConfiguration.getRtFormat().format(featureRange.getMin()) + " ~ "
                                + ClusterFinderConfiguration.getRtFormat().format(featureRange.getMax())
                                + " Target search aborted");
                        continue;
                    }
                    // The C13 monoisotopic trace must correlate with the C12 one at the full,
                    // unrelaxed cutoff.
                    double c13Correlation = CorrelationUtils.scanCorrelation(c12Bundle.getSmoothXic(), c13Bundle.getSmoothXic());
                    if (c13Correlation < peakCorrelationCutoff) {
                        addNote(feature, modification, "XIC correlation betwen C12 and C13 monoisotopic peaks "
                                + ClusterFinderConfiguration.getMzFormat().format(c12Points[0].getMz())
                                + " and " + ClusterFinderConfiguration.getMzFormat().format(c13Points[0].getMz())
                                + " = " + correlationFormat.format(c13Correlation)
                                + " (below " + correlationFormat.format(peakCorrelationCutoff) + ")"
                                + " in RT range "
                                + ClusterFinderConfiguration.getRtFormat().format(featureRange.getMin()) + " ~ "
                                + ClusterFinderConfiguration.getRtFormat().format(featureRange.getMax())
                                + " Target search aborted");
                        continue;
                    }
                    //here we DO have both C12 and C13 XICs
                    List<Collection<MsPoint>> c13Traces = new ArrayList<>();
                    c13Traces.add(c13Bundle.getSmoothXic());
                    double c13Apex = apexRt(c13Bundle.getSmoothXic());
                    // The feature's peak range is widened to cover the C13 peak as well as the C12
                    // peak.
                    peakRange.extendRange(c13Bundle.getPeakRtRange());
                    //extract C13 peak
                    for (int i = 1; i < c13Points.length; i++) {
                        // Same acceptance rules as the C12 isotope loop, but apexes are compared
                        // with the C13 monoisotopic apex. Because c13Points is ordered by
                        // intensity, position i follows intensity rank rather than m/z.
                        Collection<MsPoint> isotopePoints = extractPoints(c13Points[i], c13Bundle.getPeakRtRange(), c13Bundle.getXicExtractionRtRange());
                        if (isotopePoints.size() < 2) {
                            if (i == 1)
                            {
                                addNote(feature, modification, "Smoothed isotopic peak has less than 2 points for C13-1 peak " + ClusterFinderConfiguration.getMzFormat().format(c13Points[i].getMz()) + " Target search aborted");
                            }
                            break;
                        }
                        double pairCorrelation = CorrelationUtils.scanCorrelation(c13Bundle.getSmoothXic(), isotopePoints);
                        double sumIntensity = isotopePoints.stream().mapToDouble(point -> point.getIntensity()).sum();
                        double previousSumIntensity = c13Traces.get(i - 1).stream().mapToDouble(point -> point.getIntensity()).sum();
                        double expectedRatio = c13Points[i].getIntensity() / c13Points[i - 1].getIntensity();
                        double ratioError = Math.abs(expectedRatio - sumIntensity / previousSumIntensity) / expectedRatio;
                        double apexDiff = Math.abs(c13Apex - apexRt(isotopePoints));
                        relativePeakCutoff = peakCorrelationCutoff - 0.5 * (i - 1);
                        if ((pairCorrelation >= relativePeakCutoff) && (apexDiff < maxApexDiff) && (ratioError < maxIsotopeIntensityError)) {
                            c13Traces.add(smoothPoints(isotopePoints));
                        } else {
                            if ((i == 1) && requireC13Isotopes) {
                                String message = "";
                                if (pairCorrelation < relativePeakCutoff) {
                                    message = "XIC correlation betwen C13 and C13-1 peaks " + ClusterFinderConfiguration.getMzFormat().format(c13Points[0].getMz())
                                            + " and " + ClusterFinderConfiguration.getMzFormat().format(c13Points[1].getMz())
                                            + " = " + correlationFormat.format(pairCorrelation)
                                            + " (below adjusted value " + correlationFormat.format(relativePeakCutoff) + ")"
                                            + " in RT range "
                                            + ClusterFinderConfiguration.getRtFormat().format(featureRange.getMin()) + " ~ "
                                            + ClusterFinderConfiguration.getRtFormat().format(featureRange.getMax());
                                }
                                if (ratioError >= maxIsotopeIntensityError) {
                                    message = "C13 and C13-1 peaks " + ClusterFinderConfiguration.getMzFormat().format(c13Points[0].getMz())
                                            + " and " + ClusterFinderConfiguration.getMzFormat().format(c13Points[1].getMz())
                                            + " have wrong area ratio "
                                            + " in RT range "
                                            + ClusterFinderConfiguration.getRtFormat().format(featureRange.getMin()) + " ~ "
                                            + ClusterFinderConfiguration.getRtFormat().format(featureRange.getMax());
                                }
                                if (apexDiff >= maxApexDiff) {
                                    message = "Apexes of C13 and C13-1 peaks "
                                            + ClusterFinderConfiguration.getMzFormat().format(c13Points[0].getMz())
                                            + " and " + ClusterFinderConfiguration.getMzFormat().format(c13Points[1].getMz())
                                            + " differ by  " + ClusterFinderConfiguration.getRtFormat().format(apexDiff)
                                            + " min";
                                }
                                addNote(feature, modification, message + " Target search aborted");
                            }
                            break;
                        }
                    }
                    // With requireC13Isotopes false, the feature is kept with only the C13
                    // monoisotopic trace.
                    if ((c13Traces.size() < 2) && requireC13Isotopes) {
                        addNote(feature, modification, "Didn't find second C13 isotope peak" + " Target search aborted");
                        continue;
                    }
                    c13Traces.stream().flatMap(trace -> trace.stream())
                            .forEach(point -> iroaFeature.addC13MsPoint(point, scanRts.get(point.getScan())));
                    // Scoring comes after finalizePeak, which runs only once all C12 and C13 trace
                    // points have been added.
                    iroaFeature.setIroaPatternClass(IROAPatternClass.COMPLETE_PATTERN);
                    iroaFeature.finalizePeak();
                    iroaFeature.setQualityScore(SpectrumUtils.computeLabelingScore(iroaFeature, labelPercentSample, labelPercentControl));
                } else //not labelling
                {
                    // Unlabelled runs skip all C13 checks and leave the feature classed as a C12
                    // orphan with no labelling score.
                    iroaFeature.finalizePeak();
                }
                MsFeatureIdentity identity = new MsFeatureIdentity(
                        feature.getPrimaryIdentity().getCompoundIdentity(),
                        feature.getPrimaryIdentity().getConfidenceLevel());
                CompoundIdSource idSource = feature.getPrimaryIdentity().getIdSource();
                // A missing or UNKNOWN source is recorded as LIBRARY, because this identity comes
                // from a library match.
                if ((idSource == null) || idSource.equals(CompoundIdSource.UNKNOWN)) {
                    idSource = CompoundIdSource.LIBRARY;
                }
                identity.setIdSource(idSource);
                // The adduct is matched to itself with a full score of 100, since the search used
                // exactly this adduct's pattern.
                identity.getAdductScoreMap().add(
                        new AdductMatch(modification, modification, 100.0));
                identity.setExpectedRetention(feature.getRt());
                iroaFeature.setPrimaryIdentity(identity);

                // The inner map is ordered by ChemicalModification and holds one feature per
                // adduct.
                if (!identifiedFeatures.containsKey(feature)) {
                    identifiedFeatures.put(feature, new TreeMap<ChemicalModification, IROAFeature>());
                }
                identifiedFeatures.get(feature).put(modification, iroaFeature);
            } else {
                // Reached when the adduct pattern is null or empty.
                addNote(feature, modification, "Something wrong, no peaks in pattern to look for in "
                        + feature.getName() + " (" + modification.getName() + ")");
            }
        }
    }

    /**
     * Uses the library entry's own RT range when it is present and non-empty. Otherwise it uses
     * library RT ± rtTolerance: an RT of 5.0 with a tolerance of 0.2 gives 4.8–5.2.
     */
    protected Range findRtRange(LibraryMsFeature feature) {
        if (isCancelled()) {
            return null;
        }
        Range searchRange = new Range(feature.getRt() - rtTolerance, feature.getRt() + rtTolerance);
        Object points = null;

        Range range;
        if ((feature.getRtRange() != null) && (feature.getRtRange().getSize() != 0)) {
            range = feature.getRtRange();
        } else {
            range = searchRange;
        }
        return range;
    }

    /**
     * Splits a pattern at the midpoint of its first and last m/z. Points at or below the midpoint
     * go to C12_ORPHAN and points above it go to C13_ORPHAN; any other class gives an empty array.
     * The result is ordered by descending intensity, so element 0 is the most intense point of
     * that half.
     */
    private MsPoint[] selectPatternPoints(MsPoint[] points, IROAPatternClass iroapc) {
        // As a TreeSet, this collection keeps only one of any points that the intensity comparator
        // ranks as equal.
        Collection<MsPoint> collection = new TreeSet<>(SpectrumUtils.BY_INTENSITY_DESC);
        // points must have at least one element, because the first element is read with no length
        // check.
        double d = points[0].getMz() + (points[points.length - 1].getMz() - points[0].getMz()) / 2d;
        if (iroapc.equals(IROAPatternClass.C12_ORPHAN)) {
            for (MsPoint point : points) {
                if (point.getMz() <= d) {
                    collection.add(point);
                }
            }
        }
        if (iroapc.equals(IROAPatternClass.C13_ORPHAN)) {
            for (MsPoint point : points) {
                if (point.getMz() > d) {
                    collection.add(point);
                }
            }
        }
        return collection.toArray(new MsPoint[collection.size()]);
    }

    /**
     * Appends a message to the list for this feature and adduct, creating the list on first use.
     * The outer entry must already exist, which searchFeature ensures.
     */
    protected void addNote(LibraryMsFeature feature, ChemicalModification modification, String message) {
        if (!notes.get(feature).containsKey(modification)) {
            notes.get(feature).put(modification, new ArrayList<>());
        }
        notes.get(feature).get(modification).add(message);
    }

    /**
     * The new task gets fresh, empty result and note maps; nothing from this run carries over.
     */
    @Override
    public Task duplicate() {
        return new TargetedLibrarySearch2(df, parameters, mzTolerance, rtTolerance, libraryFeatures, labelType);
    }

    /**
     * Returns the live map rather than a copy; it is complete only after run has finished.
     */
    public Map<LibraryMsFeature, Map<ChemicalModification, IROAFeature>> getIdentifiedFeatures() {
        return identifiedFeatures;
    }

    /**
     * Returns the live map, which holds an entry for every library feature searched so far, even
     * when no adduct produced a note.
     */
    public Map<LibraryMsFeature, Map<ChemicalModification, Collection<String>>> getNotes() {
        return notes;
    }
}
