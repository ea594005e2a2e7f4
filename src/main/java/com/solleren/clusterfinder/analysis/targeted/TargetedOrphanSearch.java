/*
 * Finds C12 orphan peaks in an assay's enabled sample files by turning previously found orphan
 * bins into search targets, running one search task per data file, and merging the per-file hits
 * into new bins. The run method builds the targets and queues a TargetedOrphanAnalysis for each
 * file. It registers itself as listener on each of them and does not finish on its own. Completed
 * file tasks are reported through statusChanged, and addFileResult counts them against the file
 * total. When the last one arrives it builds the bins, writes a text log of targets that produced
 * no bin, and only then marks this task FINISHED.
 */
package com.solleren.clusterfinder.analysis.targeted;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.AdductMatch;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.IROALibraryFeature;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.compare.IROAFeatureBinComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.CompoundIdSource;
import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.IROABinExportCategory;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.BooleanParameter;
import com.solleren.clusterfinder.main.config.parameters.DoubleParameter;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.utils.FeatureBinFilter;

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
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Coordinator task that stays in PROCESSING after run returns; its final state is set from
 * listener callbacks fired by the per-file tasks it queued.
 */
public class TargetedOrphanSearch extends BaseTask implements TaskListener{
    
    ClusterFinderProject currentProject;
    AssayMethod activeAssay;
    int pendingCount;
    private Collection<IROALibraryFeature> targets;
    private Collection<IROAFeatureBin> bins;
    
    private double mzTolerancePpm;
    private double rtTolerance;

    private boolean useCustomLibraries;
    private boolean searchDatabase;
    private boolean generateFormulas; //formulae for unknowns
    private double formulaMzTolerancePpm;
    
    private boolean reintegrationEnabled;
    
    private ParameterSet targetedParameters;
    private boolean targetedEnabled;
    /**
     * One target-to-feature map per finished file task, added in completion order; createBins
     * reads them all at once.
     */
    private Collection<Map<IROALibraryFeature,IROAFeature>> fileResults;
    private double labelPercentControl;
    private double labelPercentSample;
    private boolean approvedOnly;
    /**
     * Per-file warnings followed by a separator line, then a "missing targets" section, joined
     * with newlines into the search log.
     */
    private Collection<String> logLines;
            
    /**
     * Parameters are read here, so preferences changed after construction are not seen by this
     * instance.
     */
    public TargetedOrphanSearch(ClusterFinderProject currentProject, AssayMethod activeAssay, boolean approvedOnly){
        this.currentProject = currentProject;
        this.activeAssay = activeAssay;
        this.approvedOnly = approvedOnly;
        fileResults = new ArrayList<>();
        loadParameters();
        taskDescription = "Running targeted C12 orphan peak analysis for  "+ activeAssay.getMethodName();
        logLines = new ArrayList<>();
    }
    
    /**
     * Reads the label-incorporation percentages from the TARGETED_IROA parameter set and the
     * search tolerances and switches from the COMPOUND_ID set, looking each one up by its display
     * label and casting to its parameter type.
     */
    private void loadParameters() {

        targetedParameters = currentProject.getAssayPreferences(activeAssay).getParametersMap().get(SettingsClassMap.TARGETED_IROA);
        reintegrationEnabled = false;
        targetedEnabled = true;
        labelPercentControl = ((DoubleParameter)targetedParameters.getParameter("% [13C] incorporation in control")).getDoubleValue();
        labelPercentSample = ((DoubleParameter)targetedParameters.getParameter("% [13C] incorporation in sample")).getDoubleValue();

        ParameterSet set = currentProject.getAssayPreferences(activeAssay).getParametersMap().get(SettingsClassMap.COMPOUND_ID);

        mzTolerancePpm = ((DoubleParameter)set.getParameter("M/Z tolerance for library/database search, ppm")).getDoubleValue();
        rtTolerance = ((DoubleParameter)set.getParameter("RT tolerance for library search, min")).getDoubleValue();
        useCustomLibraries = ((BooleanParameter)set.getParameter("Use selected custom libraries for compound identification")).getBooleanValue();
        searchDatabase = ((BooleanParameter)set.getParameter("Search compound database (accurate mass + #C)")).getBooleanValue();
        generateFormulas = ((BooleanParameter)set.getParameter("Generate formulas for unidentified compounds")).getBooleanValue();
        formulaMzTolerancePpm = ((DoubleParameter)set.getParameter("M/Z tolerance for formula generator, ppm")).getDoubleValue();
        
    }
    
    /**
     * Collects data files for the active assay from enabled samples only, builds targets and
     * queues one analysis task per file; results come back asynchronously through statusChanged.
     */
    @Override
    public void run() {

        setStatus(TaskState.PROCESSING);
        
        Collection<DataFile> sampleFiles = currentProject.getExperimentDesign().getSamples().stream()
        .filter(s -> s.isEnabled())
        .flatMap(s -> s.getDataFilesForMethod(activeAssay).stream()).collect(Collectors.toList());
        
        // With no files the whole task queue is cleared and a warning is shown; the status is left
        // as PROCESSING.
        if(sampleFiles.isEmpty()){
            MainWindow.getTaskController().getTaskQueue().clear();
            MainWindow.resetTaskProgress();
            MessageDialogs.showWarningMessage("No data available for the search!"
                    + "\n(Check if samples are enabled in experiment design manager)", 
                    ClusterFinderCore.getMainWindow());
            return;
        }

        //create targets
        totalSteps = 100;
        // Fixed progress of 20 of 100 while targets are built; it is reset below once per-file
        // counting starts.
        processedSteps = 20;
        taskDescription = "Creating targets for the search";
        targets = createTargets();
        
        // No orphan bins means nothing to search, so the task finishes at once without a log file.
        if(targets.isEmpty()){
            setStatus(TaskState.FINISHED);
            return;
        }

        // From here processedSteps counts finished file tasks, and reaching sampleFiles.size() in
        // addFileResult is what ends the task; for example, 3 files need 3 FINISHED callbacks.
        totalSteps=sampleFiles.size();
        processedSteps=0;
        taskDescription = "Running targeted C12 orphan peak analysis for  "+ activeAssay.getMethodName();
        
        for(DataFile file : sampleFiles){
            if (isCanceled()) {
                return;
            }
            TargetedOrphanAnalysis fileAnalysis
                    = new TargetedOrphanAnalysis(file,targetedParameters,targets);
            // Registering before queuing makes sure this task hears the FINISHED event of each
            // file task.
            fileAnalysis.addTaskListener(this);
            MainWindow.getTaskController().addTask(fileAnalysis);
        }
        
    }
    
    /**
     * Converts each C12 orphan bin, or only the approved ones when approvedOnly is set, into a
     * library feature carrying the bin's id, m/z, RT, RT range, carbon count, adduct, pattern
     * class and isotopic pattern, together with the configured label percentages.
     */
    private Collection<IROALibraryFeature> createTargets() {
        IROABinExportCategory category = IROABinExportCategory.C12_ORPHANS_ONLY;
        if(approvedOnly)
            category = IROABinExportCategory.C12_ORPHANS_APPROVED_ONLY;
        Collection<IROALibraryFeature> out = new ArrayList<>();
        Collection<IROAFeatureBin> orphans = FeatureBinFilter.filterBins(currentProject.getUntargetedResultsMap().get(activeAssay), 0.0, true, category);
        ParameterSet set = currentProject.getAssayPreferences(activeAssay).getParametersMap().get(SettingsClassMap.TARGETED_IROA);
        double labelPercentControl = ((DoubleParameter)set.getParameter("% [13C] incorporation in control")).getDoubleValue();
        double labelPercentSample = ((DoubleParameter)set.getParameter("% [13C] incorporation in sample")).getDoubleValue();
        for(IROAFeatureBin bin : orphans){
            IROALibraryFeature feature = new IROALibraryFeature(bin.getBinIdentifier(), bin.getName(), 
                    bin.getMonoisotopicMz(), bin.getRetentionTime(), bin.getNumberOfCarbons(), 
                    labelPercentControl, labelPercentSample, bin.getPrimaryAdduct(), 
                    bin.getIroaPatternClass());
            feature.setRtRange(bin.getRtRange());
            // An identified bin keeps its identity, with the expected retention set to the bin RT
            // so the search log can print it.
            if(bin.getPrimaryIdentity() != null){
                feature.setIdentity(bin.getPrimaryIdentity());
                feature.getIdentity().setExpectedRetention(bin.getRetentionTime());
            }else{
                // Unidentified bins get a placeholder identity named after the bin, with the
                // primary adduct matched to itself at score 100.0 and confidence
                // UNKNOWN_ACCURATE_MASS_RT.
                CompoundIdentity cid = new CompoundIdentity();
                cid.setCommonName(bin.getName());
                MsFeatureIdentity mfi = new MsFeatureIdentity(cid, CompoundIdentificationConfidence.UNKNOWN_ACCURATE_MASS_RT);
                mfi.getAdductScoreMap().add(new AdductMatch(bin.getPrimaryAdduct(), bin.getPrimaryAdduct(), 100.0));
                mfi.setIdSource(CompoundIdSource.UNKNOWN);
                mfi.setExpectedRetention(bin.getRetentionTime());
                feature.setIdentity(mfi);
            }
            feature.setPeakPattern(bin.getIsotopicPattern());
            out.add(feature);
        }
        return out;
    }    
    
    @Override
    public Task duplicate() {
        return new TargetedOrphanSearch(currentProject, activeAssay, approvedOnly);
    }

    /**
     * Routes child-task events: a cancel on either side cancels every queued task, and an ERROR
     * shows the child's error and cancels every task. A FINISHED event detaches this listener, and
     * its results are collected only when the source's class is exactly TargetedOrphanAnalysis.
     */
    @Override
    public void statusChanged(TaskStatusEvent e) {
        if (isCanceled() || e.getStatus() == TaskState.CANCELED) {

            MainWindow.getTaskController().cancelAllTasks();

        } else if (!isCanceled() && e.getStatus() != TaskState.ERROR) {

            if(e.getStatus() == TaskState.FINISHED){
                ((BaseTask) e.getSource()).removeTaskListener(this);
                if(e.getSource().getClass().equals(TargetedOrphanAnalysis.class)){
                    addFileResult((TargetedOrphanAnalysis)e.getSource());
                }
            }

            return;

        } else {
            MessageDialogs.showErrorMessage(e.getSource().getTaskError());
            MainWindow.getTaskController().cancelAllTasks();
        }
    }

    /**
     * Synchronized because file tasks can finish concurrently; the list additions and the
     * processedSteps increment and comparison must happen as one step, or the final-step check
     * could be missed or run twice.
     */
    private synchronized void addFileResult(TargetedOrphanAnalysis fileAnalysis) {
        
        fileResults.add(fileAnalysis.getResults());
        logLines.addAll(fileAnalysis.getWarnings());
        logLines.add("*********************************************\n");
        processedSteps++;
        // The last file triggers bin creation, the log and completion in that order, since
        // writeSearchLog reads the bins that createBins builds.
        if(processedSteps==totalSteps){
            createBins();
            writeSearchLog();
            setStatus(TaskState.FINISHED);
        }
    }
    
    /**
     * Merges per-file hits into one bin per target, sorts the bins by retention time and assigns
     * sequential identifiers.
     */
    private void createBins() {

        if (isCanceled()) {
            return;
        }
        
        totalSteps=100;
        processedSteps=70;
        taskDescription = "Creating bins ...";
        
        Map<IROALibraryFeature,IROAFeatureBin> featureBinMap = new HashMap<>();
        for(Map<IROALibraryFeature,IROAFeature> fileResult : fileResults){
            // A null map from a file task aborts merging with an exception, while an empty map
            // just means that file matched nothing.
            if(fileResult == null)
                throw new IllegalArgumentException("Orphan search failed!");
            if(fileResult.isEmpty())
                continue;
            for(Map.Entry<IROALibraryFeature,IROAFeature> entry : fileResult.entrySet()){
                // The first feature seen for a target creates the bin and sets its identity;
                // features from later files are added to that bin through
                // addFeatureBasedOnIdentity.
                if(!featureBinMap.containsKey(entry.getKey())){
                    IROAFeatureBin bin = new IROAFeatureBin(entry.getValue());
                    bin.setPrimaryIdentity(entry.getValue().getPrimaryIdentity());
                    featureBinMap.put(entry.getKey(), bin);
                }else
                    featureBinMap.get(entry.getKey()).addFeatureBasedOnIdentity(entry.getValue());
            }
        }
        bins = new ArrayList<>();
        bins.addAll(featureBinMap.values().stream().sorted(
                new IROAFeatureBinComparator(SortProperty.RT)
        ).collect(Collectors.toList()));
        int i = 1;
        for(IROAFeatureBin bin : bins){
            // Identifier is the orphan-bin prefix, the 1-based RT rank padded to six digits and
            // the method name with all whitespace removed; the 12th bin of method "HILIC Pos" gets
            // "000012_HILICPos" after the prefix.
            String binId = DataPrefix.IROA_ORPHAN_BIN.getName() +  
                    StringUtils.leftPad(Integer.toString(i), 6, '0') + "_" + bin.getAssayMethod().getMethodName()
                    .replaceAll("\\s+","");
            bin.setBinIdentifier(binId);
            i++;
        }
    }
    
    private void writeSearchLog() {
        
        // Requires bins to be built first.
        List<MsFeatureIdentity> identities = targets.stream().map(t -> t.getIdentity()).collect(Collectors.toList());
        List<MsFeatureIdentity> representedIdentities = bins.stream().map(bin -> bin.getPrimaryIdentity()).collect(Collectors.toList());
        // A target is missing when no bin's primary identity equals its identity, compared with
        // List.contains.
        List<MsFeatureIdentity> missing = identities.stream().filter(mfi -> !representedIdentities.contains(mfi)).collect(Collectors.toList());
        if(!missing.isEmpty()){
            logLines.add("\nMissing targeted bins\n*****************************************************\n");
            for(MsFeatureIdentity mfi : missing){
                logLines.add(mfi.toString() + " @ " + ClusterFinderConfiguration.getRtFormat().format(mfi.getExpectedRetention()));
            }
        }
        String d = ClusterFinderConfiguration.getFileTimeStampFormat().format(new Date());
        String methodName = currentProject.getActiveAssay().getMethodName();
        // Log file name is project, method, a fixed tag and a timestamp, written under the
        // project's Results folder.
        String logFileFullName = currentProject.getProjectName() + "-" + methodName + "-TARGETED-SEARCH-LOG-" + d + ".txt";
            try {
                Files.write(Paths.get(currentProject.getProjectDirectory().getAbsolutePath(),
                        "Results", logFileFullName), StringUtils.join(logLines,"\n").getBytes(), StandardOpenOption.CREATE);
            } catch (IOException ex) {
               // A write failure is only printed; the caller still marks the search FINISHED.
               ex.printStackTrace();        
            }
    }
    
    public AssayMethod getActiveAssay() {
        return activeAssay;
    }

    public Collection<IROAFeatureBin> getBins() {
        return bins;
    }

}
