/*
 * Loads several saved result files into an open project as parallel ResultsLoadTasks and merges
 * each finished one into the project. run first reads the assay preferences file from the
 * directory of the first result file, where a failure is logged and ignored. It then queues one
 * ResultsLoadTask per file and listens to them. Each callback merges any non-null result, restores
 * its analysis parameters, and advances a shared counter; the task reaches FINISHED once every
 * file has reported.
 */
package com.solleren.clusterfinder.projectload;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CorrelationAnalysisParameterSet;
import com.solleren.clusterfinder.data.IROATargetedSearchDefinition;
import com.solleren.clusterfinder.data.ResultSaveObject;
import com.solleren.clusterfinder.data.enums.ResultType;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.data.project.ProjectResultMerger;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.persistence.io.LegacySerializer;
import com.solleren.clusterfinder.utils.ProjectFileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads chosen {@link ResultSaveObject} files into a ClusterFinder project
 */
public class SelectedResultsLoadTask extends BaseTask implements TaskListener
{
    private static final Logger LOG = LoggerFactory.getLogger(SelectedResultsLoadTask.class);

    private ClusterFinderProject project;

    /**
     * Counts result tasks that reached FINISHED or ERROR. The task finishes when this equals
     * resultFiles.size().
     */
    private int resultCount;
    /**
     * Must not be empty, since run takes the first element to find the preferences file; its size
     * is the completion target.
     */
    private Collection<File> resultFiles;

    private final LegacySerializer serializer;

    /**
     * @param project instance of the current ClusterFinderProject
     * @param resultFiles selected save files
     * @param serializer serializer used to read the save files
     */
    public SelectedResultsLoadTask(ClusterFinderProject project, Collection<File> resultFiles,
            LegacySerializer serializer)
    {
        this.project = project;
        this.serializer = Objects.requireNonNull(serializer, "serializer must not be null");
        // The project must not be null, because its name is read here.
        this.statusText = "Loading selected results for project "+project.getProjectName();
        this.resultCount = 0;
        this.resultFiles = resultFiles;
    }

    @Override
    public void run()
    {
        this.setState(TaskState.PROCESSING);
        this.maxProgress = 100;

        // load assay preferences stored next to the result files
        File assayPreferences = Paths.get(resultFiles.iterator().next().getParentFile().getAbsolutePath(), "assayPreferences.xml").toFile();
        try {
            // An IOException here is logged and the results still load, keeping whatever
            // preferences the project already had.
            ProjectFileUtils.loadAssayPreferences(project, assayPreferences);
        } catch (IOException e) {
            LOG.error("Failed to load assay preferences", e);
        }
        // load results
        for(File resultFile : resultFiles) {
            ResultsLoadTask t = new ResultsLoadTask(resultFile, serializer);
            // The listener is attached before the task is handed to the runner, so it cannot miss
            // a status change.
            t.addListener(this);
            MainWindow.getTaskRunner().addTask(t);
        }

    }

    @Override
    public void statusChanged(TaskStatusEvent e) {
        // Only FINISHED and ERROR events are handled, and only for tasks of exactly class ResultsLoadTask.
        if (e.getState() == TaskState.FINISHED || e.getState() == TaskState.ERROR) {
            ((BaseTask) e.getTask()).removeListener(this);
            // Events in any other state are ignored, leaving the listener attached and the counter
            // unchanged; the listener is removed before the class check.
            if (e.getTask().getClass().equals(ResultsLoadTask.class))
                onResultLoaded((ResultsLoadTask) e.getTask());
        }
    }

    /**
     * Synchronized because the result tasks can report from different threads while sharing
     * resultCount; a task that failed has a null result, so it is counted but not merged, and the
     * whole task still ends FINISHED.
     */
    private synchronized void onResultLoaded(ResultsLoadTask resultTask)
    {
        ResultSaveObject resultSaveObject = resultTask.getResultSaveObject();
        if (resultSaveObject != null)
            this.mergeResult(resultSaveObject);
        this.resultCount++;
        this.progress = scaleProgress(resultCount, resultFiles.size(), 0, 100);

        // For example, with three files of which one failed to load, the third callback brings
        // resultCount to 3 and sets FINISHED, with two results merged.
        if (this.resultCount == resultFiles.size()) {
            this.setState(TaskState.FINISHED);
        }
    }

    /**
     * Stores the result under its assay, search type and result type, then places each saved
     * parameter object by exact class match, so subclasses match none of the branches.
     */
    private void mergeResult(ResultSaveObject resultSaveObject)
    {
        AssayMethod assay = resultSaveObject.getAssay();
        SearchType searchType = resultSaveObject.getSearchType();
        ResultType resultType = resultSaveObject.getResultType();

        ProjectResultMerger.putResult(project, assay, searchType, resultType, resultSaveObject.getResult());

        // restore the analysis parameters saved with the result
        for (Object param : resultSaveObject.getAnalysisParameters()) {
            // The three parameter set branches require a preferences entry for the assay, because
            // get(assay) is dereferenced directly.
            if(param.getClass().equals(SettingsClassMap.UNTARGETED_IROA.getSettingsClass()))
                project.getPreferencesMap().get(assay).getParametersMap().put(SettingsClassMap.UNTARGETED_IROA, (ParameterSet) param);
            if(param.getClass().equals(SettingsClassMap.TARGETED_IROA.getSettingsClass()))
                project.getPreferencesMap().get(assay).getParametersMap().put(SettingsClassMap.TARGETED_IROA, (ParameterSet) param);
            if(param.getClass().equals(SettingsClassMap.COMPOUND_ID.getSettingsClass()))
                project.getPreferencesMap().get(assay).getParametersMap().put(SettingsClassMap.COMPOUND_ID, (ParameterSet) param);
            // Correlation parameters are keyed by assay and search type, while a targeted search
            // definition is keyed by assay only.
            if(param.getClass().equals(CorrelationAnalysisParameterSet.class))
                project.setCorrelationAnalysisParameters(assay, searchType, (CorrelationAnalysisParameterSet) param);
            if (param.getClass().equals(IROATargetedSearchDefinition.class))
                project.setTargetedSearchDefinitionForAssay((IROATargetedSearchDefinition) param, assay);
        }

    }

    @Override
    public Task copy() {
        // The copy shares the same project and file collection and starts with its counter at
        // zero.
        return new SelectedResultsLoadTask(project, resultFiles, serializer);
    }
}
