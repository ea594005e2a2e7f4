package com.solleren.clusterfinder.projectload;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.persistence.io.jackson.LegacyProjectMigrator;

import java.io.File;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background task that migrates legacy result objects into the JSON snapshot
 * directory using {@link LegacyProjectMigrator#migrateResultSnapshots}.
 *
 * <p>The {@code actionName} argument to the migrator's progress callback is
 * mapped onto the task's progress text.</p>
 *
 * @see LegacyProjectMigrator#migrateResultSnapshots
 */
public class LegacySnapshotMigrationTask extends BaseTask
{
    private static final Logger LOG = LoggerFactory.getLogger(LegacySnapshotMigrationTask.class);

    private final LegacyProjectMigrator migrator;

    private final Path resultObjectsDir;

    private final Path resultSnapshotsDir;

    /**
     * Optional executor passed to the migrator. May be {@code null}.
     */
    private final ExecutorService executor;

    /**
     * Passed to the migrator as given. It is null when the task is built through the
     * three-argument constructor.
     */
    private final java.util.Set<String> skippedSnapshots;

    /**
     * Creates a migration task with an executor and a set of snapshots to skip.
     */
    public LegacySnapshotMigrationTask(LegacyProjectMigrator migrator,
                                       File resultObjectsDir,
                                       File resultSnapshotsDir,
                                       ExecutorService executor,
                                       java.util.Set<String> skippedSnapshots)
    {
        this.migrator = Objects.requireNonNull(migrator, "migrator");
        this.resultObjectsDir = Objects.requireNonNull(resultObjectsDir, "resultObjectsDir").toPath();
        this.resultSnapshotsDir = Objects.requireNonNull(resultSnapshotsDir, "resultSnapshotsDir").toPath();
        this.executor = executor;
        this.skippedSnapshots = skippedSnapshots;
        this.statusText = "Migrating legacy result snapshots";
    }

    /** Convenience constructor without an executor. */
    public LegacySnapshotMigrationTask(LegacyProjectMigrator migrator,
                                       File resultObjectsDir,
                                       File resultSnapshotsDir,
                                       java.util.Set<String> skippedSnapshots)
    {
        this(migrator, resultObjectsDir, resultSnapshotsDir, null, skippedSnapshots);
    }

    /** Convenience constructor without skip data or executor. */
    public LegacySnapshotMigrationTask(LegacyProjectMigrator migrator,
                                       File resultObjectsDir,
                                       File resultSnapshotsDir)
    {
        // Leaves both executor and skippedSnapshots null.
        this(migrator, resultObjectsDir, resultSnapshotsDir, null, null);
    }

    @Override
    public void run()
    {
        this.setState(TaskState.PROCESSING);
        try {
            // Map the migrator's (completed, total, label) callback onto
            // this task's progress.
            migrator.migrateResultSnapshots(resultObjectsDir, resultSnapshotsDir,
                    (completed, total, actionName) -> {
                        // maxProgress follows the migrator's latest total on every callback, so
                        // the scale may change during the run. At 3 of 10 the text reads
                        // "Migrating <actionName> (3/10)".
                        this.maxProgress = total;
                        this.progress = completed;
                        this.statusText = "Migrating " + actionName + " (" + completed + "/" + total + ")";
                    },
                    executor, skippedSnapshots);
        } catch (Exception e) {
            // Any exception from the migrator, not only IOException, ends the task in ERROR.
            LOG.error("Legacy snapshot migration failed", e);
            errorMessage = "Legacy snapshot migration failed: " + e.getMessage();
            exception = e;
            this.setState(TaskState.ERROR);
            return;
        }
        // Progress is set to full on success, including when no callback ever fired.
        this.progress = this.maxProgress;
        this.setState(TaskState.FINISHED);
    }

    @Override
    public Task copy()
    {
        // The paths are turned back into File because the constructors take File.
        return new LegacySnapshotMigrationTask(migrator, resultObjectsDir.toFile(),
                resultSnapshotsDir.toFile(), executor, skippedSnapshots);
    }
}
