package com.solleren.clusterfinder.internalstandard;

import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.search.AbstractSearchTask;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROALibraryFeature;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.parameters.DoubleParameter;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.utils.SpectrumUtils;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.CorrelationUtils;
import com.solleren.clusterfinder.utils.filter.CurveSmoother;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.math3.stat.descriptive.rank.Max;

import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.exceptions.FileParsingException;

/**
 * Extract and analyze peaks of spiked-in internal standards
 */
public class InternalStandardPeakAnalysis extends AbstractSearchTask {

    /* --- fields --- */
    protected double labelPercentSample, labelPercentControl;
    protected double mzTolerance, rtTolerance;
    protected Collection<IROALibraryFeature> features; // features to look for
    protected Map<IROALibraryFeature, IROAFeature> featureResults;
    protected Collection<String> messages;
    private static final DecimalFormat labelFormat = new DecimalFormat("##.##");
    /**
     * A 3-point moving average shared by every instance, so smoothing is the same for all files.
     */
    private static final CurveSmoother smoothingFilter = new CurveSmoother(3);

    /* --- constructors and methods --- */
    public InternalStandardPeakAnalysis(DataFile dataFile, ParameterSet parameters, Collection<IROALibraryFeature> features)
    {
        super(dataFile, parameters);
        statusMessage = dataFile.getFileName() + " - Running IS only peak analysis";

        this.features = features;
        // useRtRange and rtRange come from the search parameters of the base task; when set,
        // library features whose RT falls outside that range are dropped before any extraction.
        if (useRtRange)
        {
            // filter by RT
            this.features = features.stream().filter(f -> rtRange.contains(f.getRt())).collect(Collectors.toList());
        }

        labelPercentControl = ((DoubleParameter) (parameters.getParameter("% [13C] incorporation in control"))).getDoubleValue();
        labelPercentSample = ((DoubleParameter) (parameters.getParameter("% [13C] incorporation in sample"))).getDoubleValue();
        rtTolerance = ((DoubleParameter) (parameters.getParameter("RT tolerance for target search, min"))).getDoubleValue();

        featureResults = new HashMap<>();
        messages = new ArrayList<>();
    }

    @Override
    public void run()
    {
        setState(TaskState.PROCESSING);
        // Progress is first reported against the feature count and then reset after loading, so
        // the load phase shows as a fixed 20.
        progressMax = features.size();
        progress = 20;
        try
        {
            loadData(dataFile);
            prepareData();

            progressMax = features.size();
            progress = 0;
            for (IROALibraryFeature libFeature : features)
            {
                // On cancel, loaded spectra are released and no results are reported, even for
                // features already processed.
                if (isCancelled())
                {
                    lcmsData.releaseMemory();
                    return;
                }

                processFeature(libFeature);

                progress++;
            }

            // Nothing is written when no feature produced an orphan peak.
            if (isSaveResults() && !featureResults.isEmpty())
            {
                reportResults(featureResults.values());
            }

            lcmsData.releaseMemory(); // clean up original data
            statusMessage = dataFile.getFileName() + " - Finished running IS only peak analysis";
            setState(TaskState.FINISHED);
        }
        catch (Exception ex)
        {
            errorMessage = ex.getMessage();
            setState(TaskState.ERROR);
            ex.printStackTrace();
            return;
        }

        // Reached only when processing completed; the catch returns early so ERROR is kept.
        setState(TaskState.FINISHED);
    }

    /**
     * Detect internal standard orphan peak if it exists
     */
    private void processFeature(IROALibraryFeature libFeature)
    {
        // The library RT range wins over RT plus or minus tolerance; a zero-width window means no
        // usable RT and aborts the whole run, not just this feature.
        Range rtRange = getRtWindow(libFeature);
        if (rtRange.getSize() == 0)
        {
            throw new IllegalArgumentException("Target peak " + libFeature.getName() + " has no RT specified!");
        }

        // shoulder (side peaks), sorted by reverse mass
        MsPoint[] shoulders = libFeature.getReverseMassSortedC13PatternShoulder();

        // extract the XIC of the first shoulder point in the search window
        MsPoint monoisotopic = shoulders[0];
        // The first shoulder point is the reference trace that every other shoulder is correlated
        // against.
        Collection<MsPoint> baseXic = extractChromatogram(monoisotopic, rtRange);
        // A correlation needs at least two points, so a shorter reference trace only logs a
        // message and skips the feature.
        if (baseXic.size() < 2)
        {
            String message = "XIC for " + ClusterFinderConfiguration.getMzFormat().format(monoisotopic.getMz()) + " in "
                    + dataFile.getFileName() + " conteanls less than 2 data points in RT range "
                    + ClusterFinderConfiguration.getRtFormat().format(rtRange.getMin()) + " ~ "
                    + ClusterFinderConfiguration.getRtFormat().format(rtRange.getMax());

            messages.add(message);
            return;
        }

        List<Collection<MsPoint>> xics = new ArrayList<>();

        xics.add(baseXic);

        // 1st Round: Collect all measurements with peak shape that might be at least above total cutoff (peak correlation cutoff - 0.5)
        for (int i = 1; i < shoulders.length; i++)
        {
            // get measured XIC
            Collection<MsPoint> measuredXic = extractXic(shoulders[i], rtRange, xics.get(xics.size()-1));

            // An empty trace ends the walk; later, less intense shoulders are not tried.
            if (measuredXic.isEmpty())
            {
                break;
            }

            // compute peak shape correlation
            double correlation = CorrelationUtils.scanCorrelation(baseXic, measuredXic);
            // When the direct correlation misses the cutoff, the XICs are rebuilt from raw max
            // intensities and smoothed, which can raise the score for weak ions.
            if (correlation < peakCorrelationCutoff)
            {
                // we try to detect low intense ion's peak shape here, to see if it can increase the correlation score
                correlation = peakCorrelation(monoisotopic.getMz(), shoulders[i].getMz(), rtRange);
            }

            // add point based on peak shape correlation
            if (correlation >= peakCorrelationCutoff - 0.5 * Math.min(xics.size()-1, 1))
            {
                xics.add(measuredXic);
            }
            else
            {
                break;
            }
        }

        // Only the reference trace was kept, so no minor isotope supports an orphan pattern.
        if (xics.size() < 2)
        {
            String message = "No minor isotopes with peak shape correlation above " +
                    labelFormat.format(peakCorrelationCutoff) + " found for " +
                    ClusterFinderConfiguration.getMzFormat().format(monoisotopic.getMz()) + " in " + dataFile.getFileName() +
                    " in RT range " + ClusterFinderConfiguration.getRtFormat().format(rtRange.getMin()) + " ~ " +
                    ClusterFinderConfiguration.getRtFormat().format(rtRange.getMax());

            messages.add(message);
            return;
        }

        // Found orphan
        IROAFeature feature = new IROAFeature(dataFile, rtRange);
        feature.setCharge(libFeature.getCharge());
        feature.setIroaPatternClass(IROAPatternClass.C13_ORPHAN);
        // Every accepted point from all traces is added with its scan looked up in scanMap, so
        // each point's scan number must be present there.
        xics.stream().flatMap(Collection::stream).forEach(p -> feature.addC13MsPoint(p, scanMap.get(p.getScan())));
        feature.finalizePeak();
        // The orphan score uses the control label percentage, not the sample one.
        feature.setQualityScore(SpectrumUtils.computeOrphanScore(feature, labelPercentControl, libFeature.getNumCarbons()));

        feature.setPrimaryIdentity(libFeature.getIdentity());
        featureResults.put(libFeature, feature);
    }

    private Range getRtWindow(IROALibraryFeature libFeature)
    {
        // With an RT of 2.0 and a tolerance of 0.5, the window is 1.5 to 2.5.
        Range rtRange = new Range(libFeature.getRt() - rtTolerance, libFeature.getRt() + rtTolerance);

        Range range = null;
        range = (libFeature.getRtRange() == null) ? rtRange: libFeature.getRtRange();
        if (range == null) {
            System.out.println("Stop!");
        }

        return range;
    }

    /**
     * Peak shape correlation betweem two target extracted ion, good for comparing difference label patterns
     * @return correlation, or -1 if there are not enough points
     */
    private double peakCorrelation(double monoidotopicMz, double targetMz, Range rtRange)
    {
        double[][] baseXicTemp = buildXicArrays(monoidotopicMz, ppmTolerance, 1, rtRange);
        double[][] measuredXicTemp = buildXicArrays(targetMz, ppmTolerance, 1, rtRange);

        // not enough points for a correlation
        if (baseXicTemp[0].length < 2 || measuredXicTemp[0].length < 2)
        {
            return -1;
        }

        // smooth both XICs
        double[] baseInts = smoothingFilter.smooth(baseXicTemp[0], baseXicTemp[1]);
        double[] measuredInts = smoothingFilter.smooth(measuredXicTemp[0], measuredXicTemp[1]);
        // not enough points for a correlation
        if (baseInts.length < 2 || measuredInts.length < 2)
        {
            return -1;
        }

        // compute peak shape correlation
        return correlator.correlation(baseInts, measuredInts);
    }

    /**
     * Extracts an XIC using the max intensity within the ppm window of each scan.
     * @return [rt, intensities]
     */
    public double[][] buildXicArrays(double mzTarget, double mzWindowPpm, int msLevel, Range rtRange)
    {
        Max max = new Max();
        List<Double> rts = new ArrayList<>();
        List<Double> intensities = new ArrayList<>();

        // extract ms data for all RT
        Map<Integer, IScan> subset = lcmsData.getScans().getScansByRtSpanAtMsLevel(rtRange.getMin(), rtRange.getMax(), msLevel);
        for (Map.Entry<Integer, IScan> entry : subset.entrySet())
        {
            // build spectrum first
            IScan scan = entry.getValue();
            if (scan.getSpectrum() == null)
            {
                try
                {
                    // A spectrum that fails to parse is left null and its scan is skipped, so the
                    // RT and intensity arrays stay the same length.
                    scan.fetchSpectrum();
                }
                catch (FileParsingException ex)
                {
                    ex.printStackTrace();
                }
            }

            if (scan.getSpectrum() == null)
            {
                continue;
            }
            ISpectrum spectrum = scan.getSpectrum();

            // add extracted data point to spectra
            rts.add(scan.getRt());

            // extract signal for target m/z
            int[] indices = spectrum.findMzIdxsWithinPpm(mzTarget, mzWindowPpm);
            // Background
            if (indices == null)
            {
                intensities.add(0.0);
            }
            // only one data point
            else if (indices[0] == indices[1])
            {
                intensities.add(spectrum.getIntensities()[indices[0]]);
            }
            // integrate peak using max approach
            else
            {
                // The upper index is inclusive, so copyOfRange gets it plus one.
                intensities.add(max.evaluate(Arrays.copyOfRange(spectrum.getIntensities(), indices[0], indices[1] + 1)));
            }
        }

        return new double[][] { rts.stream().mapToDouble(Double::doubleValue).toArray(),
                                intensities.stream().mapToDouble(Double::doubleValue).toArray() };
    }

    @Override
    public Task copy() {
        return new InternalStandardPeakAnalysis(dataFile, parameters, features);
    }

    public Map<IROALibraryFeature, IROAFeature> getFeatureResults() {
        return featureResults;
    }

    public Collection<String> getMessages() {
        return messages;
    }
}
