package com.solleren.clusterfinder.analysis.targeted;

import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.search.AbstractSearchTask;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROALibraryFeature;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.parameters.DoubleParameter;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.utils.CorrelationUtils;
import com.solleren.clusterfinder.utils.Range;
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
 * This task provides generic routines for targeted peak discovery analysis for an assay method
 */
public class TargetedOrphanAnalysis extends AbstractSearchTask {

    /**
     * % [13C] labeling in sample
     */
    protected double labelPercentSample;

    /**
     * % [13C] labeling in control
     */
    protected double labelPercentControl;

    /**
     * M/Z tolerance for the search
     */
    protected double mzTolerance;

    /**
     * RT tolerance for the search
     */
    protected double rtTolerance;


        /**
     * List of target features to search for
     */
    protected Collection<IROALibraryFeature> targetFeatures;


   

    /**
     * Resulting mz/RT-matched detected ROA features
     */
    protected Map<IROALibraryFeature, IROAFeature> resultsByFeature;

  

    /**
     * Warnings, if any
     */
    protected Collection<String> warnings;

  

    private static final DecimalFormat shortDecimalFormat = new DecimalFormat("##.##");

    //smoothing filter for peak correlation
    private static final CurveSmoother smoothingFilter = new CurveSmoother(3);


    /**
     * Filters targets by the base filter's RT range when one is set; the caller's collection is
     * kept as is otherwise. The m/z tolerance field is never set here, so it stays 0.0 and
     * searches use the inherited ppm tolerance.
     */
    public TargetedOrphanAnalysis(DataFile dataFile, ParameterSet parameters,
            Collection<IROALibraryFeature> targetFeatures) {
        super(dataFile, parameters);
        taskDescription = this.dataFile.getFileName() + "Running targeted C12 orphan peak analysis";

        //Populate target list by filtering RT
        this.targetFeatures = targetFeatures;
        // Filtering yields a new list, so the caller's collection is never modified; without an RT
        // filter the same collection reference is kept.
        if (super.hasRtFilter)
                this.targetFeatures = targetFeatures.stream()
                        .filter(feature -> super.rtRange.contains(feature.getRt()))
                        .collect(Collectors.toList());

        // Parameter names must match the ParameterSet keys exactly; a missing key or a
        // non-DoubleParameter fails here, before the task runs.
        this.labelPercentControl = ((DoubleParameter) parameters.getParameter("% [13C] incorporation in control")).getDoubleValue();
        this.labelPercentSample = ((DoubleParameter) parameters.getParameter("% [13C] incorporation in sample")).getDoubleValue();
        this.rtTolerance = ((DoubleParameter) parameters.getParameter("RT tolerance for target search, min")).getDoubleValue();
       
        this.resultsByFeature = new HashMap<>();
        this.warnings = new ArrayList<>();
        
    }

    @Override
    public void run() {
        setState(TaskState.PROCESSING);
        // Progress during loading reads as 20 out of the target count, so with fewer than 20
        // targets the bar is over full until the counters are reset below.
        totalSteps = targetFeatures.size(); //to report progress loading the data
		completedSteps = 20;
        
        try{
            //load data
            this.loadData(this.dataFile);
            this.initialize();

            // Counters are reset after loading so progress counts only analysed targets.
            totalSteps = targetFeatures.size();
            completedSteps = 0;

            //search for all targets
            for (IROALibraryFeature target : targetFeatures) {

                // Cancelling releases the loaded LC-MS data before returning, so a cancelled task
                // leaves no results added.
                if (isCancelled()) {
                    this.lcmsData.releaseMemory();
                    return;
                }
                this.analyzeFeature(target);
                completedSteps++;
            }

            // Results are added only when at least one target produced a feature, so an empty run
            // adds no empty list.
            if(shouldAddResults() && !this.resultsByFeature.isEmpty()) //add feature list to LCMS data
                this.addResults(this.resultsByFeature.values());
            //Release all references to the data to speed up GC
            this.lcmsData.releaseMemory();
            this.taskDescription = dataFile.getFileName() + " - Finished targeted C12 orphan peak analysis";
            setState(TaskState.FINISHED);
        }
        catch(Exception e){
            // Any failure in loading or analysis ends in the ERROR state with the exception
            // message kept for the caller.
            this.errorMessage = e.getMessage();
            setState(TaskState.ERROR);
            e.printStackTrace();
            return;
        }
        // Runs after the normal path only; the error path returns above so ERROR is kept.
        setState(TaskState.FINISHED); 
        
    }

    /**
     * Takes a research target, searches within predefined RT range, and returns detected peaks
     *
     * @param feature Tareget to search for
     */
    private void analyzeFeature(IROALibraryFeature feature) {

        //get search region
        Range searchRange = getSearchRange(feature);
        // A zero-width range means the target gave no usable RT, and this aborts the whole run
        // through the catch in run().
        if(searchRange.getSize() == 0.0)
            throw new IllegalArgumentException("Target peak " + feature.getName() + " has no RT specified!");

        // Index 0 of the peak pattern is the main peak; the others are taken as minor isotopes in
        // order.
        MsPoint basePoint = feature.getPeakPattern()[0]; //monoisotopic mass
        Collection<MsPoint> mainChromatogram = extractChromatogram(basePoint,
                searchRange);

        //check peak shape
        double correlation = 0;
        // Fewer than 2 points cannot be correlated, so the target is skipped with a warning
        // instead of an error.
        if (mainChromatogram.size() < 2) {
            String message = "XIC for " + ClusterFinderConfiguration.getMzFormat().format(basePoint.getMz())
                    + " in " + this.dataFile.getFileName() + " conteanls less than 2 data points in RT range "
                    + ClusterFinderConfiguration.getRtFormat().format(searchRange.getMin()) + " ~ "
                    + ClusterFinderConfiguration.getRtFormat().format(searchRange.getMax());
            this.warnings.add(message);
            return;
        }

        ArrayList<Collection<MsPoint>> chromatograms = new ArrayList<>();
        chromatograms.add(mainChromatogram);

        // Each isotope is extracted against the last accepted chromatogram, so the chain stops at
        // the first missing or poorly correlated isotope.
        for (int i = 1; i < feature.getPeakPattern().length; i++) {
            Collection<MsPoint> isotopeChromatogram
                    = extractIsotopeChromatogram(feature.getPeakPattern()[i],
                            searchRange, chromatograms.get(chromatograms.size() - 1));
            if (isotopeChromatogram.isEmpty()) {
                break;
            }
            correlation = CorrelationUtils.scanCorrelation(mainChromatogram, isotopeChromatogram);
            // When the XIC correlation falls below the cutoff, smoothed chromatograms are tried
            // instead, since closely coeluting isotopes can still share the shape.
            if (correlation < super.peakCorrelationCutoff) {//try peak shape correlation for closely coeluting isotopes
                correlation = this.peakShapeCorrelation(basePoint.getMz(),
                        feature.getPeakPattern()[i].getMz(), searchRange);
            }
            // The required correlation drops by 0.5 for each isotope already accepted. With a
            // cutoff of 0.9, the first isotope needs 0.9 and the second needs 0.4.
            if (correlation >= super.peakCorrelationCutoff - 0.5 * (chromatograms.size() - 1)) { //check shape correlation with the main peak shape
                chromatograms.add(isotopeChromatogram);
            } else {
                break;
            }
        }
        
        //run additional checks for a fished detected peak
        if (chromatograms.size() < 2) {
            String message = "No minor isotopes with peak shape correlation above "
                    + shortDecimalFormat.format(super.peakCorrelationCutoff)
                    + " found for " + ClusterFinderConfiguration.getMzFormat().format(basePoint.getMz())
                    + " in " + this.dataFile.getFileName() + " in RT range "
                    + ClusterFinderConfiguration.getRtFormat().format(searchRange.getMin()) + " ~ "
                    + ClusterFinderConfiguration.getRtFormat().format(searchRange.getMax());
            this.warnings.add(message);
            return;
        }

        IROAFeature peakFeature = new IROAFeature(this.dataFile, searchRange);
        peakFeature.setCharge(feature.getCharge());

         // Points from all accepted isotope chromatograms go into one feature; each scan number
         // must be present in scanIndexes.
         chromatograms.stream().flatMap(chromatogram -> chromatogram.stream())
                .forEach(chromatogramPoint -> peakFeature.addC12MsPoint(chromatogramPoint,
                                this.scanIndexes.get(chromatogramPoint.getScan())));
       
        // Called after all points are added, so the peak is built from the full point set.
        peakFeature.finalizePeak();

        peakFeature.setPrimaryIdentity(feature.getIdentity());
        // A target appearing twice overwrites its earlier result.
        this.resultsByFeature.put(feature, peakFeature);   
    }

    /**
     * Returns a search range for the target, either from the target itself or
     * using the default tolerance
     *
     * @param target Search target
     * @return Target feature Range
     */
    private Range getSearchRange(IROALibraryFeature target) {
        // Used only when the target has no RT range of its own. A target RT of 5.0 with a
        // tolerance of 0.2 gives 4.8 to 5.2.
        Range defaultRange = new Range(target.getRt() - rtTolerance,
                target.getRt() + rtTolerance);
        Range searchRange = null;
        if (target.getRtRange() == null) {
            searchRange = defaultRange;
        } else {
            searchRange = target.getRtRange();
        }
        if (searchRange == null) {
            System.out.println("Stop!");
        }

        return searchRange;

    }

    /**
     * Calculates peak shape correlation to a reference m/z
     *
     */
    private double peakShapeCorrelation(double referenceMz, double testMz, Range chromatogramRange) {

        double[][] referenceChromatogram = extractChromatograms(referenceMz,
                super.ppmTolerance, 1, chromatogramRange);

        double[][] testChromatogram = extractChromatograms(testMz,
                this.ppmTolerance, 1, chromatogramRange);

        // in case of too few data points in the extracted chromatogram
        if (referenceChromatogram[0].length < 2 || testChromatogram[0].length < 2) {
            return -1;
        }

        // Smooth both chromatograms before correlating them
        referenceChromatogram[1] = smoothingFilter.smooth(referenceChromatogram[0],
                referenceChromatogram[1]);
        testChromatogram[1] = smoothingFilter.smooth(testChromatogram[0],
                testChromatogram[1]);

        if (referenceChromatogram[1].length >= 2 && testChromatogram[1].length >= 2) {
            return correlationCalculator.correlation(referenceChromatogram[1], testChromatogram[1]);
        } else {
            return -1;
        }

    }

    /**
     * Extracts an XIC from a raw data file for the mz/rttolerances around a
     * specified base peak.
     *
     * @param baseMz monoisotopic m/z
     * @param mzTolerance PPM tolerance for the search
     * @param msLevel MS
     * @param rtRange RT range for searching
     * @return 2D array, holding the raw chromatogram
     */
    public double[][] extractChromatograms(double baseMz,double mzTolerance, int msLevel, Range rtRange) {

        Max statPack = new Max();

        List<Double> rtTmp = new ArrayList<>();
        List<Double> intensityTmp = new ArrayList<>();

        //extract a raw chromatogram for the targeted m/z in the RT range for the main isotope peak
        Map<Integer, IScan> selectedScans = this.lcmsData.getScans()
                .getScansByRtSpanAtMsLevel(rtRange.getMin(), rtRange.getMax(), msLevel);

        for (Map.Entry<Integer, IScan> scanEntry : selectedScans.entrySet()) {

            IScan scan = scanEntry.getValue();

            // Spectra may be loaded lazily. A scan whose spectrum still cannot be fetched is
            // skipped, so it adds neither an RT nor an intensity.
            if (scan.getSpectrum() == null) {
                try {
                    scan.fetchSpectrum();
                } catch (FileParsingException e) {
                    e.printStackTrace();
                }
            }
            if (scan.getSpectrum() == null) {
                continue;
            }

            ISpectrum spectrum = scan.getSpectrum();
            rtTmp.add(scan.getRt());

            // m/z indexes 
            int mzIdx[] = spectrum.findMzIdxsWithinPpm(baseMz,
                    mzTolerance);

            if (mzIdx == null) {
                intensityTmp.add(0.0);
            } else {
                // One matching index gives its intensity directly. Otherwise the maximum over the
                // index span is taken, upper index included; copyOfRange excludes its end index.
                if (mzIdx[0] == mzIdx[1]) {
                    intensityTmp.add(spectrum.getIntensities()[mzIdx[0]]);
                } else {
                    double maximum = statPack.evaluate(Arrays.copyOfRange(spectrum.getIntensities(),
                            mzIdx[0], mzIdx[1] + 1));
                    intensityTmp.add(maximum);
                }
            }

        }

        double[][] result = new double[2][rtTmp.size()];

        result[0] = rtTmp.stream().mapToDouble(d -> d).toArray();
        result[1] = intensityTmp.stream().mapToDouble(d -> d).toArray();

        return result;
    }

    @Override
    public Task copy() {       
        return new TargetedOrphanAnalysis(dataFile, parameters, targetFeatures);
    }

    public Map<IROALibraryFeature, IROAFeature> getResults() {
        return resultsByFeature;
    }
    
    public Collection<String> getWarnings() {
        return this.warnings;
    }
}
