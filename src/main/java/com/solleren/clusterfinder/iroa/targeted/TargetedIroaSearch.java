/*
 * Coordinates a targeted IROA search over every data file of the active assay that belongs to an
 * enabled sample. run checks the inputs, builds the search targets and their patterns through
 * inherited methods, may start an orphan search, and then submits one child search task per data
 * file with this object as its listener. statusChanged gathers each child's results into shared
 * maps. When the last file task reports, createBins merges the features per target into normalized
 * bins, a text log is written, and compound identification may start. FINISHED is set from
 * statusChanged once the bins-ready, orphan-search and identification flags are all true.
 */
package com.solleren.clusterfinder.iroa.targeted;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.iroa.IroaLibraryLoader;
import com.solleren.clusterfinder.identification.CompoundIdentificationTask;
import com.solleren.clusterfinder.analysis.targeted.TargetedOrphanSearch;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompositeTandemMs;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.IROALibraryFeature;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.SearchLogObject;
import com.solleren.clusterfinder.data.compare.IROAFeatureBinComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.CompoundIdSource;
import com.solleren.clusterfinder.data.enums.IROABinExportCategory;
import com.solleren.clusterfinder.data.enums.SampleToSampleNormalizationType;
import com.solleren.clusterfinder.data.enums.SuppressionCorrectionType;
import com.solleren.clusterfinder.data.enums.SuppressionCorrectionValueSource;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.cf.binner.dialogs.SearchResultSource;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.BooleanParameter;
import com.solleren.clusterfinder.main.config.parameters.DoubleParameter;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.utils.BinNormalizer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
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

import org.apache.commons.io.FileUtils;

/**
 * This is the IROA-specific targeted search process. Accepts bin and library feature source. Creates a search
 * task for each file in the experiment design for the active assay and starts it. After receiving all search results
 * combines them into bins, normalizes the bins and writes a search log to the project results directory.
 */
public class TargetedIroaSearch extends IroaLibraryLoader {

        /**
         * Bins built by createBins, one per library target, sorted by retention time; null until
         * every file task has reported.
         */
        protected Collection<IROAFeatureBin> bins;

        /** used for compound identification */
        protected double mzTolerancePpm;

        /** used for compound identification */
        protected double rtTolerance;

        /** use custom libraries for compound identification: YES/NO */
        protected boolean useSelectedCustomLibraries;

        /** use compound database for compound ID: YES/NO */
        protected boolean searchCompoundDatabase;

        /** generate formulas for compounds that were not identified: */
        protected boolean generateFormulas;

        /** tolerance for MS1 for the formula generator */
        protected double formulaMzTolerance;

        /**
         * run compound identification only for bins that 
         * were not identified.
         */
        protected boolean unidentifiedOnly;
        
        /** The parameter set - is used for targeted search */
        protected ParameterSet parameterSet;

        /** Compound identification flag */
        protected boolean identifyCompounds;

        /** This contains the found features for each file */
        protected Map<DataFile, Map<IROALibraryFeature, IROAFeature>> fileResults;

        /** This flag defines if peak re-integration step is included */
        protected boolean includePeakReintegration;

        /** Use user defined RT window only for targeted search */
        protected boolean useRtWindowOnly;

        /**
         * Set after bins are built and the log is written; one of the three flags checked before
         * FINISHED.
         */
        protected boolean binsReady;

        /**
         * Starts as the negation of includeOrphans, so a search without orphans never waits for
         * this flag; reset to false when the orphan task is submitted.
         */
        protected boolean orphanSearchComplete;

        /**
         * Set when the compound identification task finishes, or at once when identification is
         * disabled.
         */
        protected boolean identificationComplete;

        /** Search logs for each data file */
        protected Map<DataFile, Collection<SearchLogObject>> searchLogs;

        /** Sample-to-sample normalization type */
        protected SampleToSampleNormalizationType normalizationType;

        /** Stored log entries */
        protected Map<IROALibraryFeature, Map<DataFile, Collection<String>>> logEntries;

        /**
         * Bins returned by the orphan search task; kept apart from bins and not merged into them.
         */
        protected Collection<IROAFeatureBin> orphanBins;

        /** Set once both label incorporation percentages have been read */
        protected boolean labelsConfigured;

        /**
         * Create targeted search for file based library.
         */
        public TargetedIroaSearch(File libraryFile) {
                // Passes no project or assay, a file source, no compound library or export
                // category, a 0.0 cutoff and no orphans; initialize is not called, so parameters,
                // fileResults and logEntries stay unset.
                super(null, null, SearchResultSource.FILE, libraryFile, null,
                        null, 0.0d, false, false);

        }

        /**
         * Create targeted search for file based library.
         */
        public TargetedIroaSearch(ClusterFinderProject currentProject, AssayMethod activeAssay,
                                  File libraryFile) {
                // Targets come from the library file; parameters are read right away by
                // initialize.
                super(currentProject, activeAssay, SearchResultSource.FILE, libraryFile, null,
                        null, 0.0d, false, false);
                initialize();
        }

        /**
         * Create targeted search for compound library.
         */
        public TargetedIroaSearch(ClusterFinderProject currentProject, AssayMethod activeAssay,
                                  CompoundLibrary sourceLibrary) {
                // Targets come from the compound library; no library file is given.
                super(currentProject, activeAssay, SearchResultSource.DATABASE, null, sourceLibrary,
                        null, 0.0d, false, false);
                initialize();
        }

        /**
         * Create targeted search based on the untargeted search results.
         *
         * @param isIncludeOrphans - creates additional targeted search bins for orphans that were found
         * using separate target search with the same search parameters for the active assay
         * @param approvedOrphansOnly - include only approved orphans
         */
        public TargetedIroaSearch(ClusterFinderProject currentProject,
                                  AssayMethod activeAssay,
                                  IROABinExportCategory category, double scoreCutoff, boolean isIncludeOrphans,
                                  boolean approvedOrphansOnly) {
                // Targets come from earlier untargeted results, filtered by category and score
                // cutoff; the orphan flags go to the superclass.
                super(currentProject, activeAssay, SearchResultSource.UNTARGETED_SEARCH_RESULTS,
                        null, null, category, scoreCutoff, isIncludeOrphans, approvedOrphansOnly);
                initialize();
        }

        /**
         * Initialize the process
         */
        private void initialize(){
                // TreeMap with no comparator, so DataFile keys are ordered by their natural
                // ordering and a second result for the same file replaces the first.
                fileResults = new TreeMap<>();
                // Needs currentProject and activeAssay set by the superclass constructor, since
                // all three parameter sets are looked up for that assay.
                loadParameters();
                statusMessage = "Running targeted IROA analysis for  " + activeAssay.getMethodName();
                // Filled by mergeLogs as file tasks report and read by writeTargetedSearchLog.
                logEntries = new HashMap<>();
        }

        protected void loadParameters(){
                // Targeted IROA settings for the active assay; the same set is later handed to
                // every per-file task.
                parameterSet = currentProject.getAssayPreferences(activeAssay).
                        getParametersMap().get(SettingsClassMap.TARGETED_IROA);

                // Both are fixed here, so runCompoundIdentification always submits a task and
                // always passes the full bin list.
                unidentifiedOnly = false;
                identifyCompounds = true;

                /** parameters from the parameter set */
                /** label incorporation */
                labelPercentControl = ((DoubleParameter) parameterSet.
                        getParameter("% [13C] incorporation in control")).getDoubleValue();

                // Both label percentages are inherited fields that pattern calculation uses later
                // in run.
                labelPercentSample = ((DoubleParameter) parameterSet.
                        getParameter("% [13C] incorporation in sample")).getDoubleValue();
                // Set only after both percentages were read without an exception.
                labelsConfigured = true;

                includePeakReintegration = ((BooleanParameter) parameterSet.
                        getParameter("Include peak reintegration step")).getBooleanValue();

                useRtWindowOnly = ((BooleanParameter) parameterSet.
                        getParameter("Use only RT window from preferences")).getBooleanValue();

                /** compound ID parameters */
                ParameterSet idParametersSet = currentProject.getAssayPreferences(activeAssay).
                        getParametersMap().get(SettingsClassMap.COMPOUND_ID);

                // The four tolerance and flag values below come from the compound-ID settings and
                // are stored only on this object.
                mzTolerancePpm = ((DoubleParameter) idParametersSet.getParameter("M/Z tolerance for library/database search, ppm")).
                        getDoubleValue();

                rtTolerance = ((DoubleParameter) idParametersSet.getParameter("RT tolerance for library search, min")).
                        getDoubleValue();

                useSelectedCustomLibraries = ((BooleanParameter) idParametersSet.getParameter("Use selected custom libraries for compound identification")).
                        getBooleanValue();

                searchCompoundDatabase = ((BooleanParameter) idParametersSet.getParameter("Search compound database (accurate mass + #C)")).
                        getBooleanValue();

                generateFormulas = ((BooleanParameter) idParametersSet.getParameter("Generate formulas for unidentified compounds")).
                        getBooleanValue();
                formulaMzTolerance = ((DoubleParameter) idParametersSet.getParameter("M/Z tolerance for formula generator, ppm")).
                        getDoubleValue();

                // With includeOrphans false this starts true, so the finish check passes without
                // an orphan task.
                orphanSearchComplete = !includeOrphans;

                /** normalization parameters */
                ParameterSet normalizationParameters = currentProject.getAssayPreferences(activeAssay).
                        getParametersMap().get(SettingsClassMap.NORMALIZATION);

                // Suppression correction type decides in createBins whether correction or
                // sample-to-sample normalization is applied.
                this.suppressionCorrectionType = (SuppressionCorrectionType) normalizationParameters
                        .getParameter("Suppression correction type").getValue();
                this.normalizationType = (SampleToSampleNormalizationType) normalizationParameters
                        .getParameter("Sample-to-sample normalization type").getValue();
        }

        @Override
        public void run() {
                // Set before any check, so the early warning returns below leave the task in
                // PROCESSING.
                setState(TaskState.PROCESSING);
                // Each enabled sample may give several files for the assay; flatMap flattens them,
                // so 3 samples with 2 files each give 6 files.
                Collection<DataFile> files = currentProject.getExperimentDesign().getSamples().stream()
                        .filter(ExperimentalSample::isEnabled).flatMap(sample -> sample.getDataFilesForMethod(activeAssay)
                                .stream()).collect(Collectors.toList());

                // With no files the queue is cleared and the user is warned; no child task is
                // created.
                if(files.isEmpty()){
                        MainWindow.getInstance().getTaskQueue().clear();
                        MainWindow.hideLog();

                        MessageDialogs.showWarning("No data available for the search!" + "\n" +
                                "(Check if samples are enabled in experiment design manager)",
                                ClusterFinderCore.getMainWindow());

                        return;
                }

                progressMax = 100;
                progressValue = 0;

                statusMessage = "Creating targets for the search";

                /** first check if no current experiment IS-only data is present to correct the data */
                if(suppressionCorrectionType.
                        equals(SuppressionCorrectionType.CURRENT_EXPERIMENT_IS_ONLY)) {
                        // The IS-only correction needs IS-only bins already stored for this assay;
                        // a missing or empty entry stops processing here.
                        Collection<IROAFeatureBin> isFeatures =
                                currentProject.getIsOnlyResultsMap().get(activeAssay);

                        if(isFeatures == null || isFeatures.isEmpty()){
                                errorMessage = "Data normalization is set to" + "\n" +
                                        SuppressionCorrectionType.CURRENT_EXPERIMENT_IS_ONLY.getName() + "\n" +
                                        "but IS-only data are not available for " +
                                        activeAssay.getMethodName() + " assay" + "\n" +
                                        "Data processing is terminated";

                                setState(TaskState.ERROR);
                                return;
                        }
                }

                try{
                        // prepareFeatures fills the inherited features collection from the chosen
                        // source; any exception becomes the task's error message.
                        prepareFeatures();
                }catch(Exception e){
                        e.printStackTrace();

                        errorMessage = "Failed to create the library for targeted search from provided source"
                                + "\n" + e.getMessage();

                        setState(TaskState.ERROR);
                        return;
                }

                // Every target from a file library needs a stored correction value; an empty
                // feature list passes this check and is caught by the next one.
                if(targetSource.equals(SearchResultSource.FILE) && !hasNormalizationCoefficients()){
                        errorMessage = "Library \"" + libraryFile.getName() + "\" doesn't include normalization coefficients!";
                        setState(TaskState.ERROR);
                        return;
                }

                // Targets can be filtered down to nothing, for example when polarity does not
                // match, so the user is warned and the queue cleared.
                if(features == null || features.isEmpty()){
                        MainWindow.getInstance().getTaskQueue().clear();
                        MainWindow.hideLog();

                        MessageDialogs.showWarning("No valid search targets created from the provided source" + "\n" +
                                        "(Possible polarity mismatch between active assay and source library?)",
                                ClusterFinderCore.getMainWindow());

                        return;
                }

                try {
                        // IROA patterns must exist before the features are given to the per-file
                        // tasks.
                        calculatePatterns();
                } catch (Exception e) {
                        e.printStackTrace();
                        errorMessage = "Failed to calculate IROA patterns" + "\n" + e.getMessage();
                        setState(TaskState.ERROR);
                        return;
                }

                /** copy custom library file to the project library directory */
                if(targetSource.equals(SearchResultSource.FILE)){
                        // Runs only after the targets were read from the file without error.
                        copyLibraryToProjectDirectory();
                }

                if(includeOrphans){
                        // Submitted before the file tasks so both run side by side; its completion
                        // is tracked by orphanSearchComplete.
                        startOrphanSearch();
                }

                // From here progress counts finished file tasks: each one adds 1, and bins are
                // built when the count reaches the number of files.
                progressMax = files.size();
                progressValue = 0;
                statusMessage = "Running targeted IROA analysis for " + activeAssay.getMethodName();

                if(features.isEmpty() && orphanSearchComplete){
                        setState(TaskState.FINISHED);
                        return;
                }

                // Created before any child is submitted, since statusChanged puts each file's logs
                // into it.
                searchLogs = new TreeMap<>();

                /** create a task and submit for each data file */
                for (DataFile file : files) {
                        // Stops submitting on cancel; tasks already submitted keep running, and
                        // their results are ignored in statusChanged.
                        if(isCancelled())
                                return;

                        // Every file task gets the same parameter set and the same features
                        // collection.
                        IroaTargetedSearch task = new IroaTargetedSearch(file, parameterSet, features);
                        // Registering as listener is what routes each child's FINISHED event and
                        // results back to statusChanged.
                        task.addListener(this);

                        MainWindow.getInstance().submit(task);
                }
        }

        /**
         * Create orphan search task
         */
        protected void startOrphanSearch(){
                // Cleared so the finish check waits for the orphan task's FINISHED event.
                orphanSearchComplete = false;

                // The orphan search reads its settings from the same project and assay; only
                // approved orphans are used when that flag is set.
                TargetedOrphanSearch task = new TargetedOrphanSearch(currentProject, activeAssay,
                        includeApprovedOrphansOnly);

                task.addListener(this);

                MainWindow.getInstance().submit(task);
        }

        /**
         * If library was located outside of the project directory - make a copy
         */
        protected void copyLibraryToProjectDirectory(){
                // Target path: the project library directory plus the library file's own name.
                File libraryFileInProject = Paths.get(currentProject.getLibraryDirectory().
                                getAbsolutePath(), libraryFile.getName()).toFile();

                // Copies only when the file lies outside the project library directory and no file
                // of that name is there yet, so an existing copy is never overwritten.
                if(!currentProject.getLibraryDirectory().equals(libraryFile.getParentFile())){
                        if(!libraryFileInProject.exists()){
                                try {
                                        FileUtils.copyFileToDirectory(libraryFile, currentProject.getLibraryDirectory());
                                } catch (IOException e) {
                                        // A failed copy is only printed; the search goes on using
                                        // the original file.
                                        e.printStackTrace();
                                }
                        }
                }
        }

        /**
         * Check if library/database of features has stored normalization coefficients
         */
        private boolean hasNormalizationCoefficients(){
                // A target lacks coefficients when its minimally suppressed value is 0 or less, or
                // its value source is NONE; a value of 0.0 counts as missing whatever the source.
                Collection<IROALibraryFeature> withoutNormalization = features.stream().filter(feature ->
                        feature.getMinimallySuppressedValue() <= 0.0d ||
                                feature.getSuppressionCorrectionValueSource().
                                        equals(SuppressionCorrectionValueSource.NONE))
                        .collect(Collectors.toList());

                // True only when no target lacks coefficients, which includes an empty target
                // list.
                return withoutNormalization.isEmpty();
        }

        /**
         * Builds a new task from the same source and constructor arguments; the new instance reads
         * its parameters again when constructed.
         */
        public Task createRerunSearch() {
                if(targetSource.equals(SearchResultSource.FILE))
                        return new TargetedIroaSearch(currentProject, activeAssay, libraryFile);

                if(targetSource.equals(SearchResultSource.DATABASE))
                        return new TargetedIroaSearch(currentProject, activeAssay, library);

                if(targetSource.equals(SearchResultSource.UNTARGETED_SEARCH_RESULTS))
                        return new TargetedIroaSearch(currentProject, activeAssay,
                                binExportCategory, qcScoreCutoff, includeOrphans, includeApprovedOrphansOnly);

                // Reached for any other source value.
                return null;
        }

        @Override
        public void statusChanged(TaskStatusEvent evt) {
                // A cancelled or failed child resets the task panel. Results already collected
                // stay in place; a failed child also moves this task to ERROR.
                if (evt.getState() == TaskState.CANCELED) {
                        // This task's state is not changed by a cancelled child.
                        MainWindow.getInstance().resetTaskPanel();
                        return;
                }

                if (evt.getState() == TaskState.ERROR) {
                        // The child's own error message is shown before this task moves to ERROR.
                        MessageDialogs.showError((evt).getTask().getErrorMessage());
                        setState(TaskState.ERROR);
                        MainWindow.getInstance().resetTaskPanel();
                        return;
                }

                if (evt.getState() == TaskState.FINISHED) {
                        // Once this task is cancelled, results from children that still finish are
                        // dropped.
                        if(isCancelled())
                                return;

                        ((BaseTask) evt.getTask()).removeListener(this);

                        /** individual search task */

                        if(evt.getTask().getClass().equals(IroaTargetedSearch.class)){
                                // Per-file task: results, feature messages and search logs are
                                // stored under its data file.
                                final IroaTargetedSearch task = (IroaTargetedSearch) evt.getTask();

                                // The result map goes in as returned; a null or empty map is
                                // skipped later by createBins.
                                fileResults.put(task.getDataFile(), task.getResults());
                                mergeLogs(task.getFeatureErrors(), task.getDataFile());
                                searchLogs.put(task.getDataFile(), task.getSearchLogs());
                                // Counts toward the total checked below.
                                progressValue++;
                        }

                        // TargetedIroaSearch2 results are merged the same way as
                        // IroaTargetedSearch results. Both kinds count toward the per-file total.
                        if(evt.getTask().getClass().equals(TargetedIroaSearch2.class)){
                                // Same storage as above, read through this task's own getters.
                                final TargetedIroaSearch2 task = (TargetedIroaSearch2) evt.getTask();

                                fileResults.put(task.getDataFile(), task.getFoundFeatures());
                                mergeLogs(task.getFeatureMessages(), task.getDataFile());
                                searchLogs.put(task.getDataFile(), task.getSearchLogs());
                                progressValue++;
                        }

                        // Reached for every FINISHED event. createBins resets progress to 70 of
                        // 100 and identification moves it to 85, so later orphan or identification
                        // events do not pass this check again.
                        if(progressValue == progressMax) {
                                /** when all files are finished -
                                 * combine search results together and create bins */
                                createBins();
                                // Written right after bins exist, since the log lists targets that
                                // match no bin.
                                writeTargetedSearchLog();

                                // Set before identification starts so the check below can pass
                                // when identification is disabled.
                                binsReady = true;

                                /** if required, start compound identification task */
                                runCompoundIdentification();

                                // When identification was submitted, its flag is still false here
                                // and FINISHED comes from its own event.
                                if(binsReady && orphanSearchComplete && identificationComplete){
                                        setState(TaskState.FINISHED);
                                }
                        }

                        /** targeted orphan search was completed */
                        if(evt.getTask().getClass().equals(TargetedOrphanSearch.class)){
                                // Orphan results are kept in orphanBins; the same three-flag check
                                // follows.
                                final TargetedOrphanSearch task = (TargetedOrphanSearch) evt.getTask();
                                // Stored as returned by the task and exposed through
                                // getOrphanBins.
                                orphanBins = task.getBins();
                                orphanSearchComplete = true;

                                if(binsReady && orphanSearchComplete && identificationComplete){
                                        setState(TaskState.FINISHED);
                                }
                        }

                        /** compound identification was completed */
                        if(evt.getTask().getClass().equals(CompoundIdentificationTask.class)) {
                                // Only the flag is set; this object keeps no result from the
                                // identification task.
                                identificationComplete = true;

                                if(binsReady && orphanSearchComplete && identificationComplete){
                                        setState(TaskState.FINISHED);
                                }
                        }
                }
        }

        public Collection<IROAFeatureBin> getOrphanBins() {
                return orphanBins;
        }

        /**
         * Create bins after all files are analyzed.
         */
        protected void createBins() {
                // Cancelling before this point leaves bins null.
                if(isCancelled())
                        return;

                progressMax = 100;
                progressValue = 70;

                statusMessage = "Creating bins ...";

                // Local map keyed by library target; it shadows the bins field until the sorted
                // list is stored.
                Map<IROALibraryFeature, IROAFeatureBin> bins = new HashMap<>();

                for(Map<IROALibraryFeature, IROAFeature> localResults :
                        fileResults.values()) {

                        // A file with no results adds nothing and opens no bin.
                        if(localResults == null || localResults.isEmpty())
                                continue;

                        for (Map.Entry<IROALibraryFeature, IROAFeature> entry :
                                localResults.entrySet()) {

                                IROALibraryFeature target = entry.getKey();

                                // The first file with a hit for a target creates the bin, carrying
                                // the target's unique id and correction value; hits from later
                                // files are added by identity.
                                if (!bins.containsKey(target)) {
                                        IROAFeatureBin newBin = new IROAFeatureBin(entry.getValue());

                                        newBin.setPrimaryIdentity(entry.getValue().getPrimaryIdentity());
                                        newBin.setBinIdentifier(target.getUniqueId());
                                        newBin.setMinimallySuppressedValue(target.getMinimallySuppressedValue(),
                                                target.getSuppressionCorrectionValueSource());

                                        bins.put(entry.getKey(), newBin);
                                } else {
                                        bins.get(entry.getKey()).addFeatureBasedOnIdentity(entry.getValue());
                                }
                        }
                }
                
                /** collect the bins and sort them by RT */
                this.bins = new ArrayList<>();

                // Field bins gets the merged bins sorted by retention time through the comparator.
                this.bins.addAll(bins.values().stream().sorted(new IROAFeatureBinComparator(SortProperty.RT))
                        .collect(Collectors.toList()));

                /** creating composite tandem MS spectra for the bins */
                for(IROAFeatureBin bin : this.bins){
                        // Gathers the tandem spectra of every feature in the bin across all files.
                        List aligned = bin.getFeatures().stream().
                                map(IROAFeature::getObservedSpectrum).flatMap(massSpectrum -> massSpectrum.
                                        getTandemSpectra().stream()).collect(Collectors.toList());

                        // A bin whose features have no tandem spectra gets no composite spectrum.
                        if(aligned.isEmpty())
                                continue;

                        bin.setCompositeTandemMs(new CompositeTandemMs(aligned));
                }

                // Least-suppressed and IS-only modes use the suppression-correcting normalizer;
                // any other type falls back to sample-to-sample normalization unless that is NONE.
                if(suppressionCorrectionType.equals(SuppressionCorrectionType.LEAST_SUPPRESSED) ||
                        suppressionCorrectionType.equals(SuppressionCorrectionType.CURRENT_EXPERIMENT_IS_ONLY)) {

                        BinNormalizer.normalize(this.bins, suppressionCorrectionType, normalizationType);
                } else {
                        /** use sample-to-sample normalization instead of correction */
                        if(!normalizationType.equals(SampleToSampleNormalizationType.NONE))
                                BinNormalizer.normalizeSampleToSample(this.bins, normalizationType);
                }

                /** after all done */
                BinNormalizer.finalizeBins(this.bins);
        }

        /**
         * Run compound identification task
         */
        protected void runCompoundIdentification(){
                // When compound identification is disabled, identification is marked complete
                // without submitting a task, so only the orphan search can delay FINISHED.
                if(!identifyCompounds){
                        identificationComplete = true;
                        return;
                }

                // Defaults to every bin built by createBins.
                Collection<IROAFeatureBin> targetBins = bins;

                /** only bins with unknown identity */
                if(identifyCompounds && unidentifiedOnly){
                        // Keeps bins whose primary identity source is UNKNOWN; not reached with
                        // the values set in loadParameters.
                        targetBins = bins.stream().filter(bin ->
                                        bin.getPrimaryIdentity().getIdSource().equals(CompoundIdSource.UNKNOWN))
                                .collect(Collectors.toList());
                }

                progressMax = 100;
                progressValue = 85;

                statusMessage = "Running compound identification ...";

                // Listening here brings its FINISHED event back, which sets
                // identificationComplete.
                CompoundIdentificationTask task = new CompoundIdentificationTask(currentProject, activeAssay, targetBins);
                task.addListener(this);

                MainWindow.getInstance().submit(task);
        }

        /**
         * Merge warnings and errors for a complete search task
         */
        protected void mergeLogs(Map<IROALibraryFeature, Collection<String>> warnings, DataFile dataFile){
                /** start merging of the log for each file */
                for(Map.Entry<IROALibraryFeature, Collection<String>> localLog :
                        warnings.entrySet()){

                        // The first warning for a target creates its file map, a TreeMap ordered
                        // like fileResults, with an empty list for this file.
                        if(!logEntries.containsKey(localLog.getKey())){
                                Map<DataFile, Collection<String>> fileAndWarnings = new TreeMap<>();
                                fileAndWarnings.put(dataFile, new ArrayList<>());
                                logEntries.put(localLog.getKey(), fileAndWarnings);
                        }

                        /** first check if no assignment for file exist */
                        try {
                                // A target already logged from other files gets a new list for
                                // this file; exceptions here are swallowed, so the merge goes on.
                                if (!logEntries.get(localLog.getKey()).containsKey(dataFile))
                                        logEntries.get(localLog.getKey()).put(dataFile, new ArrayList<>());
                        }catch(Exception e){
                        }

                        try {
                                // Messages are appended, so feature A with ["x"] from file1 and
                                // ["y"] from file2 ends as A→{file1:[x], file2:[y]}.
                                logEntries.get(localLog.getKey()).get(dataFile).addAll(localLog.getValue());
                        }catch(Exception e){
                        }
                }
        }

        /**
         * Write the search log after the search is complete
         */
        protected void writeTargetedSearchLog(){
                // Identity of every search target, one entry per target.
                List<MsFeatureIdentity> uniqueIds = features.stream().map(IROALibraryFeature::getIdentity)
                        .collect(Collectors.toList());

                // Primary identity of each bin, taken from the first feature found for that
                // target.
                List<MsFeatureIdentity> foundFeatures = bins.stream().map(IROAFeatureBin::getPrimaryIdentity)
                        .collect(Collectors.toList());

                // Targets whose identity equals no bin's primary identity, compared with equals
                // through contains.
                List<MsFeatureIdentity> notfound = uniqueIds.stream().filter(uid -> !foundFeatures.contains(uid))
                        .collect(Collectors.toList());

                List<String> lines = new ArrayList<>();

                // The not-found section is written only when at least one target is missing.
                if(!notfound.isEmpty()){
                        lines.add("\nBins not found by targeted search in any of the files:\n*****************************************************\n");

                        for(MsFeatureIdentity identity : notfound){
                                // Each missing target shows its identity and expected retention in
                                // the configured RT format.
                                lines.add(identity.toString() +
                                        " @ " + ClusterFinderConfiguration.getRtFormat().
                                        format(identity.getExpectedRetention()));
                        }

                        lines.add("\n*****************************************************\n\n");
                }

                // One block per target with messages: its unique id and text, then each file name
                // followed by that file's messages.
                for (Map.Entry<IROALibraryFeature, Map<DataFile, Collection<String>>> entry :
                        logEntries.entrySet()) {

                        lines.add("\n*****************************************************\n");

                        final IROALibraryFeature feature = entry.getKey();
                        lines.add(feature.getUniqueId() + " - " + feature.toString());

                        for(Map.Entry<DataFile, Collection<String>> logEntry : entry.getValue().entrySet()){
                                lines.add(logEntry.getKey().getFileName());
                                lines.addAll(logEntry.getValue());
                        }
                }

                // Timestamp makes the file name differ between runs.
                String fileTimeString = ClusterFinderConfiguration.getFileTimeStampFormat().format(new Date());

                // Assay name comes from the project's active assay, not the field this search
                // used; the local variable shadows the field.
                AssayMethod activeAssay = currentProject.getActiveAssay();
                String activeAssayName = activeAssay.getMethodName();

                // Name pattern: project name, assay name, TARGETED-SEARCH-LOG and the timestamp,
                // with a .txt suffix.
                String errorLogFileName = currentProject.getProjectName() + "-" +
                        activeAssayName + "-TARGETED-SEARCH-LOG-" + fileTimeString + ".txt";

                try {
                        // Written into a Results folder under the project directory; a file of the
                        // same name is truncated. A missing Results folder gives an IOException,
                        // which is printed, and no log is written.
                        Files.write(Paths.get(currentProject.getProjectDirectory().getAbsolutePath(),
                                "Results", errorLogFileName), lines, StandardCharsets.UTF_8,
                                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                } catch (IOException ex) {
                        ex.printStackTrace();
                }
        }

        /** getters */
        public AssayMethod getActiveAssay() {
                return activeAssay;
        }

        public Collection<IROAFeatureBin> getBins() {
                // Null until createBins has run.
                return bins;
        }

        public boolean isLabelsConfigured() {
                // True once loadParameters has read both label percentages.
                return labelsConfigured;
        }

        public boolean isIncludeOrphans() {
                return includeOrphans;
        }

        public boolean isIncludePeakReintegration() {
                return includePeakReintegration;
        }

        public Map<DataFile, Collection<SearchLogObject>> getSearchLogs() {
                // Null until run reaches the point where file tasks are submitted.
                return searchLogs;
        }
}
