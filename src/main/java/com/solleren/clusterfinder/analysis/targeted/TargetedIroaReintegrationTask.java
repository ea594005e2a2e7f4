/*
 * Builds C12-orphan search targets from the input IROA bins, runs one TargetedReintegrationTask
 * per data file of the enabled samples, and listens for each child's completion. run() builds the
 * targets, then queues one child per file with this task as its listener. Each finished child's
 * features and per-target messages are stored under its file. When the number of finished files
 * equals the file count, the stored features are grouped into one bin per target, near-duplicate
 * bins are merged, a text log is written, and the task is marked finished.
 */
package com.solleren.clusterfinder.analysis.targeted;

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
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.IROAFeatureBinCluster;
import com.solleren.clusterfinder.data.IROALibraryFeature;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.compare.IROAFeatureBinComparator;
import com.solleren.clusterfinder.data.compare.IROALibraryFeatureComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.CompoundIdSource;
import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;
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

public class TargetedIroaReintegrationTask extends BaseTask implements TaskListener {

    ClusterFinderProject currentProject;
    AssayMethod activeAssay;
    int reintegrationCount;
    /**
     * Targets made by buildTargets, sorted by retention time; the same collection is handed to
     * every child task.
     */
    private Collection<IROALibraryFeature> libraryFeatures;
    /**
     * inputBins are the bins given to the constructor; mergedBins stays null until createBins
     * runs.
     */
    private Collection<IROAFeatureBin> mergedBins, inputBins;
    private ParameterSet targetedParameters;
    /**
     * Per-file results from finished children; as a TreeMap with no comparator, its DataFile keys
     * must be mutually comparable.
     */
    private Map<DataFile, Map<IROALibraryFeature, IROAFeature>> featuresByFile;
    /**
     * Messages per target, then per file, gathered from each child's feature errors.
     */
    private Map<IROALibraryFeature, Map<DataFile, Collection<String>>> reintegrationLog;
    /**
     * Read when the child tasks are created in run(), so it must be set before run() is called.
     */
    private boolean keepOriginalPeaks;

    /**
     * Parameters are loaded here, so the project must already hold preferences for this assay.
     */
    public TargetedIroaReintegrationTask(ClusterFinderProject project, AssayMethod method, Collection<IROAFeatureBin> orphanBins) {
        this.currentProject = project;
        this.activeAssay = method;
        this.inputBins = orphanBins;
        featuresByFile = new TreeMap<>();
        loadParameters();
        taskDescription = "Running batch C12 orphan peak reintegration for  " + method.getMethodName();
        reintegrationLog = new HashMap<>();
    }

    private void loadParameters() {
        // Yields null if the preferences map has no TARGETED_IROA entry.
        targetedParameters = currentProject.getAssayPreferences(activeAssay).getParametersMap().get(SettingsClassMap.TARGETED_IROA);
    }

    @Override
    public void run() {
        setStatus(TaskState.PROCESSING);

        // Only enabled samples count; a sample with several files for this assay contributes every
        // one of them.
        Collection<DataFile> files = currentProject.getExperimentDesign().getSamples().stream()
                .filter(sample -> sample.isEnabled())
                .flatMap(sample -> sample.getDataFilesForMethod(activeAssay).stream())
                .collect(Collectors.toList());

        // With no files, the queue is cleared and a warning shown, and the method returns without
        // setting a final state.
        if (files.isEmpty()) {
            MainWindow.getTaskController().getTaskQueue().clear();
            MainWindow.hideProgressDialog();
            MessageDialogs.showWarningMsg("No data available for the search!\n(Check if samples are enabled in experiment design manager)",
                    ClusterFinderCore.getMainWindow());
            return;
        }

        // Shows a fixed 20 of 100 while the targets are built.
        total = 100;
        processed = 20;
        taskDescription = "Creating targets for the search";

        try {
            buildTargets();
        } catch (Exception ex) {
            // Any exception while building targets becomes this task's error message.
            errorMessage = ex.getMessage();
            setStatus(TaskState.ERROR);
            return;
        }

        // From here total and processed count files: onFileFinished adds one per finished child
        // and treats processed == total as all done. With three files, the third completion
        // triggers bin creation.
        total = files.size();
        processed = 0;
        taskDescription = "Running batch C12 orphan peak reintegration for  " + activeAssay.getMethodName();

        // If no target survives filtering, no child is queued and mergedBins stays null.
        if (libraryFeatures.isEmpty()) {
            setStatus(TaskState.FINISHED);
        } else {

            for (DataFile file : files) {
                // Cancelling stops further queueing; children already queued stay in the
                // controller.
                if (isCanceled()) {
                    return;
                }
                TargetedReintegrationTask run = new TargetedReintegrationTask(file, targetedParameters, libraryFeatures);
                run.setUseFixedLabelPercent(keepOriginalPeaks);
                // Registered before queueing so that statusChanged receives this child's
                // completion.
                run.addTaskListener(this);
                MainWindow.getTaskController().addTask(run);
            }
        }
    }

    private void buildTargets() {

        libraryFeatures = new ArrayList<>();

        /*
         *  create targets:
         */
        for (IROAFeatureBin bin : inputBins) {

            // Complete patterns and C13 orphans are skipped; every other bin becomes a C12_ORPHAN
            // target.
            if (bin.getIroaPatternClass().equals(IROAPatternClass.COMPLETE_PATTERN) ||
                    bin.getIroaPatternClass().equals(IROAPatternClass.C13_ORPHAN)) {
                continue;
            }

            // Enrichment values come from fixed SpectrumUtils constants, not from the bin.
            IROALibraryFeature feature = new IROALibraryFeature(bin.getBinIdentifier(),
                    bin.getName(), bin.getMonoisotopicMz(),
                    bin.getRetentionTime(), bin.getNumberOfCarbons(),
                    SpectrumUtils.HIGH_ENRICHMENT_PERCENT, SpectrumUtils.DEFAULT_ENRICHMENT_PERCENT, bin.getPrimaryAdduct(),
                    IROAPatternClass.C12_ORPHAN);
            feature.setRtRange(bin.getRtRange());

            // A bin with an identity keeps it, with its expected retention set to the bin's
            // retention time.
            if (bin.getPrimaryIdentity() != null) {
                feature.setIdentity(bin.getPrimaryIdentity());
                feature.getIdentity().setExpectedRetention(bin.getRetentionTime());
            } else {

                // Without one, an identity named after the bin is made, with unknown confidence
                // and a single adduct match of the primary adduct to itself scored 100.
                CompoundIdentity cid = new CompoundIdentity();
                cid.setCommonName(bin.getName());

                MsFeatureIdentity identity = new MsFeatureIdentity(cid, CompoundIdentificationConfidence.UNKNOWN_ACCURATE_MASS_RT);
                identity.getAdductScoreMap().add(new AdductMatch(bin.getPrimaryAdduct(), bin.getPrimaryAdduct(), 100.0));
                identity.setIdSource(CompoundIdSource.UNKNOWN);
                identity.setExpectedRetention(bin.getRetentionTime());
                feature.setIdentity(identity);
            }
            feature.setPeakPattern(bin.getIsotopicPattern());
            libraryFeatures.add(feature);
        }

        // Targets without an RT range, or with a range size of zero or less, are dropped before
        // sorting by RT.
        libraryFeatures = libraryFeatures.stream()
                .filter(feat -> feat.getRtRange() != null)
                .filter(feat -> feat.getRtRange().getSize() > 0)
                .sorted(new IROALibraryFeatureComparator(SortProperty.RT))
                .collect(Collectors.toList());

    }

    /**
     * Recomputes each target's peak pattern from the fixed enrichment values; a pattern of fewer
     * than two points is printed to standard output but still stored.
     */
    private void calculateIroaPatterns() {

        total = libraryFeatures.size();
        processed = 0;
        taskDescription = "Calculating IROA patterns";

        for (IROALibraryFeature feature : libraryFeatures) {
            MsPoint[] points = SpectrumUtils.libraryFeaturePeaks(feature, SpectrumUtils.HIGH_ENRICHMENT_PERCENT, SpectrumUtils.DEFAULT_ENRICHMENT_PERCENT);
            if (points.length < 2) {
                System.out.println(feature.toString());
            }
            feature.setPeakPattern(points);
            processed++;
        }
    }

    @Override
    public Task copy() {
        return new TargetedIroaReintegrationTask(currentProject, activeAssay, inputBins);
    }

    @Override
    public void statusChanged(TaskStatusEvent event) {

        // A cancel of this task or of any child cancels every task in the controller.
        if (isCanceled() || event.getStatus() == TaskState.CANCELED) {
            MainWindow.getTaskController().cancelAllTasks();
            return;
        }

        // Reached only when the check above did not match, so in practice only a child's ERROR
        // status enters here.
        if (isCanceled() || event.getStatus() == TaskState.ERROR) {
            MessageDialogs.showErrorMsg(event.getSource().getErrorMessage());
            MainWindow.getTaskController().cancelAllTasks();
            return;
        }

        if (event.getStatus() == TaskState.FINISHED) {
            ((BaseTask) event.getSource()).removeTaskListener(this);

            if (event.getSource().getClass().equals(TargetedReintegrationTask.class)) {
                onFileFinished((TargetedReintegrationTask) event.getSource());
            }
        }
    }

    /**
     * Synchronized so completion callbacks do not interleave their updates to featuresByFile,
     * reintegrationLog and processed.
     */
    private synchronized void onFileFinished(TargetedReintegrationTask task) {

        // A second result for the same file replaces the first.
        featuresByFile.put(task.getDataFile(), task.getResults());
        recordReintegrationLog(task.getFeatureErrors(), task.getDataFile());
        processed++;

        if (processed == total) {
            createBins();
            removeDuplicateBins();

            writeReintegrationLog();
            setStatus(TaskState.FINISHED);
        }
    }

    /**
     * Groups every file's features by target: the first feature seen for a target seeds a bin
     * whose identifier is the target's unique ID, and later ones are added through
     * addFeatureBasedOnIdentity. Files are visited in featuresByFile key order, so the seed comes
     * from the first file in that order that found the target.
     */
    private void createBins() {

        if (isCanceled()) {
            return;
        }

        total = 100;
        processed = 70;
        taskDescription = "Creating bins ...";

        Map<IROALibraryFeature, IROAFeatureBin> findMap = new HashMap<>();

        for (Map<IROALibraryFeature, IROAFeature> map : featuresByFile.values()) {

            // Files that returned no result map or an empty one add nothing.
            if (map == null || map.isEmpty()) {
                continue;
            }

            for (Map.Entry<IROALibraryFeature, IROAFeature> entry : map.entrySet()) {

                if (!findMap.containsKey(entry.getKey())) {
                    IROAFeatureBin bin = new IROAFeatureBin(entry.getValue());
                    bin.setBinIdentifier(entry.getKey().getUniqueId());
                    bin.setPrimaryIdentity(entry.getValue().getPrimaryIdentity());
                    findMap.put(entry.getKey(), bin);
                } else {
                    findMap.get(entry.getKey()).addFeatureBasedOnIdentity(entry.getValue());
                }
            }
        }

        mergedBins = new ArrayList<>();

        mergedBins.addAll(findMap.values().stream()
                .sorted(new IROAFeatureBinComparator(SortProperty.RT))
                .collect(Collectors.toList()));

        /*
         * Combine the tandem spectra of all features in each bin
         */
        for (IROAFeatureBin bin : mergedBins) {

            // Tandem spectra from every feature in the bin are pooled; a composite spectrum is set
            // only when at least one exists.
            List<TandemMassSpectrum> massSpectra = bin.getFeatures()
                    .stream().map(feature -> feature.getObservedSpectrum())
                    .flatMap(spectrum -> spectrum.getTandemSpectra().stream())
                    .collect(Collectors.toList());

            if (!massSpectra.isEmpty()) {
                bin.setCompositeTandemMs(new CompositeTandemMs(massSpectra));
            }
        }
    }

    /**
     * Greedy clustering in RT order: each bin joins the first existing cluster that accepts it,
     * otherwise it starts a new one. With bins A, B, C, if the cluster of A rejects B, B starts a
     * second cluster, and C is offered to A's cluster first.
     */
    private void removeDuplicateBins() {

        total = mergedBins.size();
        processed = 0;
        taskDescription = "Removing duplicate bins ...";

        // Checked after the progress fields are reset; on cancel mergedBins keeps the unmerged
        // bins.
        if (isCanceled()) {
            return;
        }

        Collection<IROAFeatureBinCluster> binClusters = new ArrayList<>();

        for (IROAFeatureBin bin : mergedBins) {

            boolean added = false;

            for (IROAFeatureBinCluster binCluster : binClusters) {
                added = binCluster.addBin(bin);
                if (added) {
                    break;
                }
            }

            if (!added) {
                binClusters.add(new IROAFeatureBinCluster(bin, 5.0, 0.05));
            }
            processed++;
        }

        // Each cluster's merged bin replaces its members, and the result is re-sorted by RT.
        mergedBins.clear();

        mergedBins.addAll(binClusters.stream().map(cluster -> cluster.getMergedBin())
                .sorted(new IROAFeatureBinComparator(SortProperty.RT))
                .collect(Collectors.toList()));


    }

    /**
     * On a target's first message a per-file TreeMap is created for it; later files are added to
     * that map, and the messages are appended under the file.
     */
    private void recordReintegrationLog(Map<IROALibraryFeature, Collection<String>> featureErrors, DataFile file) {

        /*
         * Integration log
         */
        for (Map.Entry<IROALibraryFeature, Collection<String>> entry : featureErrors.entrySet()) {

            if (!reintegrationLog.containsKey(entry.getKey())) {
                Map<DataFile, Collection<String>> map = new TreeMap<>();
                map.put(file, new ArrayList<>());
                reintegrationLog.put(entry.getKey(), map);
            }

            // add the file if it is not yet present
            try {
                if (!reintegrationLog.get(entry.getKey()).containsKey(file)) {
                    reintegrationLog.get(entry.getKey()).put(file, new ArrayList<>());
                }
            } catch (Exception e) {

            }


            try {
                reintegrationLog.get(entry.getKey()).get(file).addAll(entry.getValue());
            } catch (Exception e) {

            }
        }
    }

    private void writeReintegrationLog() {

        // Lists every target identity that does not equal, by List.contains, the primary identity
        // of any merged bin.
        List<MsFeatureIdentity> libIdentities = libraryFeatures.stream().map(item -> item.getIdentity()).collect(Collectors.toList());
        List<MsFeatureIdentity> ids = mergedBins.stream().map(bin -> bin.getPrimaryIdentity()).collect(Collectors.toList());

        List<MsFeatureIdentity> missing = libIdentities.stream()
                .filter(item -> !ids.contains(item))
                .collect(Collectors.toList());

        ArrayList<String> log = new ArrayList<>();

        if (!missing.isEmpty()) {
            log.add("\nBins not found by targeted search in any of the files:\n*****************************************************\n");
            for (MsFeatureIdentity identity : missing) {
                log.add(identity.toString() + " @ " + ClusterFinderConfiguration.getRtFormat().format(identity.getExpectedRetention()));
            }
            log.add("\n*****************************************************\n\n");
        }


        // One section per target: its unique ID and text, then each file name followed by that
        // file's messages.
        for (Map.Entry<IROALibraryFeature, Map<DataFile, Collection<String>>> entry : reintegrationLog.entrySet()) {
            log.add("\n*****************************************************\n");
            IROALibraryFeature feature = entry.getKey();
            log.add(feature.getUniqueId() + " - " + feature.toString());

            for (Map.Entry<DataFile, Collection<String>> entry2 : entry.getValue().entrySet()) {
                log.add(entry2.getKey().getFileName());
                log.addAll(entry2.getValue());
            }
        }

        String pattern = ClusterFinderConfiguration.getFileTimeStampFormat().format(new Date());
        // The file name takes the project's current active assay rather than the activeAssay
        // field, plus a timestamp from the configured format.
        String method = currentProject.getActiveAssay().getMethodName();
        String fileName = currentProject.getProjectName() + "-" + method + "-C12-ONLY-TARGETS-REINTEGRATION-LOG-" + pattern + ".txt";

        try {
            // Written into the Results folder of the project directory; an IOException is only
            // printed, and the task still finishes.
            Files.write(Paths.get(currentProject.getProjectDirectory().getAbsolutePath(),
                            "Results", fileName), StringUtils.join(log, "\n").getBytes(),
                    StandardOpenOption.CREATE);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public AssayMethod getActiveAssay() {
        return activeAssay;
    }

    public Collection<IROAFeatureBin> getMergedBins() {
        // Null until createBins runs; after finishing it holds the deduplicated bins in RT order.
        return mergedBins;
    }

    public void setKeepOriginalPeaks(boolean keepOriginalPeaks) {
        this.keepOriginalPeaks = keepOriginalPeaks;
    }
}
