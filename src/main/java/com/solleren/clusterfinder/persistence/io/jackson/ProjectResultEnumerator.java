package com.solleren.clusterfinder.persistence.io.jackson;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.enums.ResultType;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Utility class that enumerates all non-null, non-empty result collections stored in a
 * {@link ClusterFinderProject}, returning them in a fixed order of result kinds.
 *
 * <p>Each entry in the output list contains the assay method, the search type,
 * the result type, and the raw result collection.</p>
 *
 * <p>This class is stateless.</p>
 */
public final class ProjectResultEnumerator {

    /**
     * Record carrying all metadata needed to look up a specific result collection
     * within a project.
     *
     * @param assay      the assay method owning this result set
     * @param searchType the type of search that produced the results
     * @param resultType the category of results
     * @param results    the raw result collection (never null); element type is
     *                   determined by {@code resultType} and {@code searchType}
     */
    public record ResultEntry(
            AssayMethod assay,
            SearchType searchType,
            ResultType resultType,
            Collection<?> results
    ) {
        /**
         * The compact constructor rejects nulls, so callers must filter null collections before
         * building an entry.
         */
        public ResultEntry {
            Objects.requireNonNull(assay, "assay");
            Objects.requireNonNull(searchType, "searchType");
            Objects.requireNonNull(resultType, "resultType");
            Objects.requireNonNull(results, "results");
        }
    }

    private ProjectResultEnumerator() {
    }

    /**
     * Enumerates all non-null, non-empty result collections in the given project.
     *
     * <p>The iteration order is:</p>
     * <ol>
     *   <li>Untargeted IROA analysis results (per assay, map order)</li>
     *   <li>Targeted IROA analysis results (per assay, map order)</li>
     *   <li>IS-only search results (per assay, map order)</li>
     *   <li>Correlation analysis results (per project assay, per search type in
     *       {@link SearchType#CORRELATION_TYPES} order)</li>
     *   <li>MLS library search results (per assay, map order)</li>
     *   <li>MLS targeted sample search results (per assay, map order)</li>
     * </ol>
     *
     * @param project the project to enumerate results from
     * @return an immutable list of result entries, possibly empty
     */
    public static List<ResultEntry> enumerate(ClusterFinderProject project) {
        // Copying at the end yields an unmodifiable list; the result collections themselves are
        // shared, not copied.
        Objects.requireNonNull(project, "project");

        List<ResultEntry> entries = new ArrayList<>();

        collectFromMap(project.getUntargetedResultsMap(),
                SearchType.UNTARGETED_IROA, ResultType.IROA_ANALYSIS, entries);

        collectFromMap(project.getTargetedResultsMap(),
                SearchType.TARGETED_IROA, ResultType.IROA_ANALYSIS, entries);

        collectFromMap(project.getIsOnlyResultsMap(),
                SearchType.IS_ONLY_IROA, ResultType.IROA_ANALYSIS, entries);

        // Correlation results are placed between IS-only and MLS results; count must add them in
        // the same grouping to stay consistent.
        collectCorrelation(project, entries);

        collectFromMap(project.getMlsLibraryResultsMap(),
                SearchType.MLS_LIBRARY, ResultType.MLS_LIBRARY_ANALYSIS, entries);

        collectFromMap(project.getMlsTargetedSearchResultsMap(),
                SearchType.MLS_SAMPLES, ResultType.MLS_SAMPLES_ANALYSIS, entries);

        // List.copyOf also rejects null elements, which cannot occur because ResultEntry already
        // requires non-null fields.
        return List.copyOf(entries);
    }

    /**
     * Counts the number of non-null, non-empty result collections the project
     * contains, without allocating the full entry list.
     *
     * @param project the project to count
     * @return the total number of non-empty result entries
     */
    public static int count(ClusterFinderProject project) {
        Objects.requireNonNull(project, "project");
        int count = 0;

        count += countNonEmpty(project.getUntargetedResultsMap());
        count += countNonEmpty(project.getTargetedResultsMap());
        count += countNonEmpty(project.getIsOnlyResultsMap());

        count += countCorrelation(project);

        count += countNonEmpty(project.getMlsLibraryResultsMap());
        count += countNonEmpty(project.getMlsTargetedSearchResultsMap());

        return count;
    }

    private static <V> int countNonEmpty(Map<AssayMethod, Collection<V>> map) {
        // A missing map counts as no results rather than an error.
        if (map == null) {
            return 0;
        }
        int count = 0;
        for (Collection<V> collection : map.values()) {
            if (collection != null && !collection.isEmpty()) {
                count++;
            }
        }
        return count;
    }

    private static int countCorrelation(ClusterFinderProject project) {
        Map<AssayMethod, ? extends Map<SearchType, ? extends Collection<?>>> correlationMap =
                project.getCorrelationAnalysisMap();
        if (correlationMap == null) {
            return 0;
        }
        int count = 0;
        // Only assays listed by the project are visited; correlation entries keyed by other assays
        // are never counted.
        for (AssayMethod assay : project.getAssays()) {
            Map<SearchType, ? extends Collection<?>> byType = correlationMap.get(assay);
            if (byType == null) {
                continue;
            }
            // Search types outside CORRELATION_TYPES in the inner map are ignored, and the order
            // follows that constant, not the map.
            for (SearchType st : SearchType.CORRELATION_TYPES) {
                Collection<?> collection = byType.get(st);
                if (collection != null && !collection.isEmpty()) {
                    count++;
                }
            }
        }
        return count;
    }

    private static <V> void collectFromMap(
            Map<AssayMethod, Collection<V>> map,
            SearchType searchType,
            ResultType resultType,
            List<ResultEntry> entries) {
        if (map == null) {
            return;
        }
        // Entry order follows the map's own iteration order, so a hash-based map gives no stable
        // order.
        for (var each : map.entrySet()) {
            Collection<V> collection = each.getValue();
            if (collection != null && !collection.isEmpty()) {
                entries.add(new ResultEntry(each.getKey(), searchType, resultType, collection));
            }
        }
    }

    private static void collectCorrelation(
            ClusterFinderProject project,
            List<ResultEntry> entries) {
        Map<AssayMethod, ? extends Map<SearchType, ? extends Collection<?>>> correlationMap =
                project.getCorrelationAnalysisMap();
        if (correlationMap == null) {
            return;
        }
        // Walking project.getAssays() instead of the map gives project assay order and skips
        // assays not in the project.
        for (AssayMethod assay : project.getAssays()) {
            Map<SearchType, ? extends Collection<?>> byType = correlationMap.get(assay);
            if (byType == null) {
                continue;
            }
            for (SearchType st : SearchType.CORRELATION_TYPES) {
                Collection<?> collection = byType.get(st);
                if (collection != null && !collection.isEmpty()) {
                    entries.add(new ResultEntry(
                            assay, st, ResultType.CORRELATION_ANALYSIS, collection));
                }
            }
        }
    }
}
