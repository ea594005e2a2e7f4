/*
 * Serializes a ClusterFinderProject in two separate forms. The first is a zip skeleton holding a
 * manifest, the project with its result maps stripped out, the experiment design, and each assay's
 * preferences and data-file list. The second is a results snapshot in which every result set
 * becomes a blob written through a JsonSnapshotStore, followed by a manifest that references those
 * blobs. The skeleton path uses a second ObjectMapper copied from the injected one with a mix-in
 * attached, so the caller's mapper still writes full projects. Both paths report progress as a
 * running count against a total computed before any writing starts.
 */
package com.solleren.clusterfinder.persistence.io.jackson.writers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CorrelationAnalysisParameterSet;
import com.solleren.clusterfinder.data.IROATargetedSearchDefinition;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.data.project.AssayPreferences;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.persistence.io.ManifestInfo;
import com.solleren.clusterfinder.persistence.io.ProgressReporter;
import com.solleren.clusterfinder.persistence.io.jackson.JsonSnapshotStore;
import com.solleren.clusterfinder.persistence.io.jackson.ProjectResultEnumerator;
import com.solleren.clusterfinder.persistence.io.jackson.SnapshotManifest;
import com.solleren.clusterfinder.persistence.io.jackson.SnapshotParameters;
import com.solleren.clusterfinder.persistence.io.jackson.SnapshotResultRef;
import com.solleren.clusterfinder.persistence.io.jackson.ZipEntryHelper;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public final class ClusterFinderProjectWriter {

    private static final String ENTRY_MANIFEST = "manifest.json";
    private static final String ENTRY_PROJECT = "project.json";
    private static final String ENTRY_EXPERIMENT_DESIGN = "experiment-design.json";
    private static final String ASSAY_PREFIX = "assays/";
    private static final String PREFERENCES_SUFFIX = "/preferences.json";
    private static final String DATA_FILES_SUFFIX = "/data-files.json";

    /**
     * mapper writes every entry and blob except project.json, which goes through skeletonMapper.
     */
    private final ObjectMapper mapper;
    private final ObjectMapper skeletonMapper;

    public ClusterFinderProjectWriter(ObjectMapper mapper) {
        this.mapper = Objects.requireNonNull(mapper, "mapper");
        // copy() yields an independent mapper, so the mix-in added next changes only how this
        // writer serializes ClusterFinderProject, not the caller's mapper.
        this.skeletonMapper = mapper.copy();
        this.skeletonMapper.addMixIn(ClusterFinderProject.class, ProjectSkeletonMixIn.class);
    }

    // Leaves the result maps out of the project entry; results are stored as separate blobs.
    @JsonIgnoreProperties({
            "untargetedResultsMap",
            "targetedResultsMap",
            "isOnlyResultsMap",
            "correlationAnalysisMap",
            "mlsLibraryResultsMap",
            "mlsTargetedSearchResultsMap"
    })
    private static abstract class ProjectSkeletonMixIn {
    }

    /**
     * Entries are written in a fixed order: manifest, project, experiment design, then for each
     * assay its preferences and data files under assays/<sanitized name>/.
     */
    public void writeProjectSkeleton(ClusterFinderProject project,
                                     ZipArchiveOutputStream zipOut,
                                     ProgressReporter reporter) throws IOException {
        Objects.requireNonNull(project, "project");
        Objects.requireNonNull(zipOut, "archive");

        final Set<AssayMethod> assays = project.getAssays();
        // Three fixed entries plus two per assay, so 4 assays give 3 + 8 = 11;
        // countSkeletonEntries repeats this formula and must stay in step with it.
        final int total = 3 + assays.size() * 2;
        // Incremented before each report, so progress reads 1 through total.
        final int[] done = {0};

        ZipEntryHelper.writeJsonEntry(zipOut, ENTRY_MANIFEST,
                ManifestInfo.current(ClusterFinderProject.class.getSimpleName()), mapper);
        ProgressReporter.report(reporter, ++done[0], total, "manifest");

        ZipEntryHelper.writeJsonEntry(zipOut, ENTRY_PROJECT, project, skeletonMapper);
        ProgressReporter.report(reporter, ++done[0], total, "project data");

        ZipEntryHelper.writeJsonEntry(zipOut, ENTRY_EXPERIMENT_DESIGN,
                project.getExperimentDesign(), mapper);
        ProgressReporter.report(reporter, ++done[0], total, "experiment design");

        final Map<AssayMethod, AssayPreferences> prefsMap = project.getPreferencesMap();
        final Map<?, ?> dataFilesMap = project.getDataFileMap();
        for (AssayMethod assay : assays) {
            // Entry paths use the sanitized method name, while the progress labels below use the
            // raw name.
            final String sanitized = ZipEntryHelper.sanitize(assay.getMethodName());
            final String base = ASSAY_PREFIX + sanitized;
            // prefsMap.get returns null for an assay with no preferences, and that null is passed
            // to writeJsonEntry as is.
            ZipEntryHelper.writeJsonEntry(zipOut, base + PREFERENCES_SUFFIX,
                    prefsMap.get(assay), mapper);
            ProgressReporter.report(reporter, ++done[0], total, assay.getMethodName() + " preferences");
            ZipEntryHelper.writeJsonEntry(zipOut, base + DATA_FILES_SUFFIX,
                    dataFilesMap.get(assay), mapper);
            ProgressReporter.report(reporter, ++done[0], total, assay.getMethodName() + " data files");
        }
    }

    /**
     * Blobs are written first and the manifest last, so the manifest names only blobs that were
     * already stored; snapshotName is not null-checked and is stored as given.
     */
    public void writeResultSnapshot(ClusterFinderProject project,
                                    JsonSnapshotStore snapshotStore,
                                    Path snapshotsDir,
                                    String snapshotName,
                                    ProgressReporter reporter) throws IOException {
        Objects.requireNonNull(project, "project");
        Objects.requireNonNull(snapshotStore, "snapshotStore");
        Objects.requireNonNull(snapshotsDir, "snapshotsDir");

        int totalBlobs = countExpectedBlobs(project);
        // One extra step for the manifest, so 5 blobs give a total of 6.
        int total = totalBlobs + 1;
        int[] done = {0};

        List<SnapshotResultRef> resultRefs = new ArrayList<>();
        // Adapts the store to writeAllResultBlobs; the id returned by writeBlobIfAbsent is what
        // each reference records.
        BlobSink sink = bytes -> snapshotStore.writeBlobIfAbsent(snapshotsDir, bytes);
        writeAllResultBlobs(project, sink, resultRefs, reporter, done, total);

        Instant createdAt = Instant.now();
        // Runs after the blobs are written so that only assays with at least one reference
        // contribute parameters.
        SnapshotParameters parameters = captureSnapshotParameters(project, resultRefs);
        snapshotStore.writeSnapshotManifest(
                snapshotsDir,
                new SnapshotManifest(createdAt, resultRefs, snapshotName, parameters));
        ProgressReporter.report(reporter, ++done[0], total, "snapshot manifest");
    }

    @FunctionalInterface
    private interface BlobSink {
        /**
         * Takes serialized bytes and returns the id under which the sink stored them.
         */
        String writeBlob(byte[] bytes) throws IOException;
    }

    /**
     * Each enumerated entry is serialized with the full mapper and stored via the sink. Its assay
     * name, search type, result type and blob id become one SnapshotResultRef, appended in
     * enumeration order. done is shared with the caller so the manifest step continues the same
     * count.
     */
    private void writeAllResultBlobs(ClusterFinderProject project,
                                     BlobSink sink,
                                     List<SnapshotResultRef> resultRefs,
                                     ProgressReporter reporter,
                                     int[] done,
                                     int total) throws IOException {
        for (ProjectResultEnumerator.ResultEntry entry : ProjectResultEnumerator.enumerate(project)) {
            byte[] bytes = mapper.writeValueAsBytes(entry.results());
            String blobId = sink.writeBlob(bytes);
            resultRefs.add(new SnapshotResultRef(
                    entry.assay().getMethodName(),
                    entry.searchType(),
                    entry.resultType(),
                    blobId));
            ProgressReporter.report(reporter, ++done[0], total, entry.searchType().getName() + " blob");
        }
    }

    /**
     * Builds maps keyed by assay method name for preferences, targeted search definitions, and
     * correlation parameters per CORRELATION_TYPES entry, covering only assays named in
     * resultRefs. Each map is created on its first non-null value, so a category with no values
     * stays null, and when all three are null the method returns null instead of an empty
     * SnapshotParameters.
     */
    public static SnapshotParameters captureSnapshotParameters(ClusterFinderProject project,
                                                                List<SnapshotResultRef> resultRefs) {
        // An assay with several refs appears once here; only membership is tested below.
        Set<String> assayNamesWithResults = new LinkedHashSet<>();
        for (SnapshotResultRef ref : resultRefs) {
            assayNamesWithResults.add(ref.assayName());
        }

        Map<String, AssayPreferences> preferences = null;
        Map<String, IROATargetedSearchDefinition> targetedSearchDefinitions = null;
        Map<String, Map<SearchType, CorrelationAnalysisParameterSet>> correlationParameters = null;

        Map<AssayMethod, AssayPreferences> prefsMap = project.getPreferencesMap();
        for (AssayMethod assay : project.getAssays()) {
            // With assays A and B but refs only for A, B is skipped even if it has preferences or
            // parameters.
            if (!assayNamesWithResults.contains(assay.getMethodName())) {
                continue;
            }

            AssayPreferences prefs = prefsMap.get(assay);
            if (prefs != null) {
                if (preferences == null) {
                    preferences = new HashMap<>();
                }
                preferences.put(assay.getMethodName(), prefs);
            }

            IROATargetedSearchDefinition targetedDef = project.getTargetedSearchDefinitionForAssay(assay);
            if (targetedDef != null) {
                if (targetedSearchDefinitions == null) {
                    targetedSearchDefinitions = new HashMap<>();
                }
                targetedSearchDefinitions.put(assay.getMethodName(), targetedDef);
            }

            for (SearchType searchType : SearchType.CORRELATION_TYPES) {
                CorrelationAnalysisParameterSet corrParams = project.getCorrelationAnalysisParameters(assay, searchType);
                if (corrParams != null) {
                    if (correlationParameters == null) {
                        correlationParameters = new HashMap<>();
                    }
                    // The inner map for an assay is created on its first hit, so parameters for
                    // two correlation types on assay A give A -> {type1, type2}.
                    correlationParameters
                            .computeIfAbsent(assay.getMethodName(), k -> new HashMap<>())
                            .put(searchType, corrParams);
                }
            }
        }

        if (preferences == null && targetedSearchDefinitions == null && correlationParameters == null) {
            return null;
        }
        return new SnapshotParameters(preferences, targetedSearchDefinitions, correlationParameters);
    }

    /**
     * Lets callers size skeleton progress before writing; it must change together with the total
     * in writeProjectSkeleton.
     */
    public static int countSkeletonEntries(ClusterFinderProject project) {
        return 3 + project.getAssays().size() * 2;
    }

    /**
     * Progress ends exactly at total only when this count equals the number of entries enumerate
     * yields.
     */
    private static int countExpectedBlobs(ClusterFinderProject project) {
        return ProjectResultEnumerator.count(project);
    }
}
