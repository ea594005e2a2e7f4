/*
 * Runs peak reintegration for one assay by splitting the work into two child tasks: a targeted
 * reintegration over the first bin collection and an IROA reintegration over the second, each
 * queued on the main window. This task listens to both children, and each finished child stores
 * its merged bins and sets its done flag. Whichever child finishes second triggers the merge. The
 * merge copies per-file sample correction coefficients from the targeted results onto the IROA
 * features, joins both result sets and marks this task finished, so getCombinedBins returns an
 * empty list until then.
 */
package com.solleren.clusterfinder.reintegration;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.iroa.targeted.TargetedReintegrationTask;
import com.solleren.clusterfinder.analysis.targeted.TargetedIroaReintegrationTask;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

public class ReintegrationTask extends BaseTask implements TaskListener {

    private ClusterFinderProject currentProject;
    private AssayMethod activeAssay;
    private Collection<IROAFeatureBin> inputBins1;
    private Collection<IROAFeatureBin> inputBins2;

    private ParameterSet parameterSet;
    private double labelPercentControl;
    private double labelPercentSample;

    /**
     * Completion flags for the two children; a flag is also preset to true when its input is
     * empty, so the merge can run with only one child.
     */
    private boolean firstDone;
    private boolean secondDone;
    private Collection<IROAFeatureBin> firstResults;
    private Collection<IROAFeatureBin> secondResults;

    /**
     * Stays null until the merge runs; the getter turns null into an empty list.
     */
    private Collection<IROAFeatureBin> combinedBins;

     public ReintegrationTask(ClusterFinderProject currentProject, AssayMethod activeAssay, Collection<IROAFeatureBin> inputBins1, Collection<IROAFeatureBin> inputBins2) {
        this.currentProject = currentProject;
        this.activeAssay = activeAssay;
        this.inputBins1 = inputBins1;
        this.inputBins2 = inputBins2;

        this.taskDescription = "Running peak reintegration for " + activeAssay.getMethodName();

        loadParameters();

        firstDone = false;
        secondDone = false;
    }

    private void loadParameters() {
        // The targeted IROA parameter set is read from the project's preferences for this assay at
        // construction time, so copies read it again.
        this.parameterSet = currentProject.getAssayPreferences(activeAssay).getParametersMap().get(SettingsClassMap.TARGETED_IROA);
        labelPercentControl = SpectrumUtils.HIGH_ENRICHMENT_PERCENT;
        labelPercentSample = SpectrumUtils.DEFAULT_ENRICHMENT_PERCENT;
    }

    @Override
    public void run() {
        setStatus(TaskState.PROCESSING);

        // When both inputs are null or empty no child is started and the task finishes at once
        // with no combined bins.
        if (!(inputBins1 != null && !inputBins1.isEmpty() || inputBins2 != null && !inputBins2.isEmpty())) {
            setStatus(TaskState.FINISHED);
            return;
        }

        if (inputBins1 != null && !inputBins1.isEmpty()) {
            TargetedReintegrationTask targetedTask = new TargetedReintegrationTask(currentProject, activeAssay, inputBins1, null);
            targetedTask.addTaskListener(this);
            // If there is no second input, its flag is set before the first child is queued, so
            // handleFirstResult sees it and merges when the first child finishes.
            secondDone = inputBins2 == null || inputBins2.isEmpty();
            MainWindow.getInstance().addTask(targetedTask);
        } else {
            firstDone = true;
        }

        if (inputBins2 != null && !inputBins2.isEmpty()) {
            TargetedIroaReintegrationTask iroaTask = new TargetedIroaReintegrationTask(currentProject, activeAssay, inputBins2);
            // Asks the IROA child to keep the peaks it was given.
            iroaTask.setKeepOriginalPeaks(true);
            iroaTask.addTaskListener(this);
            MainWindow.getInstance().addTask(iroaTask);
        } else {
            secondDone = true;
        }
    }

    @Override
    public Task copy() {
        // The copy shares the same input collections, but the constructor resets the done flags,
        // and results start out empty.
        return new ReintegrationTask(currentProject, activeAssay, inputBins1, inputBins2);
    }

    @Override
    public void statusChanged(TaskStatusEvent event) {
        // A cancelled child, or this task being cancelled, only refreshes the task list, so no
        // merge happens and this task's status stays as it is.
        if (isCanceled() || event.getState() == TaskState.CANCELED) {
            MainWindow.getInstance().refreshTasks();
            return;
        }
        // A child error is shown to the user and passed on as this task's error, so the other
        // child's result is never merged.
        if (isCanceled() || event.getState() == TaskState.ERROR) {
            MessageDialogs.showError(event.getTask().getErrorMessage());
            setStatus(TaskState.ERROR);
            MainWindow.getInstance().refreshTasks();
            return;
        }
        if (event.getState() == TaskState.FINISHED) {
            ((BaseTask)event.getTask()).removeTaskListener(this);

            // Dispatch uses the exact runtime class, so a subclass of either child type would not
            // be matched.
            if (event.getTask().getClass().equals(TargetedReintegrationTask.class)) {
                handleFirstResult((TargetedReintegrationTask)event.getTask());
            }
            if (event.getTask().getClass().equals(TargetedIroaReintegrationTask.class)) {
                handleSecondResult((TargetedIroaReintegrationTask)event.getTask());
            }
        }
    }

    /**
     * Both handlers are synchronized on this task, so when the two children finish at the same
     * time only the second handler to run sees the other flag set, and the merge runs once.
     */
    private synchronized void handleFirstResult(TargetedReintegrationTask targetedTask) {
        firstResults = targetedTask.getMergedBins();
        firstDone = true;
        if (secondDone) mergeResults();
    }
    private synchronized void handleSecondResult(TargetedIroaReintegrationTask iroaTask) {
        secondResults = iroaTask.getMergedBins();
        secondDone = true;
        if (firstDone) mergeResults();
    }

    private void mergeResults() {

        // map each data file to the sample correction coefficient found in the targeted results
        HashMap<Object, Double> coefficientsByFile = new HashMap<>();
        // When two features share a data file, the later put overwrites the earlier one, so the
        // last feature seen for each file sets its coefficient.
        if (firstResults != null && !firstResults.isEmpty()) {
            firstResults.stream()
                        .flatMap(bin -> bin.getFeatures().stream())
                        .forEach(feature -> {
                            coefficientsByFile.put(feature.getDataFile(), feature.getSampleCorrectionCoefficient());
                        });
        }

        if (secondResults != null && !secondResults.isEmpty()) {
            List<IROAFeature> allIroaFeatures = secondResults.stream()
                                                             .flatMap(bin -> bin.getFeatures().stream())
                                                             .collect(Collectors.toList());
            for (IROAFeature feature : allIroaFeatures) {
                Double coefficient = coefficientsByFile.get(feature.getDataFile());
                // An IROA feature whose file has no targeted coefficient, or a coefficient of
                // zero, gets 1.0. For example, if file A maps to 0.8 and file B is absent,
                // features on A get 0.8 and features on B get 1.0.
                if (coefficient == null || coefficient.doubleValue() == 0.0) coefficient = 1.0;
                feature.setSampleCorrectionCoefficient(coefficient);
            }
        }

        // Targeted bins come first, then IROA bins, in the order each child returned them.
        combinedBins = new ArrayList<>();
        if (firstResults != null) {
            combinedBins.addAll(firstResults);
        }
        if (secondResults != null) {
            combinedBins.addAll(secondResults);
        }

        // Finishing here notifies this task's own listeners, which can then read getCombinedBins.
        setStatus(TaskState.FINISHED);
    }

    public AssayMethod getActiveAssay() {
        return activeAssay;
    }

    public Collection<IROAFeatureBin> getCombinedBins() {
        if (combinedBins == null) combinedBins = new ArrayList<>();
        return combinedBins;
    }
}
