/*
 * Turns each repository request into a task queued on the single task controller given at
 * construction, then asks for the progress dialog on the Swing event thread. Save decides between
 * the copy task and the in-place task by whether the input spec carries a file, and can report the
 * task's end state through a listener that removes itself. Migration checks and version-folder
 * listing call the migrator directly and queue nothing. The open methods copy the caller's
 * collections into new lists before handing them to the load tasks.
 */
package com.solleren.clusterfinder.main;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.persistence.io.LegacySerializer;
import com.solleren.clusterfinder.persistence.io.jackson.JsonSnapshotStore;
import com.solleren.clusterfinder.persistence.io.jackson.LegacyProjectMigrator;
import com.solleren.clusterfinder.persistence.io.jackson.SnapshotResultRef;
import com.solleren.clusterfinder.persistence.io.jackson.VersionFolderSummary;
import com.solleren.clusterfinder.projectload.ProjectCopyTask;
import com.solleren.clusterfinder.projectload.ProjectLoadTask2;
import com.solleren.clusterfinder.projectload.ProjectSaveTask;
import com.solleren.clusterfinder.projectload.SelectedResultsLoadTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskController;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/**
 * Project repository of one task controller: saves go through {@link ProjectSaveTask} (in place)
 * or {@link ProjectCopyTask} (to another directory, migrating legacy results on the way), opens
 * through {@link ProjectLoadTask2} and {@link SelectedResultsLoadTask}. The serializers, migrator
 * and snapshot store are shared by every repository of the application.
 */
public class ProjectRepositoryImpl implements ProjectRepository {

    private final LegacySerializer serializer;
    private final LegacyProjectMigrator migrator;
    private final ObjectMapper mapper;
    private final JsonSnapshotStore snapshotStore;
    private final TaskController taskController;

    /**
     * Every dependency is required to be non-null, so a missing one fails here with a
     * NullPointerException naming the argument instead of failing later inside a running task.
     */
    public ProjectRepositoryImpl(LegacySerializer serializer, LegacyProjectMigrator migrator, ObjectMapper mapper,
                                 JsonSnapshotStore snapshotStore, TaskController taskController) {
        this.serializer = Objects.requireNonNull(serializer, "serializer");
        this.migrator = Objects.requireNonNull(migrator, "migrator");
        this.mapper = Objects.requireNonNull(mapper, "mapper");
        this.snapshotStore = Objects.requireNonNull(snapshotStore, "snapshotStore");
        this.taskController = Objects.requireNonNull(taskController, "taskController");
    }

    @Override
    public void save(ClusterFinderProject project, InputSpec spec, Consumer<TaskState> onFinished) {
        Task task;
        // The copy task also gets the spec's names, which choose the legacy result folders to
        // migrate into the new directory.
        if (spec.hasFile()) {
            task = new ProjectCopyTask(project, spec.getFile(), serializer, migrator, mapper, snapshotStore,
                    taskController, spec.getNames());
        } else {
            // An in-place save targets the multipart project file in the project's own directory;
            // for example, a project named "Liver" in directory D is saved to D/Liver plus "."
            // plus the configured multipart extension.
            File projectFile = new File(project.getProjectDirectory(),
                    project.getProjectName() + "." + ClusterFinderConfiguration.getMultipartProjectFileExtension());
            task = new ProjectSaveTask(project, projectFile, spec.isAccepted(), spec.notes(), serializer, mapper,
                    snapshotStore, taskController);
        }
        if (onFinished != null) {
            task.addListener(new TaskListener() {
                @Override
                public void statusChanged(TaskStatusEvent event) {
                    // Intermediate states such as progress updates are ignored; only a terminal
                    // state reaches the callback.
                    if (event.getState().isTerminal()) {
                        // The listener removes itself before calling back, so the callback is not
                        // repeated for later status events of the same task.
                        event.getTask().removeListener(this);
                        onFinished.accept(event.getState());
                    }
                }
            });
        }
        // The listener is attached before the task is queued, so it is in place before the
        // controller can start the task.
        submit(task);
    }

    @Override
    public boolean needsMigration(ClusterFinderProject project) {
        return migrator.needsMigration(project);
    }

    @Override
    public List<VersionFolderSummary> listVersionFolders(ClusterFinderProject project) throws IOException {
        File versionedResults = project.getVersionedResultsDirectory();
        // A project without a versioned results directory, or one whose path is not a directory,
        // yields an empty immutable list instead of an IOException.
        if (versionedResults == null || !versionedResults.isDirectory()) {
            return List.of();
        }
        return migrator.listVersionFolders(versionedResults.toPath());
    }

    @Override
    public void openProject(File projectFile, Collection<File> resultFiles, boolean preferencesOverride,
                            File preferencesFile, MainWindow mainWindow) {
        // The result files are copied into a new list, so later changes to the caller's collection
        // do not reach the queued task.
        submit(new ProjectLoadTask2(projectFile, new ArrayList<>(resultFiles), preferencesOverride, preferencesFile,
                serializer, taskController));
    }

    @Override
    public void openResults(ClusterFinderProject project, Collection<File> resultFiles, MainWindow mainWindow) {
        submit(new SelectedResultsLoadTask(project, new ArrayList<>(resultFiles), serializer));
    }

    @Override
    public void openSnapshotProject(File projectFile, List<SnapshotResultRef> snapshotRefs, MainWindow mainWindow) {
        // The snapshot variant of the load task takes the snapshot references and no preferences
        // override.
        submit(new ProjectLoadTask2(projectFile, new ArrayList<>(snapshotRefs), serializer, taskController));
    }

    /**
     * Queues the task; the progress dialog is shown once the current event has been handled.
     */
    private void submit(Task task) {
        taskController.addTask(task);
        SwingUtilities.invokeLater(MainWindow::showProgressDialog);
    }
}
