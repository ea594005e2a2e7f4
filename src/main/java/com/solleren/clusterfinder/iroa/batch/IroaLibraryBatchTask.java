/*
 * Builds an IROA search-target library for a batch project. The constructor takes the assay and
 * the targeted-IROA parameter set from the batch project. run then prepares the features,
 * calculates their patterns and checks that every feature carries normalization coefficients. For
 * a file source it copies that file into the project library directory, and finally it wraps the
 * features in an IROALibrary that callers read through getLibrary. Any failed step sets the ERROR
 * state and an error message and returns early, so the library stays null.
 */
package com.solleren.clusterfinder.iroa.batch;

import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.iroa.targeted.TargetedIroaSearch;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.IROALibrary;
import com.solleren.clusterfinder.data.IROALibraryFeature;
import com.solleren.clusterfinder.data.enums.SuppressionCorrectionValueSource;
import com.solleren.clusterfinder.data.project.CFBatchProject;
import com.solleren.clusterfinder.gui.cf.binner.dialogs.SearchResultSource;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.DoubleParameter;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class IroaLibraryBatchTask extends TargetedIroaSearch {

    /**
     * Null until run reaches createLibrary; any failed or rejected run leaves it null.
     */
    private IROALibrary library;

    private CFBatchProject batchProject;

    public IroaLibraryBatchTask(CFBatchProject batchProject, File file) {
        super(file);
        this.batchProject = batchProject;
        activeAssay = batchProject.getAssay();
        // Called only after batchProject is assigned, because the override reads its preferences.
        loadParameters();
    }

    @Override
    protected void loadParameters() {
        parameterSet = batchProject.getPreferences().getParametersMap().get(SettingsClassMap.TARGETED_IROA);
        // The parameters are looked up by their display names and cast to DoubleParameter, so the
        // names must match the TARGETED_IROA parameter set exactly.
        labelPercentControl = ((DoubleParameter) parameterSet.getParameter("% [13C] incorporation in control")).getDoubleValue();
        labelPercentSample = ((DoubleParameter) parameterSet.getParameter("% [13C] incorporation in sample")).getDoubleValue();
    }

    @Override
    public void run() {

        setState(TaskState.PROCESSING);
        maxProgress = 100;
        progress = 0;

        statusMessage = "Creating the library for batch processing";
        try {
            prepareFeatures();
        }
        catch (Exception e) {
            e.printStackTrace();
            setState(TaskState.ERROR);
            errorMessage = e.getMessage();
            return;
        }
        // Nothing to search means the run stops here, before any pattern work is done.
        if (features == null || features.isEmpty()) {
            errorMessage = "No valid search targets created from the provided source\n(Possible polarity mismatch between active assay and source library?)";
            setState(TaskState.ERROR);
            return;
        }

        try {
            calculatePatterns();
        }
        catch (Exception e) {
            e.printStackTrace();
            errorMessage = "Failed to calculate IROA patterns\n" + e.getMessage();
            setState(TaskState.ERROR);
            return;
        }

        // Checked after pattern calculation; a single feature without coefficients fails the whole
        // run.
        if (!hasNormalizationCoefficients()) {
            setState(TaskState.ERROR);
            errorMessage = "Library doesn't include normalization coefficients!";
            return;
        }

        // Only file sources are copied; the library is built for every source type.
        if (targetSource.equals(SearchResultSource.FILE)) {
            copyLibraryToProjectDirectory();
        }
        createLibrary();

        setState(TaskState.FINISHED);
    }

    @Override
    protected void copyLibraryToProjectDirectory() {

        // Destination is the project library directory plus the source file's own name.
        File copiedFile = Paths.get(batchProject.getLibraryDirectory().getAbsolutePath(),
                libraryFile.getName()).toFile();

        // The copy is skipped when the source already lies in that directory or a same-named file
        // exists there, so an existing copy is never overwritten. An IOException is only printed
        // and the run still finishes.
        if (!batchProject.getLibraryDirectory().equals(libraryFile.getParentFile()) &&
                !copiedFile.exists()) {
            try {
                FileUtils.copyFileToDirectory(libraryFile, batchProject.getLibraryDirectory());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True only when each feature has a positive minimally suppressed value and a correction
     * source other than NONE.
     */
    private boolean hasNormalizationCoefficients() {

        List<IROALibraryFeature> mismatches = features.stream()
                .filter(f -> f.getMinimallySuppressedValue() <= 0 ||
                            f.getSuppressionCorrectionValueSource().equals(SuppressionCorrectionValueSource.NONE))
                .collect(Collectors.toList());

        return mismatches.isEmpty();
    }

    private void createLibrary() {
        // The library is named after the file's base name, so "targets.csv" becomes "targets", and
        // it takes the batch assay's polarity.
        library = new IROALibrary(
                FilenameUtils.getBaseName(libraryFile.getName()),
                batchProject.getAssay().getPolarity());

        library.addFeatures(features);
    }

    @Override
    public Task createSubTask() {

        // A file source yields a new task for the same project and file; database and untargeted
        // sources fall through to null.
        if (targetSource.equals(SearchResultSource.FILE)) {
            return new IroaLibraryBatchTask(batchProject, libraryFile);
        }
        if (targetSource.equals(SearchResultSource.DATABASE)) {

        }
        if (targetSource.equals(SearchResultSource.UNTARGETED_SEARCH_RESULTS)) {

        }
        return null;
    }

    public IROALibrary getLibrary() {
        return library;
    }
}
