package com.solleren.clusterfinder.targeted;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.adduct.population.LibraryLoadTask;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompositeTandemMs;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.enums.C13LabelType;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.data.enums.SampleToSampleNormalizationType;
import com.solleren.clusterfinder.data.enums.SuppressionCorrectionType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.DoubleParameter;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.utils.SpectrumUtils;
import com.solleren.clusterfinder.utils.BinNormalizer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * Manager task for compound search and IROA bin assembling for one assay
 *
 */
public class TargetedLibrarySearch extends BaseTask implements TaskListener {

    private ClusterFinderProject currentProject;
    private AssayMethod activeAssay;
    private Collection<CompoundLibrary> compoundLibraries; // compound libraries for search
    private C13LabelType labelType;
    private int dataFileCount, completedFileCount;
    private Collection<DataFile> dataFiles; // use this for data files for active assay

    private int libraryCount, loadedLibraryCount; // to manage library loading step before search
    private double mzToleranceForSearch, rtToleranceForSearch;
    private Collection<LibraryMsFeature> targets; // targets from all features of the selected libraries
    private ParameterSet targetedParameters;

    // collects the IROA features identified by the TargetedLibrarySearch2 tasks per target and adduct, to form bins later
    private Map<LibraryMsFeature, Map<ChemicalModification, Collection<IROAFeature>>> targetPatterns;
    // logs
    private Collection<String> logLines;

    private Collection<IROAFeatureBin> bins;

    /* --- constructors and methods --- */
    public TargetedLibrarySearch(ClusterFinderProject project, AssayMethod activeAssay, Collection<CompoundLibrary> compoundLibraries, C13LabelType labelType)
    {
        this.currentProject = project;
        this.activeAssay = activeAssay;

        // A TreeSet orders libraries and drops duplicates by their natural ordering; the caller's
        // collection is copied, not kept.
        this.compoundLibraries = new TreeSet<>(); // stores references
        this.compoundLibraries.addAll(compoundLibraries);
        this.labelType = labelType;

        targetedParameters = project.getAssayPreferences(activeAssay).getParametersMap().get(SettingsClassMap.TARGETED_IROA);
        ParameterSet compoundIdParams = project.getAssayPreferences(activeAssay).getParametersMap().get(SettingsClassMap.COMPOUND_ID);
        mzToleranceForSearch = ((DoubleParameter) (compoundIdParams.getParameter("M/Z tolerance for library/database search, ppm"))).getDoubleValue();
        rtToleranceForSearch = ((DoubleParameter) (compoundIdParams.getParameter("RT tolerance for library search, min"))).getDoubleValue();

        logLines = new ArrayList<>();
    }

    @Override
    public void run()
    {
        setState(TaskState.PROCESSING);
        // get enabled samples for active assay
        dataFiles = currentProject.getExperimentDesign().getSamples().stream() // stream instances of expeimental sample
                .filter(ExperimentalSample::isEnabled) // match only enabled samples
                .flatMap(s -> s.getDataFilesForMethod(activeAssay).stream()) // get data files for the active assay
                .collect(Collectors.toList());

        // check if we samples enabled
        if (dataFiles.isEmpty())
        {
            // With no enabled samples, the whole task queue is cleared and this task never leaves
            // PROCESSING.
            MainWindow.getTaskManager().getQueue().clear();
            MainWindow.hideLog();

            MessageDialogs.showMessage("No data available for the search!\n(Check if samples are enabled in experiment design manager)",
                    ClusterFinderCore.getMainWindow());
            return;
        }

        dataFileCount = dataFiles.size();
        completedFileCount = 0;

        statusMessage = "Running targeted library search for " + dataFiles.size() + " files";
        progressMax = 100;
        progress = 20;

        // preprare library loading
        Collection<Task> loadTasks = prepareLibraryLoads();
        // When libraries must load, the search starts from onLibraryLoaded after the last load
        // finishes; otherwise it starts here at once.
        if (!loadTasks.isEmpty())
        {
            // whait for data load then run batch
            statusMessage = "Loading libraries from database ... ";
            libraryCount = loadTasks.size();
            loadedLibraryCount = 0;
            for (Task task : loadTasks)
            {
                task.addListener(this);
                MainWindow.getTaskManager().addTask(task);
            }
        }
        else
        {
            // otherwise create list of targets and sent all derivatives to the batch
            createTargets();

            // create new batch stearch task and run it
            runBatchSearch();
        }
    }

    /**
     * Check for libraries that are loaded and prepare loading tasks
     * @return loading tasks for libraries that are not loaded yet
     */
    private Collection<Task> prepareLibraryLoads()
    {
        // The libraries are copied out first because the set is cleared and refilled with the
        // instances the library manager already holds.
        CompoundLibrary[] libs = new CompoundLibrary[compoundLibraries.size()];
        compoundLibraries.toArray(libs);

        compoundLibraries.clear(); // to be populated with references from loaded libraries

        // find libraries that are not loaded
        Collection<Task> loadTasks = new ArrayList<>();
        for (CompoundLibrary lib : libs)
        {
            // Libraries already loaded are replaced by the manager's instance; createTargets
            // searches copies of its features, so the shared objects are not edited.
            if (!ClusterFinderCore.getCompoundLibraries().contains(lib))
            {
                // create task and add to the list
                loadTasks.add(new LibraryLoadTask(lib.getLibraryId()));
            }
            else
            {
                // otherwise use lib loded in the library-manager list of compound libraries to prevent
                // duplications as copy of lib in project items
                ClusterFinderCore.getCompoundLibraries().stream()
                        .filter(l -> l.equals(lib))
                        .forEach(l -> compoundLibraries.add(l));
            }
        }

        return loadTasks;
    }

    /**
     * Integrate all compounds from all compound libraries
     */
    private void createTargets()
    {
        statusMessage = "Creating targets for the search ... ";
        targets = new HashSet<>();
        // A HashSet merges features shared between libraries, so each is processed once.
        // Search copies under the entry's id, so the pattern replaced below leaves the loaded library intact
        compoundLibraries.stream().flatMap(lib -> lib.getFeatures().stream())
                .map(lf -> { LibraryMsFeature target = new LibraryMsFeature(lf); target.setUniqueId(lf.getUniqueId()); return target; })
                .forEach(targets::add);
        progressMax = targets.size();
        progress = 0;

        statusMessage = "Calculating labeled isotopic patterns";
        // create complete pattern for labeled labeled derivatives
        targetPatterns = new HashMap<>();
        // Do it for every target in all libraries
        for (LibraryMsFeature target : targets)
        {
            // we search in experiments with same polarity
            if (!target.getPolarity().equals(activeAssay.getPolarity())) continue;

            // skip all compounds with no retention time
            if (target.getRt() == 0) continue;

            // Do for each different adduct
            Map<ChemicalModification, Collection<IROAFeature>> adductMap = new TreeMap<>();
            for (ChemicalModification adduct : target.getSpectrum().getAdducts())
            {
                adductMap.put(adduct, new HashSet<>());

                // build the expected pattern for the label type; phenotypic and IROA labeling also add the depleted pattern
                Collection<MsPoint> spectralPoints = new ArrayList<>();
                MsPoint[] theoreticalPattern = null;
                // PHENOTYPIC and NATURAL use the stored adduct spectrum; IROA computes a 5%
                // pattern from the formula. In every case only the top 3 peaks are kept.
                if (labelType.equals(C13LabelType.PHENOTYPIC) || labelType.equals(C13LabelType.NATURAL))
                {
                    theoreticalPattern = target.getSpectrum().getMsForAdduct(adduct, true);
                    theoreticalPattern = SpectrumUtils.keepTopPeaks(theoreticalPattern, 3);
                }
                // use molecular formula to calculate the pattern
                if (labelType.equals(C13LabelType.IROA))
                {
                    theoreticalPattern = SpectrumUtils.formulaPattern(target.getPrimaryIdentity().getCompoundIdentity().getFormula(), adduct, 5).toArray(new MsPoint[0]);
                    theoreticalPattern = SpectrumUtils.keepTopPeaks(theoreticalPattern, 3);
                }
                // For any other label type theoreticalPattern is still null here, and
                // Arrays.asList would throw.
                spectralPoints.addAll(Arrays.asList(theoreticalPattern));


                // PHENOTYPIC and IROA also add the top 3 peaks of the 95% pattern, giving up to 6
                // points before normalization to 1000.
                if (labelType.equals(C13LabelType.PHENOTYPIC) || labelType.equals(C13LabelType.IROA))
                {
                    MsPoint[] top3DepletedPeaks = SpectrumUtils.formulaPattern(target.getPrimaryIdentity().getCompoundIdentity().getFormula(), adduct, 95).toArray(new MsPoint[0]);
                    top3DepletedPeaks = SpectrumUtils.keepTopPeaks(top3DepletedPeaks, 3);
                    spectralPoints.addAll(Arrays.asList(top3DepletedPeaks));
                }

                // Normalize intensities
                theoreticalPattern = SpectrumUtils.normalizeCollectionToThousand(spectralPoints);

                // replace the search copy's spectrum with full plus depleted isotopic pattern
                target.getSpectrum().replaceSpectrumForAdduct(adduct, theoreticalPattern);
            }

            targetPatterns.put(target, adductMap);

            progress++;
        }

    }

    private void runBatchSearch()
    {
        statusMessage = "Running batch library search for " + dataFiles.size() + " data files";
        progressMax = 100;
        progress = 30;
        completedFileCount = 0;
        dataFileCount = dataFiles.size();

        // With an empty target list the task finishes without starting any file search, and the
        // completion counters are never reached.
        if (targets.isEmpty())
        {
            setState(TaskState.FINISHED);
            MessageDialogs.showMessage("Target list is empty!", ClusterFinderCore.getMainWindow());
            return;
        }
        for (DataFile dataFile : dataFiles)
        {
            if (isCancelled()) return;

            TargetedLibrarySearch2 batchSearch = new TargetedLibrarySearch2(dataFile, targetedParameters, mzToleranceForSearch, rtToleranceForSearch, targets, labelType);
            batchSearch.addListener(this);
            MainWindow.getTaskManager().addTask(batchSearch);
        }
    }

    /* --- checks --- */
    @Override
    public void statusChanged(TaskStatusEvent status) {

        // listen to cancel action and if yes the stop the execution
        if (isCancelled() || status.getState() == TaskState.CANCELED)
        {
            setState(TaskState.CANCELED);
            MainWindow.getTaskManager().refreshTaskView();
            return;
        }

        // listen to error and if yes then stop the execution
        if (isCancelled() || status.getState() == TaskState.ERROR)
        {
            MessageDialogs.showError(status.getTask().getErrorMessage());
            setState(TaskState.ERROR);
            MainWindow.getTaskManager().refreshTaskView();
            return;
        }

        // wait for finished
        if (status.getState() == TaskState.FINISHED)
        {
            // remove listener
            BaseTask task = (BaseTask) status.getTask();
            // The listener is removed before dispatch, so a task that reports FINISHED again is
            // not counted twice.
            task.removeListener(this);

            // libraries are loaded at start
            if (status.getTask().getClass().equals(LibraryLoadTask.class))
            {
                onLibraryLoaded((LibraryLoadTask) status.getTask());
            }

            // get results from batch search
            if (status.getTask().getClass().equals(TargetedLibrarySearch2.class))
            {
                onBatchFinished((TargetedLibrarySearch2) status.getTask());
            }
        }
    }

    /**
     * Check when all required libraries will be loaded
     */
    private synchronized void onLibraryLoaded(LibraryLoadTask libraryLoad)
    {
        // store loaded library to compound libraries list
        ClusterFinderCore.getCompoundLibraries().add(libraryLoad.getLibrary());
        compoundLibraries.add(libraryLoad.getLibrary());

        loadedLibraryCount++;

        if (loadedLibraryCount == libraryCount)
        {
            // otherwise create list of targets and sent all derivatives to the batch
            createTargets();

            // create new batch stearch task and run it
            runBatchSearch();
        }
    }

    /**
     * Synchronized so the per-file counter and appends to shared maps are not interleaved; bins
     * are built once, after the last file.
     */
    private synchronized void onBatchFinished(TargetedLibrarySearch2 batch)
    {
        // add batch results to results store
        appendBatchLog(batch);

        completedFileCount++;

        if (completedFileCount == dataFileCount)
        {
            // if we are here we are done with everything and we can ccount all the results
            createBins();
            writeSearchLog();
            setState(TaskState.FINISHED);
        }
    }

    private void appendBatchLog(TargetedLibrarySearch2 batch)
    {
        // append to targets
        for (Map.Entry<LibraryMsFeature, Map<ChemicalModification, IROAFeature>> entry : batch.getIdentifiedFeatures().entrySet())
        {
            // Each identified feature must belong to a target and adduct created in createTargets,
            // or the lookup returns null.
            Map<ChemicalModification, Collection<IROAFeature>> adductMap = targetPatterns.get(entry.getKey());

            for (Map.Entry<ChemicalModification, IROAFeature> adductEntry : entry.getValue().entrySet())
            {
                adductMap.get(adductEntry.getKey()).add(adductEntry.getValue());
            }
        }

        // append to log
        Map<LibraryMsFeature, Map<ChemicalModification, Collection<String>>> logMap = batch.getNotes();
        logLines.add("*************************************************************************************");
        logLines.add(batch.getDataFile().getFileName());
        logLines.add("*************************************************************************************");

        for (Map.Entry<LibraryMsFeature, Map<ChemicalModification, Collection<String>>> entry : logMap.entrySet())
        {
            logLines.add(entry.getKey().getName());
            logLines.add("____________________________________________________");

            for (Map.Entry<ChemicalModification, Collection<String>> adductEntry : entry.getValue().entrySet())
            {
                logLines.add("###\t" + adductEntry.getKey().getName());
                logLines.add(" ");
                logLines.addAll(adductEntry.getValue());
                logLines.add(" ");
            }

        }
    }

    /*
     * Using non-grouped detected features for each compound and sample to create IROA bin
     */
    private void createBins()
    {
        if (isCancelled()) return;

        progressMax = 100;
        progress = 70;
        statusMessage = "Creating bins ...";

        bins = new ArrayList<>();
        // create IROA group for each identified target
        for (Map.Entry<LibraryMsFeature, Map<ChemicalModification, Collection<IROAFeature>>> targetEntry : targetPatterns.entrySet())
        {
            // loop for all detected adducts
            for (ChemicalModification adduct : targetEntry.getValue().keySet())
            {
                Collection<IROAFeature> detectedFeatures = targetEntry.getValue().get(adduct);

                // Adducts that no file detected produce no bin.
                if (!detectedFeatures.isEmpty())
                {
                    // add bin and set primary identity to completely define the bin per adduct and compound
                    IROAFeatureBin bin = new IROAFeatureBin();
                    // The bin takes the identity of whichever feature the set yields first.
                    bin.setPrimaryIdentity(detectedFeatures.iterator().next().getPrimaryIdentity());

                    // bin identifier is the unique id of the target MS feature
                    bin.setBinIdentifier(targetEntry.getKey().getUniqueId());

                    // add features based on their identities for the selected compound and adduct
                    detectedFeatures.stream().forEach(f -> bin.addFeatureBasedOnIdentity(f));

                    bins.add(bin);
                }

            }
        }

        // Create composite MS/MS spectra
        for (IROAFeatureBin bin : bins)
        {
            // collect all tandem spectra
            List msms = bin.getFeatures().stream()
                    .map(f -> f.getObservedSpectrum()) // get spectrum for the feature
                    .flatMap(s -> s.getTandemSpectra().stream()) // flat MSMS
                    .collect(Collectors.toList());

            if (!msms.isEmpty())
            {
                bin.setCompositeTandemMs(new CompositeTandemMs(msms));
            }
        }

        // normalize complete-pattern bins
        List<IROAFeatureBin> completeBins = bins.stream()
                .filter(b -> b.getIroaPatternClass().equals(IROAPatternClass.COMPLETE_PATTERN))
                .collect(Collectors.toList());

        ParameterSet params = currentProject.getAssayPreferences(activeAssay).getParametersMap().get(SettingsClassMap.NORMALIZATION);
        BinNormalizer.normalize(
                completeBins,
                (SuppressionCorrectionType) params.getParameter("Suppression correction type").getValue(),
                (SampleToSampleNormalizationType) params.getParameter("Sample-to-sample normalization type").getValue()
        );
        BinNormalizer.calculateStatistics(completeBins);
    }

    private void writeSearchLog()
    {
        String timeStamp = ClusterFinderConfiguration.getFileTimeStampFormat().format(new Date());
        String assayName = currentProject.getActiveAssay().getMethodName();
        String fileName = currentProject.getProjectName() + "-" + assayName +  "-TARGETED-LIBRARY-SEARCH-LOG-" + timeStamp + ".txt";
        try {
            // CREATE without TRUNCATE_EXISTING overwrites a file of the same name in place; the
            // timestamp in the name keeps names distinct. A missing Results folder only prints a
            // stack trace.
            Files.write(
                    Paths.get(currentProject.getProjectDirectory().getAbsolutePath(), "Results", fileName),
                    StringUtils.join(logLines, "\n").getBytes(),
                    StandardOpenOption.CREATE);
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public Task copy()
    {
        // The copy holds the already resolved library instances, not the ones first passed in.
        return new TargetedLibrarySearch(currentProject, activeAssay, compoundLibraries, labelType);
    }

    public AssayMethod getActiveAssay() {
        return activeAssay;
    }

    public Collection<IROAFeatureBin> getBins() {
        return bins;
    }
}
