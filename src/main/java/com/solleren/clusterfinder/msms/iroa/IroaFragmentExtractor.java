/*
 * Task that looks for IROA isotope patterns among fragment points of DIA MS/MS data and matches
 * chemical formulas to them, for the feature bins of one assay method. The constructor picks
 * targeted or untargeted IROA settings by search type and derives the label fraction and the 13C
 * spacing window from them. run walks the bins in three phases, updating progress counters and
 * honouring cancellation. The pattern helpers share usedPoints, so each point joins at most one
 * pattern, and they step by the average of massDiffRange. The formula helpers build a CDK
 * generator for an m/z window, with carbon pinned to one count.
 */
package com.solleren.clusterfinder.msms.iroa;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.compare.MsPointComparator;
import com.solleren.clusterfinder.data.compare.SortDirection;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.data.legacy.IroaIsotopicPattern;
import com.solleren.clusterfinder.data.legacy.IroaIsotopicPatternBin;
import com.solleren.clusterfinder.data.legacy.IsotopePatternStatus;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.toolbox.FormulaGeneratorPanel;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.DoubleParameter;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.utils.SpectrumUtils;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.FormulaUtils2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.config.Isotopes;
import org.openscience.cdk.formula.MolecularFormulaGenerator;
import org.openscience.cdk.formula.MolecularFormulaRange;
import org.openscience.cdk.formula.rules.ElementRule;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IIsotope;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.interfaces.IMolecularFormulaSet;

/**
 * Extract IROA fragment information from DIA MSMS spectra.
 *
 */
public class IroaFragmentExtractor extends BaseTask  {

    /**
     * Seeds in findIsotopePatterns whose intensity is below this value are skipped.
     */
    private double intensityThreshold;
    /**
     * Sorts points by intensity, highest first; it is set in initComparators.
     */
    private Comparator<MsPoint> intensityComparator;
    private Comparator<MsPoint> mzComparator;
    /**
     * Relative tolerance in ppm, read from the IROA preferences and applied to every m/z window
     * built here.
     */
    private double ppmTolerance;
    /**
     * The 13C minus 12C spacing, widened on both sides by ppmTolerance converted to Da at m/z 200.
     * Helpers step by its average and use its ends as bounds.
     */
    private Range massDiffRange;
    private double labelPercentSample;
    private double labelPercentControl;
    /**
     * The smaller of the two label percentages, as a fraction.
     */
    private double labelFraction;
    private static final int unusedCount = 2;
    private double reservedValue;
    private int maxCarbons;
    private Set<MsPoint> pointSet;
    /**
     * Points already claimed by a pattern. findIsotopePatterns, attachMatchingPoints and
     * findLookupPoint all share it, so a point can be claimed only once.
     */
    private Set<MsPoint> usedPoints;
    private SearchType searchType;
    /**
     * Replaced on every call of assignFormulas or addMassDiffFormulas.
     */
    protected MolecularFormulaGenerator formulaGenerator;
    protected IChemObjectBuilder builder;
    /**
     * Its first parameter is read as the MolecularFormulaRange of allowed elements.
     */
    private ElementRule elementRule;
    /**
     * Feature bins for this assay method, taken from the targeted or untargeted results map. It
     * stays null unless the search type is one of those two.
     */
    private Collection<IROAFeatureBin> binResults;
    private AssayMethod assayMethod;
    /**
     * The major carbon isotope, used to pin the carbon count of formula searches.
     */
    private IIsotope carbon;
    private ClusterFinderProject currentProject;
    private Polarity polarity;
    /**
     * The same polarity in the umich library's enum: POSITIVE unless the assay polarity is
     * Negative.
     */
    private umich.ms.datatypes.scan.props.Polarity nativePolarity;

    /**
     * Property key read from each mass-difference formula as its ppm error.
     */
    public static final String PPM_ERROR_KEY = "ppmError";

    /**
     * The assay method of dataFile decides the polarity and the preference set. The type must be
     * TARGETED_IROA or UNTARGETED_IROA, or the label percentages, tolerance and bins keep their
     * defaults.
     */
    public  IroaFragmentExtractor(
         SearchType type,
         DataFile dataFile,
         int maxCarbons
    ){

        this.taskName = "Extracting MSMS from DIA data";
        this.currentProject = ClusterFinderCore.getCurrentProject();
        this.polarity = dataFile.getAssayMethod().getPolarity();
        this.nativePolarity = umich.ms.datatypes.scan.props.Polarity.POSITIVE;
        if(this.polarity.equals(Polarity.Negative)){
            this.nativePolarity = umich.ms.datatypes.scan.props.Polarity.NEGATIVE;
        }
        this.assayMethod = dataFile.getAssayMethod();
        if(type.equals(SearchType.TARGETED_IROA)){
            // The parameter names must match the stored labels exactly, since the values are
            // looked up by string.
            ParameterSet targetedIroaPrefs = currentProject.getAssayPreferences(assayMethod).getParametersMap().get(SettingsClassMap.TARGETED_IROA);
            this.labelPercentControl = ((DoubleParameter)targetedIroaPrefs.getParameter("% [13C] incorporation in control")).getDoubleValue();
            this.labelPercentSample = ((DoubleParameter)targetedIroaPrefs.getParameter("% [13C] incorporation in sample")).getDoubleValue();
            this.ppmTolerance = ((DoubleParameter)targetedIroaPrefs.getParameter("M/Z tolerance, ppm")).getDoubleValue();
            this.binResults = ClusterFinderCore.getCurrentProject().getTargetedResultsMap().get(assayMethod);
        }
        if(type.equals(SearchType.UNTARGETED_IROA)){
            ParameterSet untargetedIroaPrefs = currentProject.getAssayPreferences(assayMethod).getParametersMap().get(SettingsClassMap.UNTARGETED_IROA);
            this.labelPercentControl = ((DoubleParameter)untargetedIroaPrefs.getParameter("% [13C] incorporation in control")).getDoubleValue();
            this.labelPercentSample = ((DoubleParameter)untargetedIroaPrefs.getParameter("% [13C] incorporation in sample")).getDoubleValue();
            this.ppmTolerance = ((DoubleParameter)untargetedIroaPrefs.getParameter("M/Z tolerance, ppm")).getDoubleValue();
            this.binResults = ClusterFinderCore.getCurrentProject().getUntargetedResultsMap().get(assayMethod);
        }
        this.maxCarbons = maxCarbons;
        // Order matters: the label percentages and the ppm tolerance must be read before
        // computeLabelFraction and computeMassRange, and massDiffRange must exist before any
        // pattern search uses its average.
        computeLabelFraction();
        computeMassRange();
        initComparators();
        initFormulaTools();
        this.usedPoints = new HashSet();
    }


    /**
     * Uses the smaller of the sample and control percentages, divided by 100. Sample 95 and
     * control 5 give 0.05; when both are equal, the control value is used.
     */
    public void computeLabelFraction(){

        if(labelPercentSample < labelPercentControl){
            this.labelFraction = labelPercentSample/100;
        }else{
            this.labelFraction = labelPercentControl/100;
        }
    }

    private void computeMassRange() {
        /**
         * The tolerance is a ppm, converted to Da at m/z 200.
         * The 1.003 Da difference is widened by that tolerance on both sides.
         */
        double collectionRange = (SpectrumUtils.ppmRange(200.0d, ppmTolerance).getMax()-200.0d);
        // The window is symmetric, so its average equals C13_MASS_DIFFERENCE. buildMassRanges and
        // attachMatchingPoints rely on that average as the step size.
        massDiffRange = new Range(SpectrumUtils.C13_MASS_DIFFERENCE-collectionRange,SpectrumUtils.C13_MASS_DIFFERENCE+collectionRange);

    }

    /**
     * If the isotope table cannot be read, the stack trace is printed and carbon stays null.
     */
    private void initFormulaTools(){
        this.elementRule = FormulaGeneratorPanel.getElementRule();
        this.carbon = null;
        try {
            carbon = Isotopes.getInstance().getMajorIsotope("C");
        } catch (IOException e) {
            e.printStackTrace();
        }
        builder = DefaultChemObjectBuilder.getInstance();
    }

    private void initComparators() {
        // Descending intensity: the strongest points come first.
        intensityComparator = new MsPointComparator(SortProperty.Intensity, SortDirection.DESC);
        mzComparator = new MsPointComparator(SortProperty.MZ, SortDirection.ASC);
    }


    /**
     * The phases run in sequence. Each resets taskName, totalItems and processedItems, so progress
     * restarts for every phase.
     */
    @Override
    public void run() {
        setState(TaskState.PROCESSING);

        clearExistingResults();

        findMsmsScans();

        findFragmentPatterns();

        setState(TaskState.FINISHED);

    }

    /**
     * Walks the features of all bins, updating the progress counters.
     */
    private void clearExistingResults(){

        this.taskName = "Clearing existing results";
        // Progress is counted in bins, not in features.
        this.totalItems = binResults.size();
        this.processedItems = 0;
        for(IROAFeatureBin bin: binResults) {
            for(IROAFeature cf: bin.getFeatures()){
            }
            processedItems++;
        }

    }

    private void findFragmentPatterns() {

        this.taskName = "Finding fragment patterns";
        this.totalItems = binResults.size();
        this.processedItems = 0;
        int count = 0;
        for(IROAFeatureBin bin: binResults) {
            // Cancellation is checked once per bin. On cancel the method returns with
            // processedItems partly advanced.
            if(getState().equals(TaskState.CANCELED)){
                return;
            }
            processedItems++;
        }
    }

    /**
     * Detect IROA isotope patterns among the fragment points of a feature.
     * Ensures that each point is used by at most one pattern.
     *
     * @param parentPeak the feature whose C12 and C13 monoisotopic peaks mark the parent pattern
     * @return the top pattern of each pattern bin
     */
    private IroaIsotopicPattern[] findIsotopePatterns(IROAFeature parentPeak){


        ArrayList<IroaIsotopicPattern> isoPatterns = new ArrayList();
        /*
            pointList is sorted by intensity.
          */
        MsPoint[] pointList = new MsPoint[0];

        // Seeds are tried from the most intense down, so strong points claim their partners before
        // weak ones.
        Arrays.sort(pointList,this.intensityComparator);

        // Windows around the parent's C12 and C13 monoisotopic m/z, used below to flag the parent
        // pattern.
        Range c12MonoRange  = SpectrumUtils.ppmRange(parentPeak.getC12monoisotopicPeak().getMz(),ppmTolerance);
        Range c13MonoRange  = SpectrumUtils.ppmRange(parentPeak.getC13monoisotopicPeak().getMz(),ppmTolerance);

        /*
            Reset the used state of this spectrum's points.
         */
        for(MsPoint point: pointList){
            // Frees only this spectrum's points, so the search can be repeated on them while
            // claims from other spectra stay.
            usedPoints.remove(point);
        }
        /*
            Generate isotope patterns
        */
        ArrayList<Range> massRanges;
        for(MsPoint point0: pointList){
            // A point claimed as a partner of an earlier seed cannot start a new pattern.
            if(usedPoints.contains(point0)){
                continue;
            }
            if(point0.getIntensity() < this.intensityThreshold){
                continue;
            }
            /*
                Associate unassigned points x 2 *1.003, x 3 * 1.003, ...
            */
            massRanges = buildMassRanges(point0.getMz(),parentPeak.getNumberOfCarbons());
            for(int i=0; i< pointList.length;i++) {
                // Stops scanning partners once the seed has been claimed by an accepted pattern.
                if (usedPoints.contains(point0)) {
                    break;
                }
                if (usedPoints.contains(pointList[i])) {
                    continue;
                }
                for (Range rangei : massRanges) {
                    if (rangei.contains(pointList[i].getMz())) {
                        MsPoint point1 = pointList[i];
                        MsPoint[] points = {point0,point1};
                        // A two-point pattern of the seed and its partner. It is kept only if it
                        // passes the checks below.
                        IroaIsotopicPattern pi = new IroaIsotopicPattern(points,IsotopePatternStatus.DETECTED,null);
                        pi.setPatternType("COMPLETE");
                        int fragNum = 0;
                        boolean validdoublet = false;
                        // A pattern whose carbon number is 2 is accepted at once. Any other
                        // pattern needs attachMatchingPoints to find a point one step inside the
                        // first point.
                        if(pi.getCarbonNumber() == 2){
                            validdoublet = true;
                        }else{
                            /*
                                Attach the neighbouring isotope points of the pattern.
                            */
                            validdoublet = attachMatchingPoints(pi,pointList);
                        }
                        if(validdoublet){
                            for(MsPoint point: pi.getDataPoints()){
                                usedPoints.add(point);
                            }
                        }else{
                            // A rejected pattern claims nothing, and the same partner is tried
                            // against the remaining windows.
                            continue;
                        }
                        /*
                            Mark the pattern spanning the parent's C12 and C13 monoisotopic peaks.
                        */
                        if(c12MonoRange.contains(pi.getFirstPoint().getMz()) && c13MonoRange.contains(pi.getLastPoint().getMz())){
                            pi.setParent(true);
                        }
                        isoPatterns.add(pi);
                        // Only the first accepted pattern per partner is kept; the outer loop over
                        // partners then stops, since point0 is already used and blocks further
                        // pairs.
                        break;
                    }
                }
            }
        }
       // Each group of matching patterns contributes only its top pattern.
       return groupPatternsIntoBins(isoPatterns);
    }

    /**
     * Create IroaPatternBin list.
     *
     * Each pattern is added to the first matching bin, or to a new bin.
     * Returns an array of the top patterns of the bins.
     *
     * @param isotopePatternList patterns to group
     * @return the top pattern of each bin
     */
    private IroaIsotopicPattern[] groupPatternsIntoBins(ArrayList<IroaIsotopicPattern> isotopePatternList){
        ArrayList<IroaIsotopicPatternBin> patternBins = new ArrayList();
        // The list starts with one bin, so the first pattern is tested against it before a new bin
        // is created.
        IroaIsotopicPatternBin firstBin = new IroaIsotopicPatternBin();
        patternBins.add(firstBin);
        for(IroaIsotopicPattern isoPattern: isotopePatternList){
            boolean matched = false;
            for(IroaIsotopicPatternBin isoBin: patternBins){
                // Each pattern goes into the first bin whose patternMatches accepts it, even if a
                // later bin would also match.
                if(isoBin.patternMatches(isoPattern)){
                    isoBin.addPattern(isoPattern);
                    matched = true;
                    break;
                }
            }
            if(!matched){
                IroaIsotopicPatternBin isoBin = new IroaIsotopicPatternBin();
                isoBin.addPattern(isoPattern);
                patternBins.add(isoBin);
            }
        }

        // The set removes duplicate top patterns. The array order therefore does not follow the
        // bin order.
        Set<IroaIsotopicPattern> topPatterns = new HashSet();
        for(IroaIsotopicPatternBin isoBin: patternBins){
            IroaIsotopicPattern topPattern = isoBin.getTopPattern();
            // A bin whose getTopPattern returns null adds nothing.
            if(topPattern != null){
                topPatterns.add(topPattern);
            }
        }

        IroaIsotopicPattern[] topPatternArray = topPatterns.toArray(new IroaIsotopicPattern[topPatterns.size()] );


        return topPatternArray;
    }


    /**
     * Attempt to associate one or two more isotopes for the complete pattern:
     * one 13C step above the first point and one 13C step below the last point.
     *
     * @param pi the pattern to extend
     * @param pointList candidate points
     * @return true if a point next to the first point was attached
     */
    private boolean attachMatchingPoints(IroaIsotopicPattern pi, MsPoint[] pointList){

        boolean status = false;

        // One average 13C step inward from each end. For ends at 300.000 and 306.020, the windows
        // center near 301.003 and 305.017.
        Range leftRange = SpectrumUtils.ppmRange(pi.getFirstPoint().getMz()+massDiffRange.getAverage(),ppmTolerance);
        Range rightRange = SpectrumUtils.ppmRange(pi.getLastPoint().getMz()-massDiffRange.getAverage(),ppmTolerance);
        MsPoint newPoint1 = null;
        MsPoint newPoint2 = null;
        /*
            If found, they must be less intense than both end points.
        */
        double maxIntensity = Math.min(pi.getFirstPoint().getIntensity(),pi.getLastPoint().getIntensity());
        // Later matches overwrite earlier ones. In an intensity-sorted list, the weakest
        // qualifying point in each window is therefore kept.
        for(MsPoint point0: pointList){
            if(!this.usedPoints.contains(point0)){
                if(leftRange.contains(point0.getMz())){
                    if(point0.getIntensity() < maxIntensity){
                        newPoint1 = point0;
                    }
                }
                if(rightRange.contains(point0.getMz())){
                    if(point0.getIntensity() < maxIntensity) {
                        newPoint2 = point0;
                    }
                }
            }
        }
        // Only the point next to the first point decides the return value. The inner point next to
        // the last point is attached when found, but it does not count toward the result.
        if(newPoint1 != null){
            pi.addMsPoint(newPoint1);
            this.usedPoints.add(newPoint1);
            status = true;
        }
        if(newPoint2 != null){
            pi.addMsPoint(newPoint2);
            this.usedPoints.add(newPoint2);
        }

        return status;
    }

    /**
     * Windows come in pairs, above then below, from the largest step down to two. For m/z 200 and
     * three carbons, they center near 203.010, 196.990, 202.007 and 197.993. A carbon count below
     * 2 gives an empty list.
     */
    private ArrayList<Range> buildMassRanges(double mz, int carbonCount){
        ArrayList<Range> massRanges = new ArrayList();
        for(int i=carbonCount;i>=2;i--){
            Range rngi = SpectrumUtils.ppmRange(mz+(massDiffRange.getAverage()*i),ppmTolerance);
            massRanges.add(rngi);
            rngi = SpectrumUtils.ppmRange(mz-(massDiffRange.getAverage()*i),ppmTolerance);
            massRanges.add(rngi);

        }
        return massRanges;
    }

    /**
     * Find the most intense unused lookup peak in the point list.
     *
     * @param pointList candidate points
     * @param startPoint the starting monoisotopic point
     * @param lookupIsotope Either C13 or C12 (opposite of the starting monoisotope).
     * @return the best point, or a point with m/z and intensity -1 if none matches
     */
    private MsPoint findLookupPoint(MsPoint[] pointList, MsPoint startPoint, String lookupIsotope, int carbonCount){

        // The label fraction is the fallback threshold. The two known lookup keys replace it
        // below.
        Double minIntensity = startPoint.getIntensity() * labelFraction;
        Range mzRange = buildLookupRange(startPoint.getMz(),carbonCount,lookupIsotope);
        if(lookupIsotope.equals("LOOKUP_C13")){
            // For a C13 lookup, the threshold is twice the unlabelled share of the control.
            minIntensity = startPoint.getIntensity()* 2.0d* (100 - this.labelPercentControl)/100;
        }
        if(lookupIsotope.equals("LOOKUP_C12")){
            // For a C12 lookup, the threshold is twice the sample label share. A start intensity
            // of 10000 with a 5 % sample gives 1000, so matches need 1000 to 10000.
            minIntensity = startPoint.getIntensity()* 2.0d* (this.labelPercentSample)/100;
        }

        Range intensityRange = new Range(minIntensity,startPoint.getIntensity());
        // A sentinel with intensity -1 lets any match replace it. It is returned unchanged when
        // nothing matches.
        MsPoint bestPoint = new MsPoint(-1d,-1d);

        for(MsPoint point: pointList){
            if(usedPoints.contains(point)){
                continue;
            }
            if(mzRange.contains(point.getMz()) && intensityRange.contains(point.getIntensity())){
                // The comparison is strict, so among equal intensities the first one in list order
                // is kept.
                if(point.getIntensity() > bestPoint.getIntensity()){
                    bestPoint = point;
                }
            }
        }
        return bestPoint;
    }

    /**
     * The window is one 13C spacing divided by carbonCount: below mz for LOOKUP_C13 and above it
     * for LOOKUP_C12. Any other key gives the single-value Range(mz).
     */
    private Range buildLookupRange(double mz, int carbonCount, String isotope){
        Range mzRange = new Range(mz);
        if(isotope.equals("LOOKUP_C13")){
            // The bounds are swapped relative to massDiffRange, so the lower bound uses its max.
            // With carbonCount 2, the window spans mz minus max/2 to mz minus min/2.
            mzRange = new Range(mz-(massDiffRange.getMax()/carbonCount),mz-(massDiffRange.getMin()/carbonCount));
        }
        if(isotope.equals("LOOKUP_C12")){
            mzRange = new Range(mz+(massDiffRange.getMin()/carbonCount),mz+(massDiffRange.getMax()/carbonCount));
        }
        return mzRange;
    }


    /**
     * Walks the features of all bins while the task is processing,
     * updating the progress counters.
     */
    private void findMsmsScans() {

        this.taskName = "Finding MSMS scans";
        this.totalItems = binResults.size();
        this.processedItems = 0;
        double maxInt = 500000;
        int firstPos = -1;

        for(IROAFeatureBin bin: binResults) {
            // Features are walked only while the task is PROCESSING, but the bin counter advances
            // either way.
            if(getState().equals(TaskState.PROCESSING)){
                for (IROAFeature cf : bin.getFeatures()) {
                }
            }
            this.processedItems++;

        }
    }

    /**
     * Searches for formulas whose mass lies within the ppm window around the pattern's first
     * point, with exactly the pattern's carbon number.
     */
    private void assignFormulas(IroaIsotopicPattern pattern){

        Range mzRange = SpectrumUtils.ppmRange(pattern.getFirstPoint().getMz(), ppmTolerance);
        ArrayList<IMolecularFormula> formulaList = new ArrayList();
        int carbonCount = pattern.getCarbonNumber();
        try {
            MolecularFormulaRange range  = (MolecularFormulaRange)elementRule.getParameters()[0];
            // Equal start and stop pin carbon to exactly that count.
            range = restrictCarbonRange(range,carbonCount,carbonCount);
            formulaGenerator = FormulaUtils2.createGenerator(builder, mzRange.getMin(), mzRange.getMax(), range);
            IMolecularFormulaSet formulaSet = formulaGenerator.getAllFormulas();
            if(formulaSet != null) {
                for (IMolecularFormula formula : formulaSet.molecularFormulas()) {
                }
            }
        } catch (Exception e) {
            // Any failure, including a failed clone, prints the trace and leaves formulaList
            // empty.
            e.printStackTrace();
        }

        for(IMolecularFormula formula: formulaList){
        }


    }

    /**
     * Works on a clone, so the element rule's shared range is not changed. Carbon is removed and
     * then added back with the new bounds; for example, 6 and 6 allow only six carbons.
     */
    private MolecularFormulaRange restrictCarbonRange(MolecularFormulaRange range, int start, int stop) throws CloneNotSupportedException {
        MolecularFormulaRange cRange = (MolecularFormulaRange)range.clone();
        cRange.removeIsotope(carbon);
        cRange.addIsotope(carbon,start,stop);
        return cRange;
    }

    private void addMassDiffFormulas(IroaIsotopicPattern pattern, IROAFeature metaF){

        // The loss from the parent's C12 monoisotopic m/z to the fragment's first point. A parent
        // at 300.10 with 12 carbons and a fragment at 200.05 with 8 give 100.05 and 4.
        double massDiff = metaF.getC12monoisotopicPeak().getMz()-pattern.getFirstPoint().getMz();
        int carbonDiff = metaF.getNumberOfCarbons()-pattern.getCarbonNumber();
        // A formula search runs only when the fragment is lighter and has fewer carbons than the
        // parent.
        if(massDiff > 0 && carbonDiff > 0){
            // The ppm window is taken around the loss mass itself, so its width in Da scales with
            // the loss, not with the parent m/z.
            Range mzRange = SpectrumUtils.ppmRange(massDiff, ppmTolerance);
            ArrayList<IMolecularFormula> formulaList = new ArrayList();

            try {
                MolecularFormulaRange range  = (MolecularFormulaRange)elementRule.getParameters()[0];
                range = restrictCarbonRange(range,carbonDiff,carbonDiff);
                formulaGenerator = FormulaUtils2.createGenerator(builder, mzRange.getMin(), mzRange.getMax(), range);
                IMolecularFormulaSet formulaSet = formulaGenerator.getAllFormulas();
                if(formulaSet!=null) {
                    for (IMolecularFormula formula : formulaSet.molecularFormulas()) {
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            /*
                Add the mass difference formulas to the pattern.
            */
            for(IMolecularFormula diffFormula: formulaList){
                // Each formula's ppm error is read from its PPM_ERROR_KEY property.
                pattern.addMassDiffFormula(diffFormula,(Double)diffFormula.getProperty(PPM_ERROR_KEY));
            }
        }
    }

    @Override
    public Task getResult() {
        return null;
    }

}
