/*
 * Exports IROA feature bins from a project to a UTF-8 tab-delimited text file as a background
 * task. run() first collects bins from the targeted or untargeted results map, for one assay or
 * for every project assay when none is set, and filters them through FeatureBinFilter with the
 * tolerance and export category. It then writes one block per bin: bin and identity lines, an m/z,
 * RT and carbon count line, the shared column header, one row per feature, and a blank line.
 * Progress goes through totalSteps and processedSteps, which switch to a bin count once writing
 * starts. The header is built once and reused for every bin, so its column order must match the
 * value order of each feature row.
 */
package com.solleren.clusterfinder.dbdump;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.enums.CompoundIdSource;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.IROABinExportCategory;
import com.solleren.clusterfinder.data.enums.IroaNumericDataType;
import com.solleren.clusterfinder.data.enums.PeakIntensityMeasure;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.data.enums.StatResultsField;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.TaskError;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.utils.FeatureBinFilter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds the export settings given at construction; featureBins is filled during run and is not
 * carried over by copy().
 */
public class IroaResultsExportTask  extends BaseTask {
    // VARABLES
    private static final char tabDelimiter = ClusterFinderConfiguration.getTabDelimiter();
    /**
     * Lines end with a bare line feed whatever the platform separator is.
     */
    private static final String newline = "\n";
    private static final NumberFormat mzFormat = ClusterFinderConfiguration.getMzFormat();
    private static final NumberFormat rtFormat = ClusterFinderConfiguration.getRtFormat();
    /**
     * Rounds to a whole number with no fraction digits and no grouping, e.g. 1234.6 is written as
     * "1235".
     */
    private static final NumberFormat intFormat = new DecimalFormat("###");
    /**
     * Keeps at most three fraction digits and drops trailing zeros, e.g. 2.34567 is written as
     * "2.346" and 2.0 as "2".
     */
    private static final NumberFormat decimalFormat = new DecimalFormat("###.###");

    private ClusterFinderProject project;
    private AssayMethod assay;
    private SearchType searchType;
    private IROABinExportCategory exportCategory;
    /**
     * Passed unchanged to FeatureBinFilter together with the export category.
     */
    private double tolerance;
    private File exportFile;

    // INTERNAL VARIABLES
    private Collection<IROAFeatureBin> featureBins;

    public IroaResultsExportTask(
            ClusterFinderProject project,
            AssayMethod assay,
            SearchType searchType,
            IROABinExportCategory exportCategory,
            double tolerance,
            File exportFile)
    {
        super();
        // Description text shown for this task, stored in a field inherited from BaseTask.
        taskDescription = "Exporting results ..."; // task name

        this.project = project;
        this.assay = assay;
        this.searchType = searchType;
        this.exportCategory = exportCategory;
        this.tolerance = tolerance;
        this.exportFile = exportFile;
    }

    /**
     * Main method of the class that executes the task
     */
    @Override
    public void run() {
        setStatus(TaskState.PROCESSING);
        totalSteps = 100;
        // Progress shows 10 of 100 while bins are collected, before the bin count is known.
        processedSteps = 10;

        try {
            collectBins();
            // A null filter result ends the task in ERROR without setting a TaskError.
            if (featureBins == null){
                setStatus(TaskState.ERROR);
                return;
            }

            writeExportFile();
        }
        catch (Exception e) {
            setStatus(TaskState.ERROR);
            taskError = new TaskError("Results export failed!", e, null);
            return;
        }

        setStatus(TaskState.FINISHED);
    }

    // =========================================== METHODS =================================================

    // GENERAL METHODS
    /**
     * Extracts individual bins from cluster based on assay specified
     * And feature and bin filtering parameters
     */
    private void collectBins(){
        // Bins from every selected assay are gathered here before any filtering is applied.
        Collection<IROAFeatureBin> unfilteredBins = new ArrayList<>();

        // Collect unfiltered bins
        if(assay != null) {
            // Single assay
            if(searchType.equals(SearchType.TARGETED_IROA)){
                // Only TARGETED_IROA and UNTARGETED_IROA add bins; any other search type leaves
                // the list empty, and it is still passed to the filter.
                unfilteredBins.addAll(project.getTargetedResultsMap().get(assay));
            }
            if(searchType.equals(SearchType.UNTARGETED_IROA)){
                unfilteredBins.addAll(project.getUntargetedResultsMap().get(assay));
            }
        }
        else {
            // All assays
            for (AssayMethod nextAssay: project.getAssays()){
                if(searchType.equals(SearchType.TARGETED_IROA)){
                    unfilteredBins.addAll(project.getTargetedResultsMap().get(nextAssay));
                }
                if(searchType.equals(SearchType.UNTARGETED_IROA)){
                    unfilteredBins.addAll(project.getUntargetedResultsMap().get(nextAssay));
                }
            }
        }

        // Apply bin and feature filter
        featureBins = FeatureBinFilter.filterBins(unfilteredBins, tolerance, false, exportCategory);
    }

    /**
     * Iterates through collection of bins and writes their
     * Text representation to the export file.
     */
    private void writeExportFile() throws Exception {
        // Define how many lines to export and update the counter
        totalSteps = featureBins.size();
        // Together with totalSteps above, progress now counts bins, e.g. 250 bins give totalSteps
        // 250, and processedSteps rises by one per bin written.
        processedSteps = 0;

        // Define stream to export file
        Writer exportToFileWriter = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(exportFile), StandardCharsets.UTF_8));

        // Build features column header
        String columnHeader = buildHeaderLine();

        // Write bins and update the counter
        for (IROAFeatureBin nextBin: featureBins) {
            // The bin's lines are joined with line feeds and one more is appended. Because
            // buildBinLines ends with an empty string, each block ends in two line feeds, which
            // leaves a blank line between bins.
            exportToFileWriter.append(StringUtils.join(buildBinLines(nextBin, columnHeader), newline));
            exportToFileWriter.append(newline);
            processedSteps++;
        }

        //Close stream
        exportToFileWriter.flush();
        // Closing also closes the wrapped file stream; the file is complete only after this call.
        exportToFileWriter.close();
    }

    /**
     * Builds bin export as text tab delimited list
     * @return - bin lines
     */
    private List<String> buildBinLines(IROAFeatureBin bin, String columnHeader){

        // Five description lines, then one line per feature, then an empty string that becomes the
        // blank separator line.
        List<String> lines = new ArrayList<>();

        // Build bin details
        String binIdentifier = bin.getBinIdentifier();
        String method = bin.getAssayMethod().getMethodName();
        // The same m/z and RT formats are used again below in the placeholder identity name.
        String c12mz = mzFormat.format(bin.getMonoisotopicMz());
        String c13mz = mzFormat.format(bin.getC13MonoisotopicMz());
        String rt = rtFormat.format(bin.getRetentionTime());

        // Extract compound identity
        String identityName = "";
        String identitySource = "";
        String identityFormula = "";

        // Without a primary identity, a placeholder name of the form prefix + "C" + carbons + "_"
        // + mz + "@" + rt is built, the source is UNKNOWN and the formula stays empty.
        if(bin.getPrimaryIdentity() == null){
            identityName = DataPrefix.MS_LIBRARY_UNKNOWN_TARGET.getName() +
                    "C" + Integer.toString(bin.getNumberOfCarbons()) + "_" +
                    mzFormat.format(bin.getMonoisotopicMz()) + "@" +
                    rtFormat.format(bin.getRetentionTime());
            identitySource = CompoundIdSource.UNKNOWN.getName();
        }
        else{
            // An identified bin takes its name from the primary database id and its formula from
            // the compound; the source comes from the identity wrapper.
            CompoundIdentity identity = bin.getPrimaryIdentity().getCompoundIdentity();
            identityName = identity.getPrimaryDatabaseId();
            identitySource = bin.getPrimaryIdentity().getIdSource().getName();
            identityFormula = identity.getFormula();
        }

        // Build rows
        // Bin information
        lines.add(binIdentifier + "\t" + bin.getName() + "\t" + method);
        // Assigned compound information
        lines.add(identityName + "\t" + identitySource + "\t" + identityFormula);
        // Bin mz rt and C count
        lines.add("C12 M/Z = " + c12mz + " | C13 M/Z = " + c13mz  + " | #C = " + Integer.toString(bin.getNumberOfCarbons()));
        // Formatted with the configured RT format, like the RT in the placeholder name.
        lines.add("RT = " + rt);
        // Add column header
        lines.add(columnHeader);

        // Bin feature rows
        for (IROAFeature nextFeature : bin.getFeatures()) {
            // Values are added strictly in header order, one per column, twelve in all.
            ArrayList<String > rowValues = new ArrayList<>();

            // file name
            rowValues.add(nextFeature.getDataFile().getFileName());
            // The order of the columns must match the order of header defined in buildHeaderLine method
            rowValues.add(intFormat.format(
                    nextFeature.getQuantitativeMeasure(
                            IroaNumericDataType.C12_RAW, ClusterFinderConfiguration.getPeakIntensityMeasure())));
            rowValues.add(intFormat.format(
                    nextFeature.getQuantitativeMeasure(
                            IroaNumericDataType.C13_RAW, ClusterFinderConfiguration.getPeakIntensityMeasure())));
            // The apex-scan ratio is read straight from the feature, not through
            // getQuantitativeMeasure.
            rowValues.add(decimalFormat.format(nextFeature.getC12toC13ThreeApexScansIntensityRatio()));
            // The base peak ratio always uses Height, whatever peak intensity measure is
            // configured for the other columns.
            rowValues.add(decimalFormat.format(
                    nextFeature.getQuantitativeMeasure(IroaNumericDataType.C12_C13_RATIO, PeakIntensityMeasure.Height)));
            rowValues.add(intFormat.format(
                    nextFeature.getQuantitativeMeasure(
                            IroaNumericDataType.C12_SUP_CORR, ClusterFinderConfiguration.getPeakIntensityMeasure())));
            rowValues.add(intFormat.format(
                    nextFeature.getQuantitativeMeasure(
                            IroaNumericDataType.C13_SUP_CORR, ClusterFinderConfiguration.getPeakIntensityMeasure())));
            rowValues.add(intFormat.format(
                    nextFeature.getQuantitativeMeasure(
                            IroaNumericDataType.C12_NORMALIZED, ClusterFinderConfiguration.getPeakIntensityMeasure())));
            // A missing z-score gives an empty cell, so later columns keep their positions.
            if(nextFeature.getZscore() != null) {
                rowValues.add(decimalFormat.format(nextFeature.getZscore()));
            }
            else {
                rowValues.add("");
            }
            // Get the sample correction coefficient, 0 is written as 1
            double sampleCoefficient = nextFeature.getSampleCorrectionCoefficient();
            // A zero coefficient is written as 1, which decimalFormat prints as "1".
            if(sampleCoefficient == 0){
                sampleCoefficient = 1.0;
            }
            rowValues.add(decimalFormat.format(sampleCoefficient));
            // Get calculated suppression correction coefficient
            rowValues.add(decimalFormat.format(
                    nextFeature.getQuantitativeMeasure(
                            IroaNumericDataType.CALCULATED_SUP_CORR_COEFF, ClusterFinderConfiguration.getPeakIntensityMeasure())));
            // Add suppression correction type - the source of the bin's correction value
            rowValues.add(bin.getSuppressionCorrectionValueSource().getName());

            // Unlike the description lines, feature rows are joined with the configured delimiter.
            lines.add(StringUtils.join(rowValues, tabDelimiter));
        }

        // This empty line, joined and followed by the writer's line feed, produces the blank line
        // after the block.
        lines.add("");
        return lines;
    }

    /**
     * Builds header line for the feature columns
     * @return - header line in text format
     */
    private String buildHeaderLine(){

        // Twelve column names; adding, removing or reordering one requires the same change in
        // buildBinLines.
        List<String> columns = new ArrayList<>();
        // The order must match the order of values in buildBinLines()
        columns.add((StatResultsField.FILE_NAME.getName()));
        columns.add((StatResultsField.C12_TOTAL_INTENSITY.getName()));
        columns.add((StatResultsField.C13_TOTAL_INTENSITY.getName()));
        columns.add((StatResultsField.C12_TO_C13_APEX_AREA_RATIO.getName()));
        columns.add((StatResultsField.C12_TO_C13_BASE_PEAK_RATIO.getName()));
        columns.add((StatResultsField.C12_SUPRESSION_CORRECTED_INTENSITY.getName()));
        columns.add((StatResultsField.C13_SUPRESSION_CORRECTED_INTENSITY.getName()));
        columns.add((StatResultsField.C12_SUPRESSION_NORMALIZED.getName()));
        columns.add((StatResultsField.Z_SCORE.getName()));
        columns.add((StatResultsField.SAMPLE_CORRECTION_COEFFICIENT.getName()));
        columns.add((StatResultsField.SUPRESSION_CORRECTION_COEFFICIENT.getName()));
        columns.add((StatResultsField.SUPRESSION_CORRECTION_TYPE.getName()));

        // Built once per export and inserted after each bin's RT line.
        return StringUtils.join(columns, tabDelimiter);
    }

    @Override
    public Task copy() {
        // The copy gets the same settings but starts with featureBins unset, so it collects bins
        // again when run.
        return new IroaResultsExportTask(project, assay, searchType, exportCategory, tolerance, exportFile);
    }
}
