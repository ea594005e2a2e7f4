/*
 * Finds IROA features across all enabled samples' data files for one assay method, groups them
 * into bins and then queues compound identification on those bins. run() queues one BatchTask per
 * data file with this task as listener. As each batch finishes, its charge-filtered matched and
 * unmatched features are pooled into two shared sets. When the last batch reports, matched
 * features become IROA bins: they are labeled, normalized, given statistics and split where peaks
 * overlap. Unmatched features become orphan bins with default identities. A
 * CompoundIdentificationTask then runs on the IROA bins, and this task turns FINISHED only when
 * that task finishes. totalSteps and completedSteps first count batches and then serve as a coarse
 * 0-100 progress value.
 */
package com.solleren.clusterfinder.analysis.discovery;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.identification.CompoundIdentificationTask;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.SampleToSampleNormalizationType;
import com.solleren.clusterfinder.data.enums.SuppressionCorrectionType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.CollectionParameter;
import com.solleren.clusterfinder.main.config.parameters.DoubleParameter;
import com.solleren.clusterfinder.main.config.parameters.IntegerParameter;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.main.ControlLevel;
import com.solleren.clusterfinder.utils.BinNormalizer;
import com.solleren.clusterfinder.utils.FeatureBinFilter;
import com.solleren.clusterfinder.utils.PeakSplitter;
import com.solleren.clusterfinder.utils.IroaBinner;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class DiscoveryIroaTask extends BaseTask implements TaskListener {

    private ClusterFinderProject currentProject;
    private AssayMethod activeAssay;
    /**
     * Parameter set from the untargeted IROA settings of this assay; the RT and m/z windows and
     * the peak-splitting options are read from it by their exact labels.
     */
    private ParameterSet discoveryParameters;

    /**
     * Pooled from all finished batches; being HashSets, features equal by equals() are kept once.
     */
    private Collection<IROAFeature> allFeatures;
    private Collection<IROAFeature> orphanFeatures;

    private Collection<IROAFeatureBin> bins, orphanBins;

    private double binRtWindow;
    private double binMzWindow;

    //ROA analysis options
    private boolean hasLabeledSamples;
    private SuppressionCorrectionType suppressionCorrection;
    private SampleToSampleNormalizationType normalizationType;

    public DiscoveryIroaTask(ClusterFinderProject currentProject, AssayMethod activeAssay) {

        taskDescription = "Running discovery IROA analysis for " + activeAssay.getMethodName();

        this.currentProject = currentProject;
        this.activeAssay = activeAssay;
        // Preferences are read once here, so later setting changes do not affect this instance;
        // copy() builds a new instance that re-reads them.
        this.discoveryParameters = currentProject.getAssayPreferences(activeAssay)
                .getParametersMap().get(SettingsClassMap.UNTARGETED_IROA);

        binRtWindow = ((DoubleParameter) this.discoveryParameters
                .getParameter("RT window for peak binning, min")).getDoubleValue();
        binMzWindow = ((DoubleParameter) this.discoveryParameters
                .getParameter("M/Z window for peak binning, ppm")).getDoubleValue();

        ParameterSet normalizationParameters = currentProject.getAssayPreferences(activeAssay)
                .getParametersMap().get(SettingsClassMap.NORMALIZATION);

        //initialize normalization options for IROA bins:
        //correction for suppression is always "least suppressed" in IROA
        suppressionCorrection = SuppressionCorrectionType.LEAST_SUPPRESSED;

        // The normalization type comes from the separate normalization settings, while suppression
        // correction is fixed above.
        normalizationType = (SampleToSampleNormalizationType) normalizationParameters
                .getParameter("Sample-to-sample normalization type").getValue();

        allFeatures = new HashSet<>();
        orphanFeatures = new HashSet<>();
    }

    @Override
    public void run() {

        setState(TaskState.PROCESSING);

        Collection<DataFile> dataFiles = currentProject.getExperimentDesign()
                .getSamples().stream()
                .filter(sample -> sample.isEnabled())
                .flatMap(sample -> sample.getDataFilesForMethod(activeAssay).stream())
                .collect(Collectors.toList());

        // With no data files the whole task queue is cleared and a warning is shown; no batches
        // are queued and this task's state is not changed here.
        if (dataFiles.isEmpty()) {
            MainWindow.getTaskController().getTaskQueue().clear();
            MainWindow.refreshTaskPanel();
            MessageDialogs.showWarning(
                    "No data available for the search!\n(Check if samples are enabled in experiment design manager)",
                    ClusterFinderCore.getMainWindow());
            return;
        }

        //check if the project has mixtures of ROA samples with and without labels
        List<ExperimentalSample> labeledSamples = dataFiles.stream()
                .map(dataFile -> dataFile.getParentSample())
                .distinct()
                .filter(sample -> ControlLevel.isLabeled(sample))
                .collect(Collectors.toList());

        // Any one labeled sample among the files' distinct parent samples is enough; the flag
        // later switches the IROA bin prefix.
        if (labeledSamples != null && !labeledSamples.isEmpty()){
            hasLabeledSamples = true;
        }
        
        // Here the progress counters count data files, so onBatchFinished can tell when the last
        // batch has reported.
        totalSteps = dataFiles.size();
        completedSteps = 0;

        this.taskDescription = "Running batch discovery analysis of " + totalSteps + " data files";

        for (DataFile dataFile : dataFiles) {
            BatchTask batch = new BatchTask(dataFile, discoveryParameters);
            // The listener is attached before the batch is queued, so the batch's status changes
            // reach statusChanged.
            batch.addListener(this);
            MainWindow.getTaskController().addTask(batch);
            // On cancel, no further batches are queued; batches already queued are left to the
            // controller.
            if (isCancelled()) {
                return;
            }
        }
    }

    @Override
    public Task copy() {
        return new DiscoveryIroaTask(currentProject, activeAssay);
    }

    @Override
    public void statusChanged(TaskStatusEvent e) {
        // A cancel or error from any task this instance listens to cancels every task in the
        // controller.
        if (isCancelled() || e.getState() == TaskState.CANCELED) {
            MainWindow.getTaskController().cancelAllTasks();
        } else if (isCancelled() || e.getState() == TaskState.ERROR) {
            MessageDialogs.showError(e.getTask().getErrorMessage());
            MainWindow.getTaskController().cancelAllTasks();
        } else if (e.getState() == TaskState.FINISHED) {
            ((BaseTask) e.getTask()).removeListener(this);
            if (e.getTask().getClass().equals(BatchTask.class)) {
                onBatchFinished((BatchTask) e.getTask());
            }
            if (e.getTask().getClass().equals(CompoundIdentificationTask.class)) {
                onIdentificationFinished((CompoundIdentificationTask) e.getTask());
            }
        }
    }

    /**
     * Calls bin the all features from all files - this method is called when
     * each file is processed with the BatchTask
     *
     * @param batch Finished batch task
     */
    private synchronized void onBatchFinished(BatchTask batch) {

        // Synchronized because batches can report from different threads; the set additions and
        // the completedSteps increment must not interleave.
        allFeatures.addAll(batch.getChargeFilteredMatches());
        orphanFeatures.addAll(batch.getChargeFilteredUnmatched());

        //add the batch results to the common list

        completedSteps++;

        // Example: with 4 data files, bins are built only when the fourth batch raises
        // completedSteps to 4.
        if (completedSteps == totalSteps) {

            createIroaBins();
            // bins stays null if binning was cancelled before it started or threw, so
            // identification is never queued; orphanBins is checked the same way.
            if (bins == null) {
                return;
            }
            createOrphanBins();
            if (orphanBins == null) {
                return;
            }

            //Launch search for compound identities
            totalSteps = 100;
            // Progress is shown as 85 of 100 while identification runs.
            completedSteps = 85;
            taskDescription = "Running compound identification ...";
            CompoundIdentificationTask compoundSearch = new CompoundIdentificationTask(currentProject,
							activeAssay, bins);
            compoundSearch.addListener(this);
            MainWindow.getTaskController().addTask(compoundSearch);
        }
        
    }

    /**
     * Marks this task finished once compound identification is done
     */
    private synchronized void onIdentificationFinished(CompoundIdentificationTask task) {
        // Only this path sets FINISHED; run() leaves the task in PROCESSING after queuing batches.
        setState(TaskState.FINISHED);
    }

    /**
     * Performs actual comparison and bin creation for IROA method
     */
    private void createIroaBins() {

        if (isCancelled()) {
            return;
        }

        totalSteps = 100;
        completedSteps = 50;
        taskDescription = "Creating IROA bins ...";
    
        // A binning failure puts this task into the error state and stops the analysis.
        IroaBinner binner = new IroaBinner(allFeatures, binRtWindow, binMzWindow);
        try {
            binner.binFeatures();
        } catch (Exception e) {
            e.printStackTrace();
            // An exception leaves bins null, which makes onBatchFinished stop.
            setState(TaskState.ERROR);
            return;
        }
        bins = binner.getBins();

        //assign bin identifiers
        int id = 1;
        // The prefix is chosen once for all bins, from the flag set in run().
        String prefix = DataPrefix.IROA_BIN.getName();
        if (this.hasLabeledSamples) {
            prefix = DataPrefix.IROA_LTRS_BIN.getName();
        }
        for (IROAFeatureBin bin : bins) {
            if (isCancelled()) {
                return;
            }           

            // The number is zero-padded to six digits and the method name loses all whitespace;
            // e.g. id 7 with method "Pos Mode" gives prefix + "000007_PosMode". Ids above 999999
            // are not padded further.
            bin.setBinIdentifier(prefix + StringUtils.leftPad(Integer.toString(id), 6, '0')
                                 + "_" + bin.getAssayMethod().getMethodName().replaceAll("\\s+", ""));
            id++;
        }

        //normalize bins and to the total abundance
        BinNormalizer.normalize(bins, suppressionCorrection, normalizationType);
        BinNormalizer.calculateStatistics(bins);

         //Detect overlapping peaks and split them
        int smoothingFilterWidth = (Integer) ((CollectionParameter) this.discoveryParameters
           .getParameter("Chromatogram smoothing (Weighted Moving Average) filter width, scans")).getValue();        
        double relativeIntensityCutoff = ((DoubleParameter) this.discoveryParameters
           .getParameter("Relative intensity cutoff for splitting overlapping peaks (0.00 - 1.00)")).getDoubleValue();
        // The integer parameter is widened to double for PeakSplitter.
        double minBaseIntensity = ((IntegerParameter) this.discoveryParameters
           .getParameter("Minimum base peak intensity for the feature")).getIntegerValue();

        for(IROAFeatureBin bin : bins) { 
            if(isCancelled())
                return;
            PeakSplitter.split(bin,smoothingFilterWidth,relativeIntensityCutoff, minBaseIntensity);
        }

        
    }

    /**
     * Uses the same binning as createIroaBins but on unmatched features, and skips normalization
     * and peak splitting.
     */
    private void createOrphanBins() {
        if (isCancelled()) {
            return;
        }

        totalSteps = 100;
        completedSteps = 70;
        taskDescription = "Creating orphan bins ...";

        IroaBinner binner = new IroaBinner(orphanFeatures, binRtWindow, binMzWindow);
        try {
            binner.binFeatures();
        } catch (Exception e) {
            e.printStackTrace();
            setState(TaskState.ERROR);
            return;
        }
        orphanBins = binner.getBins();

        //assign bin identifiers and orphan identities
        int id = 1;
      
        for (IROAFeatureBin bin : orphanBins) {
            if (isCancelled()) {
                return;
            }

            bin.setBinIdentifier(DataPrefix.IROA_ORPHAN_BIN.getName()
                                         + StringUtils.leftPad(Integer.toString(id), 6, '0')
                                         + "_" + bin.getAssayMethod().getMethodName().replaceAll("\\s+", ""));
            // Every orphan bin gets a default identity built from the bin itself, since these
            // features had no match.
            bin.addIdentity(FeatureBinFilter.createDefaultIdentity(bin), false);
            id++;
        }
    }

    /**
     * Null until IROA binning has completed.
     */
    public Collection<IROAFeatureBin> getBins() {
        return bins;
    }

    public Collection<IROAFeatureBin> getOrphanBins() {
        return orphanBins;
    }

    public AssayMethod getActiveAssay() {
        return this.activeAssay;
    }

}
