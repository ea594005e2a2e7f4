/*
 * Table model that builds one row of bin and peak counts for each data file of an assay.
 * populateRows clears the table, picks the project's results for the search type and splits the
 * bins by IROA pattern class. For each file it then counts how many bins of each kind hold a
 * feature for that file. The matched percentages come from two sources: the orphan counts for
 * non-targeted searches, or the targeted search logs from the main window's targeted analysis
 * panel. The value order in each row must follow the column order set up in the constructor.
 */
package com.solleren.clusterfinder.gui.cf.binner.statistics;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExperimentDesignLevel;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.SearchLogObject;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.ControlLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class BinPeakStatsModel extends ColumnTableModel {

    private static final long serialVersionUID = 3417856068405445036L;

    /**
     * Constants for column names
     */
    public static final String dataFileColumn = "Data file";
    public static final String sampleTypeColumn = "Sample type";
    public static final String enabledColumn = "Enabled";
    public static final String matchedIroaPeaksColumn = "#Matched IROA peaks";
    public static final String totalC12PeaksColumn = "Total #C12 peaks";
    public static final String totalC13PeaksColumn = "Total #C13 peaks";
    public static final String c12OrphanPeaksColumn = "#C12 orphan peaks";
    public static final String c13OrphanPeaksColumn = "#C13 orphan peaks";
    /**
     * BinPeakStatsTable finds the two percent columns by these exact names to attach its percent
     * renderer, so a rename here changes what it finds. The values are stored as fractions between
     * 0 and 1.
     */
    public static final String matchedC12PercentColumn = "%Matched C12 peaks";
    public static final String matchedC13PercentColumn = "%Matched C13 peaks";
    public static final String ltrsRefMatchesColumn = "#LTRS ref matches";
    public static final String isOnlyPeaksColumn = "#IS-only peaks";

    /**
     * The order of columnArray fixes the column indices. Each Object[] passed to addRow must list
     * its values in this order and with these classes. The two Double columns may hold null.
     */
    public BinPeakStatsModel() {
        super();

        // Set up columns array, later used to populate other fields
        columnArray = new ColumnInfo[]{
                new ColumnInfo(dataFileColumn, DataFile.class, false),
                new ColumnInfo(sampleTypeColumn, String.class, false),
                new ColumnInfo(enabledColumn, Boolean.class, false),
                new ColumnInfo(matchedIroaPeaksColumn, Long.class, false),
                new ColumnInfo(totalC12PeaksColumn, Long.class, false),
                new ColumnInfo(totalC13PeaksColumn, Long.class, false),
                new ColumnInfo(c12OrphanPeaksColumn, Long.class, false),
                new ColumnInfo(c13OrphanPeaksColumn, Long.class, false),
                new ColumnInfo(matchedC12PercentColumn, Double.class, false),
                new ColumnInfo(matchedC13PercentColumn, Double.class, false),
                new ColumnInfo(ltrsRefMatchesColumn, Long.class, false),
                new ColumnInfo(isOnlyPeaksColumn, Long.class, false)
        };
    }

    /**
     * Fills the table with per-file bin/peak statistics for the given assay.
     *
     * @param searchType The type of search (targeted/untargeted)
     */
    public void populateRows(ClusterFinderProject project, AssayMethod assay,
            SearchType searchType) {
        // Rows are cleared before the null check, so a null project or assay leaves an empty table
        // rather than the previous results.
        super.setRowCount(0);

        if (project == null || assay == null) {
            return;
        }

        // Each data file of the assay becomes exactly one row, in the collection's iteration
        // order.
        Collection<DataFile> dataFiles = project.getDataFilesForMethod(assay);

        // Bin results
        Collection<IROAFeatureBin> mainResults = new ArrayList<>();
        Collection<?> megaBins = new ArrayList<>();
        // Stays null unless the search is TARGETED_IROA. Inside the file loop, its nullness
        // decides which way the percentages are computed.
        Map<DataFile, Collection<SearchLogObject>> targetedSignaledMap = null;

        // Untargeted results
        if (searchType.equals(SearchType.UNTARGETED_IROA)) {
            // The map lookup can return null when the assay has no results; that case is turned
            // into an empty list below. Search types other than untargeted and targeted leave
            // mainResults empty.
            mainResults = project.getUntargetedResultsMap().get(assay);
            megaBins = project.getCorrelationAnalysisResults(assay, searchType);
        }
        // Targeted results
        if (searchType.equals(SearchType.TARGETED_IROA)) {
            mainResults = project.getTargetedResultsMap().get(assay);
            megaBins = project.getCorrelationAnalysisResults(assay, searchType);
            // Unlike the bins, the targeted logs come from the main window's targeted analysis
            // panel and not from the project, and they are keyed by DataFile.
            targetedSignaledMap = ClusterFinderCore.getMainWindow().getTargetedAnalysisPanel().getSearchLogs();
        }

        // An empty list makes every bin-based count below come out as zero instead of failing.
        if (mainResults == null) {
            mainResults = new ArrayList<>();
        }

        // Complete bins
        List<IROAFeatureBin> completeBins = mainResults.stream()
                .filter(bin -> bin.getIroaPatternClass().equals(IROAPatternClass.COMPLETE_PATTERN))
                .collect(Collectors.toList());
        // All C12 orphans
        List<IROAFeatureBin> c12OrphanBins = mainResults.stream()
                .filter(bin -> bin.getIroaPatternClass().equals(IROAPatternClass.C12_ORPHAN))
                .collect(Collectors.toList());
        // All C13 orphans
        List<IROAFeatureBin> c13OrphanBins = mainResults.stream()
                .filter(bin -> bin.getIroaPatternClass().equals(IROAPatternClass.C13_ORPHAN))
                .collect(Collectors.toList());
        // Flux bins
        List<IROAFeatureBin> fluxBings = mainResults.stream()
                .filter(bin -> bin.getIroaPatternClass().equals(IROAPatternClass.FLUX_PATTERN))
                .collect(Collectors.toList());

        // LTRS bins (untargeted, semi-targeted and IS-only searches)
        Collection<IROAFeatureBin> ltrsBins = new ArrayList<>();
        // IS-only bins (untargeted, semi-targeted and IS-only searches)
        Collection<IROAFeatureBin> isOnlyBins = new ArrayList<>();

        // For TARGETED_IROA, the LTRS and IS-only lists stay empty, so those columns show 0. For
        // the semi-targeted and IS-only types, mainResults is empty, so only the IS-only count can
        // be non-zero.
        if (searchType.equals(SearchType.UNTARGETED_IROA) || searchType.equals(SearchType.SEMI_TARGETED_IROA_WITH_TRU_QUANT) ||
                searchType.equals(SearchType.IS_ONLY_IROA)) {

            // LTRS bins
            Collection<IROAFeatureBin> mainBins = mainResults;
            // The first filter guards the second, which would otherwise dereference a null primary
            // identity.
            ltrsBins = mainBins.stream().filter(bin -> bin.getPrimaryIdentity() != null)
                    .filter(bin -> bin.getPrimaryIdentity().getLtrsReferenceId() != null)
                    .collect(Collectors.toList());

            // IS-only bins
            if (project.getIsOnlyResultsMap().get(assay) != null) {
                // IS-only bins come from a separate results map. Only bins whose identifier starts
                // with the IROA_IS_BIN prefix name are kept.
                isOnlyBins = project.getIsOnlyResultsMap().get(assay).stream()
                        .filter(bin -> bin.getBinIdentifier().startsWith(DataPrefix.IROA_IS_BIN.getName()))
                        .collect(Collectors.toList());
            }

        }

        // Iterate over the sample files
        for (DataFile file : dataFiles) {

            // Sample type
            String sampleTypeStr = "";
            // The sample type is the name of the parent sample's level for the sample-type factor.
            // A file without that level shows an empty string.
            ExperimentDesignLevel sampleTypeLevel = file.getParentSample().getLevel(ControlLevel.getSampleTypeFactor());
            if (sampleTypeLevel != null) {
                sampleTypeStr = sampleTypeLevel.getName();
            }

            // Matched IROA peaks
            long numMatchedIROAPeaks = completeBins.stream()
                    .filter(bin -> bin.getFeatureForDataFile(file) != null).count();

            // #LTRS ref matches
            long numLTRSRefMatches = ltrsBins.stream()
                    .filter(bin -> bin.getFeatureForDataFile(file) != null).count();

            // #IS-only peaks
            long numIsOnlyPeaks = isOnlyBins.stream()
                    .filter(bin -> bin.getFeatureForDataFile(file) != null).count();

            // These stay null rather than 0 whenever a ratio is not computed, so the cell holds no
            // value.
            Double percentC12Matched = null;
            Double percentC13Matched = null;

            // #C12 orphan peaks
            long numC12OrphanPeaks = 0;
            // #C13 orphan peaks
            long numC13OrphanPeaks = 0;

            // Non-targeted searches: base on bins
            if (targetedSignaledMap == null) {
                // #C12 orphan peaks
                numC12OrphanPeaks = c12OrphanBins.stream()
                        .filter(bin -> bin.getFeatureForDataFile(file) != null).count();

                // #C13 orphan peaks
                numC13OrphanPeaks = c13OrphanBins.stream()
                        .filter(bin -> bin.getFeatureForDataFile(file) != null).count();

                // Percent C12/C13 matched = #matched IROA peaks / (#matched IROA peaks + #unmatched C12/C13 peaks)
                if (numMatchedIROAPeaks > 0 && numC12OrphanPeaks > 0) {
                    // Example: 30 matched and 10 C12 orphans give 30 / (30 + 10) = 0.75. If either
                    // count is zero, the value stays null; it does not become 1.0 or 0.
                    percentC12Matched = (double) numMatchedIROAPeaks / ((double) numMatchedIROAPeaks + (double) numC12OrphanPeaks);
                }
                if (numMatchedIROAPeaks > 0 && numC13OrphanPeaks > 0) {
                    percentC13Matched = (double) numMatchedIROAPeaks / ((double) numMatchedIROAPeaks + (double) numC13OrphanPeaks);
                }

            // Targeted search: base on the search log objects
            } else {
                // In the targeted branch, the orphan counts stay 0, so the total columns equal the
                // matched count. A file with no log entry, or an empty one, gets null percentages.
                Collection<SearchLogObject> fileResult = targetedSignaledMap.get(file);
                // If we have a set of results for the current file, calculate peak-level matches
                if (fileResult != null && !fileResult.isEmpty()) {
                    // Total number of peaks for the current study file
                    long numPeaks = fileResult.size();
                    // #individual signaled C12 peaks
                    long numC12Peaks = fileResult.stream()
                            .filter(object -> object.isC12ShoulderFound())
                            .count();
                    // #individual signaled C13 peaks
                    long numC13Peaks = fileResult.stream()
                            .filter(object -> object.isC13ShoulderFound())
                            .count();

                    // Find the proportion of signaled peaks
                    if (numPeaks > 0 && numC12Peaks > 0) {
                        // Example: 8 log objects, of which 6 found a C12 shoulder, give 6 / 8 =
                        // 0.75. The numPeaks > 0 test always holds inside the non-empty branch.
                        percentC12Matched = (double) numC12Peaks / numPeaks;
                    }
                    if (numPeaks > 0 && numC13Peaks > 0) {
                        percentC13Matched = (double) numC13Peaks / numPeaks;
                    }
                }
            }

            // Each bin adds at most 1 to a count for a file. The totals are orphans plus matched,
            // so 30 matched and 10 C12 orphans give a total of 40 C12 peaks.
            super.addRow(new Object[] {
                    file,
                    sampleTypeStr,
                    file.isEnabled(),
                    numMatchedIROAPeaks,
                    numC12OrphanPeaks + numMatchedIROAPeaks,
                    numC13OrphanPeaks + numMatchedIROAPeaks,
                    numC12OrphanPeaks,
                    numC13OrphanPeaks,
                    percentC12Matched,
                    percentC13Matched,
                    numLTRSRefMatches,
                    numIsOnlyPeaks
            });
        }

    }

}
