package com.solleren.clusterfinder.main;

import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.persistence.io.jackson.SnapshotResultRef;
import com.solleren.clusterfinder.persistence.io.jackson.VersionFolderSummary;
import com.solleren.clusterfinder.task.TaskState;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

/**
 * Saving, migrating and opening projects. The work runs as tasks on the task controller the
 * repository was opened with; the main window, a listener of that controller, takes a loaded
 * project when its load task finishes.
 */
public interface ProjectRepository {

    /**
     * Saves the project. With a file in the spec the project is copied into that directory (raw
     * data, result snapshots and the legacy results named in the spec are migrated along);
     * otherwise it is saved in place, with result snapshots and the spec's notes when the spec is
     * accepted, or without results when it is not.
     *
     * @param onFinished told the end state of the save
     */
    void save(ClusterFinderProject project, InputSpec spec, Consumer<TaskState> onFinished);

    /** True when the project has legacy result objects that are not migrated to snapshots yet. */
    boolean needsMigration(ClusterFinderProject project);

    /** The legacy result object folders of the project, for choosing what to migrate. */
    List<VersionFolderSummary> listVersionFolders(ClusterFinderProject project) throws IOException;

    /** Opens a project file with the given legacy result files. */
    void openProject(File projectFile, Collection<File> resultFiles, boolean preferencesOverride,
                     File preferencesFile, MainWindow mainWindow);

    /** Loads legacy result files into the open project. */
    void openResults(ClusterFinderProject project, Collection<File> resultFiles, MainWindow mainWindow);

    /** Opens a project file with the given snapshot results. */
    void openSnapshotProject(File projectFile, List<SnapshotResultRef> snapshotRefs, MainWindow mainWindow);
}
