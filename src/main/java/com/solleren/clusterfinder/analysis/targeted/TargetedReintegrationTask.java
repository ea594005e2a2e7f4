/*
 * Re-measures library features in one raw LC-MS data file by reading MS1 scans of the configured
 * polarity around each feature's RT range. For each feature it checks that the C12 isotopic
 * shoulder peaks are present and in the expected intensity ratios. It then builds an IROAFeature
 * from the matching points. Features that pass are stored in the inherited results map and saved
 * when the parent's save condition holds. Raw data memory is released after processing.
 */
package com.solleren.clusterfinder.analysis.targeted;

import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.iroa.targeted.IroaTargetedSearch;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExtractedIROAPeakChromatogram;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROALibraryFeature;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.gui.dialogs.MessageType;
import com.solleren.clusterfinder.gui.dialogs.TaskError;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.utils.SpectrumUtils;
import com.solleren.clusterfinder.utils.RawDataReader;
import com.solleren.clusterfinder.utils.Range;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import umich.ms.datatypes.LCMSData;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.StorageStrategy;
import umich.ms.datatypes.scan.props.Polarity;
import umich.ms.datatypes.scancollection.IScanCollection;
import umich.ms.datatypes.scancollection.ScanIndex;

/**
 * Reuses the file, parameter and target handling of IroaTargetedSearch; only the reading of scans
 * and the building of peaks are done here.
 */
public class TargetedReintegrationTask extends IroaTargetedSearch {
    
    private IScanCollection scanCollection;
    private ScanIndex scanIndex;
    /**
     * Positive unless the inherited polarity is Negative; scans of the other polarity are ignored.
     */
    private Polarity scanPolarity = Polarity.POSITIVE;
    /**
     * False by default and not copied by duplicate(); it must be set before run to take effect.
     */
    private boolean useFixedLabelPercent;
    
    public TargetedReintegrationTask(DataFile file, ParameterSet parameters, Collection<IROALibraryFeature> targets) {
        super(file, parameters, targets);
        if(polarity.equals(com.solleren.clusterfinder.data.enums.Polarity.Negative))
            scanPolarity = Polarity.NEGATIVE;
    }
    
    @Override
    public void run(){
        taskDescription = dataFile.getFileName()+"Reintegrating C12 orphan peaks";
        setStatus(TaskState.PROCESSING);

        // Replaces the configured sample label percentage used for C12 scoring with the
        // SpectrumUtils default.
        if(useFixedLabelPercent)
            labelPercentSample = SpectrumUtils.DEFAULT_ENRICHMENT_PERCENT;      
        
        Map<DataFile, LCMSData> lcmsMap = null;
        boolean failed = false;
        // A thrown load error sets ERROR here; the null check below then replaces the error with a
        // generic one and stops.
        try{
            lcmsMap = RawDataReader.loadLcmsData(Collections.singleton(dataFile), 1, this);
        }catch(Exception e){
            setStatus(TaskState.ERROR);
            taskError = new TaskError("Failed to read raw data file!",e,null);
        }
        if(lcmsMap == null || !lcmsMap.containsKey(dataFile)){
            setStatus(TaskState.ERROR);
            taskError = new TaskError("Failed to read raw data file!","Failed to read raw data file!",MessageType.ERROR,null);
            return;
        }
        try {
            lcmsData = lcmsMap.get(dataFile);
            scanCollection = lcmsData.getScans();
            // Spectra load on demand and are held by soft references, so the garbage collector can
            // drop them under memory pressure.
            scanCollection.isAutoloadSpectra(true);
            scanCollection.setDefaultStorageStrategy(StorageStrategy.SOFT);
            // Scan index for MS level 1 only.
            scanIndex = scanCollection.getMapMsLevel2index().get(1);
            
            totalSteps = libraryFeatures.size();
            processedSteps = 0;

            for (IROALibraryFeature feature : libraryFeatures) {
                if (isCanceled()) {
                    return;
                }

                // A failure on one feature is printed and skipped; the other features are still
                // processed and the step still counts.
                try {
                    reintegrateFeature(feature);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                processedSteps++;
            }
            // Results are saved only when the parent allows it, the task was not canceled and at
            // least one feature was rebuilt.
            if (shouldSaveResults()) {
                if (!isCanceled()) {
                    if (!results.isEmpty()) {
                        saveResults(results.values());
                    } 
                }
            }
        } catch (Exception e) {
            setStatus(TaskState.ERROR);
            taskError = new TaskError("Targeted result reintegration failed!", e, null);
            failed = true;
        }
        
        //try to release lcmsData mem, if not done already
        try {
            // Runs after both success and failure so the raw data buffers are released before the
            // final status is set.
            if(lcmsMap != null){
                for(Map.Entry<DataFile,LCMSData> entry : lcmsMap.entrySet()){
                    entry.getValue().releaseMemory();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        if(failed)
            return;
        taskDescription = dataFile.getFileName()+" - Finished C12 orphan peak reintegration";
        setStatus(TaskState.FINISHED);
    }  
    
    /**
     * Builds one C12 peak for a feature. Missing or badly proportioned isotope peaks end the
     * attempt with a logged message and no result; otherwise the extracted points become a
     * finalized, scored IROAFeature stored under the target.
     */
    private void reintegrateFeature(IROALibraryFeature feature) {
        
        IROAFeature oipeak = new IROAFeature(dataFile, feature.getRtRange());
        ExtractedIROAPeakChromatogram chromatogram = new ExtractedIROAPeakChromatogram(oipeak);
        
        Range rtRange = feature.getRtRange();
        // Scan selection widens the RT range by its own width on each side, so 5.0–5.2 min becomes
        // 4.8–5.4 min, while point extraction below uses the original range.
        double rtWindowBordersShift = rtRange.getSize();
        Range rtRangeShifted = new Range(rtRange.getMin() - rtWindowBordersShift,
                rtRange.getMax() + rtWindowBordersShift);

        // Sorted by scan number in the TreeMap so extraction walks scans in acquisition order.
        Map<Integer, IScan> scanNum2Scan = scanIndex.getNum2scan().entrySet().stream()
        .filter(e -> e.getValue().getPolarity().equals(scanPolarity))
        .filter(e -> rtRangeShifted.contains(e.getValue().getRt()))
        .collect(Collectors.toMap(e -> e.getKey(), e->e.getValue()));
        TreeMap<Integer, IScan> scans = new TreeMap<>(scanNum2Scan);
        
        MsPoint[] c12peaks = feature.getMassSortedC12PatternShoulder();
        
        //iterate over each of the isotopic peaks
        Range[] c12peakRanges = buildPatternRanges(c12peaks);
        // For each shoulder peak, the summed intensity decides whether it was found and the
        // maximum intensity drives the ratio check.
        double[] c12intensities = new double[c12peakRanges.length];
        double[] c12sums = new double[c12peakRanges.length];
        for(int i = 0; i<c12peakRanges.length; i++){
            Map<Double, MsPoint> c12rangePeaks = extractPeakPoints(c12peakRanges[i], rtRange, scans);
            
            double sum = c12rangePeaks.values().stream().mapToDouble(mspt -> mspt.getIntensity()).sum();
            c12sums[i] = sum;
            
            double maxIntensity = 0.0;
            if (sum > 0) {
                maxIntensity = c12rangePeaks.values().stream().mapToDouble(mspt -> mspt.getIntensity()).max().getAsDouble();
            }
            c12intensities[i] = maxIntensity;
            
            // Without the monoisotopic C12 peak the feature is dropped; this also keeps
            // c12intensities[0] above zero for the ratio check.
            if(i==0 && sum == 0.0){
                    logFeatureMessage(feature, "Could not find C12 monoisotopic peak at " 
                                    + ClusterFinderConfiguration.getMzFormat().format(c12peaks[0].getMz()));
                return;
            }
            // A missing C12+1 peak is fatal only when two C12 isotopes are required; otherwise the
            // ratio check and the zero-sum check below decide what happens.
            if(i==1 && sum == 0.0 && requireTwoC12Isotopes){
                logFeatureMessage(feature, "Could not find C12+1 peak at " 
                                + ClusterFinderConfiguration.getMzFormat().format(c12peaks[1].getMz()));
                return;
            }
            //check intensity ratio between shoulder peaks
            if(i > 0){
                // Relative error of the observed max-intensity ratio against the library pattern:
                // with reference 0.50 and observed 0.60, the error is 0.10/0.50 = 0.20. Above
                // maxRatioError this drops the feature when i is 1 and two isotopes are required;
                // otherwise it stops adding peaks.
                double refRatio = c12peaks[i].getIntensity()/c12peaks[i-1].getIntensity();
                double myRatio = c12intensities[i] / c12intensities[i-1];
                double ratioError = Math.abs(refRatio - myRatio) / refRatio;
                if(ratioError > maxRatioError){
                    if(i == 1 && requireTwoC12Isotopes){
                        logFeatureMessage(feature, "Error in IROA peak ratio between " 
                                + ClusterFinderConfiguration.getMzFormat().format(c12peaks[i-1].getMz()) 
                                + " and " + ClusterFinderConfiguration.getMzFormat().format(c12peaks[i].getMz()) 
                                + " above set limit of " + ClusterFinderConfiguration.getPpmFormat().format(maxRatioError));
                        return;
                    }
                    else
                        break;
                }
            }
            // The first empty isotope ends the pattern, so higher isotopes are not added after a
            // gap.
            if(sum==0)
                break;
            // Only peaks that passed the checks contribute points to the chromatogram.
            c12rangePeaks.entrySet().stream().forEach(ent -> {
                chromatogram.addMsPoint(ent.getValue(), ent.getKey());
            });
        }
        //build whole-peak chromatograms
        for(Map.Entry<MsPoint,Double> entry : chromatogram.getPointRtMap().entrySet()){
            // Copies the gathered points into the peak as C12 points keyed by RT.
            oipeak.addC12MsPoint(entry.getKey(), entry.getValue());
        }
        
        oipeak.setCharge(feature.getCharge());

        oipeak.finalizePeak();
        // Score uses labelPercentSample, which may have been replaced by the fixed default in run.
        oipeak.setQualityScore(SpectrumUtils.computeC12Score(oipeak, labelPercentSample));        
        
        oipeak.setPrimaryIdentity(feature.getIdentity());
        
        // Keyed by the target, so a feature rebuilt later replaces an earlier entry.
        results.put(feature, oipeak);
    }

    @Override
    public Task duplicate() {
        // The copy has the same file, parameters and targets, but useFixedLabelPercent starts as
        // false again.
        return new TargetedReintegrationTask(dataFile, parameters, libraryFeatures); 
    }

    /**
     * @param useFixedLabelPercent the useFixedLabelPercent to set
     */
    public void setUseFixedLabelPercent(boolean useFixedLabelPercent) {
        this.useFixedLabelPercent = useFixedLabelPercent;
    }
}
