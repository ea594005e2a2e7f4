/*
 * Coordinates MS/MS feature extraction across several files in two stages. run queues one
 * MsmsFileExtractionTask per file on the main task runner and listens to each one. As each
 * finishes, its features are stored per file, and processedSteps counts completed files. When the
 * count reaches the number of files, a FeatureChromatogramExtractor is queued over all collected
 * features. Its bundles become the result, and this task finishes. If any child ends in another
 * terminal state, this task takes that state.
 */
package com.solleren.clusterfinder.msms.iroa;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.data.DataExtractionMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.raw.MSMSExtractionParameterSet;
import com.solleren.clusterfinder.data.raw.MsFeatureChromatogramBundle;
import com.solleren.clusterfinder.gui.main.MainWindow;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class MsmsExtractionTask2 extends BaseTask implements TaskListener {

    private MSMSExtractionParameterSet parameterSet;
    private DataExtractionMethod extractionMethod;

    private Collection<DataFile> files;
    private Collection<DataFile> secondaryFiles;

    /**
     * A TreeMap, so DataFile keys are ordered by their natural ordering.
     */
    private Map<DataFile, Collection<MsFeature>> fileFeatures;
    private Map<String, MsFeatureChromatogramBundle> chromatogramBundles;

    public MsmsExtractionTask2(MSMSExtractionParameterSet parameterSet,
                DataExtractionMethod method, Collection<DataFile> files, Collection<DataFile> secondaryFiles) {
        this.parameterSet = parameterSet;
        this.extractionMethod = method;
        this.files = files;
        this.secondaryFiles = secondaryFiles;
        fileFeatures = new TreeMap<>();
    }

    @Override
    public void run() {
        setStatus(TaskState.PROCESSING);
        description = "Extracting MSMS features from raw data ... ";
        totalSteps = 100;
        processedSteps = 0;

        for (DataFile file : files) {
            MsmsFileExtractionTask fileExtracionTask = new MsmsFileExtractionTask(file, parameterSet);
            // The listener is attached before queuing so that no status change of the child is
            // missed.
            fileExtracionTask.addTaskListener(this);
            MainWindow.getTaskRunner().addTask(fileExtracionTask);
        }
    }

    @Override
    public Task copy() {
        return new MsmsExtractionTask2(this.parameterSet, this.extractionMethod, this.files, this.secondaryFiles);
    }

    @Override
    public void statusChanged(TaskStatusEvent e) {
        // Each child is unsubscribed once it reaches any terminal state, so later events from it
        // are ignored.
        if (e.getStatus() == TaskState.FINISHED) {
            ((BaseTask) e.getTask()).removeTaskListener(this);
            // Exact class comparison, so subclasses of the child task types are not dispatched.
            if (e.getTask().getClass().equals(MsmsFileExtractionTask.class)) {
                onFileExtracted((MsmsFileExtractionTask) e.getTask());
            }
            if (e.getTask().getClass().equals(FeatureChromatogramExtractor.class)) {
                onAssemblyFinished((FeatureChromatogramExtractor) e.getTask());
            }


        } else if (e.getStatus().isTerminal()) {
            ((BaseTask) e.getTask()).removeTaskListener(this);
            setStatus(e.getStatus());
        }
    }

    /**
     * Synchronized so that simultaneous completion callbacks cannot interleave the map update and
     * the counter check.
     */
    private synchronized void onFileExtracted(MsmsFileExtractionTask t) {
        fileFeatures.put(t.getDataFile(), t.getFeatures());
        // remove the task from the task runner
        MainWindow.getTaskRunner().getTaskQueue().removeTask(t);

        processedSteps++;

        // Assembly starts exactly once, when the last file reports. With an empty file list, no
        // child runs and the task stays in PROCESSING.
        if (processedSteps == files.size()) {
            startAssembly();
        }
    }

    private synchronized void onAssemblyFinished(FeatureChromatogramExtractor t) {
        this.chromatogramBundles = t.getBundles();
        setStatus(TaskState.FINISHED);
    }

    private void startAssembly() {
        FeatureChromatogramExtractor assembly = null;
        // The last constructor argument is true only when there are no secondary files.
        if (secondaryFiles == null || secondaryFiles.isEmpty()) {
            assembly = new FeatureChromatogramExtractor(fileFeatures, parameterSet.getCommonChromatogramDefinition(), parameterSet.getXicTarget(), true);
        } else {
            assembly = new FeatureChromatogramExtractor(fileFeatures, parameterSet.getCommonChromatogramDefinition(), parameterSet.getXicTarget(), false);
        }

        assembly.addTaskListener(this);
        MainWindow.getTaskRunner().addTask(assembly);
    }

    public Map<DataFile, Collection<MsFeature>> getFileFeatures() {
        return fileFeatures;
    }

    public Map<String, MsFeatureChromatogramBundle> getChromatogramBundles() {
        return chromatogramBundles;
    }

}
