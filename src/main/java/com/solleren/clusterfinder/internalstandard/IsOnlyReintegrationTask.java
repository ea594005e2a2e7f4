/*
 * Finds each target of a set of input bins again in every data file of the enabled samples for one
 * assay, then merges the per-file hits into deduplicated bins. run builds the file list and the
 * targets (createLibraryTargets), queues one IsOnlyReintegration per file, and registers this task
 * as the listener of each. statusChanged receives each finished child and hands it to
 * collectFileResult. The call that completes the last file runs createBins, removeDuplicateBins
 * and writeReintegrationLog in that order, then marks the task finished so getMergedBins holds the
 * result. The fields totalSteps and processedSteps serve both as progress display and as the
 * counter of finished files.
 */
package com.solleren.clusterfinder.internalstandard;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.AdductMatch;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompositeTandemMs;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.IROAFeatureBinCluster;
import com.solleren.clusterfinder.data.IROALibraryFeature;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.compare.IROAFeatureBinComparator;
import com.solleren.clusterfinder.data.compare.IROALibraryFeatureComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.CompoundIdSource;
import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Task manages processing of all files based on singleFileTask and merges results
 */
public class IsOnlyReintegrationTask extends BaseTask implements TaskListener {
    ClusterFinderProject currentProject;
    AssayMethod activeAssay;
    int pendingCount;
    /**
     * Targets built by createLibraryTargets, kept sorted by RT; the same collection is passed to
     * every per-file task and is later compared against the final bins for the log.
     */
    private Collection<IROALibraryFeature> libraryFeatures;
    /**
     * Null until all files are done; createBins fills it, and removeDuplicateBins replaces its
     * contents with one merged bin per cluster.
     */
    private Collection<IROAFeatureBin> mergedBins;
    private Collection<IROAFeatureBin> inputBins;
    private ParameterSet targetedParameters;
    /**
     * Keyed by data file in a TreeMap with no comparator, so DataFile keys must be Comparable; a
     * null or empty value for a file is skipped by createBins.
     */
    private Map<DataFile, Map<IROALibraryFeature, IROAFeature>> fileResults;
    /**
     * Log lines per target and then per file, filled by collectLogEntries as files finish and
     * written out by writeReintegrationLog.
     */
    private Map<IROALibraryFeature, Map<DataFile, Collection<String>>> featureFileLog;

    /**
     * Parameters are loaded here, so the project must already hold preferences for activeAssay
     * when the task is built.
     */
    public IsOnlyReintegrationTask(ClusterFinderProject currentProject, AssayMethod activeAssay, Collection<IROAFeatureBin> isoOnlyBins) {
        this.currentProject = currentProject;
        this.activeAssay = activeAssay;
        this.inputBins = isoOnlyBins;
        fileResults = new TreeMap<>();
        loadParameters();
        taskDescription = "Running batch IS-only peak reintegration for  " + activeAssay.getMethodName();
        this.featureFileLog = new HashMap<>();
    }

    private void loadParameters() {
        // If the parameters map has no targeted entry, targetedParameters stays null and is handed
        // as is to every per-file task.
        targetedParameters = currentProject.getAssayPreferences(activeAssay).getParametersMap().get(SettingsClassMap.TARGETED_IROA);
    }

    @Override
    public void run() {
        setStatus(TaskState.PROCESSING);

        // Only enabled samples count; a sample with several files for this assay contributes each
        // of them.
        Collection<DataFile> files = currentProject.getExperimentDesign().getSamples().stream().
                filter(ExperimentalSample::isEnabled).
                flatMap(s -> s.getDataFilesForMethod(activeAssay).stream()).
                collect(Collectors.toList());

        // With no files, the queue is cleared and a warning shown, and the method returns without
        // setting any final status.
        if (files.isEmpty()) {
            MainWindow.getTaskPanel().getTaskQueue().clear();
            MainWindow.hideProgressDialog();
            MessageDialogs.showWarningMsg("No data available for the search!\n(Check if samples are enabled in experiment design manager)", ClusterFinderCore.getMainWindow());
            return;
        }
        // Fixed progress of 20 out of 100 while targets are built, since that step reports no
        // progress of its own.
        totalSteps = 100;
        processedSteps = 20;
        taskDescription = "Creating targets for the search";

        try {
            createLibraryTargets();
        } catch (Exception e) {
            // Any failure while building targets ends the task in ERROR with the exception's
            // message.
            errorMessage = e.getMessage();
            setStatus(TaskState.ERROR);
            return;
        }

        // From here totalSteps is the file count that collectFileResult counts against; with 3
        // files, the third finished file triggers the wrap-up.
        totalSteps = files.size();
        processedSteps = 0;
        taskDescription = "Running batch C12 orphan peak reintegration for  " + activeAssay.getMethodName();

        // With no usable targets the task finishes at once and getMergedBins returns null.
        if (libraryFeatures.isEmpty()) {
            setStatus(TaskState.FINISHED);
            return;
        }

        // The loop only queues the child tasks and run then returns; results arrive later through
        // statusChanged.
        for (DataFile file : files) {
            //if global canceling occurred - exit
            if (isCanceled()) return;
            IsOnlyReintegration task = new IsOnlyReintegration(file, targetedParameters, libraryFeatures);
            task.addTaskListener(this);
            MainWindow.getTaskPanel().addTask(task);
        }

    }

    /**
     * Creates library (targets) for the data search out of IROA bins
     */
    private void createLibraryTargets() {

        libraryFeatures = new ArrayList<>();

        // Every bin whose pattern class is neither complete nor C12 orphan becomes a target, and
        // each target is classed as C13 orphan.
        for (IROAFeatureBin bin : inputBins) {
            //create library targets only out of bins that are neither complete nor C12 orphans
            if (!bin.getIroaPatternClass().equals(IROAPatternClass.COMPLETE_PATTERN) && !bin.getIroaPatternClass().equals(IROAPatternClass.C12_ORPHAN)) {

                // The two enrichment percentages come from SpectrumUtils constants, not from the
                // bin.
                IROALibraryFeature lib_feature = new IROALibraryFeature(bin.getLtrsBinIdentifier(), bin.getName(), bin.getMonoisotopicMz(), bin.getRetentionTime(),
                        bin.getNumberOfCarbons(), SpectrumUtils.HIGH_ENRICHMENT_PERCENT, SpectrumUtils.DEFAULT_ENRICHMENT_PERCENT, bin.getPrimaryAdduct(), IROAPatternClass.C13_ORPHAN);
                lib_feature.setRtRange(bin.getRtRange());
                if (bin.getPrimaryIdentity() != null) {
                    lib_feature.setIdentity(bin.getPrimaryIdentity());
                    // The target's identity gets the bin's retention time as its expected
                    // retention.
                    lib_feature.getIdentity().setExpectedRetention(bin.getRetentionTime());
                } else {
                    // A bin without an identity gets a placeholder named after the bin, with
                    // unknown confidence and source and its primary adduct matched to itself with
                    // score 100.
                    CompoundIdentity placeholderCompound = new CompoundIdentity();
                    placeholderCompound.setCommonName(bin.getName());
                    CompoundIdentificationConfidence ciconf = CompoundIdentificationConfidence.UNKNOWN_ACCURATE_MASS_RT;
                    MsFeatureIdentity placeholderIdentity = new MsFeatureIdentity(placeholderCompound, ciconf);
                    placeholderIdentity.getAdductScoreMap().add(new AdductMatch(bin.getPrimaryAdduct(), bin.getPrimaryAdduct(), 100));
                    placeholderIdentity.setIdSource(CompoundIdSource.UNKNOWN);
                    placeholderIdentity.setExpectedRetention(bin.getRetentionTime());
                    lib_feature.setIdentity(placeholderIdentity);
                }
                lib_feature.setPeakPattern(bin.getIsotopicPattern());
                libraryFeatures.add(lib_feature);
            }
        }

        //filter out features with empty ranges
        libraryFeatures = libraryFeatures.stream().
                filter(f -> f.getRtRange() != null).
                filter(f -> f.getRtRange().getSize() > 0).
                sorted(new IROALibraryFeatureComparator(SortProperty.RT)).
                collect(Collectors.toList());


    }

    @Override
    public Task copyTask() {
        // The copy is rebuilt from the same inputs, so no targets or results carry over.
        return new IsOnlyReintegrationTask(currentProject, activeAssay, inputBins);
    }

    /**
     * A cancel of this task or of any child cancels every task in the panel.
     */
    @Override
    public void statusChanged(TaskStatusEvent ev) {
        //if global canceling occurred - exit
        if (isCanceled() || ev.getNewStatus() == TaskState.CANCELED) {
            MainWindow.getTaskPanel().cancelAllTasks();
            return;
        }
        //pass error notification
        if (isCanceled() || ev.getNewStatus() == TaskState.ERROR) {
            // An error in a child shows that child's message and also cancels every task in the
            // panel.
            MessageDialogs.showErrorMsg(ev.getSource().getErrorMessage());
            MainWindow.getTaskPanel().cancelAllTasks();
            return;
        }

        // A finished child is detached, and its results are collected only when its exact class is
        // IsOnlyReintegration; subclasses do not match.
        if (ev.getNewStatus() == TaskState.FINISHED) {

            //if finished - release the task and go to next
            ((BaseTask) ev.getSource()).removeTaskListener(this);

            //process only if the per-file reintegration task is finished
            if (ev.getSource().getClass().equals(IsOnlyReintegration.class)) {
                //create file result
                collectFileResult(((IsOnlyReintegration) ev.getSource()));
            }

        }
    }

    //this method is called after each file is done
    private synchronized void collectFileResult(IsOnlyReintegration task) {
        //collect results
        fileResults.put(task.getDataFile(), task.getResults());
        //get log entries from each file
        collectLogEntries(task.getFeatureErrors(), task.getDataFile());
        //increment
        processedSteps++;

        //after all files processed, wrap up
        if (processedSteps == totalSteps) {
            // Reached only in the call that raises processedSteps to the file count; the method is
            // synchronized, so concurrent finishes update the maps and the counter one at a time.
            // Bins must exist before duplicates are removed, and the log compares targets against
            // the deduplicated bins.
            createBins();
            removeDuplicateBins();
            writeReintegrationLog();
            setStatus(TaskState.FINISHED);
        }
    }

    private void createBins() {
        // When canceled, returns without building any bins.
        if (isCanceled()) return;

        totalSteps = 100;
        processedSteps = 70;
        taskDescription = "Creating bins ...";
        // The first file that finds a target seeds its bin, with the target's unique id as both
        // identifiers and the feature's identity; hits in later files go through
        // addFeatureBasedOnIdentity. A target found in files A, B and C gives one bin seeded from
        // A with B and C added.
        Map<IROALibraryFeature, IROAFeatureBin> binMap = new HashMap<>();
        //merge features across all files - use compound identity similarity as a criteria if present

        for (Map<IROALibraryFeature, IROAFeature> fileFeatures : fileResults.values()) {

            if (fileFeatures == null || fileFeatures.isEmpty()) {
                continue;
            }
            for (Map.Entry<IROALibraryFeature, IROAFeature> set : fileFeatures.entrySet()) {

                if (!binMap.containsKey(set.getKey())) {
                    IROAFeatureBin pair_bin = new IROAFeatureBin(set.getValue());
                    pair_bin.setBinIdentifier(set.getKey().getUniqueId());
                    pair_bin.setLtrsBinIdentifier(set.getKey().getUniqueId());
                    pair_bin.setPrimaryIdentity(set.getValue().getPrimaryIdentity());
                    binMap.put(set.getKey(), pair_bin);
                } else {
                    binMap.get(set.getKey()).addFeatureBasedOnIdentity(set.getValue());
                }
            }
        }

        mergedBins = new ArrayList<>();
        mergedBins.addAll(
                binMap.values().stream().
                        sorted(new IROAFeatureBinComparator(SortProperty.RT)).
                        collect(Collectors.toList()
                        ));

        for (IROAFeatureBin bin : mergedBins) {
            // The LTRS-bin prefix in the identifier is replaced by the IS-bin prefix; an
            // identifier without that prefix is left unchanged.
            bin.setBinIdentifier(bin.getBinIdentifier().replace(DataPrefix.IROA_LTRS_BIN.getName(), DataPrefix.IROA_IS_BIN.getName()));
            //set composite MS2 spectrum
            List ms2_spectra = bin.getFeatures().stream().
                    map(f -> f.getObservedSpectrum()).
                    flatMap(s -> s.getTandemSpectra().stream()).
                    collect(Collectors.toList());
            if (!ms2_spectra.isEmpty()) {
                bin.setCompositeTandemMs(new CompositeTandemMs(ms2_spectra));
            }
        }
    }

    /**
     * Progress now counts bins rather than files.
     */
    private void removeDuplicateBins() {
        totalSteps = mergedBins.size();
        processedSteps = 0;
        taskDescription = "Removing duplicate bins ...";
        if (isCanceled()) return;
        Collection<IROAFeatureBinCluster> overlaps = new ArrayList<>();

        // Tolerances handed to each new cluster; their units are whatever IROAFeatureBinCluster
        // compares with.
        double rtTol = 5;
        double mzTol = 0.05;
        // Greedy clustering in RT order: each bin joins the first existing cluster whose addBin
        // accepts it, or else starts a new one, so the result depends on bin order.
        for (IROAFeatureBin bin : mergedBins) {
            boolean belongsToOverlap = false;
            for (IROAFeatureBinCluster clust : overlaps) {
                if (clust.addBin(bin)) {
                    belongsToOverlap = true;
                    break;
                }
            }
            if (!belongsToOverlap) {
                overlaps.add(new IROAFeatureBinCluster(bin, rtTol, mzTol));
            }
            //increment here
            processedSteps++;
        }

        // The list is cleared and refilled with one merged bin per cluster, sorted by RT.
        mergedBins.clear();
        //add only merged bin from each cluster
        mergedBins.addAll(overlaps.stream().map(c -> c.getMergedBin()).sorted(new IROAFeatureBinComparator(SortProperty.RT)).collect(Collectors.toList()));
    }

    /**
     * The per-file map for a target is a TreeMap, so files appear in DataFile order; the target
     * map is a HashMap with no set order.
     */
    private void collectLogEntries(Map<IROALibraryFeature, Collection<String>> reint_log, DataFile file) {
        for (Map.Entry<IROALibraryFeature, Collection<String>> log_entry : reint_log.entrySet()) {
            if (!featureFileLog.containsKey(log_entry.getKey())) {
                Map<DataFile, Collection<String>> fileLogs = new TreeMap<>();
                fileLogs.put(file, new ArrayList<>());
                featureFileLog.put(log_entry.getKey(), fileLogs);
            }
            // Exceptions in either step are ignored, and that target's lines for this file are
            // then not added.
            try {
                if (!featureFileLog.get(log_entry.getKey()).containsKey(file)) {
                    featureFileLog.get(log_entry.getKey()).put(file, new ArrayList<>());
                }
            } catch (Exception e) {
            }
            try {
                featureFileLog.get(log_entry.getKey()).get(file).addAll(log_entry.getValue());
            } catch (Exception e) {
            }
        }
    }

    private void writeReintegrationLog() {

        // Targets whose identity is not equal to the primary identity of any final bin are listed
        // as not found in any file.
        List<MsFeatureIdentity> libIdentities = libraryFeatures.stream().map(f -> f.getIdentity()).collect(Collectors.toList());
        List<MsFeatureIdentity> idsIdentities = mergedBins.stream().map(b -> b.getPrimaryIdentity()).collect(Collectors.toList());
        List<MsFeatureIdentity> mismatch = libIdentities.stream().filter(f -> !(idsIdentities.contains(f))).collect(Collectors.toList());
        List<String> log = new ArrayList<>();

        if (!mismatch.isEmpty()) {
            log.add("\nBins not found by targeted search in any of the files:\n*****************************************************\n");
            for (MsFeatureIdentity feature : mismatch) {
                // Each missing target is printed with its expected retention, formatted with the
                // configured RT format.
                log.add(feature.toString() + " @ " + ClusterFinderConfiguration.getRtFormat().format(feature.getExpectedRetention()));
            }
            log.add("\n*****************************************************\n\n");
        }

        // After the missing targets, the log lists every target that has entries, then each file
        // name followed by its lines.
        for (Map.Entry<IROALibraryFeature, Map<DataFile, Collection<String>>> log_entry : featureFileLog.entrySet()) {
            log.add("\n*****************************************************\n");
            IROALibraryFeature libFeature = log_entry.getKey();
            log.add(libFeature.getUniqueId() + " - " + libFeature.toString());

            for (Map.Entry<DataFile, Collection<String>> file_entry : log_entry.getValue().entrySet()) {
                log.add(file_entry.getKey().getFileName());
                for (String str : file_entry.getValue()) {
                    log.add(str);
                }
            }
        }
        String timestamp = ClusterFinderConfiguration.getFileTimeStampFormat().format(new Date());
        String methodName = currentProject.getActiveAssay().getMethodName();
        // The name joins the project name, the method name of the project's active assay and a
        // timestamp, so each run writes a new file.
        String filename = currentProject.getProjectName() + "-" + methodName + "-IS-ONLY-TARGETS-REINTEGRATION-LOG-" + timestamp + ".txt";
        try {
            // The file goes into the Results folder of the project directory; an IOException is
            // only printed, and the task still finishes.
            Files.write(Paths.get(currentProject.getProjectDirectory().getAbsolutePath(), "Results", filename), StringUtils.join(log, "\n").getBytes(), StandardOpenOption.CREATE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public AssayMethod getActiveAssay() {
        return activeAssay;
    }

    /**
     * Null until the task has finished; afterwards it holds the deduplicated bins sorted by RT.
     */
    public Collection<IROAFeatureBin> getMergedBins() {
        return mergedBins;
    }
}
