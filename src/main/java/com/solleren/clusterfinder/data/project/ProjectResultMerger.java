/*
 * putResult checks the project, the result and the assay, makes sure the result maps exist, then
 * switches on the result type to pick the target collection and adds the loaded items to it. For
 * IROA and correlation results it then hands the flattened features to relinkFeatures with a
 * getter and setter for their data file, so one generic loop serves both feature types.
 * Library-match results are only added, not re-linked. Nothing is returned; rejected input is
 * logged and dropped.
 */
package com.solleren.clusterfinder.data.project;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.LCMSFeature;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.data.enums.ResultType;
import com.solleren.clusterfinder.data.enums.SearchType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Puts a loaded result collection into the project map that holds results of its search type and
 * result type (the inverse of what ProjectResultEnumerator reads when saving). Results are added
 * to what the project already holds for the assay. Features of loaded bins and clusters are
 * re-linked to the project's own DataFile objects of the assay, matched by unique id.
 */
public final class ProjectResultMerger {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProjectResultMerger.class);

    private ProjectResultMerger() {
    }

    @SuppressWarnings("unchecked")
    public static void putResult(ClusterFinderProject project, AssayMethod assay, SearchType searchType,
                                 ResultType resultType, Object result) {
        // A null project throws NullPointerException at once, while a bad result or assay is only
        // logged and skipped.
        Objects.requireNonNull(project, "project");
        // Only the container type is checked here; the casts below are unchecked, which the
        // suppression on the method covers.
        if (!(result instanceof Collection<?> results)) {
            LOGGER.warn("Result {} {} for assay {} is not a collection, skipped", searchType, resultType,
                    assay == null ? null : assay.getMethodName());
            return;
        }
        // The assay must already belong to the project, so a loaded result never adds a new assay.
        if (assay == null || !project.getAssays().contains(assay)) {
            LOGGER.warn("Assay {} not in the project, result {} {} skipped",
                    assay == null ? null : assay.getMethodName(), searchType, resultType);
            return;
        }
        // Runs before the map getters below, whose maps are then used without null checks.
        project.ensureResultMapsInitialized();

        // No default branch: each of the four ResultType constants has its own case.
        switch (resultType) {
            case IROA_ANALYSIS -> {
                Collection<IROAFeatureBin> bins = (Collection<IROAFeatureBin>) results;
                Map<AssayMethod, Collection<IROAFeatureBin>> target;
                // A null or any other search type fails both equals tests and goes to the
                // untargeted map.
                if (SearchType.TARGETED_IROA.equals(searchType)) {
                    target = project.getTargetedResultsMap();
                } else if (SearchType.IS_ONLY_IROA.equals(searchType)) {
                    target = project.getIsOnlyResultsMap();
                } else {
                    target = project.getUntargetedResultsMap();
                }
                // The per-assay HashSet means bins equal to ones already held are not stored
                // twice.
                target.computeIfAbsent(assay, a -> new HashSet<>()).addAll(bins);
                relinkFeatures(project, assay, bins.stream().flatMap(bin -> bin.getFeatures().stream())
                        .collect(Collectors.toList()), IROAFeature::getDataFile, IROAFeature::setDataFile);
            }
            case CORRELATION_ANALYSIS -> {
                Collection<MsFeatureCluster> clusters = (Collection<MsFeatureCluster>) results;
                // A null answer means no clusters are held yet for this assay and search type.
                Collection<MsFeatureCluster> target = project.getCorrelationAnalysisResults(assay, searchType);
                if (target == null) {
                    target = new ArrayList<>();
                    // get(assay) is used without a null check, so the inner map for the assay must
                    // already exist; the new list is stored there so later calls append to it.
                    project.getCorrelationAnalysisMap().get(assay).put(searchType, target);
                }
                target.addAll(clusters);
                relinkFeatures(project, assay, clusters.stream().flatMap(cluster -> cluster.getFeatures().stream())
                        .collect(Collectors.toList()), LCMSFeature::getDataFile, LCMSFeature::setDataFile);
            }
            // Library-match results are merged into the per-assay set with no DataFile re-linking.
            case MLS_LIBRARY_ANALYSIS -> project.getMlsLibraryResultsMap()
                    .computeIfAbsent(assay, a -> new HashSet<>()).addAll((Collection<LibraryMsFeature>) results);
            case MLS_SAMPLES_ANALYSIS -> project.getMlsTargetedSearchResultsMap()
                    .computeIfAbsent(assay, a -> new HashSet<>()).addAll((Collection<LibraryMsFeature>) results);
        }
    }

    /**
     * Points every feature at the assay's DataFile with the same unique id. Features whose file is
     * not found in the project keep the file they were loaded with.
     */
    private static <F> void relinkFeatures(ClusterFinderProject project, AssayMethod assay, Collection<F> features,
                                           Function<F, DataFile> getter, BiConsumer<F, DataFile> setter) {
        // With no files for the assay there is nothing to match, so every feature keeps its loaded
        // file.
        Collection<DataFile> files = project.getDataFilesForMethod(assay);
        if (files == null || files.isEmpty()) {
            return;
        }
        // If two files share a unique id, the first one is kept instead of toMap throwing.
        Map<String, DataFile> filesById = files.stream()
                .collect(Collectors.toMap(DataFile::getUniqueId, file -> file, (first, second) -> first));
        for (F feature : features) {
            DataFile loaded = getter.apply(feature);
            if (loaded == null) {
                continue;
            }
            DataFile projectFile = filesById.get(loaded.getUniqueId());
            // The identity test skips features already pointing at the project's object; a feature
            // loaded with its own DataFile of id "F1" is given the project's "F1" object instead.
            if (projectFile != null && projectFile != loaded) {
                setter.accept(feature, projectFile);
            }
        }
    }
}
