/*
 * Holds one analysis project's state in memory: its identity, assay methods, per-assay data files,
 * compound library ids, preferences, search results and correlation clusters, plus the folder
 * layout around the project file. Nearly every collection is a map keyed by AssayMethod, so adding
 * or removing an assay must touch each map; addAssayMethod and removeAssay do this, and
 * ensureResultMapsInitialized fills in maps and keys after loading. Which result maps a new
 * project gets depends on BuildInfo.APPLICATION, which is why many getters create a map when it is
 * null. Folder fields are left out of JSON and recomputed from projectFile, so projectFile must be
 * set before any directory getter or file deletion runs.
 */
package com.solleren.clusterfinder.data.project;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.CorrelationAnalysisParameterSet;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExperimentDesign;
import com.solleren.clusterfinder.data.ExperimentDesignFactor;
import com.solleren.clusterfinder.data.ExperimentDesignLevel;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.IROATargetedSearchDefinition;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.data.enums.StandardFactors;
import com.solleren.clusterfinder.data.enums.TruQuantSampleType;
import com.solleren.clusterfinder.database.LibraryDao;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.BuildInfo;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.Parameter;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.main.ProjectType;
import com.solleren.clusterfinder.main.RunMode;
import com.solleren.clusterfinder.utils.MapSorter;
import com.solleren.clusterfinder.utils.ProjectFileUtils;
import com.solleren.clusterfinder.utils.DirectoryUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterFinderProject implements Serializable {

    /**
     * Fixes the Java serialization class identity; changing it makes previously serialized
     * instances fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -4851880528412696976L;

    private static final Logger LOGGER = LoggerFactory.getLogger(ClusterFinderProject.class);

    /**
     * Drives type-specific behaviour: PHENOTYPIC_IROA changes enrichment defaults in
     * addAssayMethod, and getDataFilesForLowestDilutionTruQuantStandard works only for
     * TRU_QUANT_CALIBRATION.
     */
    protected ProjectType projectType;

    /**
     * The public constructors build it as the PROJECT data prefix followed by a random UUID, so
     * two projects with the same name still get distinct ids.
     */
    protected String projectId;
    protected String projectName;
    protected String projectDescription;

    /**
     * Left out of JSON; after loading it stays null until setProjectFile or updateProjectLocation
     * sets it, and the directory getters and removal methods all dereference it.
     */
    @JsonIgnore
    protected File projectFile;

    /**
     * The folder fields below are derived from the project file's parent folder and left out of
     * JSON; their getters recompute them on every call, so the stored values act only as caches.
     */
    @JsonIgnore
    protected File rawDataDirectory;
    @JsonIgnore
    protected File resultsDirectory;
    @JsonIgnore
    protected File versionedResultsDirectory;
    @JsonIgnore
    protected File resultSnapshotsDirectory;
    @JsonIgnore
    protected File libraryDirectory;

    /**
     * Sorted set of the project's assays; it drives the per-assay loops that seed result maps, and
     * removeAssay refuses to remove its last member.
     */
    protected TreeSet<AssayMethod> projectAssays;
    /**
     * Null on a new project until set; removeAssay resets it to the first remaining assay in
     * sorted order.
     */
    protected AssayMethod activeAssay;

    protected Date dateCreated;
    protected Date lastModified;

    protected Map<AssayMethod, Collection<String>> libraryMap; //project library Ids for method
    protected Map<String, String> libraryIdNameMap; //library id to library name map
    /**
     * addAssayMethod seeds an empty TreeSet per assay and addDataFile creates one lazily, so files
     * are kept in DataFile's natural order without duplicates.
     */
    protected Map<AssayMethod, Collection<DataFile>> dataFileMap;

    /**
     * For new projects the three IROA result maps exist only in the RUN_CLUSTER_FINDER run mode,
     * so code in other modes must expect null here.
     */
    protected Map<AssayMethod, Collection<IROAFeatureBin>> untargetedResultsMap;
    protected Map<AssayMethod, Collection<IROAFeatureBin>> isOnlyResultsMap;
    protected Map<AssayMethod, Collection<IROAFeatureBin>> targetedResultsMap;
    /**
     * Filled with defaults by addAssayMethod; getAssayPreferences returns null for an assay never
     * added that way.
     */
    protected Map<AssayMethod, AssayPreferences> preferencesMap;

    /**
     * At most one targeted search definition per assay; both accessors create the map if it is
     * null.
     */
    protected Map<AssayMethod, IROATargetedSearchDefinition> targetedSearchDefinitionMap;

    /**
     * initNewProject installs a default design; removeDataFiles, removeAssay, getSamples and the
     * data-file queries dereference it without a null check.
     */
    protected ExperimentDesign experimentDesign;

    /*
    Params for extra features
     */
    protected int mlsLibraryId = -1;

    /*
     Correlation analysis params + results
     */
    protected Map<AssayMethod, Map<SearchType, CorrelationAnalysisParameterSet>> correlationAnalysisParametersMap;
    /**
     * Clusters per assay and search type; addCorrelationResultsMapForAssay seeds each assay with
     * empty lists for UNTARGETED_IROA and TARGETED_IROA.
     */
    protected Map<AssayMethod, Map<SearchType, Collection<MsFeatureCluster>>> correlationAnalysisMap;

    /*
    Params for MS>MLS
     */
    protected Set<Integer> mlsLibraries;
    /**
     * For new projects the two MLS result maps exist only in the RUN_MSMLS run mode; their getters
     * build them, with an empty set per current assay, when null.
     */
    protected Map<AssayMethod, Collection<LibraryMsFeature>> mlsLibraryResultsMap;
    protected Map<AssayMethod, Collection<LibraryMsFeature>> mlsTargetedSearchResultsMap;


    /**
     * Call after deserializing a project. Creates any missing result maps and assay entries.
     */
    public void ensureResultMapsInitialized() {
        // Each map is replaced only when null, so any results already loaded are kept.
        if (untargetedResultsMap == null) {
            untargetedResultsMap = new TreeMap<>();
        }
        if (isOnlyResultsMap == null) {
            isOnlyResultsMap = new TreeMap<>();
        }
        if (targetedResultsMap == null) {
            targetedResultsMap = new TreeMap<>();
        }
        if (mlsLibraryResultsMap == null) {
            mlsLibraryResultsMap = new TreeMap<>();
        }
        if (mlsTargetedSearchResultsMap == null) {
            mlsTargetedSearchResultsMap = new TreeMap<>();
        }
        if (libraryMap == null) {
            libraryMap = new TreeMap<>();
        }
        // Ensure correlation maps exist for deserialized projects
        if (correlationAnalysisParametersMap == null) {
            correlationAnalysisParametersMap = new TreeMap<>();
        }
        if (correlationAnalysisMap == null) {
            correlationAnalysisMap = new TreeMap<>();
        }

        // Populate keys for assays
        for (AssayMethod assay : projectAssays) {
            untargetedResultsMap.putIfAbsent(assay, new HashSet<>());
            isOnlyResultsMap.putIfAbsent(assay, new HashSet<>());
            targetedResultsMap.putIfAbsent(assay, new HashSet<>());
            mlsLibraryResultsMap.putIfAbsent(assay, new HashSet<>());
            mlsTargetedSearchResultsMap.putIfAbsent(assay, new HashSet<>());
            libraryMap.putIfAbsent(assay, new TreeSet<>());

            // containsKey leaves any existing correlation entry as it is; missing assays get the
            // same shapes addAssayMethod would create.
            if (!correlationAnalysisParametersMap.containsKey(assay)) {
                addCorrelationParametersMapForAssay(assay);
            }
            if (!correlationAnalysisMap.containsKey(assay)) {
                addCorrelationResultsMapForAssay(assay);
            }
        }
    }

    /**
     * Re-hydrate the parent sample references of DataFile objects
     */
    public void rehydrateParentSampleReferences() {
        //return if no experiment design
        if (experimentDesign == null) {
            return;
        }

        // Points each file in every sample's data-file sets back at the owning sample; samples
        // whose map is null are skipped.
        for (ExperimentalSample sample : experimentDesign.getSamples()) {
            if (sample.getDataFilesMap() == null) {
                continue;
            }

            for (Set<DataFile> dataFileSet : sample.getDataFilesMap().values()) {
                for (DataFile dataFile : dataFileSet) {
                    dataFile.setParentSample(sample);
                }
            }
        }
    }


    /**
     * Initializes every collection empty but leaves id, name, dates, type and experimentDesign
     * null; being protected, only subclasses and same-package code can call it directly.
     */
    protected ClusterFinderProject() {
        this.projectAssays = new TreeSet<>();
        libraryMap = new TreeMap<>();
        libraryIdNameMap = new TreeMap<>();
        dataFileMap = new TreeMap<>();
        preferencesMap = new TreeMap<>();
        mlsLibraries = new TreeSet<>();
        untargetedResultsMap = new TreeMap<>();
        isOnlyResultsMap = new TreeMap<>();
        targetedResultsMap = new TreeMap<>();
        targetedSearchDefinitionMap = new TreeMap<>();
        mlsLibraryResultsMap = new TreeMap<>();
        mlsTargetedSearchResultsMap = new TreeMap<>();
        correlationAnalysisParametersMap = new TreeMap<>();
        correlationAnalysisMap = new TreeMap<>();
    }

    /**
     * Also creates the folders under parentDirectory; a folder or save failure is reported by
     * dialog inside createDirectoryStructure, and the constructor still returns the object.
     */
    public ClusterFinderProject(String projectName, String projectDescription, ProjectType projectType, File parentDirectory) {
        this.projectId = DataPrefix.PROJECT.getName() + UUID.randomUUID().toString();
        this.projectName = projectName;
        this.projectDescription = projectDescription;
        this.projectType = projectType;
        this.dateCreated = new Date();
        this.lastModified = new Date();
        initNewProject();
        createDirectoryStructure(parentDirectory);
    }

    /**
     * Same setup without touching disk; projectFile and the folder fields stay null until
     * createDirectoryStructure or updateProjectLocation runs.
     */
    public ClusterFinderProject(String projectName, String projectDescription, ProjectType projectType) {
        this.projectId = DataPrefix.PROJECT.getName() + UUID.randomUUID().toString();
        this.projectName = projectName;
        this.projectDescription = projectDescription;
        this.projectType = projectType;
        this.dateCreated = new Date();
        this.lastModified = new Date();
        initNewProject();
    }

    /**
     * Returns true if the directories were created and the project was saved successfully
     */
    public boolean createDirectoryStructure(File parentDirectory) {
        // Layout is parent/projectName/projectName.ext, with RawData, Results, ResultObjects,
        // Snapshots and Libraries beside the project file; e.g. parent /data and name Mix1 give
        // /data/Mix1/Mix1.<ext> and /data/Mix1/RawData.
        File projectDirectory = Paths.get(parentDirectory.getAbsolutePath(), projectName).toFile();
        this.projectFile = Paths.get(projectDirectory.getAbsolutePath(), projectName + "." + ClusterFinderConfiguration.getProjectFileExtension()).toFile();

        rawDataDirectory = Paths.get(projectDirectory.getAbsolutePath(), "RawData").toFile();
        resultsDirectory = Paths.get(projectDirectory.getAbsolutePath(), "Results").toFile();
        versionedResultsDirectory = Paths.get(projectDirectory.getAbsolutePath(), "ResultObjects").toFile();
        resultSnapshotsDirectory = Paths.get(projectDirectory.getAbsolutePath(), "Snapshots").toFile();
        libraryDirectory = Paths.get(projectDirectory.getAbsolutePath(), "Libraries").toFile();

        // Folders are created parent first and Snapshots before its blobs child; the first failure
        // shows an error and returns false, leaving folders already created in place.
        if (!DirectoryUtils.createDirectory(projectDirectory)) {
            MessageDialogs.showErrorDialog("Failed to create project directory", ClusterFinderCore.getMainWindow());
            return false;
        }
        if (!DirectoryUtils.createDirectory(rawDataDirectory)) {
            MessageDialogs.showErrorMessage("Failed to create raw data directory", ClusterFinderCore.getMainWindow());
            return false;
        }
        if (!DirectoryUtils.createDirectory(resultsDirectory)) {
            MessageDialogs.showErrorMessage("Failed to create results directory", ClusterFinderCore.getMainWindow());
            return false;
        }
        if (!DirectoryUtils.createDirectory(versionedResultsDirectory)) {
            MessageDialogs.showErrorMessage("Failed to create versioned results directory", ClusterFinderCore.getMainWindow());
            return false;
        }
        if (!DirectoryUtils.createDirectory(resultSnapshotsDirectory)) {
            MessageDialogs.showErrorMessage("Failed to create result snapshots directory", ClusterFinderCore.getMainWindow());
            return false;
        }
        if (!DirectoryUtils.createDirectory(new File(resultSnapshotsDirectory, "blobs"))) {
            MessageDialogs.showErrorMessage("Failed to create result snapshots blobs directory", ClusterFinderCore.getMainWindow());
            return false;
        }
        if (!DirectoryUtils.createDirectory(libraryDirectory)) {
            MessageDialogs.showErrorMessage("Failed to create library directory", ClusterFinderCore.getMainWindow());
            return false;
        }

        // Saving comes last so the project file is written into a folder that now exists; any
        // exception is shown to the user and reported as false.
        try {
            ProjectFileUtils.saveProject(this);
        } catch (Exception ex) {
            ClusterFinderCore.showException("Failed to save project", ex);
            return false;
        }

        return true;
    }

    /**
     * Rebuilds every folder path from the new project file's parent folder; nothing is created or
     * checked on disk.
     */
    public void updateProjectLocation(File projectFile) {
        this.projectFile = projectFile;
        File parentDirectory = projectFile.getParentFile();
        resultsDirectory = Paths.get(parentDirectory.getAbsolutePath(), "Results").toFile();
        versionedResultsDirectory = Paths.get(parentDirectory.getAbsolutePath(), "ResultObjects").toFile();
        resultSnapshotsDirectory = Paths.get(parentDirectory.getAbsolutePath(), "Snapshots").toFile();
        libraryDirectory = Paths.get(parentDirectory.getAbsolutePath(), "Libraries").toFile();
        rawDataDirectory = Paths.get(parentDirectory.getAbsolutePath(), "RawData").toFile();
    }

    /**
     * Replaces every collection the public constructors need and creates a default experiment
     * design; maps for the other run mode are left null.
     */
    private void initNewProject() {
        projectAssays = new TreeSet<>();
        activeAssay = null;
        libraryMap = new TreeMap<>();
        libraryIdNameMap = new TreeMap<>();
        dataFileMap = new TreeMap<>();
        preferencesMap = new TreeMap<>();
        experimentDesign = ExperimentDesign.createDefault();
        mlsLibraries = new TreeSet<>();
        // Run-mode gates: only RUN_CLUSTER_FINDER gets the IROA result and targeted-definition
        // maps, only RUN_MSMLS gets the MLS result maps.
        if (BuildInfo.APPLICATION.equals(RunMode.RUN_CLUSTER_FINDER)) {
            untargetedResultsMap = new TreeMap<>();
            isOnlyResultsMap = new TreeMap<>();
            targetedResultsMap = new TreeMap<>();
            targetedSearchDefinitionMap = new TreeMap<>();
        }
        if (BuildInfo.APPLICATION.equals(RunMode.RUN_MSMLS)) {
            mlsLibraryResultsMap = new TreeMap<>();
            mlsTargetedSearchResultsMap = new TreeMap<>();
        }
        // projectAssays was just emptied, so these calls install empty correlation maps; later
        // assays get entries from addAssayMethod in RUN_CLUSTER_FINDER mode or lazily from the
        // correlation accessors.
        createCorrelationAnalysisParametersMap();
        createCorrelationAnalysisMap();
    }

    /**
     * Discards any existing parameter entries, then gives every current assay an empty
     * per-search-type map.
     */
    private void createCorrelationAnalysisParametersMap() {
        this.correlationAnalysisParametersMap = new TreeMap<>();
        for (AssayMethod assayMethod : projectAssays) {
            addCorrelationParametersMapForAssay(assayMethod);
        }
    }

    /**
     * Overwrites any existing entry for the assay with an empty map, so callers check for absence
     * first.
     */
    private void addCorrelationParametersMapForAssay(AssayMethod assayMethod) {
        this.correlationAnalysisParametersMap.put(assayMethod, new TreeMap<>());
    }

    /**
     * Replaces the results map wholesale and reseeds each current assay.
     */
    private void createCorrelationAnalysisMap() {
        this.correlationAnalysisMap = new TreeMap<>();
        for (AssayMethod assayMethod : projectAssays) {
            addCorrelationResultsMapForAssay(assayMethod);
        }
    }

    /**
     * Because both IROA types are seeded, getCorrelationAnalysisResults returns an empty list
     * rather than null for those two types.
     */
    private void addCorrelationResultsMapForAssay(AssayMethod assayMethod) {
        Map<SearchType, Collection<MsFeatureCluster>> resultsMapForAssay = new TreeMap<>();
        resultsMapForAssay.put(SearchType.UNTARGETED_IROA, new ArrayList<>());
        resultsMapForAssay.put(SearchType.TARGETED_IROA, new ArrayList<>());
        this.correlationAnalysisMap.put(assayMethod, resultsMapForAssay);
    }

    public Set<MsFeatureCluster> getFeatureClustersForAssay(AssayMethod assayMethod, SearchType searchType) {
        return null;
    }

    public MsFeature getFeatureById(String s, AssayMethod assayMethod) {
        return null;
    }

    public void setProjectType(ProjectType projectType) {
        this.projectType = projectType;
    }

    /**
     * Lazily creates the map so callers always get a non-null, mutable map.
     */
    public Map<String, String> getLibraryIdNameMap() {
        if (libraryIdNameMap == null) {
            libraryIdNameMap = new TreeMap<>();
        }
        return libraryIdNameMap;
    }

    /**
     * Returns null unless the project is TRU_QUANT_CALIBRATION and its design has both the
     * dilution and sample/control factors; otherwise returns the assay's data files from enabled
     * SAMPLE-type samples that share the smallest numeric dilution.
     */
    public Collection<DataFile> getDataFilesForLowestDilutionTruQuantStandard(AssayMethod assay) {
        if (!projectType.equals(ProjectType.TRU_QUANT_CALIBRATION)) {
            return null;
        }

        Set<DataFile> nonSolvents = new TreeSet<>();

        ExperimentDesignFactor dilutionFactor = experimentDesign.getFactorByName(TruQuantSampleType.DILUTION.getName());
        ExperimentDesignFactor sampleControlFactor = experimentDesign.getFactorByName(StandardFactors.SAMPLE_CONTROL_TYPE.getName());
        if (dilutionFactor == null || sampleControlFactor == null) {
            return null;
        }

        // Holds every enabled sample; samples of other types are dropped by the SAMPLE level check
        // below.
        List<ExperimentalSample> nonSolventSamples = experimentDesign.getSamples().stream().filter(x -> x.isEnabled()).collect(Collectors.toList());
        Map<Double, Set<ExperimentalSample>> lowestDilutionSamplesMap = new TreeMap<>();
        for (ExperimentalSample sample : nonSolventSamples) {

            // Expects every enabled sample to have a level for the sample/control factor; a
            // missing one makes getName throw.
            ExperimentDesignLevel sampleTypeLevel = sample.getDesignCell().get(sampleControlFactor);
            if (!sampleTypeLevel.getName().equals(TruQuantSampleType.SAMPLE.getName())) {
                continue;
            }
            if (sample.getDesignCell().get(dilutionFactor) == null) {
                continue;
            }
            String dilutionDesc = sample.getDesignCell().get(dilutionFactor).getName();
            // StringUtils.isNumeric accepts only digits, so a dilution of "10" is kept while "0.5"
            // or "-2" is skipped.
            if (!StringUtils.isNumeric(dilutionDesc)) {
                continue;
            }
            Double dilutionValue = Double.parseDouble(sample.getDesignCell().get(dilutionFactor).getName());
            // A TreeMap sorts keys ascending, so the first entry is the lowest dilution; e.g.
            // levels 10, 100 and 1000 put the 10 group first.
            if (!lowestDilutionSamplesMap.containsKey(dilutionValue)) {
                lowestDilutionSamplesMap.put(dilutionValue, new TreeSet<>());
            }
            lowestDilutionSamplesMap.get(dilutionValue).add(sample);
        }

        Map.Entry<Double, Set<ExperimentalSample>> lowestDilutionSet;
        // Null when no sample qualified, in which case the empty set is returned rather than null.
        lowestDilutionSet = lowestDilutionSamplesMap.entrySet().stream().findFirst().orElse(null);
        if (lowestDilutionSet != null && lowestDilutionSet.getValue() != null) {
            // Gathers the assay's files from every sample in the lowest group into a sorted set,
            // so a file shared by two samples appears once.
            lowestDilutionSamplesMap.entrySet().stream().findFirst().get().getValue().stream().forEach(x -> nonSolvents.addAll(x.getDataFilesForMethod(assay)));
        }
        return nonSolvents;
    }

    /**
     * Lazily creates the map so callers get a non-null map even when the run mode skipped it.
     */
    public Map<AssayMethod, Collection<IROAFeatureBin>> getIsOnlyResultsMap() {
        if (isOnlyResultsMap == null) {
            isOnlyResultsMap = new TreeMap<>();
        }
        return isOnlyResultsMap;
    }

    /**
     * Scores each assay from 0 to 4 by how many result kinds are non-empty, then returns the key
     * of the entry MapSorter.topEntry picks, or null if it picks none.
     */
    public AssayMethod getAssayWithMostResults() {

        Map<AssayMethod, Integer> assayWithResultsCountMap = new TreeMap<>();

        for (AssayMethod assayMethod : projectAssays) {
            int resultsCount = 0;
            // Reads the IROA maps without null guards, so they must exist, as in
            // RUN_CLUSTER_FINDER projects or after ensureResultMapsInitialized.
            if (untargetedResultsMap.get(assayMethod) != null && !untargetedResultsMap.get(assayMethod).isEmpty()) {
                resultsCount++;
            }
            if (targetedResultsMap.get(assayMethod) != null && !targetedResultsMap.get(assayMethod).isEmpty()) {
                resultsCount++;
            }
            if (isOnlyResultsMap.get(assayMethod) != null && !isOnlyResultsMap.get(assayMethod).isEmpty()) {
                resultsCount++;
            }
            // Each seeded correlation entry already holds two search-type keys, so this adds 1 for
            // any such assay whether or not clusters exist; e.g. an assay with only untargeted
            // bins scores 2.
            if (correlationAnalysisMap.get(assayMethod) != null && !correlationAnalysisMap.get(assayMethod).isEmpty()) {
                resultsCount++;
            }
            assayWithResultsCountMap.put(assayMethod, resultsCount);
        }

        Map.Entry<AssayMethod, Integer> assayWithMostResults = MapSorter.topEntry(assayWithResultsCountMap);
        if (assayWithMostResults != null) {
            return assayWithMostResults.getKey();
        }
        return null;
    }

    /**
     * Returns null when no definition was stored for the assay.
     */
    public IROATargetedSearchDefinition getTargetedSearchDefinitionForAssay(AssayMethod assay) {
        if (targetedSearchDefinitionMap == null) {
            targetedSearchDefinitionMap = new TreeMap<>();
        }

        return targetedSearchDefinitionMap.get(assay);
    }

    public void setTargetedSearchDefinitionForAssay(IROATargetedSearchDefinition definition, AssayMethod assay) {
        if (targetedSearchDefinitionMap == null) {
            targetedSearchDefinitionMap = new TreeMap<>();
        }
        targetedSearchDefinitionMap.put(assay, definition);
    }

    public int getMlsLibraryId() {
        return mlsLibraryId;
    }

    /**
     * Built lazily with an empty set for each assay present at that moment; assays added later are
     * not back-filled here.
     */
    public Map<AssayMethod, Collection<LibraryMsFeature>> getMlsTargetedSearchResultsMap() {
        if (mlsTargetedSearchResultsMap == null) {
            mlsTargetedSearchResultsMap = new TreeMap<>();
            for (AssayMethod assayMethod : projectAssays) {
                mlsTargetedSearchResultsMap.put(assayMethod, new HashSet<>());
            }
        }
        return mlsTargetedSearchResultsMap;
    }

    public void setMlsLibraryId(int mlsLibraryId) {
        this.mlsLibraryId = mlsLibraryId;
    }

    /**
     * Same lazy creation as the targeted MLS map.
     */
    public Map<AssayMethod, Collection<LibraryMsFeature>> getMlsLibraryResultsMap() {
        if (mlsLibraryResultsMap == null) {
            mlsLibraryResultsMap = new TreeMap<>();
            for (AssayMethod assayMethod : projectAssays) {
                mlsLibraryResultsMap.put(assayMethod, new HashSet<>());
            }
        }
        return mlsLibraryResultsMap;
    }

    public Map<AssayMethod, AssayPreferences> getPreferencesMap() {
        return preferencesMap;
    }

    public Map<AssayMethod, Collection<IROAFeatureBin>> getTargetedResultsMap() {
        return targetedResultsMap;
    }

    public Map<AssayMethod, Collection<IROAFeatureBin>> getUntargetedResultsMap() {
        return untargetedResultsMap;
    }

    public Map<AssayMethod, Collection<DataFile>> getDataFileMap() {
        return dataFileMap;
    }

    public Map<AssayMethod, Collection<String>> getLibraryMap() {
        return libraryMap;
    }

    public String getProjectId() {
        return projectId;
    }

    public void removeDataFiles(Collection<DataFile> files) {
        experimentDesign.removeDataFiles(files);
        // Edits the live collections in place; removeAll matches by DataFile equality.
        this.dataFileMap.forEach((k, v) -> v.removeAll(files));
        // remove files from the project's raw data folder
        for (DataFile x : files) {
            // Runs of whitespace in the method name become one underscore; e.g. method "Assay  A
            // neg" and file s1.raw give <project>/RawData/Assay_A_neg/s1.raw.
            String filePath = getProjectDirectory().getAbsolutePath() + "/RawData/" + x.getAssayMethod().getMethodName().replaceAll("\\s+", "_") + "/" + x.getFileName();
            try {
                // A missing file raises NoSuchFileException, an IOException, which is printed and
                // skipped so the remaining files are still deleted.
                Files.delete(Paths.get(filePath));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Refuses to remove the project's last assay. Otherwise drops it from the assay set, library,
     * IROA result, preference, data-file and correlation-result maps and from every sample, picks
     * a new active assay, then deletes its RawData folder.
     */
    public void removeAssay(AssayMethod assay) {
        if (projectAssays.contains(assay) && projectAssays.size() == 1) {
            return;
        }
        projectAssays.remove(assay);
        libraryMap.remove(assay);
        if (untargetedResultsMap != null) {
            untargetedResultsMap.remove(assay);
        }
        if (targetedResultsMap != null) {
            targetedResultsMap.remove(assay);
        }
        preferencesMap.remove(assay);
        dataFileMap.remove(assay);
        correlationAnalysisMap.remove(assay);
        experimentDesign.getSamples().forEach(x -> x.removeAssay(assay));
        // Takes the first assay in sorted order; if the set is now empty, which only happens when
        // the project had no assays, get() throws NoSuchElementException.
        activeAssay = projectAssays.stream().findFirst().get();
        // Uses the same whitespace-to-underscore folder rule as removeDataFiles; in-memory removal
        // is already done, a missing folder is skipped and a delete failure is only printed.
        String filePath = getProjectDirectory().getAbsolutePath() + "/RawData/" + assay.getMethodName().replaceAll("\\s+", "_");
        if (Paths.get(filePath).toFile().exists()) try {
            FileUtils.deleteDirectory(Paths.get(filePath).toFile());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setActiveAssay(AssayMethod currentAssayMethod) {
        this.activeAssay = currentAssayMethod;
    }

    public void setExperimentDesign(ExperimentDesign experimentDesign) {
        this.experimentDesign = experimentDesign;
    }

    /**
     * Recomputes from projectFile and overwrites the cached field on every call; throws
     * NullPointerException if projectFile is unset.
     */
    public File getRawDataDirectory() {
        rawDataDirectory = Paths.get(projectFile.getParentFile().getAbsolutePath(), "RawData").toFile();
        return rawDataDirectory;
    }

    /**
     * Same recomputation from projectFile as getRawDataDirectory.
     */
    public File getResultSnapshotsDirectory() {
        resultSnapshotsDirectory = Paths.get(projectFile.getParentFile().getAbsolutePath(), "Snapshots").toFile();
        return resultSnapshotsDirectory;
    }

    /**
     * Same recomputation from projectFile as getRawDataDirectory.
     */
    public File getVersionedResultsDirectory() {
        versionedResultsDirectory = Paths.get(projectFile.getParentFile().getAbsolutePath(), "ResultObjects").toFile();
        return versionedResultsDirectory;
    }

    /**
     * Same recomputation from projectFile as getRawDataDirectory.
     */
    public File getResultsDirectory() {
        resultsDirectory = Paths.get(projectFile.getParentFile().getAbsolutePath(), "Results").toFile();
        return resultsDirectory;
    }

    /**
     * Same recomputation from projectFile as getRawDataDirectory.
     */
    public File getLibraryDirectory() {
        libraryDirectory = Paths.get(projectFile.getParentFile().getAbsolutePath(), "Libraries").toFile();
        return libraryDirectory;
    }

    /**
     * The deletion paths in removeDataFiles and removeAssay are built from this folder.
     */
    public File getProjectDirectory() {
        return projectFile.getParentFile();
    }

    public ExperimentDesign getExperimentDesign() {
        return experimentDesign;
    }

    public Set<ExperimentalSample> getSamples() {
        return experimentDesign.getSamples();
    }

    public ProjectType getProjectType() {
        return projectType;
    }

    /**
     * Creates the assay's sorted set on first use; a file equal to one already present is not
     * added again.
     */
    public void addDataFile(DataFile dataFile, AssayMethod assayMethod) {


        if (dataFileMap.get(assayMethod) == null) {
            dataFileMap.put(assayMethod, new TreeSet());
        }

        this.dataFileMap.get(assayMethod).add(dataFile);
    }

    public File getProjectFile() {
        return projectFile;
    }

    public void setProjectFile(File projectFile) {
        this.projectFile = projectFile;
    }

    /**
     * Returns the assay's libraries as loaded from the database, matched by id and sorted by
     * natural order; an empty list when no ids are mapped or the load fails.
     */
    public Collection<CompoundLibrary> getCompoundLibrariesForMethod(AssayMethod assayMethod) {
        // Seeds an empty id set for later adds; a key mapped to null still reaches the empty-list
        // return below.
        if (!libraryMap.containsKey(assayMethod)) {
            libraryMap.put(assayMethod, new TreeSet<>());
        }

        Collection<String> libIds = libraryMap.get(assayMethod);
        if (libIds == null || libIds.isEmpty()) {
            LOGGER.debug("No library IDs mapped for assay '{}'", assayMethod.getMethodName());
            return new ArrayList<>();
        }

        LOGGER.debug("Library lookup for assay '{}': {} library ID(s) in map", assayMethod.getMethodName(), libIds.size());

        // libraries are loaded from the database; on failure an empty list is returned
        Collection<CompoundLibrary> allLibraries = new TreeSet<>();
        try {
            // Loads every library on each call and filters in memory, so the cost follows the
            // database size rather than the project's id count.
            allLibraries = LibraryDao.getAllLibraries();
        } catch (Exception ex) {
            LOGGER.error("Failed to load libraries from database for assay '{}'", assayMethod.getMethodName(), ex);
            return new ArrayList<>();
        }

        // Project ids with no matching library in the database are left out of the result without
        // any error.
        List<CompoundLibrary> matching = allLibraries.stream()
                .filter(x -> libIds.contains(x.getLibraryId()))
                .sorted()
                .collect(Collectors.toList());

        LOGGER.debug("Library lookup for assay '{}': {} DB libraries, {} matched project library IDs",
                assayMethod.getMethodName(), allLibraries.size(), matching.size());

        return matching;
    }

    /**
     * Records the id under the assay and the library's name in the shared id-to-name map; the id
     * set ignores duplicates.
     */
    public void addCompoundLibraryForMethod(AssayMethod assayMethod, CompoundLibrary compoundLibrary) {
        if (!libraryMap.containsKey(assayMethod)) {
            libraryMap.put(assayMethod, new TreeSet<>());
        }

        libraryMap.get(assayMethod).add(compoundLibrary.getLibraryId());
        libraryIdNameMap.put(compoundLibrary.getLibraryId(), compoundLibrary.getLibraryName());
    }

    /**
     * The name map is keyed by id alone and shared by all assays, so removing a library from one
     * assay drops its name for every assay still listing it.
     */
    public void removeCompoundLibraryFromMethod(AssayMethod assayMethod, CompoundLibrary compoundLibrary) {
        if (!libraryMap.containsKey(assayMethod)) {
            return;
        }

        libraryMap.get(assayMethod).remove(compoundLibrary.getLibraryId());
        libraryIdNameMap.remove(compoundLibrary.getLibraryId());
    }

    /**
     * Null for an assay never added through addAssayMethod.
     */
    public AssayPreferences getAssayPreferences(AssayMethod assayMethod) {
        return preferencesMap.get(assayMethod);
    }

    /**
     * Prints each assay's parameters to standard output as set/parameter = value lines.
     */
    public void debugDumpPreferences() {
        for (Map.Entry<AssayMethod, AssayPreferences> entry : preferencesMap.entrySet()) {
            System.out.println("PREFS_DEBUG: Assay=" + entry.getKey().getMethodName());
            for (Map.Entry<SettingsClassMap, ParameterSet> setEntry : entry.getValue().getParametersMap().entrySet()) {
                for (Parameter param : setEntry.getValue().getAllParameters()) {
                    System.out.println("  " + setEntry.getKey().getName() + "/" + param.getName() + " = " + param.getValue());
                }
            }
        }
    }

    /**
     * Call if adding an assay method to project
     */
    public void addAssayMethod(AssayMethod assayMethod) {
        // Does nothing for an assay already present, so existing preferences and results survive a
        // repeated add.
        if (!projectAssays.contains(assayMethod)) {
            AssayPreferences prefs = AssayPreferences.createWithDefaults();
            // For PHENOTYPIC_IROA projects the 13C incorporation parameter is set to 1.1 in both
            // untargeted and targeted IROA defaults; getParameter needs that exact label to exist.
            if (projectType.equals(ProjectType.PHENOTYPIC_IROA)) {
                ParameterSet iroaUntargetedPs = prefs.getParametersMap().get(SettingsClassMap.UNTARGETED_IROA);
                Parameter iroaUnadjustedEnrichmentParam = iroaUntargetedPs.getParameter(
                        "% [13C] incorporation in sample");
                iroaUnadjustedEnrichmentParam.setValue(1.1);

                ParameterSet iroaTargetedPs = prefs.getParametersMap().get(SettingsClassMap.TARGETED_IROA);
                Parameter iroaTargetedUnadjustedEnrichmentParam = iroaTargetedPs.getParameter(
                        "% [13C] incorporation in sample");
                iroaTargetedUnadjustedEnrichmentParam.setValue(1.1);
            }

            // Preferences and an empty data-file set are created in every run mode; the entries
            // below follow the run mode, matching the maps initNewProject created.
            preferencesMap.put(assayMethod, prefs);
            projectAssays.add(assayMethod);
            dataFileMap.put(assayMethod, new TreeSet());
            if (BuildInfo.APPLICATION.equals(RunMode.RUN_CLUSTER_FINDER)) {
                untargetedResultsMap.put(assayMethod, new HashSet<>());
                isOnlyResultsMap.put(assayMethod, new HashSet<>());
                targetedResultsMap.put(assayMethod, new HashSet<>());
                libraryMap.put(assayMethod, new TreeSet<>());
                addCorrelationParametersMapForAssay(assayMethod);
                addCorrelationResultsMapForAssay(assayMethod);
            }
            if (BuildInfo.APPLICATION.equals(RunMode.RUN_MSMLS)) {
                mlsLibraryResultsMap.put(assayMethod, new HashSet<>());
                mlsTargetedSearchResultsMap.put(assayMethod, new HashSet<>());
            }
        }
    }

    public Collection<DataFile> getDataFilesForMethod(AssayMethod assayMethod) {
        return dataFileMap.get(assayMethod);
    }

    public Set<AssayMethod> getAssays() {
        return projectAssays;
    }

    public AssayMethod getActiveAssay() {
        return activeAssay;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectDescription(String projectDescription) {
        this.projectDescription = projectDescription;
    }

    public String getProjectDescription() {
        return projectDescription;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Collects the assay's files from enabled samples only; the TreeSet removes duplicates and
     * sorts them.
     */
    public Collection<DataFile> getActiveDataFilesForMethod(AssayMethod assayMethod) {
        return getExperimentDesign()//
                .getSamples()//
                .stream()//
                .filter(x -> x.isEnabled())//
                .flatMap(x -> x.getDataFilesForMethod(assayMethod).stream())//
                .collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * Flattens every assay's ids into one list, so an id used by two assays appears twice.
     */
    public Collection<String> getCustomLibtraryIds() {
        return libraryMap.values().stream().flatMap(ids -> ids.stream()).collect(Collectors.toList());
    }

    /**
     * Creates the outer map and the assay's inner map as needed, then replaces whatever set was
     * stored for the search type.
     */
    public void setCorrelationAnalysisParameters(AssayMethod assayMethod, SearchType searchType, CorrelationAnalysisParameterSet correlationAnalysisParameterSet) {
        if (correlationAnalysisParametersMap == null) {
            createCorrelationAnalysisParametersMap();
        }
        Map<SearchType, CorrelationAnalysisParameterSet> paramsMapForAssay = this.correlationAnalysisParametersMap.get(assayMethod);
        if (paramsMapForAssay == null) {
            addCorrelationParametersMapForAssay(assayMethod);
            paramsMapForAssay = this.correlationAnalysisParametersMap.get(assayMethod);
        }
        paramsMapForAssay.put(searchType, correlationAnalysisParameterSet);
    }

    /**
     * Same lazy creation as the setter, so a read can add an empty inner map for an unknown assay;
     * returns null when no set was stored for the type.
     */
    public CorrelationAnalysisParameterSet getCorrelationAnalysisParameters(AssayMethod assayMethod, SearchType searchType) {
        if (correlationAnalysisParametersMap == null) {
            createCorrelationAnalysisParametersMap();
        }
        Map<SearchType, CorrelationAnalysisParameterSet> paramsMapForAssay = this.correlationAnalysisParametersMap.get(assayMethod);
        if (paramsMapForAssay == null) {
            addCorrelationParametersMapForAssay(assayMethod);
            paramsMapForAssay = this.correlationAnalysisParametersMap.get(assayMethod);
        }

        return paramsMapForAssay.get(searchType);
    }

    /**
     * Returns the live collection, so caller changes alter the project; for a search type other
     * than the two seeded ones the result can be null.
     */
    public Collection<MsFeatureCluster> getCorrelationAnalysisResults(AssayMethod assayMethod, SearchType searchType) {
        if (correlationAnalysisMap == null) {
            createCorrelationAnalysisMap();
        }
        Map<SearchType, Collection<MsFeatureCluster>> resultsMapForAssay = this.correlationAnalysisMap.get(assayMethod);
        if (resultsMapForAssay == null) {
            addCorrelationResultsMapForAssay(assayMethod);
            resultsMapForAssay = this.correlationAnalysisMap.get(assayMethod);
        }

        return resultsMapForAssay.get(searchType);
    }

    /**
     * Stores the given collection itself, replacing the previous one; unlike the getter it does
     * not create the outer map when null.
     */
    public void setCorrelationAnalysisResults(AssayMethod assayMethod, SearchType searchType, Collection<MsFeatureCluster> results) {
        Map<SearchType, Collection<MsFeatureCluster>> resultsMapForAssay = this.correlationAnalysisMap.get(assayMethod);
        if (resultsMapForAssay == null) {
            addCorrelationResultsMapForAssay(assayMethod);
            resultsMapForAssay = this.correlationAnalysisMap.get(assayMethod);
        }

        resultsMapForAssay.put(searchType, results);
    }

    /**
     * Creates the map, seeded for current assays, when null.
     */
    public Map<AssayMethod, Map<SearchType, Collection<MsFeatureCluster>>> getCorrelationAnalysisMap() {
        if (correlationAnalysisMap == null) {
            createCorrelationAnalysisMap();
        }
        return correlationAnalysisMap;
    }

    /**
     * mlsLibraries is a sorted set, so adding an id already present changes nothing.
     */
    public void addMlsLibrary(Integer integer) {
        this.mlsLibraries.add(integer);
    }

    public void removeMlsLibrary(Integer integer) {
        this.mlsLibraries.remove(integer);
    }

    /**
     * Clears then copies, so the stored set keeps its identity and sorted order.
     */
    public void setMlsLibraries(Collection<Integer> libraries) {
        this.mlsLibraries.clear();
        this.mlsLibraries.addAll(libraries);
    }

    /**
     * Lazily creates the set; the add, remove and set methods above use the field directly.
     */
    public Collection<Integer> getMlsLibraries() {
        if (mlsLibraries == null) {
            mlsLibraries = new TreeSet<>();
        }
        return mlsLibraries;
    }

}
