/*
 * Saves a project to its file in two phases and can also write a result snapshot next to it. Phase
 * one writes the skeleton ZIP through the serializer while the project's listeners are detached.
 * Phase two creates a Snapshots/blobs directory beside the project file and builds one
 * ResultBlobTask per enumerated result entry. This task registers as a listener on each blob task
 * and hands it to the scheduler, so run() returns before the blobs are written. statusChanged then
 * collects each blob's reference and counts completions, and writes the manifest once the last
 * blob reaches a terminal state. The manifest is skipped if every blob failed.
 */
package com.solleren.clusterfinder.projectload;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.TaskController;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.persistence.io.LegacySerializer;
import com.solleren.clusterfinder.persistence.io.jackson.JsonSnapshotStore;
import com.solleren.clusterfinder.persistence.io.jackson.ProjectResultEnumerator;
import com.solleren.clusterfinder.persistence.io.jackson.SnapshotManifest;
import com.solleren.clusterfinder.persistence.io.jackson.SnapshotParameters;
import com.solleren.clusterfinder.persistence.io.jackson.SnapshotResultRef;
import com.solleren.clusterfinder.persistence.io.jackson.writers.ClusterFinderProjectWriter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Composite task that saves a {@link ClusterFinderProject}, optionally with result snapshots. */
public class ProjectSaveTask extends BaseTask implements TaskListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProjectSaveTask.class);

    private final ClusterFinderProject project;
    private final File projectFile;
    private final boolean saveSnapshots;
    private final String snapshotNote;
    private final LegacySerializer serializer;
    private final ObjectMapper mapper;
    private final JsonSnapshotStore snapshotStore;
    private final TaskController scheduler;

    /**
     * Synchronized because blob callbacks add to it while writeManifest reads it. Only refs from
     * blobs that finished with a non-null ref end up here.
     */
    private final List<SnapshotResultRef> resultRefs = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set in run() before any blob task is scheduled, so statusChanged always compares against the
     * final count.
     */
    private int blobCount;
    private final AtomicInteger completedBlobs = new AtomicInteger(0);
    private final AtomicInteger failedBlobs = new AtomicInteger(0);
    /**
     * Keeps the first blob exception so it can be reported if every blob fails.
     */
    private volatile Throwable firstError;
    private Path snapshotsDir;

    public ProjectSaveTask(ClusterFinderProject project, File projectFile,
                           boolean saveSnapshots, String snapshotNote,
                           LegacySerializer serializer, ObjectMapper mapper,
                           JsonSnapshotStore snapshotStore, TaskController scheduler) {
        this.project = Objects.requireNonNull(project, "project");
        this.projectFile = Objects.requireNonNull(projectFile, "projectFile");
        this.saveSnapshots = saveSnapshots;
        // A null note is stored as an empty string, so the manifest never receives null.
        this.snapshotNote = snapshotNote != null ? snapshotNote : "";
        this.serializer = Objects.requireNonNull(serializer, "serializer");
        // Not null-checked here; the mapper, store and scheduler are only used when snapshots are
        // saved.
        this.mapper = mapper;
        this.snapshotStore = snapshotStore;
        this.scheduler = scheduler;
        this.description = "Saving project " + project.getProjectName();
    }

    @Override
    public void run() {
        setStatus(TaskState.PROCESSING);
        project.setLastModified(new Date());

        // Phase 1: write skeleton ZIP via serializer with project listeners detached
        int resultCount = saveSnapshots ? ProjectResultEnumerator.count(project) : 0;
        // One unit per skeleton entry, plus one per result and one for the manifest when saving
        // snapshots. For example, 10 entries and 3 results give 14.
        this.totalItems = ClusterFinderProjectWriter.countSkeletonEntries(project) + (saveSnapshots ? resultCount + 1 : 0);
        // Try-with-resources closes the detacher when the block exits, whether it ends normally or
        // with an exception.
        try (ListenerDetacher ignored = new ListenerDetacher(project)) {
            description = "Writing project skeleton...";
            serializer.serializeSkeletonToZip(project, projectFile, (current, total, description) -> {
                processedItems = current;
                // The lambda's description parameter shadows the field, so this.description is
                // needed. The total shown is the overall totalItems, not the serializer's own
                // total.
                this.description = "Saving " + description + " (" + current + "/" + totalItems + ")";
            });
        } catch (java.io.IOException e) {
            LOGGER.error("Project save failed", e);
            this.errorMessage = "Project save failed: " + e.getMessage();
            this.exception = e;
            setStatus(TaskState.ERROR);
            return;
        }

        // Cancellation after the skeleton is written returns without setting a new status.
        if (isCanceled()) return;
        // Without snapshots, the task finishes as soon as the skeleton is written.
        if (!saveSnapshots) {
            this.processedItems = this.totalItems;
            setStatus(TaskState.FINISHED);
            return;
        }

        // Phase 2: write result blobs
        snapshotsDir = projectFile.getParentFile().toPath().resolve("Snapshots");
        try {
            Files.createDirectories(snapshotsDir.resolve("blobs"));
        } catch (IOException e) {
            LOGGER.error("Failed to create snapshots directory", e);
            this.errorMessage = "Failed to create snapshots directory: " + e.getMessage();
            this.exception = e;
            setStatus(TaskState.ERROR);
            return;
        }

        // Build blob tasks and register listeners
        List<ResultBlobTask> blobTasks = buildBlobTasks();
        blobCount = blobTasks.size();

        // With no result entries, the manifest is written at once with an empty ref list.
        if (blobCount == 0) {
            // No blobs — write manifest immediately
            writeManifest();
            return;
        }

        description = "Writing result blobs (0/" + blobCount + ")...";
        // The listener is attached before addTask so no status change is missed. If the task is
        // canceled partway through, blobs already scheduled keep running.
        for (ResultBlobTask t : blobTasks) {
            if (isCanceled()) return;
            t.addTaskListener(this);
            scheduler.addTask(t);
        }
        // Manifest is written in statusChanged callback when the last blob finishes
    }

    // TaskListener — called when a ResultBlobTask changes status
    @Override
    public synchronized void statusChanged(TaskStatusEvent event) {
        // Ignores events from any task that is not a ResultBlobTask, and binds it as task.
        if (!(event.getTask() instanceof ResultBlobTask task)) return;
        if (!event.getNewStatus().isTerminal()) return; // not terminal

        // Detaching here ensures each blob is counted only once.
        task.removeTaskListener(this);

        // Any other terminal status, or a FINISHED blob without a ref, still counts as completed
        // but adds no ref and no failure.
        if (event.getNewStatus() == TaskState.FINISHED && task.getResultRef() != null) {
            resultRefs.add(task.getResultRef());
        } else if (event.getNewStatus() == TaskState.ERROR) {
            failedBlobs.incrementAndGet();
            if (firstError == null) firstError = task.getException();
            LOGGER.error("Blob write failed for {}", task.getDescription());
        }

        int completed = completedBlobs.incrementAndGet();
        // Skeleton progress plus completed blobs, leaving one unit for the manifest. With
        // totalItems 14 and blobCount 3, the first completion gives 14 − 3 − 1 + 1 = 11.
        this.processedItems = this.totalItems - blobCount - 1 + completed;
        description = "Writing result blobs (" + completed + "/" + blobCount + ")...";

        if (completed == blobCount) {
            // The whole task errors only when every blob failed. Partial failures still produce a
            // manifest listing the successful blobs.
            if (failedBlobs.get() == blobCount) {
                LOGGER.error("All {} blob writes failed", blobCount);
                this.errorMessage = "All " + blobCount + " blob writes failed";
                this.exception = firstError;
                setStatus(TaskState.ERROR);
            } else {
                if (failedBlobs.get() > 0) {
                    LOGGER.warn("{} of {} blob writes failed", failedBlobs.get(), blobCount);
                }
                writeManifest();
            }
        }
    }

    /**
     * Runs on the caller of run() when there are no blobs, otherwise on the thread that delivered
     * the last blob's event. Parameters are captured from the project and the collected refs at
     * that moment.
     */
    private void writeManifest() {
        if (isCanceled()) return;
        try {
            description = "Writing snapshot manifest...";
            SnapshotParameters parameters = ClusterFinderProjectWriter.captureSnapshotParameters(
                    project, resultRefs);
            SnapshotManifest manifest = new SnapshotManifest(
                    Instant.now(), resultRefs, snapshotNote, parameters);
            snapshotStore.writeSnapshotManifest(snapshotsDir, manifest);
            this.processedItems = this.totalItems;
            setStatus(TaskState.FINISHED);
        } catch (IOException e) {
            LOGGER.error("Manifest write failed", e);
            this.errorMessage = "Manifest write failed: " + e.getMessage();
            this.exception = e;
            setStatus(TaskState.ERROR);
        }
    }

    /**
     * Requires snapshotsDir to be set first, because every blob task is given that directory.
     */
    private List<ResultBlobTask> buildBlobTasks() {
        List<ResultBlobTask> tasks = new ArrayList<>();
        for (ProjectResultEnumerator.ResultEntry entry : ProjectResultEnumerator.enumerate(project)) {
            LOGGER.info("Saving blob: {} {} ({} items) for assay '{}'",
                    entry.searchType().getName(),
                    entry.resultType(), entry.results().size(),
                    entry.assay().getMethodName());
            tasks.add(new ResultBlobTask(entry.results(), entry.assay().getMethodName(),
                    entry.searchType(), entry.resultType(),
                    mapper, snapshotStore, snapshotsDir));
        }
        if (tasks.isEmpty()) {
            LOGGER.warn("No result blobs to write \u00e2\u20ac\u201d project may have empty result maps");
        }
        return tasks;
    }

    @Override
    public com.solleren.clusterfinder.task.Task copy() {
        return new ProjectSaveTask(project, projectFile, saveSnapshots,
                snapshotNote, serializer, mapper, snapshotStore, scheduler);
    }
}
