/*
 * Loads a ClusterFinder project from its zip file in one of three formats, then starts child tasks
 * for results and libraries and finishes only when every child has reported back. run calls
 * readProject to build the project, then synchronizes assays, validates preferences and
 * initializes raw data. It then submits SnapshotLoadTask, ResultsLoadTask or LibraryLoadTask
 * children to the TaskController, with itself as listener. statusChanged sends each child's
 * terminal state to a synchronized handler. The handler merges the child's output into the shared
 * project, advances a done counter and runs a completion check, which sets FINISHED or ERROR once
 * every counter reaches its total.
 */
package com.solleren.clusterfinder.projectload;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.CorrelationAnalysisParameterSet;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExperimentDesign;
import com.solleren.clusterfinder.data.ExperimentDesignFactor;
import com.solleren.clusterfinder.data.ExperimentDesignLevel;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.IROATargetedSearchDefinition;
import com.solleren.clusterfinder.data.LCMSFeature;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.data.ResultSaveObject;
import com.solleren.clusterfinder.data.enums.ResultType;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.data.project.AssayPreferences;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.main.CFPanels;
import com.solleren.clusterfinder.gui.mslib.LibraryManagementPanel;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.ControlLevel;
import com.solleren.clusterfinder.main.config.ProjectPreferencesValidator;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.modules.NormalizationParameterSet;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.persistence.io.LegacySerializer;
import com.solleren.clusterfinder.persistence.io.ManifestInfo;
import com.solleren.clusterfinder.persistence.io.jackson.JsonSnapshotStore;
import com.solleren.clusterfinder.persistence.io.jackson.ProjectObjectMapperFactory;
import com.solleren.clusterfinder.persistence.io.jackson.SnapshotManifest;
import com.solleren.clusterfinder.persistence.io.jackson.SnapshotResultRef;
import com.solleren.clusterfinder.persistence.io.jackson.readers.ClusterFinderProjectReader;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskController;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.adduct.population.LibraryLoadTask;
import com.solleren.clusterfinder.utils.FilePaths;
import com.solleren.clusterfinder.utils.ProjectFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens to its own child tasks: run returns while the task is still PROCESSING whenever children
 * are pending, and the final state is set from a child callback.
 */
public class ProjectLoadTask2 extends BaseTask implements TaskListener {

    private static final Logger logger = LoggerFactory.getLogger(ProjectLoadTask2.class);

    /**
     * Null until readProject succeeds; child callbacks later merge results into this same
     * instance, so it is complete only once the task reaches FINISHED.
     */
    private ClusterFinderProject project;
    private File projectDirectory;
    private File projectFile;


    /**
     * resultCount and libraryDoneCount count children that ended, successfully or not;
     * resultFileCount is the fixed number of legacy result files, compared against resultCount for
     * completion.
     */
    private int resultCount, libraryDoneCount, resultFileCount;

    /**
     * Holds the caller's collection itself; it is emptied once its files have been submitted,
     * while resultFileCount keeps the total.
     */
    private Collection<File> resultFiles;

    /**
     * Copy taken at construction so copy() can rebuild the task after resultFiles has been
     * cleared.
     */
    private Collection<File> initialResultFiles;

    /**
     * Total set by collectLibrariesToLoad; every completion check compares libraryDoneCount
     * against it.
     */
    private int libraryCount;

    private Collection<CompoundLibrary> librariesToLoad;

    /**
     * Used only for legacy binary reads, where run passes this flag and preferencesFile to
     * ProjectFileUtils.loadPreferences.
     */
    private boolean preferencesOverride;

    private File preferencesFile;


	/**
	 * Used both to deserialize legacy project zips and by every ResultsLoadTask this task creates.
	 */
	private final LegacySerializer serializer;
	private final TaskController taskController;


    // --- Jackson snapshot path (non-null when loading from new-format project zip)
    private final List<SnapshotResultRef> snapshotRefs;
    /**
     * The reader, store and path are set only in the snapshot branch of readProject; each
     * SnapshotLoadTask needs all three, and onSnapshotTaskFinished uses the reader to merge blobs.
     */
    private ClusterFinderProjectReader projectReader;
    private JsonSnapshotStore snapshotStore;
    private java.nio.file.Path snapshotPath;
    /**
     * snapshotTaskCount counts only the refs actually submitted; refs whose assay is missing are
     * not counted.
     */
    private int snapshotTaskCount;
    private int snapshotTasksDone;

    // --- Error tracking for child task failures
    private int failureCount;
    /**
     * True when the Jackson reader produced the project, in either of its two branches; it stops
     * run from calling loadPreferences.
     */
    private boolean readFromArchive;

    /**
     * Only the first child error is kept, and it becomes this task's error when any child fails.
     */
    private Throwable firstError;

    /**
     * Constructor with {@link LegacySerializer} (Legacy serializer path).
     * load the given project file
     * @param filepath
     */
    public ProjectLoadTask2(File filepath, Collection<File> resultFiles, boolean preferencesOverride,
                            File preferencesFile, LegacySerializer serializer, TaskController taskController) {
        // Legacy constructor: resultFiles must be non-null because its size is read at once, and
        // leaving snapshotRefs null selects the legacy or full-read branch in readProject and the
        // legacy form of copy().
        this.projectFile = filepath;

		this.serializer = Objects.requireNonNull(serializer, "serializer must not be null");
		this.taskController = Objects.requireNonNull(taskController, "taskController must not be null");

        this.projectDirectory = filepath.getParentFile();
        this.statusMessage = "Loading project " + FilenameUtils.getBaseName(filepath.getName());
        this.project = null;
        this.libraryDoneCount = 0;
        this.resultCount = 0;
        this.resultFiles = resultFiles;
        this.preferencesOverride = preferencesOverride;
        this.preferencesFile = preferencesFile;
        // Fixed here; result completion is reached only when resultCount climbs back to this
        // number.
        this.resultFileCount = this.resultFiles.size();
        this.initialResultFiles = new ArrayList<>(resultFiles);
        this.librariesToLoad = new ArrayList<>();
        this.snapshotRefs = null;
    }

    /**
     * Constructor with a list of {@link SnapshotResultRef} (Jackson json serializer path).
     * load the given project file
     * @param filepath
     */
    public ProjectLoadTask2(File filepath, List<SnapshotResultRef> snapshotRefs,
                            LegacySerializer serializer, TaskController taskController) {
        // Snapshot constructor: refs must be non-null, but an empty list is allowed and sends
        // readProject to the full new-format read instead of the snapshot read.
        this.projectFile = filepath;

		this.serializer = Objects.requireNonNull(serializer, "serializer must not be null");
		this.taskController = Objects.requireNonNull(taskController, "taskController must not be null");

        this.snapshotRefs = Objects.requireNonNull(snapshotRefs, "snapshotResultRefs must not be null");

        this.projectDirectory = filepath.getParentFile();
        this.statusMessage = "Loading project " + FilenameUtils.getBaseName(filepath.getName());
        this.project = null;
        this.libraryDoneCount = 0;
        this.resultCount = 0;
        this.resultFiles = Collections.emptyList();
        this.preferencesOverride = false;
        this.preferencesFile = null;
        // No legacy result files exist in this mode, so checkResultCompletion is never the path
        // that finishes the task.
        this.resultFileCount = 0;
        this.librariesToLoad = new ArrayList<>();
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();

        // maxProgress is 100; reading uses 0–30, assay and preference steps 30–40, raw data 40–99,
        // and child tasks 70–100.
        setState(TaskState.PROCESSING);
        maxProgress = 100;
        try {
            readProject();

            long endTime = System.currentTimeMillis();
            logger.info("Project file read time: {} seconds", Math.round((endTime - startTime) / 1.0f / 1000.0f));
        } catch (Exception ex) {
            logger.error("Project load failed", ex);
            errorMessage = "Project load failed: " + ex.getMessage();
            error = ex;
            setState(TaskState.ERROR);
            return;
        }
        if (isStopRequested()) {
            return;
        }

        // A legacy deserializer that returns an empty Optional leaves project null, which is
        // reported here rather than as an exception.
        if (this.project == null) {
            errorMessage = "Project load failed: no project could be read";
            setState(TaskState.ERROR);
            return;
        }

        if (this.project != null) {
            statusMessage = "Synchronizing assays ...";
            this.project.setProjectFile(projectFile);
            // The project file is set before the assays are synchronized and preferences are
            // validated, and raw data is loaded only after those steps.
            AssayMethodSynchronizer.synchronize(this.project.getAssays());
            progress = computeProgress(1, 4, 30, 40);

            // For projects read by the Jackson reader, the preferences present after reading are
            // kept as they are; only legacy binary projects load them from files.
            if (!readFromArchive) {
                statusMessage = "Loading preferences ...";
                ProjectFileUtils.loadPreferences(project, projectFile, resultFiles, preferencesOverride, preferencesFile);
            }
            progress = computeProgress(2, 4, 30, 40);

            statusMessage = "Validating preferences ...";
            ProjectPreferencesValidator.validatePreferences(project);
            progress = computeProgress(3, 4, 30, 40);

            statusMessage = "Deserializing preferences complete";
            logger.info(
                    "Preferences deserialized for {} assay(s)", this.project.getAssays().size());
            progress = 40;

            statusMessage = "Initializing raw data ...";
            // The callback scales each raw-data file count into the 40–99 progress band and shows
            // the current file name.
            RawDataLoader.loadRawData(project, (current, total, fileName) -> {
                progress = computeProgress(current, total, 40, 99);
                statusMessage = "Initializing raw data (" + current + "/" + total + ") " + fileName;
            });
            progress = 99;
            // If no active assay was stored, the first assay in the project's iteration order
            // becomes active.
            if (project.getActiveAssay() == null && !project.getAssays().isEmpty()) {
                project.setActiveAssay(project.getAssays().iterator().next());
            }

            // Count libraries to be loaded
            libraryCount = collectLibrariesToLoad();

            // Submit SnapshotLoadTasks when we have refs from the Jackson format
            if (projectReader != null && snapshotRefs != null && !snapshotRefs.isEmpty()) {
                // Build assay name → AssayMethod lookup
                Map<String, AssayMethod> assayByName = new TreeMap<>();
                // Keys are method names, so two assays with the same name leave only the later one
                // reachable by ref.
                for (AssayMethod assay : project.getAssays()) {
                    assayByName.put(assay.getMethodName(), assay);
                }
                // Holding this task's monitor while submitting keeps the synchronized child
                // handlers waiting until snapshotTaskCount is final. Without it, a child that
                // finished early could find done equal to a partial count, for example 1 of 1
                // while a second ref is still being submitted, and finish the whole task too soon.
                synchronized (this) {
                    for (SnapshotResultRef ref : snapshotRefs) {
                        if (isStopRequested()) {
                            return;
                        }
                        // A ref naming an assay the project lacks is skipped and never counted, so
                        // completion does not wait for it.
                        AssayMethod assay = assayByName.get(ref.assayName());
                        if (assay == null) {
                            logger.warn("Assay {} not in project, skipping", ref.assayName());
                            continue;
                        }
                        SnapshotLoadTask task = new SnapshotLoadTask(
                                ref, assay, snapshotStore, snapshotPath, projectReader);
						task.addListener(this);
						taskController.submit(task);
                        snapshotTaskCount++;
                    }
                }
                // In this path libraries are submitted right beside the snapshot tasks instead of
                // before them.
                if (!librariesToLoad.isEmpty()) {
                    for (CompoundLibrary library : librariesToLoad) {
                        if (isStopRequested()) {
                            return;
                        }
						LibraryLoadTask task = new LibraryLoadTask(library.getLibraryId());
						task.addListener(this);
						taskController.submit(task);
                    }
                }
                // Returns with the task still PROCESSING, and the child callbacks decide the final
                // state; if every ref was skipped, control falls through to the checks below.
                if (snapshotTaskCount > 0) {
                    statusMessage = "Loading result (0/" + snapshotTaskCount + ") ...";
                    return;
                }
            }

            // If there are no old-style results or library frameworks to load, then we're done
            if (resultFileCount == 0 && libraryCount == 0) {
                progress = 100;
                setState(TaskState.FINISHED);
                return;
            }

            // If there are no libraries to load, load serialized results
            if (libraryCount == 0 && resultFileCount > 0) {
                for (File resultFile : resultFiles) {
                    if (isStopRequested()) {
                        return;
                    }
					ResultsLoadTask task = new ResultsLoadTask(resultFile, serializer);
					task.addListener(this);
					taskController.submit(task);
                }
                // Emptied so the files are not submitted a second time; resultFileCount still
                // holds the total that completion compares against.
                resultFiles.clear();
                statusMessage = "Loading results (0/" + resultFileCount + ") ...";
            } else // If there are libraries to load, start parsing them
            if (!librariesToLoad.isEmpty()) {
                for (CompoundLibrary library : librariesToLoad) {
                    if (isStopRequested()) {
                        return;
                    }
					LibraryLoadTask task = new LibraryLoadTask(library.getLibraryId());
					task.addListener(this);
					taskController.submit(task);
                }
                statusMessage = "Loading libraries (0/" + libraryCount + ") ...";
            }


        }
    }


    /**
     * Picks one of three read paths. Non-empty snapshot refs give a skeleton read from the zip,
     * with blobs read later by child tasks. A legacy constructor on a zip without a manifest entry
     * gives binary deserialization. Every other case, including empty snapshot refs, gives a full
     * Jackson read.
     */
    private void readProject() throws Exception {
        boolean readFromJacksonForm = false;

        // Snapshot refs given: read from the project zip plus the snapshot directory
        if (snapshotRefs != null && !snapshotRefs.isEmpty()) {
            // Jackson form: skeleton from zip, blobs deferred to SnapshotLoadTasks
            ClusterFinderProjectReader reader = ClusterFinderProjectReader.createDefault();
            // The snapshot directory must sit beside the project zip and be named "Snapshots";
            // without it the load fails here.
            java.nio.file.Path snapshotDir = projectFile.getParentFile().toPath().resolve("Snapshots");
            if (!java.nio.file.Files.isDirectory(snapshotDir)) {
                throw new IllegalStateException(
                        "Project snapshot directory not found: " + snapshotDir
                                + ". The project archive may be corrupt or was moved without its companion directory.");
            }

            // Placeholder manifest without entries
            SnapshotManifest manifest = SnapshotManifest.of(java.time.Instant.now(),
                    Collections.emptyList(), null);
            JsonSnapshotStore store = new JsonSnapshotStore(
                    ProjectObjectMapperFactory.create());

            // The zip is closed right after the skeleton read, so later blob reads go through the
            // store and the snapshot directory, not through the archive.
            try (ZipFile zip = ZipFile.builder().setFile(projectFile).get()) {
				project = reader.readFromFilesystemSnapshot(zip, projectFile, manifest, store,
						snapshotDir,
						(current, total, phase) -> {
							progress = computeProgress(current, total, 0, 30);
							statusMessage = "Reading " + phase;
						});
            }
            // Saved only after a successful read, so run submits SnapshotLoadTasks only when this
            // branch completed.
            this.projectReader = reader;
            this.snapshotStore = store;
            this.snapshotPath = snapshotDir;
            readFromJacksonForm = true;
        } else if (snapshotRefs == null && !ManifestInfo.hasManifestEntry(projectFile)) {
			// Legacy-format: binary serialization
			project = serializer.deserializeFromZip(projectFile, ClusterFinderProject.class, (current, total) -> {
                // Progress is updated only for a positive total.
                if (total > 0) {
                    progress = computeProgress(current, total, 0, 30);
                }
            }).orElse(null);
        } else {
            // New-format, full read
            ClusterFinderProjectReader reader = ClusterFinderProjectReader.createDefault();
            try (ZipFile zip = ZipFile.builder().setFile(projectFile).get()) {
                project = reader.read(zip, projectFile, (current, total, phase) -> {
                    progress = computeProgress(current, total, 0, 30);
                    statusMessage = "Reading " + phase;
                });
            }
            readFromJacksonForm = true;
        }

        // On a null project every follow-up step is skipped, and run reports the failure.
        if (this.project == null) {
            return;
        }

        // Local paths of every module's data files are normalized before the project location is
        // updated.
        this.project.getDataFileMap().forEach((module, dataFiles) -> {
            FilePaths.normalizeLocalPaths(dataFiles);
        });

        // Location, parent-sample links and subdirectories depend on the project file, so they
        // follow the read; ensureProjectSubdirectories uses the directory the project reports
        // after the update.
        this.project.updateProjectLocation(projectFile);
        this.project.rehydrateParentSampleReferences();
        ensureProjectSubdirectories(this.project);

        // Projects read by the Jackson reader: initialize the result maps
        // so callers can safely addAll to them.
        if (readFromJacksonForm) {
            // Result maps are created here so the merge and addAll calls made later by child tasks
            // have containers to fill.
            this.project.ensureResultMapsInitialized();
        }

        // Set only after a read that returned a project, and checked by run before loading
        // preferences.
        this.readFromArchive = readFromJacksonForm;

        ExperimentDesign design = this.project.getExperimentDesign();
// Replace the stored control-type factor and its levels with the current instances, matched by name
        ExperimentDesignFactor factor = ControlLevel.getControlTypeFactor();
        ExperimentDesignFactor dFactor = design.getFactorByName(
                factor.getName());
        for( ExperimentalSample s : design.getSamples()) {
            ExperimentDesignLevel level = s.getDesignCell().get(dFactor);
            if( level != null ) {
                ExperimentDesignLevel newLevel = factor.getLevelByName(level.getName());
                s.getDesignCell().remove(dFactor);
                s.getDesignCell().put(factor, newLevel)
                ;
            }
        }
        // The factor list then holds the current control-type factor in place of the stored one,
        // matching the sample cells rewritten above.
        design.getFactors().remove(dFactor);
        design.getFactors().add(factor);

// Ensure normalization parameters exist for every assay.
        for (AssayMethod method : this.project.getAssays()) {
            AssayPreferences prefs = this.project.getAssayPreferences(method);
            // An assay without normalization parameters gets a default NormalizationParameterSet,
            // so later code can read one for every assay.
            if (prefs.getParametersMap().get(SettingsClassMap.NORMALIZATION) == null) {
                prefs.getParametersMap().put(SettingsClassMap.NORMALIZATION,
                        new NormalizationParameterSet());
            }
        }
    }

    /**
     * Collects the libraries of the project's assays that are not yet active.
     * Returns 0 when the project's libraryMap is empty.
     *
     * @return the number of library tasks to submit
     */
    private int collectLibrariesToLoad() {
        // Returns before looking at any assay when the library map is empty; otherwise each
        // assay's libraries are checked one by one.
        if (this.project.getLibraryMap().isEmpty()) {
            logger.debug("libraryMap is empty \u00e2\u20ac\u201d skipping library load");
            return 0;
        }

        logger.debug("libraryMap has {} assay entries", this.project.getLibraryMap().size());

        for (AssayMethod assay : this.project.getAssays()) {
            Collection<CompoundLibrary> assayLibraries = this.project.getCompoundLibrariesForMethod(assay);
            if (assayLibraries.isEmpty()) {
                continue;
            }
            for (CompoundLibrary library : assayLibraries) {
                // A library already found in the core's active libraries is skipped, so only
                // missing ones become load tasks.
                if (ClusterFinderCore.findCompoundLibrary(library.getLibraryId()) == null) {
                    librariesToLoad.add(library);
                }
            }
        }
        logger.debug("Libraries to load: {} (already active libraries skipped)",
                librariesToLoad.size());
        // The returned size becomes libraryCount and matches the number of LibraryLoadTasks
        // submitted in either path of run.
        return librariesToLoad.size();
    }

    @Override
    public void statusChanged(TaskStatusEvent statusEvent) {
        // Only terminal states matter; the listener is then removed, so each child is handled
        // once.
        if (!statusEvent.getState().isTerminal()) {
            return;
        }
        ((BaseTask) statusEvent.getTask()).removeListener(this);

        // Dispatch uses exact class equality, so a subclass of these tasks would match no handler;
        // every terminal state other than FINISHED goes to onChildFailure.
        if (statusEvent.getState() == TaskState.FINISHED) {
            if (statusEvent.getTask().getClass().equals(SnapshotLoadTask.class)) {
                onSnapshotTaskFinished((SnapshotLoadTask) statusEvent.getTask());
            }
            if (statusEvent.getTask().getClass().equals(ResultsLoadTask.class)) {
                onResultTaskFinished((ResultsLoadTask) statusEvent.getTask());
            }
            if (statusEvent.getTask().getClass().equals(LibraryLoadTask.class)) {
                onLibraryTaskFinished((LibraryLoadTask) statusEvent.getTask());
            }
        } else {
            onChildFailure(statusEvent);
        }
    }

    /**
     * Handles failure of a child task. Logs the failure, records the first error,
     * increments the appropriate failure counter, and checks if all tasks are done.
     */
    private synchronized void onChildFailure(TaskStatusEvent statusEvent) {
        // A failed child advances the same done counter as a successful one, so completion is
        // still reached, but nothing is merged and the final state becomes ERROR.
        BaseTask failedTask = (BaseTask) statusEvent.getTask();
        this.failureCount++;
        if (firstError == null) {
            firstError = failedTask.getError();
        }
        logger.error("Child task failed: {}", failedTask.getErrorMessage());

        if (failedTask.getClass().equals(SnapshotLoadTask.class)) {
            this.snapshotTasksDone++;
            checkSnapshotCompletion();
        } else if (failedTask.getClass().equals(ResultsLoadTask.class)) {
            this.resultCount++;
            checkResultCompletion();
        } else if (failedTask.getClass().equals(LibraryLoadTask.class)) {
            this.libraryDoneCount++;
            checkLibraryProgress();
        }
    }

    /**
     * Checks whether all snapshot and library tasks have completed (success or failure)
     * and updates the ProjectLoadTask state accordingly.
     */
    private void checkSnapshotCompletion() {
        // Snapshot completion also waits for libraries; with 3 snapshots and 2 libraries,
        // snapshots at 3 of 3 but libraries at 1 of 2 still wait, and the last library's callback
        // repeats this check through checkLibraryProgress.
        if (this.snapshotTasksDone == this.snapshotTaskCount
                && this.libraryDoneCount == this.libraryCount) {
            if (failureCount > 0) {
                logger.error("{} child task(s) failed during project load", failureCount);
                this.errorMessage = failureCount + " sub-task(s) failed during project load";
                this.error = firstError;
                setState(TaskState.ERROR);
            } else {
                setState(TaskState.FINISHED);
            }
        }
    }

    /**
     * Checks whether all result tasks have completed (success or failure)
     * and updates the ProjectLoadTask state accordingly.
     */
    private void checkResultCompletion() {
        // Libraries are not checked here, because legacy results are submitted only when
        // libraryCount is zero or every library has already finished.
        if (this.resultCount == this.resultFileCount) {
            if (failureCount > 0) {
                logger.error("{} child task(s) failed during project load", failureCount);
                this.errorMessage = failureCount + " sub-task(s) failed during project load";
                this.error = firstError;
                setState(TaskState.ERROR);
            } else {
                setState(TaskState.FINISHED);
            }
        }
    }

    /**
     * Checks whether all library tasks have completed (success or failure)
     * and updates progress. If all done and no pending results, finishes the task.
     * In the Jackson path, library tasks are submitted concurrently with snapshot tasks.
     */
    private void checkLibraryProgress() {
        // In the Jackson path, libraries and snapshots are submitted concurrently.
        if (this.snapshotTaskCount > 0) {
            // Snapshot path: progress spans 70–100 over both kinds; with 4 snapshots and 1
            // library, 3 done gives computeProgress(3, 5, 70, 100).
            int total = this.snapshotTaskCount + this.libraryCount;
            progress = computeProgress(this.snapshotTasksDone + this.libraryDoneCount, total, 70, 100);
            if (this.libraryDoneCount == this.libraryCount
                    && this.snapshotTasksDone == this.snapshotTaskCount) {
                if (failureCount > 0) {
                    logger.error("{} child task(s) failed during project load", failureCount);
                    this.errorMessage = failureCount + " sub-task(s) failed during project load";
                    this.error = firstError;
                    setState(TaskState.ERROR);
                } else {
                    setState(TaskState.FINISHED);
                }
            }
            return;
        }

        // Legacy path: libraries load independently, results deferred until libraries done.
        int total = this.libraryCount + this.resultFileCount;
        progress = computeProgress(this.libraryDoneCount, total, 70, 100);
        // When every library has ended and no result files exist, the task's final state is set
        // here.
        if (this.libraryDoneCount == this.libraryCount && this.resultFileCount == 0) {
            if (failureCount > 0) {
                logger.error("{} child task(s) failed during project load", failureCount);
                this.errorMessage = failureCount + " sub-task(s) failed during project load";
                this.error = firstError;
                setState(TaskState.ERROR);
            } else {
                setState(TaskState.FINISHED);
            }
        } else if (this.libraryDoneCount == this.libraryCount && this.resultFileCount > 0) {
            for (File resultFile : resultFiles) {
                ResultsLoadTask task = new ResultsLoadTask(resultFile, serializer);
                task.addListener(this);
				taskController.submit(task);
            }
            resultFiles.clear();
            statusMessage = "Loading results (0/" + resultFileCount + ") ...";
        }
    }

    private synchronized void onSnapshotTaskFinished(SnapshotLoadTask task) {
        // A task that ends without a result still counts as done, but nothing is merged; search
        // and result types come from the ref, not from the blob.
        if (task.getResult() != null) {
            projectReader.mergeResult(project, task.getAssay(),
                    task.getSnapshotRef().searchType(),
                    task.getSnapshotRef().resultType(),
                    task.getResult());
        }
        this.snapshotTasksDone++;
        int total = this.snapshotTaskCount + this.libraryCount;
        // Progress counts finished libraries as well, since both kinds were submitted together.
        progress = computeProgress(this.snapshotTasksDone + this.libraryDoneCount, total, 70, 100);
        statusMessage = "Loading result blobs (" + this.snapshotTasksDone
                + "/" + this.snapshotTaskCount + ") ...";
        checkSnapshotCompletion();
    }

    private synchronized void onResultTaskFinished(ResultsLoadTask task) {
        // A file that yields no object applies nothing but still counts as done.
        if (task.getResultSaveObject() != null) {
            applyResultObject(task.getResultSaveObject());
        }

        resultCount++;
        int total = this.libraryCount + this.resultFileCount;
        // By this point every library has finished, so all of libraryCount counts as done; with 2
        // libraries and 3 files, the first result gives computeProgress(3, 5, 70, 100).
        progress = computeProgress(this.libraryCount + this.resultCount, total, 70, 100);
        statusMessage = "Loading results (" + this.resultCount + "/" + this.resultFileCount + ") ...";
        checkResultCompletion();
    }

    private synchronized void onLibraryTaskFinished(LibraryLoadTask task) {
        this.libraryDoneCount += 1;
        statusMessage = "Loading libraries (" + this.libraryDoneCount + "/" + this.libraryCount + ") ...";

        // the first library goes through the library management panel, later ones are added directly
        if (this.libraryDoneCount == 1) {
            ((LibraryManagementPanel) ClusterFinderCore.getMainWindow().getPanel(CFPanels.LIBRARY_MANAGEMENT)).addLibrary(task);
        }
        if (this.libraryDoneCount > 1) {
            ClusterFinderCore.getCompoundLibraries().add(task.getLibrary());
        }

        // Runs after the counter update so the completion check sees this library as done.
        checkLibraryProgress();

    }

    /**
     * Adds one legacy result object to the project. The result must have the runtime type the
     * casts expect: a HashSet of bins for IROA analysis or an ArrayList of clusters for
     * correlation analysis. The target result map entry for the assay must also exist.
     * Combinations not matched below, such as IS_ONLY_IROA with correlation, add no results, but
     * their parameters are still applied.
     */
    private void applyResultObject(ResultSaveObject resultObject) {
        AssayMethod assay = resultObject.getAssay();
        SearchType searchType = resultObject.getSearchType();
        ResultType resultType = resultObject.getResultType();
        // A result for an assay missing from the project is dropped entirely, parameters included.
        if (!project.getAssays().contains(assay)) {
            logger.warn("Assay {} not in the project!", assay.getMethodName());
            return;
        }
        // Example: UNTARGETED_IROA with IROA_ANALYSIS adds the bins to the untargeted map for the
        // assay, then points their features at the assay's DataFile instances.
        if (searchType.equals(SearchType.UNTARGETED_IROA)) {
            if (resultType.equals(ResultType.IROA_ANALYSIS)) {
                HashSet<IROAFeatureBin> binResults = (HashSet<IROAFeatureBin>) resultObject.getResult();
                project.getUntargetedResultsMap().get(assay).addAll(binResults);
                linkIroaFeaturesToFiles(binResults, assay);
            }
            if (resultType.equals(ResultType.CORRELATION_ANALYSIS)) {
                ArrayList<MsFeatureCluster> results = (ArrayList<MsFeatureCluster>) resultObject.getResult();
                project.getCorrelationAnalysisResults(assay, SearchType.UNTARGETED_IROA).addAll(results);
                linkClusterFeaturesToFiles(results, assay);
            }

        }
        if (searchType.equals(SearchType.TARGETED_IROA)) {
            if (resultType.equals(ResultType.IROA_ANALYSIS)) {
                HashSet<IROAFeatureBin> binResults = (HashSet<IROAFeatureBin>) resultObject.getResult();
                project.getTargetedResultsMap().get(assay).addAll(binResults);
                linkIroaFeaturesToFiles(binResults, assay);
            }
            if (resultType.equals(ResultType.CORRELATION_ANALYSIS)) {
                ArrayList<MsFeatureCluster> results = (ArrayList<MsFeatureCluster>) resultObject.getResult();
                project.getCorrelationAnalysisResults(assay, SearchType.TARGETED_IROA).addAll(results);
                linkClusterFeaturesToFiles(results, assay);
            }
        }
        if (searchType.equals(SearchType.IS_ONLY_IROA)) {
            if (resultType.equals(ResultType.IROA_ANALYSIS)) {
                HashSet<IROAFeatureBin> binResults = (HashSet<IROAFeatureBin>) resultObject.getResult();
                project.getIsOnlyResultsMap().get(assay).addAll(binResults);
                linkIroaFeaturesToFiles(binResults, assay);
            }
        }
		// Parameters are matched by exact runtime class, and a later object of the same class
		// overwrites an earlier one; correlation parameters are stored per search type.
		for (Object analysisParameterObject : resultObject.getAnalysisParameters()) {
			if (analysisParameterObject.getClass().equals(SettingsClassMap.UNTARGETED_IROA.getSettingsClass())) {
                project.getPreferencesMap().get(assay).getParametersMap().put(
						SettingsClassMap.UNTARGETED_IROA,
						(ParameterSet) analysisParameterObject
                );
            }
			if (analysisParameterObject.getClass().equals(SettingsClassMap.TARGETED_IROA.getSettingsClass())) {
                project.getPreferencesMap().get(assay).getParametersMap().put(
						SettingsClassMap.TARGETED_IROA,
						(ParameterSet) analysisParameterObject
                );
            }
			if (analysisParameterObject.getClass().equals(SettingsClassMap.COMPOUND_ID.getSettingsClass())) {
                project.getPreferencesMap().get(assay).getParametersMap().put(
						SettingsClassMap.COMPOUND_ID,
						(ParameterSet) analysisParameterObject
                );
            }
			if (analysisParameterObject.getClass().equals(CorrelationAnalysisParameterSet.class)) {
                this.project.setCorrelationAnalysisParameters(assay, searchType, (CorrelationAnalysisParameterSet) analysisParameterObject);
            }
			if (analysisParameterObject.getClass().equals(IROATargetedSearchDefinition.class)) {
                this.project.setTargetedSearchDefinitionForAssay((IROATargetedSearchDefinition) analysisParameterObject, assay);
            }
        }

        // make sure any modifications to the project are validated
        ProjectPreferencesValidator.validatePreferences(project);

    }

    /**
     * Re-links the features of the bins to the assay's DataFile instances, matched by unique id.
     *
     * @param bins
     */
    private void linkIroaFeaturesToFiles(Collection<IROAFeatureBin> bins, AssayMethod assay) {
        // Features are grouped by their current DataFile, and each group is moved to the assay's
        // file with the same unique id; a group with no matching id keeps its old DataFile.
        Collection<DataFile> files = this.project.getDataFilesForMethod(assay);
        // flatten the map, first
        bins.stream()
                .flatMap(bin -> bin.getFeatures().stream())
                .collect(Collectors.groupingBy(IROAFeature::getDataFile))
                .entrySet().forEach(entry -> {
                DataFile assayFile = files.stream().filter(file -> file.getUniqueId().equals(entry.getKey().getUniqueId())).findFirst().orElse(null);
                if(assayFile != null){
                    entry.getValue().stream().forEach(feature -> feature.setDataFile(assayFile));
                }
        });
    }

    /**
     * Re-links the features of the clusters to the assay's DataFile instances, matched by unique id.
     *
     * @param clusters clusters
     */
    private void linkClusterFeaturesToFiles(Collection<MsFeatureCluster> clusters, AssayMethod assay) {
        // Same matching as for IROA bins, applied to cluster features: grouped by DataFile,
        // rebound by unique id, and left as they are when no file matches.
        Collection<DataFile> files = this.project.getDataFilesForMethod(assay);
        // flatten the map, first
        clusters.stream()
                .flatMap(cluster -> cluster.getFeatures().stream())
                .collect(Collectors.groupingBy(LCMSFeature::getDataFile))
                .entrySet().forEach(entry -> {
                    DataFile assayFile = files.stream().filter(file -> file.getUniqueId().equals(entry.getKey().getUniqueId())).findFirst().orElse(null);
                    if(assayFile != null){
                        entry.getValue().forEach(feature -> feature.setDataFile(assayFile));
                    }
                });
    }

    @Override
    public Task copy() {
        // Rebuilds the task in the same mode; the legacy form uses the saved copy of the result
        // files because the live collection may already have been emptied.
        if (this.snapshotRefs != null) {
			return new ProjectLoadTask2(projectFile, snapshotRefs, serializer, taskController);
        }
		return new ProjectLoadTask2(projectFile, new ArrayList<>(initialResultFiles), preferencesOverride, preferencesFile, serializer, taskController);
    }

    /**
     * Returns null until reading succeeds, and children may still be merging into the project
     * until the task reaches FINISHED.
     */
    public ClusterFinderProject getProject() {
        return project;
    }

    /**
     * Ensure that the standard project subdirectories exist on disk.
     */
    private void ensureProjectSubdirectories(ClusterFinderProject project) {
        // Without a project directory no subdirectories are created.
        java.io.File projectDir = project.getProjectDirectory();
        if (projectDir == null) {
            return;
        }
        // Existing directories are left alone, and a failed mkdirs is only logged, so loading
        // continues without that subdirectory.
        for (String sub : new String[]{"Results", "Libraries", "Snapshots"}) {
			java.io.File subdir = new java.io.File(projectDir, sub);
            if (!subdir.exists()) {
                if (!subdir.mkdirs()) {
                    logger.warn(
                            "Failed to create project subdirectory: {}",
							subdir.getAbsolutePath()
                    );
                }
            }
        }
    }


}
