package com.solleren.clusterfinder.reintegration;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompositeTandemMs;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.IROALibraryFeature;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.compare.IROAFeatureBinComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.C13LabelType;
import com.solleren.clusterfinder.data.enums.CompoundIdSource;
import com.solleren.clusterfinder.data.enums.IROABinExportCategory;
import com.solleren.clusterfinder.data.enums.SampleToSampleNormalizationType;
import com.solleren.clusterfinder.data.enums.SuppressionCorrectionType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.cf.binner.dialogs.SearchResultSource;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.TaskError;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.BooleanParameter;
import com.solleren.clusterfinder.main.config.parameters.DoubleParameter;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.identification.CompoundIdentificationTask;
import com.solleren.clusterfinder.iroa.IroaLibraryLoader;
import com.solleren.clusterfinder.targeted.TargetedLibrarySearch2;
import com.solleren.clusterfinder.iroa.targeted.IroaTargetedSearch;
import com.solleren.clusterfinder.utils.BinNormalizer;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Manages the targeted IROA search.
 */
public class TargetedIroaSearch extends IroaLibraryLoader {

    private Collection<IROAFeatureBin> featureBins;
    private Collection<IROAFeatureBin> libraryBins;

    private double mzTolerance;
    private double rtTolerance;
    private boolean libraryTolerancesSet;

    private boolean searchCompoundDatabase;
    private boolean generateFormulas;
    private double formulaMzTolerance;
    private boolean restrictToUnknown;

    private ParameterSet targetedParameters;
    private boolean identificationEnabled;

    private Map<DataFile, Map<IROALibraryFeature, IROAFeature>> fileResults;
    private boolean labelsConfigured;
    private Collection<DataFile> dataFiles;
    private Map<IROALibraryFeature, Map<DataFile, Collection<String>>> resultLogs;
    private Collection<String> logLines;
    private Collection<CompoundLibrary> compoundLibraries;
    private Collection<LibraryMsFeature> libraryTargets;
    private Map<LibraryMsFeature, Map<ChemicalModification, Collection<IROAFeature>>> adductMatches;

    private int completedSearchCount;
    private int completedFileTasks;

    private boolean binsCreated = false;
    private boolean logWritten = false;
    private boolean identificationFinished = false;

    /**
     * Targeted search constructor. Reads the targets from a file.
     */
    public TargetedIroaSearch(ClusterFinderProject project, AssayMethod method, File libraryFile, Collection<CompoundLibrary> libraries) {
        super(project, method, SearchResultSource.FILE, libraryFile, null, null, 0, false, false);
        setupLibraries(libraries);
    }

    /**
     * Targeted search constructor. Takes the targets from a compound library.
     */
    public TargetedIroaSearch(ClusterFinderProject project, AssayMethod method, CompoundLibrary selectedLibrary, Collection<CompoundLibrary> libraries) {
        super(project, method, SearchResultSource.DATABASE, null, selectedLibrary, null, 0, false, false);
        setupLibraries(libraries);
    }

    /**
     * Targeted search constructor. Takes the targets from untargeted search results.
     */
    public TargetedIroaSearch(ClusterFinderProject project, AssayMethod method, IROABinExportCategory targetedList, double binCutoff, boolean includeOrphans, boolean approvedOnly, Collection<CompoundLibrary> allLibraries) {
        super(project, method, SearchResultSource.UNTARGETED_SEARCH_RESULTS, null, null, targetedList, binCutoff, includeOrphans, approvedOnly);
        setupLibraries(allLibraries);
    }

    /**
     * Initializes the search parameters
     * @param allLibraries libraries whose current versions are searched
     */
    private void setupLibraries(Collection<CompoundLibrary> allLibraries) {
        statusText = "Running targeted IROA analysis for  "+ activeAssay.getMethodName();
        loadParameters();

        // Libraries are looked up again by id so that the current loaded versions are searched.
        // Ids that no longer resolve are dropped.
        compoundLibraries = new TreeSet<>();
        for (CompoundLibrary cl : allLibraries){
            CompoundLibrary lib = ClusterFinderCore.findCompoundLibrary(cl.getLibraryId());
            if (lib != null)
                compoundLibraries.add(lib);
        }

        resultLogs = new HashMap<>();
        logLines = new ArrayList<>();
        // The per-file result maps are TreeMaps, so DataFile must be comparable.
        fileResults = new TreeMap<>();
    }

    /**
     * Fetches parameters
     */
    private void loadParameters(){
        //Load configuration parameters
        targetedParameters = currentProject.getAssayPreferences(activeAssay).getParametersMap().get(SettingsClassMap.TARGETED_IROA);

        // These two flags are fixed here, so identification always runs on every bin unless this
        // code is changed.
        restrictToUnknown = false;
        identificationEnabled = true;
        labelPercentControl = ((DoubleParameter)targetedParameters.getParameter("% [13C] incorporation in control")).getDoubleValue();
        labelPercentSample = ((DoubleParameter)targetedParameters.getParameter("% [13C] incorporation in sample")).getDoubleValue();
        labelsConfigured = true;

        ParameterSet compoundIDParameters = currentProject.getAssayPreferences(activeAssay).getParametersMap().get(SettingsClassMap.COMPOUND_ID);
        mzTolerance = ((DoubleParameter)compoundIDParameters.getParameter("M/Z tolerance for library/database search, ppm")).getDoubleValue();
        rtTolerance = ((DoubleParameter)compoundIDParameters.getParameter("RT tolerance for library search, min")).getDoubleValue();
        libraryTolerancesSet = true;

        searchCompoundDatabase = ((BooleanParameter)compoundIDParameters.getParameter("Search compound database (accurate mass + #C)")).getBooleanValue();
        generateFormulas = ((BooleanParameter)compoundIDParameters.getParameter("Generate formulas for unidentified compounds")).getBooleanValue();
        formulaMzTolerance = ((DoubleParameter)compoundIDParameters.getParameter("M/Z tolerance for formula generator, ppm")).getDoubleValue();
    }

    @Override
    public void run() {
        setState(TaskState.PROCESSING);
        //Fetch all files
        dataFiles = currentProject.getExperimentDesign().getSamples().stream()
                .filter(s -> s.isEnabled())
                .flatMap(s -> s.getDataFilesForMethod(activeAssay).stream())
                .collect(Collectors.toList());

        // With no enabled samples the entire task queue is cleared and the method returns without
        // setting a final state.
        if (dataFiles.isEmpty()){
            MainWindow.getTaskManager().getTaskQueue().clear();
            MainWindow.updateTaskView();
            MessageDialogs.showMessage("No data available for the search!\n(Check if samples are enabled in experiment design manager)", ClusterFinderCore.getMainWindow());
            return;
        }

        try{
            prepareFeatures();
        }
        catch (Exception error){
            setState(TaskState.ERROR);
            taskError = new TaskError("Targeted search failed!", error, null);
            return;
        }

        collectLibraryTargets();

        calculatePatterns();

        //Start searching
        progressMax = dataFiles.size();
        progressValue = 0;
        statusText = "Running batch targeted processing of " + progressMax + " data files";

        // With an empty target list no child tasks are created and the task finishes at once.
        if (features.isEmpty()){
            setState(TaskState.FINISHED);
            MessageDialogs.showMessage("Target list is empty!", ClusterFinderCore.getMainWindow());
            return;
        }

        completedSearchCount = 0;
        completedFileTasks = 0;
        //Fire library and targeted search jobs
        for (DataFile file : dataFiles) {
            //Stop if the task was canceled
            if (isCancelled())
                return;
            
            //Load the library search task
            TargetedLibrarySearch2 targetedLabelSearch = new TargetedLibrarySearch2(
                    file,
                  targetedParameters,
                  mzTolerance,
                  rtTolerance,
                  libraryTargets,
                  C13LabelType.NATURAL);

            targetedLabelSearch.addTaskListener(this);
            MainWindow.getTaskManager().addTask(targetedLabelSearch);
            
            //Load and run the IROA aware search task
            IroaTargetedSearch targetedSearch = new IroaTargetedSearch(file, targetedParameters, features);
            targetedSearch.addTaskListener(this);
            MainWindow.getTaskManager().addTask(targetedSearch);
        }
    }

    private void collectLibraryTargets(){
        statusText = "Collecting undetected library entries()";
        //Collect library entries that are not matched by any target
        libraryTargets = compoundLibraries.stream()
                .flatMap(lib -> lib.getFeatures().stream())
                .filter(lf -> !hasDetectedMatch(lf))
                //Only accept targets with proper retention time
                .filter(lf -> lf.getRt() > 0)
                // Search copies under the entry's id, so the cut below leaves the loaded library intact
                .map(lf -> { LibraryMsFeature target = new LibraryMsFeature(lf); target.setUniqueId(lf.getUniqueId()); return target; })
                .collect(Collectors.toList());

        statusText = "Creating library targets for the search ... ";
        progressMax = libraryTargets.size();
        progressValue = 0;

        statusText = "Calculating labeled isotopic patterns";
        adductMatches = new HashMap<>();

        // Entries whose polarity differs from the assay, or whose RT is zero, get no adduct map
        // and so never become library bins.
        for (LibraryMsFeature lf : libraryTargets){
            //Only entries of the assay polarity with a retention time are used
            if (!lf.getPolarity().equals(activeAssay.getPolarity()) || lf.getRt() == 0) continue;

            Map<ChemicalModification, Collection<IROAFeature>> matchedAdducts = new TreeMap<>();

            //Reduce the spectrum of every adduct of the target entry
            for (ChemicalModification adduct : lf.getSpectrum().getAdducts()){
                matchedAdducts.put(adduct, new HashSet<>());
                // The unique part of the adduct spectrum is cut down to its three strongest peaks,
                // and this shortened spectrum replaces the stored one on the search copy of the entry.
                MsPoint[] uniquePart = lf.getSpectrum().getMsForAdduct(adduct, true);
                uniquePart = SpectrumUtils.keepTopPeaks(uniquePart, 3);
                lf.getSpectrum().replaceSpectrumForAdduct(adduct, uniquePart);
            }
            adductMatches.put(lf, matchedAdducts);


            progressValue++;
        }
    }

    /**
     * Checks whether any adduct of the library entry matches one of the targets
     *
     * @param libFeature    Library entry to process
     * @return              True if a target matches the entry by RT and m/z, false otherwise
     */
    private boolean hasDetectedMatch(LibraryMsFeature libFeature){
        // The RT window is the library RT plus or minus the compound-ID RT tolerance. For example,
        // 5.0 min with 0.2 min gives 4.8 to 5.2 min.
        Range rtRange = new Range(libFeature.getRt() - rtTolerance, libFeature.getRt() + rtTolerance);
        for (ChemicalModification adduct : libFeature.getSpectrum().getAdducts()){
            MsPoint[] peaks = libFeature.getSpectrum().getMsForAdduct(adduct);
            // Only the first peak of each adduct spectrum sets the m/z window. For example, 10 ppm
            // around m/z 200.0 gives about 199.998 to 200.002.
            Range mzRange = SpectrumUtils.ppmRange(peaks[0].getMz(), mzTolerance);

            // A target counts as a match only when its RT and its monoisotopic m/z both fall
            // inside the windows.
            IROALibraryFeature targetFeature = features.stream()
                .filter(iroaLibFeature -> rtRange.contains(iroaLibFeature.getRt()))
                .filter(iroaLibFeature -> mzRange.contains(iroaLibFeature.getMonoisotopicMz()))
                .findFirst().orElse(null);

            if (targetFeature != null)
                return true;
        }

        return false;
    }

    @Override
    public Task createCopy() {
        // A copy is built from the same target source and settings. An unknown source gives null.
        if (targetSource.equals(SearchResultSource.FILE))
            return new TargetedIroaSearch(currentProject, activeAssay, libraryFile, compoundLibraries);
        else if (targetSource.equals(SearchResultSource.DATABASE))
            return new TargetedIroaSearch(currentProject, activeAssay, library, compoundLibraries);
        else if (targetSource.equals(SearchResultSource.UNTARGETED_SEARCH_RESULTS))
            return new TargetedIroaSearch(currentProject, activeAssay, binExportCategory, qcScoreCutoff, includeOrphans, includeApprovedOrphansOnly, compoundLibraries);

        return null;
    }

    @Override
    public void statusChanged(TaskStatusEvent e) {
        // A canceled child cancels every queued task, this one included; no bins or logs are
        // written afterwards.
        if (e.getState() == TaskState.CANCELED) {
            //Return if user has canceled the task
            MainWindow.getTaskManager().cancelAllTasks();
            return;
        }

        if (e.getState() == TaskState.ERROR) {
            //Return if the task has failed
            MessageDialogs.showTaskError(e.getTask().getTaskError());
            MainWindow.getTaskManager().cancelAllTasks();
            return;
        }

        if (e.getState() == TaskState.FINISHED){
            //Ignore results once the task was canceled
            if (isCancelled())
                return;

            //Stop listening to the finished task
            ((BaseTask)e.getTask()).removeTaskListener(this);

            if (e.getTask().getClass().equals(IroaTargetedSearch.class)){

                //Store the results of this file
                IroaTargetedSearch search = (IroaTargetedSearch)e.getTask();
                fileResults.put(search.getDataFile(), search.getResults());
                addFileResults(search.getFeatureErrors(), search.getDataFile());

                //Advance the counter
                completedSearchCount++;
            }

            if (e.getTask().getClass().equals(TargetedLibrarySearch2.class)){
                mergeLabelSearchResult((TargetedLibrarySearch2) e.getTask());

                //Advance the counter
                completedFileTasks++;
            }

            //Create file bins when all search tasks are completed
            if (completedSearchCount == dataFiles.size() && !binsCreated){

                //Create bins
                createFileBins();
                // The targeted search log is written after the identification task is queued but
                // does not wait for it to complete.
                startIdentification();
                writeTargetedSearchLog();

                binsCreated = true;

                //If all tasks are finished and bins are stored, quit
                if (logWritten && identificationFinished){
                    setState(TaskState.FINISHED);
                    return;
                }
            }

            //All library search processes have finished
            //Now write the log file
            if (completedFileTasks == dataFiles.size() && !logWritten){
                createLibraryBins();
                writeLibrarySearchLog();
                logWritten = true;

                //If all tasks are finished and bins are stored, quit
                if (binsCreated && identificationFinished){
                    setState(TaskState.FINISHED);
                    return;
                }
            }

            //Compound identification has finished
            if (e.getTask().getClass().equals(CompoundIdentificationTask.class)){
                identificationFinished = true;

                //If all tasks are finished and bins are stored, quit
                if (binsCreated && logWritten){
                    setState(TaskState.FINISHED);
                    return;
                }
            }

            //Finish once all parts are done
            if (binsCreated && logWritten && identificationFinished){
                setState(TaskState.FINISHED);
            }
        }
    }

    /**
     * Creates a bin for each library entry and adduct with matched features.
     */
    private void createLibraryBins(){
        //Task might be canceled by the user
        if (isCancelled())
            return;

        progressMax = 100;
        progressValue = 70;
        statusText = "Creating bins ...";
        // A concurrent key set is used for the library bins; here it is filled from one thread
        // only.
        libraryBins = ConcurrentHashMap.newKeySet();
        //Each entry and each adduct is a bin

        for (Map.Entry<LibraryMsFeature, Map<ChemicalModification, Collection<IROAFeature>>> entry : adductMatches.entrySet()){
            for (ChemicalModification adduct : entry.getValue().keySet()){
                Collection<IROAFeature> matches = entry.getValue().get(adduct);
                if (matches.isEmpty())
                    continue;

                //The bin id is the unique id of the library entry
                IROAFeatureBin bin = new IROAFeatureBin();

                //The identity of the bin is taken from the first match
                bin.setPrimaryIdentity(matches.iterator().next().getPrimaryIdentity());
                // All adducts of one library entry get the same bin identifier, namely the entry's
                // unique id.
                bin.setBinIdentifier(entry.getKey().getUniqueId());
                matches.stream().forEach(m -> bin.addFeatureBasedOnIdentity(m));
                libraryBins.add(bin);
            }
        }

        //Link bins with MS2 spectra (if they exist)
        for (IROAFeatureBin bin : libraryBins){
            List<TandemMassSpectrum> tandemSpectra = bin.getFeatures().stream().map(f -> f.getObservedSpectrum())
                    .flatMap(spec -> spec.getTandemSpectra().stream()).collect(Collectors.toList());
            if (!tandemSpectra.isEmpty())
                bin.setCompositeTandemMs(new CompositeTandemMs(tandemSpectra));
        }
    }

    /**
     * Printout the log information to the file
     */
    private void writeLibrarySearchLog() {
        String date = ClusterFinderConfiguration.getFileTimeStampFormat().format(new Date());
        String method = currentProject.getActiveAssay().getMethodName();
        String fileName = currentProject.getProjectName() + "-" + method + "-TARGETED-LIBRARY-SEARCH-LOG-" + date + ".txt";

        try {
            // CREATE without TRUNCATE_EXISTING overwrites an existing file with the same name from
            // the start and keeps any longer tail of it. The timestamp in the name normally keeps
            // names unique.
            Files.write(Paths.get(currentProject.getProjectDirectory().getAbsolutePath(), "Results", fileName), StringUtils.join(logLines, "\n").getBytes(), StandardOpenOption.CREATE);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Updates the adduct matches and the log lines
     * @param search finished library search of one data file
     */
    private void mergeLabelSearchResult(TargetedLibrarySearch2 search){
        //Merge the results with the other mappings
        for (Map.Entry<LibraryMsFeature, Map<ChemicalModification, IROAFeature>> entry : search.getIdentifiedFeatures().entrySet()){
            // Entries reported by a file's search that were not prepared as targets still get a
            // map here, so they can also become library bins.
            if (!adductMatches.containsKey(entry.getKey()))
                this.adductMatches.put(entry.getKey(), new TreeMap<>());

            Map<ChemicalModification, Collection<IROAFeature>> match = adductMatches.get(entry.getKey());
            for (Map.Entry<ChemicalModification, IROAFeature> feats : entry.getValue().entrySet()){

                if (!match.containsKey(feats.getKey()))
                    match.put(feats.getKey(), new ArrayList<>());

                // Each file adds at most one feature per entry and adduct, so a list ends up with
                // one feature for every file in which that adduct was found.
                match.get(feats.getKey()).add(feats.getValue());
            }
        }

        //Collect the notes
        Map<LibraryMsFeature, Map<ChemicalModification, Collection<String>>> notes = search.getNotes();

        //Update log file list
        logLines.add("*************************************************************************************");
        logLines.add(search.getDataFile().getFileName());
        logLines.add("*************************************************************************************");

        //Put the entries to log file
        for (Map.Entry<LibraryMsFeature, Map<ChemicalModification, Collection<String>>> noteEntry : notes.entrySet()){
            logLines.add(noteEntry.getKey().getName());
            logLines.add("____________________________________________________");

            for (Map.Entry<ChemicalModification, Collection<String>> details : noteEntry.getValue().entrySet()) {
                logLines.add("###\t" + details.getKey().getName());
                logLines.add(" ");
                logLines.addAll(details.getValue());
                logLines.add(" ");
            }
        }

    }

    /**
     * Combines the features found in all files into IROA feature bins
     * and normalizes them
     */
    private void createFileBins(){
        //Task might be canceled by the user
        if (isCancelled())
            return;
        
        progressMax = 100;
        progressValue = 70;
        
        statusText = "Creating bins ...";
        
        //Need to combine all feature values
        Map<IROALibraryFeature, IROAFeatureBin> bins = new HashMap<>(); 
        
        // Files whose search returned no results, or an empty map, add nothing to the bins.
        for (Map<IROALibraryFeature, IROAFeature> fileBins : fileResults.values()){  
            if (fileBins == null || fileBins.isEmpty())
                continue;
            //First add the matched annotations
            for (Map.Entry<IROALibraryFeature, IROAFeature> fileFeature : fileBins.entrySet()){
                //Create new bin as putting the first feature into the container
                if (!bins.containsKey(fileFeature.getKey())){
                    //Add the first member i.e. the detected peak
                    IROAFeatureBin bin = new IROAFeatureBin(fileFeature.getValue());

                    //Put the library suppression info into the feature bin
                    bin.setMinimallySuppressedValue(fileFeature.getKey().getMinimallySuppressedValue(),
                                   fileFeature.getKey().getSuppressionCorrectionValueSource());

                    bin.setPrimaryIdentity(fileFeature.getValue().getPrimaryIdentity());
                    bin.setBinIdentifier(fileFeature.getKey().getUniqueId());

                    bins.put(fileFeature.getKey(), bin);                
                }
                //Add feature from other samples to the same bin
                else{
                    bins.get(fileFeature.getKey()).addFeatureBasedOnIdentity(fileFeature.getValue());
                }
            }
        }
        
        //Sort the bins by retention time
        featureBins = new ArrayList<>();
        // Bins are sorted by RT before normalization and logging.
        featureBins.addAll(bins.values().stream().sorted(new IROAFeatureBinComparator(SortProperty.RT)).collect(Collectors.toList()));
        
        //Create composite tandem MS if applicable
        for (IROAFeatureBin bin : featureBins){
            List<TandemMassSpectrum> tandemSpectra = bin.getFeatures().stream().map(f -> f.getObservedSpectrum())
                    .flatMap(spec -> spec.getTandemSpectra().stream()).collect(Collectors.toList());
            if (!tandemSpectra.isEmpty())
                bin.setCompositeTandemMs(new CompositeTandemMs(tandemSpectra));
        }
        
        //Normalize detected features
        ParameterSet normParameters = currentProject.getAssayPreferences(activeAssay).getParametersMap().get(SettingsClassMap.NORMALIZATION);
        SuppressionCorrectionType suppressionCorrection =       (SuppressionCorrectionType)normParameters.getParameter("Suppression correction type").getValue();
        SampleToSampleNormalizationType sampleToSampleNorm =    (SampleToSampleNormalizationType)normParameters.getParameter("Sample-to-sample normalization type").getValue();
        // Normalization runs on the complete set of bins, because sample-to-sample normalization
        // spans every file.
        BinNormalizer.normalize(featureBins, suppressionCorrection, sampleToSampleNorm);
        BinNormalizer.calculateStatistics(featureBins);
    }
    
    /**
     * Identify the compounds in the same way as other search results.
     */
    private void startIdentification(){
        // When identification is disabled it is marked finished straight away. Otherwise the
        // identification task is queued below, and its FINISHED event lands in the
        // CompoundIdentificationTask branch of statusChanged.
        if (!identificationEnabled){
            identificationFinished = true;

            //If all tasks are finished and bins are stored, quit
            if (binsCreated && logWritten){
                setState(TaskState.FINISHED);
                return;
            }
        }
        
        // When only unknowns are identified, bins whose primary identity comes from any other
        // source are left out of the identification task.
        Collection<IROAFeatureBin> targetList = featureBins; 
        if (identificationEnabled && restrictToUnknown)
            targetList = featureBins.stream().filter(b -> 
                    b.getPrimaryIdentity().getIdSource().equals(CompoundIdSource.UNKNOWN)).collect(Collectors.toList());
        
        progressMax = 100;
        progressValue = 85;
        statusText = "Running compound identification ...";

        CompoundIdentificationTask identTask = new CompoundIdentificationTask(
                currentProject,
                activeAssay,
                targetList);

        //When the task status changes, this class will get informed
        identTask.addTaskListener(this);
        MainWindow.getTaskManager().addTask(identTask);
    }

    /**
     * Updates the metadata for individual sample
     * @param errors messages per library feature
     * @param file data file the messages belong to
     */
    private void addFileResults(Map<IROALibraryFeature, Collection<String>> errors, DataFile file) {
       for (Map.Entry<IROALibraryFeature, Collection<String>> error : errors.entrySet()){

           // Log entries are grouped first by target and then by data file, so every file's
           // messages for a target end up together.
           if (!resultLogs.containsKey(error.getKey())) {
               Map<DataFile, Collection<String>> fileLogs = new TreeMap<>();
               fileLogs.put(file, new ArrayList<>());
               resultLogs.put(error.getKey(), fileLogs);
           }
           
           // Exceptions here and in the next block are caught and ignored, so a failure to record
           // one message does not stop the loop.
           try{
               if (!resultLogs.get(error.getKey()).containsKey(file))
                   resultLogs.get(error.getKey()).put(file, new ArrayList<>());
           }
           catch (Exception ex){
               
           }
           
           try{
                resultLogs.get(error.getKey()).get(file).addAll(error.getValue());
           }
           catch (Exception ex){}
       }
    }

    /**
     * Writes the targeted search log to the results folder
     */
    private void writeTargetedSearchLog() {
        List<MsFeatureIdentity> targetIds = features.stream().map(f -> f.getIdentity()).collect(Collectors.toList());
        List<MsFeatureIdentity> createdBinIds = featureBins.stream().map(b -> b.getPrimaryIdentity()).collect(Collectors.toList());

        //Find identities which were not found
        List<MsFeatureIdentity> notFound = targetIds.stream().filter(i -> !createdBinIds.contains(i)).collect(Collectors.toList());

        ArrayList<String> log = new ArrayList<>();

        if (!notFound.isEmpty()) {
            log.add("\nBins not found by targeted search in any of the files:\n*****************************************************\n");
            for (MsFeatureIdentity id : notFound)
                log.add(id.toString() + " @ " + ClusterFinderConfiguration.getRtFormat().format(id.getExpectedRetention()));
            log.add("\n*****************************************************\n\n");
        }

        for (Map.Entry<IROALibraryFeature, Map<DataFile, Collection<String>>> resultLog : resultLogs.entrySet()){
            log.add("\n*****************************************************\n");

            IROALibraryFeature feature = resultLog.getKey();
            log.add(feature.getUniqueId() + " - " + feature.toString());

            for (Map.Entry<DataFile, Collection<String>> fileLog : resultLog.getValue().entrySet()) {
                log.add(fileLog.getKey().getFileName());
                log.addAll(fileLog.getValue());
            }
        }

        //Save the results
        String date = ClusterFinderConfiguration.getFileTimeStampFormat().format(new Date());
        String method = currentProject.getActiveAssay().getMethodName();
        String fileName = currentProject.getProjectName() + "-" + method + "-TARGETED-SEARCH-LOG-" + date + ".txt";

        try {
            Files.write(Paths.get(currentProject.getProjectDirectory().getAbsolutePath(), "Results", fileName), StringUtils.join(log, "\n").getBytes(), StandardOpenOption.CREATE);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * @return the activeAssay
     */
    public AssayMethod getActiveAssay() {
        return activeAssay;
    }

    /**
     * @return the featureBins
     */
    public Collection<IROAFeatureBin> getFeatureBins() {
        return featureBins;
    }

    /**
     * @return the labelsConfigured
     */
    public boolean isLabelsConfigured() {
        return labelsConfigured;
    }

    /**
     * @return the libraryBins
     */
    public Collection<IROAFeatureBin> getLibraryBins() {
        return libraryBins;
    }

}
