/*
 * Copies an open project into a target directory. It builds the directory layout, copies result
 * snapshots, then runs up to two stage tasks in parallel through the shared `TaskController`: a
 * data-file copy and a legacy snapshot migration, each on its own thread pool. It polls the stages
 * to drive its own progress, then submits a `ProjectSaveTask` that writes the project file into
 * the target. Progress runs in bands: 0–5 for snapshots, 5–85 for the stages, 85–99 for
 * serialization, and 100 when finished. The controller's concurrency limit is raised for each
 * phase and reset to `threadLimit` on every path that ran stages or serialization.
 */
package com.solleren.clusterfinder.projectload;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskController;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.persistence.io.LegacySerializer;
import com.solleren.clusterfinder.persistence.io.jackson.JsonSnapshotStore;
import com.solleren.clusterfinder.persistence.io.jackson.LegacyProjectMigrator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task that copies an open project to a new location on disk. It performs a migration of the project data (same as
 * loading a project), but writes all data into the new directory.
 */
public class ProjectCopyTask extends BaseTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProjectCopyTask.class);
    /**
     * This is the sleep between progress polls of running sub-tasks, in milliseconds.
     */
    private static final int POLL_INTERVAL_MS = 300;

    private final ClusterFinderProject project;
    private final File targetDirectory;
    private final LegacySerializer serializer;
    private final LegacyProjectMigrator migrator;
    private final ObjectMapper mapper;
    private final JsonSnapshotStore snapshotStore;
    private final TaskController taskController;
    /**
     * May be null. A null or non-empty set lets migration run; an empty set skips migration
     * entirely.
     */
    private final Set<String> migrationFilter;

    /**
     * Read once at construction, so later configuration changes do not affect a task that has
     * already been built.
     */
    private final int threadLimit;
    /**
     * These are the thread pools created for the current stages; `shutdownExecutors` shuts them
     * down and empties the list.
     */
    private final List<ExecutorService> executors = new ArrayList<>(2);

    public ProjectCopyTask(ClusterFinderProject project,
                           File targetDirectory,
                           LegacySerializer serializer,
                           LegacyProjectMigrator migrator,
                           ObjectMapper mapper,
                           JsonSnapshotStore snapshotStore,
                           TaskController taskController,
                           Set<String> migrationFilter) {
        this.project = Objects.requireNonNull(project, "project");
        this.targetDirectory = Objects.requireNonNull(targetDirectory, "targetDirectory");
        this.serializer = Objects.requireNonNull(serializer, "serializer");
        // A null migrator is allowed and simply disables the migration stage.
        this.migrator = migrator;
        this.mapper = Objects.requireNonNull(mapper, "mapper");
        this.snapshotStore = Objects.requireNonNull(snapshotStore, "snapshotStore");
        this.taskController = Objects.requireNonNull(taskController, "taskController");
        this.migrationFilter = migrationFilter;

        this.threadLimit = ClusterFinderConfiguration.getMaxThreadNumber();
        this.maxProgress = 100;
        this.progress = 0;
        this.statusMessage = "Saving project copy of " + project.getProjectName();
    }

    @Override
    public void run() {
        setState(TaskState.PROCESSING);
        try {
            // `createDirectories` does not fail when a directory already exists, so copying into
            // an existing project folder is allowed.
            Files.createDirectories(targetDirectory.toPath());
            Files.createDirectories(targetDirectory.toPath().resolve("RawData"));
            Files.createDirectories(targetDirectory.toPath().resolve("Results"));
            Files.createDirectories(targetDirectory.toPath().resolve("Libraries"));
            Files.createDirectories(targetDirectory.toPath().resolve("Snapshots"));

            // Copy existing result snapshots so they travel with the project
            copyResultSnapshots();

            progress = 5; // after copying result snapshots
            // Cancellation here and below returns without setting a new state.
            if (isCanceled()) return;

            // 1. Copy data files and (optionally) execute migration
            boolean migrationScheduled = migrator != null
                    && project.getVersionedResultsDirectory() != null
                    && project.getVersionedResultsDirectory().isDirectory()
                    && (migrationFilter == null || !migrationFilter.isEmpty());

            // Data files count as scheduled when the lists in the data-file map hold at least one
            // entry in total. An empty map, or lists that are all empty, skip the copy stage.
            boolean dataFilesScheduled = project.getDataFileMap().values().stream()
                    .mapToInt(Collection::size).sum() > 0;

            // When neither stage is needed, control goes straight to serialization.
            if (dataFilesScheduled || migrationScheduled) {
                String stageName = dataFilesScheduled && migrationScheduled
                        ? "Project saving and migration"
                        : migrationScheduled ? "Project migration" : "Project saving";
                statusMessage = stageName + "...";
                List<BaseTask> stageTasks = createCopyStages(dataFilesScheduled, migrationScheduled);

                waitForStages(stageTasks, stageName);
                // The pools are shut down once every stage is done. `shutdown` lets queued work
                // finish rather than interrupting it.
                shutdownExecutors();
                if (isCanceled()) return;

                // The reported cause is the error of the first failed stage in list order (data
                // files before migration), or null if that stage recorded none.
                if (anyStageFailed(stageTasks)) {
                    Throwable cause = stageTasks.stream()
                            .filter(task -> task.getState() == TaskState.ERROR)
                            .map(BaseTask::getError)
                            .filter(Objects::nonNull)
                            .findFirst()
                            .orElse(null);
                    LOGGER.error("One or more copy stages failed");
                    errorMessage = "One or more copy stages failed";
                    error = cause;
                    setState(TaskState.ERROR);
                    return;
                }
            }

            // 2. Serialize the project into the new location
            serializeProject();

        } catch (InterruptedException interruptedException) {
            // The interrupt flag is restored so callers further up still see it, and the task ends
            // as CANCELED rather than ERROR.
            Thread.currentThread().interrupt();
            shutdownExecutors();
            errorMessage = "Project copy interrupted";
            setState(TaskState.CANCELED);

        } catch (IOException ioException) {
            // This catches failures from creating the directories or copying snapshots. Stage and
            // save failures are reported through their task states instead.
            shutdownExecutors();
            LOGGER.error("Failed to set up project copy", ioException);
            errorMessage = "Failed to set up project copy: " + ioException.getMessage();
            error = ioException;
            setState(TaskState.ERROR);
        }
    }

    /**
     * Sizing example: with `threadLimit` 8 and both stages, `scheduledStages` is 2 and
     * `availableThreads` is max(2, 5) = 5, so the file pool gets 5/2 = 2 threads and the migration
     * pool gets 5 − 2 = 3. With a single stage it gets max(1, 6) = 6. With `threadLimit` 2 and
     * both stages, `availableThreads` falls back to 2, giving 1 and 1.
     */
    private List<BaseTask> createCopyStages(boolean dataFilesScheduled,
                                            boolean migrationScheduled) {
        int scheduledStages = (dataFilesScheduled ? 1 : 0) + (migrationScheduled ? 1 : 0);
        // Thread budget left after the stage tasks and one reserved thread
        int availableThreads = Math.max(scheduledStages, threadLimit - scheduledStages - 1);
        // The controller is allowed to run the stage tasks plus one more at the same time.
        taskController.setMaxConcurrentTasks(scheduledStages + 1);
        List<BaseTask> stageTasks = new ArrayList<>(2);

        if (dataFilesScheduled) {
            ExecutorService fileExecutor = Executors.newFixedThreadPool(
                    migrationScheduled ? Math.max(1, availableThreads / 2) : Math.max(1, availableThreads));
            executors.add(fileExecutor);
            DataFileCopyTask dataFileTask = new DataFileCopyTask(project, targetDirectory, fileExecutor);
            stageTasks.add(dataFileTask);
            taskController.submit(dataFileTask);
        }

        if (migrationScheduled) {
            ExecutorService migrationExecutor = Executors.newFixedThreadPool(
                    dataFilesScheduled ? Math.max(1, availableThreads - availableThreads / 2)
                            : Math.max(1, availableThreads));
            executors.add(migrationExecutor);
            Path snapshotOutput = targetDirectory.toPath()
                    .resolve("Snapshots");
            LegacySnapshotMigrationTask migrationTask = new LegacySnapshotMigrationTask(
                    migrator,
                    project.getVersionedResultsDirectory(),
                    snapshotOutput.toFile(),
                    migrationExecutor,
                    migrationFilter
            );
            stageTasks.add(migrationTask);
            taskController.submit(migrationTask);
        }

        return stageTasks;
    }

    private void waitForStages(List<BaseTask> stageTasks, String stageName)
            throws InterruptedException {
        // The stages fill the band from 5 to 85 percent of this task's progress.
        waitForStagesScaled(stageTasks, stageName, 5, 85);
    }

    private void waitForStagesScaled(List<BaseTask> stageTasks,
                                     String stageName,
                                     int startPercent,
                                     int endPercent)
            throws InterruptedException {
        // The loop sleeps before each progress update, and stage progress is the plain average of
        // the tasks' fractions. For example, 0.5 and 0.3 average to 0.4, giving 40 before scaling.
        // The cast truncates, so 0.999 gives 99.
        while (!allStagesDone(stageTasks)) {
            Thread.sleep(POLL_INTERVAL_MS);
            int averagePercent = (int) (stageTasks.stream()
                    .mapToDouble(Task::getProgressFraction)
                    .average()
                    .orElse(0) * 100);
            progress = scaleProgress(averagePercent, 100, startPercent, endPercent);
            statusMessage = stageName + "... " + progress + "%";
        }
    }

    private static boolean allStagesDone(List<BaseTask> stageTasks) {
        // Which states count as done is decided by `TaskState.isDone`. An empty list counts as all
        // done.
        return stageTasks.stream().allMatch(task -> task.getState().isDone());
    }

    private static boolean anyStageFailed(List<BaseTask> stageTasks) {
        return stageTasks.stream().anyMatch(task -> task.getState() == TaskState.ERROR);
    }

    /**
     * The project file is named after the project with the configured multipart extension, placed
     * directly in the target directory.
     */
    private void serializeProject() throws InterruptedException {
        progress = 85;
        statusMessage = "Serializing project...";

        File outputFile = new File(targetDirectory,
                project.getProjectName() + "." +
                        ClusterFinderConfiguration.getMultipartProjectFileExtension());

        ProjectSaveTask saveTask = new ProjectSaveTask(
                project,
                outputFile,
                true,
                "Copy of " + project.getProjectName(),
                serializer,
                mapper,
                snapshotStore,
                taskController);

        // raise the controller's limit by one while the save task runs
        taskController.setMaxConcurrentTasks(threadLimit + 1);
        // The `finally` block restores the limit to `threadLimit` even if waiting is interrupted.
        try {
            taskController.submit(saveTask);
            // The same polling loop is reused with a single task, mapped into the 85–99 band.
            waitForStagesScaled(List.of(saveTask), "Serializing project", 85, 99);

            // Only ERROR counts as failure here; any other done state of the save task ends this
            // task as FINISHED with progress 100.
            if (saveTask.getState() == TaskState.ERROR) {
                LOGGER.error("Serialization failed during project copy: {}", saveTask.getErrorMessage());
                errorMessage = "Serialization failed: " + saveTask.getErrorMessage();
                error = saveTask.getError();
                setState(TaskState.ERROR);
            } else {
                progress = 100;
                setState(TaskState.FINISHED);
            }
        } finally {
            taskController.setMaxConcurrentTasks(threadLimit);
        }
    }

    /**
     * This also resets the controller limit, and it can be called when no pools exist.
     */
    private void shutdownExecutors() {
        taskController.setMaxConcurrentTasks(threadLimit);
        for (ExecutorService executor : executors) {
            executor.shutdown();
        }
        executors.clear();
    }

    private void copyResultSnapshots() throws IOException {
        File snapshotDir = project.getResultSnapshotsDirectory();
        // A missing snapshots directory is skipped without error, and the bar then jumps to 5.
        if (snapshotDir == null || !Files.isDirectory(snapshotDir.toPath())) return;

        Path sourceRoot = snapshotDir.toPath();
        Path targetRoot = targetDirectory.toPath()
                .resolve("Snapshots");

        statusMessage = "Copying result snapshots...";

        List<Path> files = new ArrayList<>();
        // All files are gathered first so the total is known before copying starts. The
        // try-with-resources closes the directory walk.
        try (var stream = Files.walk(sourceRoot)) {
            stream.filter(Files::isRegularFile).forEach(files::add);
        }

        int total = files.size();
        int copied = 0;
        for (Path source : files) {
            // Relativizing against the source root keeps the subdirectory structure under the
            // target's Snapshots folder, and existing files are overwritten.
            Path target = targetRoot.resolve(sourceRoot.relativize(source));
            Files.createDirectories(target.getParent());
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            copied++;
            // Each copied file moves the bar within 0–5. For example, after 3 of 6 files the
            // inputs are (3, 6, 0, 5).
            progress = scaleProgress(copied, total, 0, 5);
            statusMessage = "Copying snapshots... " + copied + "/" + total;
        }

        if (total > 0) {
            LOGGER.info("Copied {} ResultSnapshots files to {}", total, targetRoot);
        }
    }

    /**
     * The copy gets the same inputs but starts with no thread pools and fresh progress.
     */
    @Override
    public Task copy() {
        return new ProjectCopyTask(project, targetDirectory, serializer, migrator,
                mapper, snapshotStore, taskController, migrationFilter);
    }
}
