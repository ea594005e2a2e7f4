/*
 * Opens a project file as a background task and brings the project to a usable state in progress
 * bands: deserialization fills 0–70, raw data setup 70–90, and library loading 90–100. run
 * deserializes through the serializer, sets the project file, rebuilds parent sample references,
 * creates the standard subdirectories, synchronizes assay methods, loads raw data and picks a
 * default active assay. It then queues one LibraryLoadTask for each project library that
 * ClusterFinderCore does not already hold, and listens to those tasks. When any are queued, run
 * returns with the task still PROCESSING, and the last library callback sets FINISHED or ERROR.
 */
package com.solleren.clusterfinder.projectload;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.adduct.population.LibraryLoadTask;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.main.CFPanels;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.mslib.LibraryManagementPanel;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.persistence.io.LegacySerializer;
import com.solleren.clusterfinder.utils.FilePaths;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads a {@link ClusterFinderProject}
 */
public class ProjectLoadTask extends BaseTask implements TaskListener
{
    private static final Logger LOG = LoggerFactory.getLogger(ProjectLoadTask.class);

    /**
     * Stays null until loadProject succeeds, and also stays null when the serializer returns an
     * empty result; getProject exposes it as is.
     */
    private ClusterFinderProject project;
    private File projectDirectory;
    private File projectFile;

    /**
     * Filled once by loadLibraryTasks; its size is the target that completedLibraryCount must
     * reach before the task can end.
     */
    private Collection<Task> libraryTasks;
    /**
     * Counts both loaded and failed library tasks, so a failure still moves the task toward
     * completion.
     */
    private int completedLibraryCount;
    private int failedLibraryCount;
    /**
     * Keeps only the exception of the first failed library; later failures are counted but their
     * exceptions are dropped.
     */
    private Throwable firstError;

    private final LegacySerializer serializer;

    /**
     * @param projectFile project file
     * @param serializer serializer used to read the project file
     */
    public ProjectLoadTask(File projectFile, LegacySerializer serializer)
    {
        this.projectFile = projectFile;
        this.serializer = Objects.requireNonNull(serializer, "serializer must not be null");
        // File.getParentFile returns null for a bare file name with no directory part.
        this.projectDirectory = projectFile.getParentFile();
        this.statusText ="Loading project "+FilenameUtils.getBaseName(projectFile.getName());
        this.project = null;
        this.libraryTasks = new ArrayList<>();
    }

    @Override
    public Task copy()
    {
        return new ProjectLoadTask(projectFile, serializer);
    }

    public ClusterFinderProject getProject()
    {
        return project;
    }

    /**
     * Fills project from the zip and maps the serializer's done/total callback into the 0–70 band;
     * a total of zero is skipped so no scaling divides by it.
     */
    private void loadProject() throws IOException
    {
        // Deserialization accounts for 0-70% of the total progress
        project = serializer.deserializeFromZip(projectFile, ClusterFinderProject.class,
                (done, total) -> { if (total > 0) { progress = scaleProgress(done, total, 0, 70); } })
                .orElse(null);
        // Rewrites the local paths of every data file in every entry of the data file map after
        // loading.
        if (project != null)
            for (Collection<DataFile> files : project.getDataFileMap().values())
                FilePaths.normalizeLocalPaths(files);
    }

    @Override
    public void run()
    {
        long readStart = System.currentTimeMillis();

        this.setState(TaskState.PROCESSING);
        // Progress is always on a 0–100 scale here, no matter how many files or libraries there
        // are.
        this.maxProgress = 100;

        // deserialize project object
        try {
            loadProject();
            long readEnd = System.currentTimeMillis();
            LOG.info("Project file read time: {} seconds", Math.round((readEnd - readStart) / 1000F));
        } catch (IOException e) {
            LOG.error("Project load failed", e);
            errorMessage = "Project load failed: " + e.getMessage();
            exception = e;
            this.setState(TaskState.ERROR);
            return;
        }

        // A cancel after reading returns without changing the state and without touching the
        // loaded project.
        if (isCanceled())
            return;

        // An empty deserialization result ends in ERROR with no exception attached, unlike the
        // IOException path above.
        if (project == null) {
            LOG.warn("Project deserialization returned null for {}", projectFile.getName());
            errorMessage = "Failed to load project: deserialization returned null";
            this.setState(TaskState.ERROR);
            return;
        }

        // These steps run in order on the loaded project before raw data is loaded; subdirectory
        // creation reads the project's directory and does nothing when it is null.
        project.setProjectFile(projectFile);
        project.rehydrateParentSampleReferences();
        createProjectSubdirectories(project);

        AssayMethodSynchronizer.synchronize(project.getAssays());

        // initialize the raw data structures
        this.statusText = "Initializing raw data ...";
        // Each raw data callback maps done/total into the 70–90 band and shows the stage name in
        // the status text.
        RawDataLoader.loadRawData(project, (done, total, stage) -> {
            this.progress = scaleProgress(done, total, 70, 90);
            this.statusText = "Initializing raw data ("+done+"/"+total+") "+stage;
        });
        this.progress = 90;

        // set active assay
        if(project.getActiveAssay() == null && !project.getAssays().isEmpty())
            project.setActiveAssay(project.getAssays().iterator().next());

        // try to load compound libraries
        this.loadLibraryTasks();
        // With no libraries to load, the task finishes here at 100; otherwise its state is set
        // later by the listener callbacks.
        if(libraryTasks.isEmpty()){
            this.progress = 100;
            this.setState(TaskState.FINISHED);
        }

        else {
            this.statusText = "Loading libraries ...";

            this.completedLibraryCount = 0;
            // Each listener is attached before the task goes to the runner, so no status event
            // comes before this task is listening; a cancel partway through leaves the already
            // queued tasks running.
            for(Task t : libraryTasks){
                if (isCanceled())
                    return;
                t.addListener(this);
                MainWindow.getTaskRunner().addTask(t);
            }
        }

    }

    /**
     * Makes one LibraryLoadTask per library of each assay, skipping libraries already in
     * ClusterFinderCore's list, and makes none when the project's library map is empty.
     */
    private void loadLibraryTasks()
    {
        if(project.getLibraryMap().isEmpty())
            return;

        // for each assay type
        for(AssayMethod a : project.getAssays()){

            // for each compound library
            for(CompoundLibrary lib : project.getCompoundLibrariesForMethod(a)){

                // ignore currently loaded library
                if (!ClusterFinderCore.getCompoundLibraries().contains(lib))
                    libraryTasks.add(new LibraryLoadTask(lib.getLibraryId()));
            }
        }
    }

    /**
     * Ignores non-terminal events and unhooks this listener from the reporting task on any
     * terminal state, before checking the task's class.
     */
    @Override
    public void statusChanged(TaskStatusEvent e){
        // process each library task which have finished
        // check if all libraries are loaded
        if(!e.getState().isTerminal())
            return;

        ((BaseTask) e.getTask()).removeListener(this);

        // Only tasks of exactly class LibraryLoadTask are counted; FINISHED counts as loaded, and
        // every other terminal state counts as failed.
        if(e.getTask().getClass().equals(LibraryLoadTask.class)) {
            if (e.getState() == TaskState.FINISHED)
                onLibraryLoaded((LibraryLoadTask) e.getTask());
            else
                onLibraryFailed((BaseTask) e.getTask());
        }
    }

    /**
     * Synchronized with onLibraryLoaded because both update the shared counters from runner
     * callbacks.
     */
    private synchronized void onLibraryFailed(BaseTask task)
    {
        this.completedLibraryCount ++;
        this.failedLibraryCount ++;
        if (this.firstError == null)
            this.firstError = task.getException();
        LOG.error("Library load failed: {}", task.getErrorMessage());

        this.progress=  scaleProgress(completedLibraryCount, libraryTasks.size(), 90, 100);
        // Reached only when the failing task is the last to complete; the error message reports
        // how many of all the tasks failed.
        if(this.completedLibraryCount == libraryTasks.size()){
            LOG.error("{} of {} library loads failed", failedLibraryCount, libraryTasks.size());
            errorMessage = failedLibraryCount + " of "+libraryTasks.size()+" library loads failed";
            exception = firstError;
            this.setState(TaskState.ERROR);
        }
    }

    /**
     * For example, with three library tasks where one fails and two load, whichever callback comes
     * last sees a count of 3; if it is this method, failedLibraryCount is 1 and the task ends in
     * ERROR with "1 of 3 library loads failed".
     */
    private synchronized void onLibraryLoaded(LibraryLoadTask libraryTask)
    {
        this.completedLibraryCount ++;
        this.progress = scaleProgress(completedLibraryCount, libraryTasks.size(), 90, 100);

        // add and aggregate libraries into MainWindow
        if(completedLibraryCount == 1){
            ((LibraryManagementPanel) ClusterFinderCore.getMainWindow().getPanel(CFPanels.LIBRARY_MANAGEMENT)).addLibrary(libraryTask);
        }
        // The first loaded library goes through the library management panel's addLibrary, and
        // each later one is added straight to ClusterFinderCore's library list.
        if(completedLibraryCount > 1){
            ClusterFinderCore.getCompoundLibraries().add( libraryTask.getLibrary());
        }

        // finish if all tasks are done
        if(completedLibraryCount == libraryTasks.size()) {
            if (failedLibraryCount > 0) {
                LOG.error("{} of {} library loads failed", failedLibraryCount, libraryTasks.size());
                errorMessage = failedLibraryCount + " of " + libraryTasks.size() + " library loads failed";
                exception = firstError;
                this.setState(TaskState.ERROR);
            } else
                this.setState(TaskState.FINISHED);
        }
    }

    /**
     * Create Results/, Libraries/, and Snapshots/ subdirectories if they don't
     * already exist.
     */
    private void createProjectSubdirectories(ClusterFinderProject project)
    {
        // A null project directory skips creation entirely.
        File projectDir = project.getProjectDirectory();
        if (projectDir == null)
            return;
        for (String subdir : new String[]{"Results",
                "Libraries",
                "Snapshots"}) {
            File dir = new File(projectDir, subdir);
            // Existing directories are left alone, and a failed mkdirs is only logged, so the load
            // goes on without that directory.
            if (!dir.exists() && !dir.mkdirs())
                LOG.warn("Failed to create project subdirectory: {}", dir.getAbsolutePath());
        }
    }

}
