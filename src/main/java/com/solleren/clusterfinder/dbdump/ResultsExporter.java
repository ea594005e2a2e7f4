/*
 * Writes IROA feature-bin results of a project to a UTF-8, tab-delimited text file as a background
 * task. run first gathers bins for one assay or for every assay from the targeted or untargeted
 * results map, narrows them with FeatureBinFilter, then writes a short table for the
 * C12-orphans-only category or a full table for any other category. Both writers emit at most one
 * row per feature of each bin, joining bin-level identity fields computed once per bin with the
 * sample's design levels and the feature's measurements. Each header builder mirrors its row
 * builder column for column, including the same three-way choice of design columns, so the two
 * must change together.
 */
package com.solleren.clusterfinder.dbdump;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.ExperimentDesignFactor;
import com.solleren.clusterfinder.data.ExperimentDesignLevel;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.enums.CompoundIdSource;
import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.DesignForStatsExportOptions;
import com.solleren.clusterfinder.data.enums.IROABinExportCategory;
import com.solleren.clusterfinder.data.enums.IroaNumericDataType;
import com.solleren.clusterfinder.data.enums.MoleculeProperties;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.data.enums.StatResultsField;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.TaskError;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.utils.FeatureBinFilter;
import com.solleren.clusterfinder.utils.SmilesDescriptors;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Task whose export settings are stored at construction and used only in run; binsToExport is the
 * only state passed between its steps.
 */
public class ResultsExporter extends BaseTask {

    /**
     * Source of the results maps, the assay list and the experiment design that supplies the
     * factor columns.
     */
    private ClusterFinderProject project;
    /**
     * When null, bins from all assays of the project are exported; otherwise only this assay's
     * bins.
     */
    private AssayMethod assay;
    /**
     * Selects the targeted or the untargeted results map; any other value leaves the bin list
     * empty before filtering.
     */
    private SearchType searchType;
    /**
     * Passed to the filter and also decides the layout: C12_ORPHANS_ONLY gives the short table,
     * anything else the full one.
     */
    private IROABinExportCategory binExportCategory;
    /**
     * Forwarded unchanged to FeatureBinFilter.filterBins together with includeOrphans.
     */
    private double tolerance;
    private boolean includeOrphans;
    /**
     * Opened with a FileOutputStream without append, so an existing file at this path is replaced.
     */
    private File exportFile;
    /**
     * Either the name of ALL_FACTORS, the name of CONCAT_FACTORS, or else taken as the name of one
     * design factor whose levels fill a single column.
     */
    private String designExportOption;

    /**
     * Filled by collectFeatureBins and read by run; a null value makes run stop in the ERROR
     * state.
     */
    private Collection<IROAFeatureBin> binsToExport;
    /**
     * Rows end with a bare line feed on every platform, not the system line separator.
     */
    private static final String NEWLINE = "\n";

    /**
     * Export the results of a featurefinding experiment to a tsv file
     */
    public ResultsExporter(ClusterFinderProject project, AssayMethod assay,
                           String designExportOption,
                           SearchType searchType, IROABinExportCategory binExportCategory, double tolerance,
                           boolean includeOrphans, File exportFile) {

        // initialize the task as an exporter
        taskDescription = "Exporting results ...";
        // The constructor only stores settings; nothing is read from the project until run, so the
        // file reflects the project as it is when the task runs.
        this.project = project;
        this.assay = assay;
        this.designExportOption = designExportOption;
        this.searchType = searchType;
        this.binExportCategory = binExportCategory;
        this.tolerance = tolerance;
        this.includeOrphans = includeOrphans;
        this.exportFile = exportFile;
    }

    /**
     * Progress is set to 10 of 100 while bins are collected; the chosen writer then resets the
     * counters to zero of the bin count, so reported progress drops back when writing starts.
     */
    @Override
    public void run() {
        setStatus(TaskState.PROCESSING);
        totalSteps = 100;
        processedSteps = 10;
        try {
            collectFeatureBins();
            // A null filter result ends the task in ERROR without assigning a TaskError, unlike
            // the exception path below.
            if (binsToExport == null) {
                setStatus(TaskState.ERROR);
                return;
            }
            // Only the orphans-only category gets the short table; every other category gets the
            // full table with identity, confidence and correction columns.
            if (binExportCategory.equals(IROABinExportCategory.C12_ORPHANS_ONLY)) {
                writeSimpleExport(binsToExport);
            }
            else {
                writeDetailedExport(binsToExport);
            }
        } catch (Exception e) {
            setStatus(TaskState.ERROR);
            error = new TaskError("Results export failed!", e, null);
            return;
        }
        setStatus(TaskState.FINISHED);
    }

    /**
     * Builds the unfiltered bin list from the project and stores the filtered result in
     * binsToExport for run.
     */
    private void collectFeatureBins() {
        // prepare the bins to export as a list
        Collection<IROAFeatureBin> bins = new ArrayList<IROAFeatureBin>();
        // The two search-type checks are independent ifs, but an enum value equals at most one
        // constant, so each assay contributes bins from at most one map.
        if (assay != null) {
            if (searchType.equals(SearchType.TARGETED_IROA)) {
                bins.addAll(project.getTargetedResultsMap().get(assay));
            }
            if (searchType.equals(SearchType.UNTARGETED_IROA)) {
                bins.addAll(project.getUntargetedResultsMap().get(assay));
            }
        } else {
            // With no assay chosen, the bins of all project assays are merged into one list, so
            // one file can hold several methods and the method column tells their rows apart.
            for (AssayMethod method : project.getAssays()) {
                if (searchType.equals(SearchType.TARGETED_IROA)) {
                    bins.addAll(project.getTargetedResultsMap().get(method));
                }
                if (searchType.equals(SearchType.UNTARGETED_IROA)) {
                    bins.addAll(project.getUntargetedResultsMap().get(method));
                }
            }
        }

        // filter the bins by tolerance, orphan inclusion and export category
        binsToExport = FeatureBinFilter.filterBins(bins, tolerance, includeOrphans, binExportCategory);

    }

    /**
     * Each bin yields one row per feature that has a parent sample; identity strings are computed
     * once per bin and reused for every row of that bin.
     */
    private void writeDetailedExport(Collection<IROAFeatureBin> bins) throws IOException {
        /*
         * writes the full results export, one row per feature of each bin
         */

        // prepare for progress tracking
        totalSteps = bins.size();
        // Progress counts bins, not rows: processedSteps rises by one per bin after all of its
        // features are written.
        processedSteps = 0;

        // open stream toward the file
        Writer outputWriter = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(exportFile),
                        StandardCharsets.UTF_8));

        // prepare formats
        char tab = ClusterFinderConfiguration.getTabDelimiter();
        // Bin m/z and RT use the configured formats, so their precision follows the application
        // configuration rather than these local patterns.
        NumberFormat mzFormat = ClusterFinderConfiguration.getMzFormat();
        NumberFormat rtFormat = ClusterFinderConfiguration.getRtFormat();
        // DecimalFormat without grouping keeps at most two fraction digits, rounding half-even, so
        // 12345.678 becomes 12345.68 and 3.0 becomes 3; the decimal separator follows the default
        // locale.
        NumberFormat shortFormat = new DecimalFormat("###.##");
        // Up to five fraction digits for the ratio, coefficients and z-score, so 0.1234567 becomes
        // 0.12346.
        NumberFormat longFormat = new DecimalFormat("###.#####");

        // write table headers
        outputWriter.append(StringUtils.join(detailedHeaders(), tab));
        outputWriter.append(NEWLINE);
        for (IROAFeatureBin bin : bins) {

            // variables to export (in the main loop below)
            String clusterid = bin.getBinIdentifier();
            String methodName = bin.getAssayMethod().getMethodName();
            String cbinmz = mzFormat.format(bin.getMonoisotopicMz());
            // The estimated m/z and RT start as the bin's own values and are replaced by the
            // identity's expected values only when a primary identity exists, so for unknowns both
            // pairs of columns are equal.
            String primaryEstimatedMz = cbinmz;
            String c13MonoMz = mzFormat.format(bin.getC13MonoisotopicMz());
            String cbinrt = rtFormat.format(bin.getRetentionTime());
            String primaryEstimatedRt = cbinrt;
            String compoundName = bin.getName();

            // unknowns by default
            String compoundId = "";
            String molecularFormula = "";
            String inchikey2d = "";
            String compoundLibrary = "";
            // Unknown bins keep this default confidence level; identified bins overwrite it with
            // their primary identity's level.
            String idLevel = CompoundIdentificationConfidence.UNKNOWN_ACCURATE_MASS_RT.getLevelId();
            String idSource;
            if (bin.getPrimaryIdentity() == null) {
                compoundId =
                        DataPrefix.MS_LIBRARY_UNKNOWN_TARGET.getName()
                                + "C" + Integer.toString(bin.getNumberOfCarbons()) + "_"
                                + mzFormat.format(bin.getMonoisotopicMz()) + "@"
                                + rtFormat.format(bin.getRetentionTime());
                idSource = CompoundIdSource.UNKNOWN.getName();
            } else {
                MsFeatureIdentity primaryIdentity = bin.getPrimaryIdentity();
                primaryEstimatedMz = mzFormat.format(primaryIdentity.getExpectedMz());
                primaryEstimatedRt = rtFormat.format(primaryIdentity.getExpectedRetention());
                idSource = primaryIdentity.getIdSource().getName();
                idLevel = primaryIdentity.getConfidenceLevel().getLevelId();
                // A null library name leaves the library column as an empty string.
                if (primaryIdentity.getLibraryName() != null) {
                    compoundLibrary = primaryIdentity.getLibraryName();
                }

                CompoundIdentity con = primaryIdentity.getCompoundIdentity();
                compoundId = con.getPrimaryDatabaseId();
                molecularFormula = con.getFormula();
                // An InChIKey has three hyphen-separated blocks and the first encodes the
                // connectivity skeleton, so keeping only that block gives the 2D key;
                // AAAAAAAAAAAAAA-BBBBBBBBSA-N becomes AAAAAAAAAAAAAA.
                if (con.getInChiKey() != null && !con.getInChiKey().isEmpty()) {
                    inchikey2d = con.getInChiKey().split("-")[0];
                }
                // The SMILES fallback runs only when the key is null, not when it is empty; a
                // parse failure is printed and leaves the 2D key empty while the row is still
                // written.
                if (con.getInChiKey() == null && con.getSmiles() != null) {
                    IAtomContainer molecule = null;
                    try {
                        molecule = SmilesDescriptors.parseSmiles(con.getSmiles());
                    } catch (CDKException e) {
                        e.printStackTrace();
                    }
                    if (molecule != null) {
                        // The key is read from a property stored on the parsed molecule under the
                        // INCHIKEY name; if that property is absent the column stays empty.
                        String inchiKey = (String) molecule.getProperty(MoleculeProperties.INCHIKEY.name());
                        if (inchiKey != null) {
                            inchikey2d = inchiKey.split("-")[0];
                        }
                    }

                }
            }

            // add information specific to individual feature at a time
            for (IROAFeature f : bin.getFeatures()) {
                // Features whose data file has no parent sample are skipped with a warning on
                // standard error, since the sample ID and design levels both come from the sample.
                ExperimentalSample sample = f.getDataFile().getParentSample();
                if (sample == null) {
                    System.err.println("WARNING: Data file '" +
                            f.getDataFile().getFileName() +
                            "' has no parent sample assigned" +
                            " (bin "+clusterid+")." +
                            " Skipping feature in export.");
                    continue;
                }
                String sampleId = sample.getSampleId();

                // pick some information from the sample and some from the bin
                Collection<String> values = new ArrayList<String>();
                // The order of values must match detailedHeaders exactly: sixteen fixed columns,
                // then the design columns, then eleven trailing columns from the file name to the
                // z-score.
                values.add(clusterid);
                values.add(methodName);
                values.add(sampleId);
                values.add(cbinmz);
                values.add(primaryEstimatedMz);
                values.add(c13MonoMz);
                values.add(cbinrt);
                values.add(primaryEstimatedRt);
                values.add(Integer.toString(bin.getNumberOfCarbons()));
                values.add(compoundId);
                values.add(compoundName);
                values.add(molecularFormula);
                values.add(inchikey2d);
                values.add(idSource);
                values.add(idLevel);
                values.add(compoundLibrary);

                // Same branch choice as in detailedHeaders, so each mode adds as many values as
                // headers; ALL_FACTORS adds one value per factor in the design's ordered sequence.
                if (designExportOption.equals(DesignForStatsExportOptions.ALL_FACTORS.getName())) {
                    ExperimentDesignFactor[] orderedFactors = project.getExperimentDesign().getOrderedFactors();
                    for (ExperimentDesignFactor factor : orderedFactors) {
                        ExperimentDesignLevel level =
                                sample.getDesignCell().get(factor);
                        // Whitespace runs are removed, so a level named Drug A is written as
                        // DrugA, matching how factor names are cleaned in the headers.
                        String levelS = level.getName().replaceAll("\\s+", "");
                        values.add(levelS);
                    }
                } else {
                    Map<ExperimentDesignFactor, ExperimentDesignLevel> designs = f.getDataFile().getParentSample().getDesignCell();
                    // Concatenated mode joins the level names of the ordered factors with dots,
                    // skipping factors the sample has no level for and keeping spaces; levels Drug
                    // A and 24h give Drug A.24h.
                    if (designExportOption.equals(DesignForStatsExportOptions.CONCAT_FACTORS.getName())) {
                        Collection<String> oneExperimentalGroup = new ArrayList<String>();
                        ExperimentDesignFactor[] orderedFactors = project.getExperimentDesign().getOrderedFactors();
                        for (ExperimentDesignFactor factor : orderedFactors) {
                            ExperimentDesignLevel level = designs.get(factor);
                            if (level != null) {
                                oneExperimentalGroup.add(level.getName());
                            }
                        }
                        String levelNames = StringUtils.join(oneExperimentalGroup, ".");
                        values.add(levelNames);
                    } else {
                        // level of the selected factor, with whitespace removed
                        values.add(designs.get(project.getExperimentDesign().getFactorByName(designExportOption)).getName().replaceAll("\\s+", ""));

                    }
                }

                // The data file name comes right after the design columns, matching FILE_NAME in
                // the headers.
                values.add(f.getDataFile().getFileName());
                // raw scan intensities
                values.add(
                        shortFormat.format(
                                f.getQuantitativeMeasure(IroaNumericDataType.C12_RAW,
                                        ClusterFinderConfiguration.getPeakIntensityMeasure())
                        ));
                // Each intensity column asks the feature for the peak intensity measure chosen in
                // the configuration, so changing that setting changes all of these columns
                // together.
                values.add(
                        shortFormat.format(
                                f.getQuantitativeMeasure(IroaNumericDataType.C13_RAW,
                                        ClusterFinderConfiguration.getPeakIntensityMeasure())
                        ));

                // intensity ratio at the three apex scans
                values.add(longFormat.format(f.getC12toC13ThreeApexScansIntensityRatio()));

                // SUPRESSION CORRECTED INTENSITIES
                values.add(
                        shortFormat.format(
                                f.getQuantitativeMeasure(IroaNumericDataType.C12_SUP_CORR,
                                        ClusterFinderConfiguration.getPeakIntensityMeasure())
                        )
                );
                values.add(
                        shortFormat.format(
                                f.getQuantitativeMeasure(IroaNumericDataType.C13_SUP_CORR,
                                        ClusterFinderConfiguration.getPeakIntensityMeasure())
                        )
                );
                values.add(
                        shortFormat.format(
                                f.getQuantitativeMeasure(IroaNumericDataType.C12_NORMALIZED,
                                        ClusterFinderConfiguration.getPeakIntensityMeasure())
                        )
                );

                // sample correction coefficient
                values.add(longFormat.format(f.getSampleCorrectionCoefficient()));
                // suppression correction coefficient
                values.add(longFormat.format(f.getQuantitativeMeasure(IroaNumericDataType.CALCULATED_SUP_CORR_COEFF,
                                ClusterFinderConfiguration.getPeakIntensityMeasure())));
                // suppression correction type
                values.add(bin.getSuppressionCorrectionValueSource().getName());


                // z-score, empty if not available
                String zscoreS = "";
                if (f.getZscore() != null) {
                    zscoreS = longFormat.format(f.getZscore());
                }
                values.add(zscoreS);

                // write this sample information to the output file
                outputWriter.append(StringUtils.join(values, tab));
                outputWriter.append(NEWLINE);
            }
            // A bin counts as processed once its loop ends, including a bin whose features were
            // all skipped.
            processedSteps += 1;
        }
        // The writer is flushed and closed only after the last bin, so rows can sit in the buffer
        // until this point.
        outputWriter.flush();
        outputWriter.close();
    }

    /**
     * Builds the full table's header row; each entry lines up with one value added per feature in
     * writeDetailedExport, so adding or moving a column means editing both at the same position.
     */
    private Collection<String> detailedHeaders() {
        Collection<String> headers = new ArrayList<String>();
        headers.add(StatResultsField.BIN_ID.getName());
        headers.add(StatResultsField.ACQ_METHOD.getName());
        headers.add(StatResultsField.SAMPLE_ID.getName());

        headers.add(StatResultsField.BIN_C12MONO.getName());
        headers.add(StatResultsField.LIB_MZ.getName());
        headers.add(StatResultsField.BIN_C13MONO.getName());
        headers.add(StatResultsField.BIN_RT.getName());
        headers.add(StatResultsField.LIB_RT.getName());
        headers.add(StatResultsField.NUMBER_OF_CARBONS.getName());
        headers.add(StatResultsField.COMPOUND_ID.getName());
        headers.add(StatResultsField.COMPOUND_NAME.getName());
        headers.add(StatResultsField.MOLECULAR_FORMULA.getName());
        headers.add(StatResultsField.INCHI_KEY_2D.getName());
        headers.add(StatResultsField.ID_SOURCE.getName());
        headers.add(StatResultsField.ID_CONFIDENCE.getName());
        headers.add(StatResultsField.LIBRARY_NAME.getName());

        // Design headers follow the same three-way choice as the row values; in ALL_FACTORS mode
        // they are the factor names with whitespace removed, in the same ordered sequence the rows
        // use.
        if (designExportOption.equals(DesignForStatsExportOptions.ALL_FACTORS.getName())) {
            ExperimentDesignFactor[] orderedFactors = project.getExperimentDesign().getOrderedFactors();
            for (ExperimentDesignFactor factor : orderedFactors) {
                headers.add(factor.getName().replaceAll("\\s+", ""));  // remove spaces
            }
        } else {
            if(designExportOption.equals(DesignForStatsExportOptions.CONCAT_FACTORS.getName())) {
                // One fixed header covers the dot-joined level names written in concatenated mode.
                headers.add("ExperimentalGroups");
            } else {
                // Otherwise the option itself, stripped of whitespace, names the single factor
                // column, so a factor called Time Point gives the header TimePoint.
                headers.add(designExportOption.replaceAll("\\s+", ""));  // remove spaces
            }

        }
        // The eleven trailing headers match the file name and measurement values written after the
        // design columns.
        headers.add(StatResultsField.FILE_NAME.getName());
        headers.add(StatResultsField.C12_TOTAL_INTENSITY.getName());
        headers.add(StatResultsField.C13_TOTAL_INTENSITY.getName());
        headers.add(StatResultsField.C12_TO_C13_APEX_AREA_RATIO.getName());
        // SUPRESSION CORRECTED INTENSITIES
        headers.add(StatResultsField.C12_SUPRESSION_CORRECTED_INTENSITY.getName());
        headers.add(StatResultsField.C13_SUPRESSION_CORRECTED_INTENSITY.getName());
        headers.add(StatResultsField.C12_SUPRESSION_NORMALIZED.getName());
        // correction coefficients
        headers.add(StatResultsField.SAMPLE_CORRECTION_COEFFICIENT.getName());
        headers.add(StatResultsField.SUPRESSION_CORRECTION_COEFFICIENT.getName());
        headers.add(StatResultsField.SUPRESSION_CORRECTION_TYPE.getName());
        // stat result field
        headers.add(StatResultsField.Z_SCORE.getName());
        return headers;
    }

    /**
     * Used by run for the C12-orphans-only category; it drops the expected m/z and RT, C13 m/z,
     * carbon count, InChIKey, confidence, library and correction columns and adds each feature's
     * unique ID.
     */
    private void writeSimpleExport(Collection<IROAFeatureBin> bins) throws IOException {
        /*
         * writes a features details table, a subset of the columns
         * of the detailed results export
         */

        // prepare for progress tracking
        totalSteps = bins.size();
        // As in the full table, progress counts bins rather than written rows.
        processedSteps = 0;

        // open stream toward the file
        Writer outputWriter = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(exportFile),
                        StandardCharsets.UTF_8));

        // prepare formats
        char tab = ClusterFinderConfiguration.getTabDelimiter();
        NumberFormat mzFormat = ClusterFinderConfiguration.getMzFormat();
        NumberFormat rtFormat = ClusterFinderConfiguration.getRtFormat();
        // Total C12 intensity is rounded to a whole number, half-even, so 1234.5 becomes 1234 and
        // 1235.5 becomes 1236.
        NumberFormat intFormat = new DecimalFormat("###");

        // write table headers
        outputWriter.append(StringUtils.join(simpleHeaders(), tab));
        outputWriter.append(NEWLINE);
        for (IROAFeatureBin bin : bins) {

            // variables to export (in the main loop below)
            String clusterid = bin.getBinIdentifier();
            String methodName = bin.getAssayMethod().getMethodName();
            String cbinmz = mzFormat.format(bin.getMonoisotopicMz());
            String cbinrt = rtFormat.format(bin.getRetentionTime());
            String compoundName = bin.getName();

            // unknowns by default
            String compoundId = "";
            String formula = "";
            String idSource;
            // Unknown bins get the same prefix, carbon, m/z and RT identifier as in the full
            // table, so their IDs match across the two exports.
            if (bin.getPrimaryIdentity() == null) {
                compoundId =
                        DataPrefix.MS_LIBRARY_UNKNOWN_TARGET.getName()
                                + "C" + Integer.toString(bin.getNumberOfCarbons()) + "_"
                                + mzFormat.format(bin.getMonoisotopicMz()) + "@"
                                + rtFormat.format(bin.getRetentionTime());
                idSource = CompoundIdSource.UNKNOWN.getName();
            } else {
                // Identified bins take the database ID, ID source and formula from the primary
                // identity; expected m/z and RT are not used in this table.
                CompoundIdentity con = bin.getPrimaryIdentity().getCompoundIdentity();
                compoundId = con.getPrimaryDatabaseId();
                idSource = bin.getPrimaryIdentity().getIdSource().getName();
                formula = con.getFormula();
            }

            // add information specific to individual feature at a time
            for (IROAFeature f : bin.getFeatures()) {
                ExperimentalSample sample = f.getDataFile().getParentSample();

                // pick some information from the sample and some from the bin
                Collection<String> values = new ArrayList<String>();
                // Eight fixed columns, then the design columns, then file name, intensity, unique
                // ID and ID source, in the order of simpleHeaders.
                values.add(clusterid);
                values.add(methodName);
                values.add(sample.getSampleId());
                values.add(cbinmz);
                values.add(cbinrt);
                values.add(compoundId);
                values.add(compoundName);
                values.add(formula);

                    // Same three design modes and the same column text as in writeDetailedExport.
                    if (designExportOption.equals(DesignForStatsExportOptions.ALL_FACTORS.getName())) {
                        ExperimentDesignFactor[] orderedFactors = project.getExperimentDesign().getOrderedFactors();

                        for (ExperimentDesignFactor factor : orderedFactors) {
                            ExperimentDesignLevel level =
                                    sample.getDesignCell().get(factor);
                            String levelS = level.getName().replaceAll("\\s+", "");
                            values.add(levelS);
                        }
                    } else {
                        Map<ExperimentDesignFactor, ExperimentDesignLevel> designs = f.getDataFile().getParentSample().getDesignCell();
                        if (designExportOption.equals(DesignForStatsExportOptions.CONCAT_FACTORS.getName())) {
                            Collection<String> oneExperimentalGroup = new ArrayList<String>();
                            ExperimentDesignFactor[] orderedFactors = project.getExperimentDesign().getOrderedFactors();
                            for (ExperimentDesignFactor factor : orderedFactors) {
                                ExperimentDesignLevel level = designs.get(factor);
                                if (level != null) {
                                    oneExperimentalGroup.add(level.getName());
                                }
                            }
                            String levelNames = StringUtils.join(oneExperimentalGroup, ".");
                            values.add(levelNames);
                        } else {
                            // level of the selected factor, with whitespace removed
                            values.add(designs.get(project.getExperimentDesign().getFactorByName(designExportOption)).getName().replaceAll("\\s+", ""));

                        }
                    }

                values.add(f.getDataFile().getFileName());
                // Uses the feature's total C12 intensity directly, not the configured peak
                // intensity measure used by the full table.
                values.add(intFormat.format(f.getTotalC12Intensity()));
                values.add(f.getUniqueId());
                values.add(idSource);

                // write this sample information to the output file
                outputWriter.append(StringUtils.join(values, tab));
                outputWriter.append(NEWLINE);
            }
            // Progress advances once per bin after all of its feature rows are written.
            processedSteps += 1;
        }
        outputWriter.flush();
        outputWriter.close();
    }

    /**
     * Header row for the short table, aligned position by position with the values in
     * writeSimpleExport.
     */
    private Collection<String> simpleHeaders() {
        Collection<String> headers = new ArrayList<String>();
        headers.add(StatResultsField.BIN_ID.getName());
        headers.add(StatResultsField.ACQ_METHOD.getName());
        headers.add(StatResultsField.SAMPLE_ID.getName());

        headers.add(StatResultsField.BIN_C12MONO.getName());
        headers.add(StatResultsField.BIN_RT.getName());
        headers.add(StatResultsField.COMPOUND_ID.getName());
        headers.add(StatResultsField.COMPOUND_NAME.getName());
        headers.add(StatResultsField.MOLECULAR_FORMULA.getName());

        if (designExportOption.equals(DesignForStatsExportOptions.ALL_FACTORS.getName())) {
            ExperimentDesignFactor[] orderedFactors = project.getExperimentDesign().getOrderedFactors();
            for (ExperimentDesignFactor factor : orderedFactors) {
                headers.add(factor.getName().replaceAll("\\s+", ""));  // remove spaces
            }
        } else {
            if(designExportOption.equals(DesignForStatsExportOptions.CONCAT_FACTORS.getName())) {
                headers.add("ExperimentalGroups");
            } else {
                headers.add(designExportOption.replaceAll("\\s+", ""));  // remove spaces
            }
        }
        // The last four headers match file name, total C12 intensity, unique ID and ID source.
        headers.add(StatResultsField.FILE_NAME.getName());
        headers.add(StatResultsField.C12_TOTAL_INTENSITY.getName());
        headers.add(StatResultsField.UUID.getName());
        headers.add(StatResultsField.ID_SOURCE.getName());
        return headers;
    }


    /**
     * Returns a new task with the same settings; binsToExport is not carried over and is collected
     * again when the copy runs.
     */
    @Override
    public Task copy() {
        return new ResultsExporter(project, assay, designExportOption, searchType, binExportCategory, tolerance, includeOrphans, exportFile);
    }

}
