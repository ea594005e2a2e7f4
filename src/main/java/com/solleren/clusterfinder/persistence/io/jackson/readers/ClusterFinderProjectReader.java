package com.solleren.clusterfinder.persistence.io.jackson.readers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.ExperimentDesign;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.data.enums.ResultType;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.data.project.ProjectResultMerger;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.persistence.io.CorruptArchiveException;
import com.solleren.clusterfinder.persistence.io.ManifestInfo;
import com.solleren.clusterfinder.persistence.io.ProgressCallback;
import com.solleren.clusterfinder.persistence.io.ProgressInputStream;
import com.solleren.clusterfinder.persistence.io.ProgressReporter;
import com.solleren.clusterfinder.persistence.io.jackson.JsonSnapshotStore;
import com.solleren.clusterfinder.persistence.io.jackson.ProjectObjectMapperFactory;
import com.solleren.clusterfinder.persistence.io.jackson.SnapshotManifest;
import com.solleren.clusterfinder.persistence.io.jackson.SnapshotParameters;
import com.solleren.clusterfinder.persistence.io.jackson.SnapshotResultRef;
import com.solleren.clusterfinder.persistence.io.jackson.ZipEntryHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a project archive and returns a populated {@link ClusterFinderProject}.
 * <p>
 * Result blobs from a filesystem snapshot are deserialized in parallel and merged
 * into the project via {@link ProjectResultMerger}.
 */
public final class ClusterFinderProjectReader {

    private static final Logger LOGGER =
            LoggerFactory.getLogger(ClusterFinderProjectReader.class);

    private static final String ENTRY_MANIFEST          = "manifest.json";
    private static final String ENTRY_PROJECT            = "project.json";
    private static final String ENTRY_EXPERIMENT_DESIGN  = "experiment-design.json";

    private final ObjectMapper mapper;

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------

    public ClusterFinderProjectReader(ObjectMapper mapper) {
        this.mapper = Objects.requireNonNull(mapper, "mapper");
    }

    public static ClusterFinderProjectReader createDefault() {
        return new ClusterFinderProjectReader(ProjectObjectMapperFactory.create());
    }

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    /**
     * Reads a ZIP archive and reconstructs the {@link ClusterFinderProject} from its
     * manifest, project data and optional experiment design.
     * <p>
     * This method never modifies the archive on disk.
     *
     * @param zip         opened ZIP archive (the caller owns and must close it)
     * @param archiveFile the source archive path (used in error messages and {@link CorruptArchiveException})
     * @param reporter    progress handle
     * @return the restored {@link ClusterFinderProject}
     * @throws CorruptArchiveException if the manifest or project data is missing
     * @throws IOException      if an I/O error occurs during reading
     */
    public ClusterFinderProject read(ZipFile zip, File archiveFile, ProgressReporter reporter)
            throws IOException {
        Objects.requireNonNull(zip, "zip");
        Objects.requireNonNull(archiveFile, "archiveFile");

        // Count total ZIP entries for progress bar
        int total = 0;

        // The total counts every entry, not only the two or three read here, so progress may never
        // reach the total.
        Enumeration<ZipArchiveEntry> entries = zip.getEntries();
        while( entries.hasMoreElements() ) {
            entries.nextElement();
            total++;
        }

        // A one-element array lets the counter be incremented in place; the shared helper updates
        // it the same way.
        int[] done = {0};

        // --- Manifest ---
        ManifestInfo manifest = ZipEntryHelper.readJsonEntry(
                zip, ENTRY_MANIFEST, ManifestInfo.class, mapper);
        if( manifest == null ) throw new CorruptArchiveException(archiveFile, "Missing manifest.json");
        // Validation runs before project.json is parsed, so an archive with an unsupported format
        // is rejected early.
        manifest.validate(archiveFile);
        ProgressReporter.reportProgress(reporter, ++done[0], total, "manifest");


        // --- Project ---
        ClusterFinderProject project = ZipEntryHelper.readJsonEntry(
                zip, ENTRY_PROJECT, ClusterFinderProject.class, mapper);
        if( project == null ) throw new CorruptArchiveException(archiveFile, "Missing project.json");
        ProgressReporter.reportProgress(reporter, ++done[0], total, "project data");

        // --- Experiment design ---
        ExperimentDesign ed = ZipEntryHelper.readJsonEntry(
                zip, ENTRY_EXPERIMENT_DESIGN, ExperimentDesign.class, mapper);
        // The experiment design is optional; without it the project keeps whatever the
        // project.json deserialization set.
        if( ed != null ) {
            project.setExperimentDesign(ed);
            ProgressReporter.reportProgress(reporter, ++done[0], total, "experiment design");
        }

        return project;
    }

    // -------------------------------------------------------------------------
    // Filesystem snapshot reading
    // -------------------------------------------------------------------------

    /**
     * Reads a project from a ZIP container after the filesystem snapshots have been
     * extracted to a scratch directory and a {@link SnapshotManifest} validated.
     * <p>
     * The ZIP's own {@code manifest.json} (format version) and {@code project.json}
     * (skeleton with preferences) are read first, then result blobs are parallel-read from
     * the filesystem snapshot directory and merged into the project.
     */
    public ClusterFinderProject readFromFilesystemSnapshot(ZipFile zip, File archiveFile,
                                                           SnapshotManifest snapshotManifest,
                                                           JsonSnapshotStore snapshotStore,
                                                           Path snapshotsDir,
                                                           ProgressReporter reporter)
            throws IOException {
        Objects.requireNonNull(zip, "zip");
        Objects.requireNonNull(archiveFile, "archiveFile");
        Objects.requireNonNull(snapshotManifest, "snapshotManifest");
        Objects.requireNonNull(snapshotStore, "snapshotStore");
        Objects.requireNonNull(snapshotsDir, "snapshotsDir");

        // Example: 5 result refs give a total of 7 steps. Skipped and failed blobs still count one
        // step each, so progress reaches the total.
        int total = 2 + snapshotManifest.results().size(); // manifest + skeleton + blobs
        int[] done = {0};

        // Read the ZIP's own manifest and project skeleton (preferences, etc.)
        ClusterFinderProject project = readManifestAndSkeleton(zip, archiveFile, done, total, reporter);

        // Build assay name → AssayMethod lookup from the project skeleton
        Map<String, AssayMethod> assayByName = buildAssayLookup(project);

        // Read result blobs from filesystem snapshot
        List<SnapshotResultRef> refs = snapshotManifest.results();
        if( !refs.isEmpty() ) {
            int threadCount = ClusterFinderConfiguration.getMaxThreadNumber();
            List<String> failures = new ArrayList<>();
            int submitted = 0;
            // try-with-resources on the ExecutorService waits for the tasks in close();
            // shutdownNow in the finally block first interrupts any that are still running.
            try( ExecutorService pool = Executors.newFixedThreadPool(threadCount) ) {
                try {
                    List<Future<HydratedResult>> futures = new ArrayList<>(refs.size());
                    for( SnapshotResultRef ref : refs ) {
                        // A ref whose assay name is not in the project skeleton is skipped without
                        // reading its blob and is not counted as a failure.
                        AssayMethod assay = assayByName.get(ref.assayName());
                        if( assay == null ) {
                            done[0]++;
                            ProgressReporter.reportProgress(reporter, done[0], total, ref.assayName() + " (skipped)");
                            continue;
                        }
                        // Only reading and deserializing run on the pool; merging stays on this
                        // thread, so the project is never changed concurrently.
                        futures.add(pool.submit(() -> {
                            byte[] blob = snapshotStore.readBlob(snapshotsDir, ref.blobDigest());
                            Object result = deserializeBlob(ref.resultType(), blob);
                            return new HydratedResult(ref, assay, result);
                        }));
                    }

                    submitted = futures.size();

                    // Futures are awaited in submission order, so results are merged in manifest
                    // order even when tasks finish out of order.
                    for( Future<HydratedResult> f : futures ) {
                        try {
                            HydratedResult hr = f.get();
                            mergeResult(project, hr.assay(), hr.ref().searchType(),
                                    hr.ref().resultType(), hr.result());
                            done[0]++;
                            ProgressReporter.reportProgress(reporter, done[0], total, hr.ref().searchType().getName() + " blob");
                        } catch( ExecutionException e ) {
                            done[0]++;
                            LOGGER.error("Failed to load result blob", e.getCause());
                            // One bad blob does not abort the load; the other results are still
                            // merged.
                            failures.add(e.getCause().getMessage());
                            ProgressReporter.reportProgress(reporter, done[0], total, "blob (failed)");
                        }
                    }
                } catch( InterruptedException e ) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Blob loading interrupted", e);
                } finally {
                    pool.shutdownNow();
                }
            }
            if( !failures.isEmpty() ) {
                LOGGER.warn("{} of {} result blobs failed to load: {}", failures.size(), refs.size(), failures);
                // Skipped refs are never submitted and never counted in failures. This throws
                // when every submitted blob fails.
                if( failures.size() == submitted ) {
                    throw new IOException("All " + submitted + " result blobs failed to load");
                }
            }
        }

        // Parameters are applied after the results are merged, and only for assays found in the
        // skeleton.
        applySnapshotParameters(project, snapshotManifest, assayByName);

        return project;
    }

    // -------------------------------------------------------------------------
    // Blob deserialization
    // -------------------------------------------------------------------------

    /**
     * Deserializes a search-result blob from JSON into the raw collection object.
     *
     * @param resultType the expected result type (determines deserialization strategy)
     * @param blob       the raw JSON bytes
     * @return the deserialized collection (e.g. {@code Collection<IROAFeatureBin>},
     *         {@code Collection<MsFeatureCluster>}, or {@code Collection<LibraryMsFeature>})
     * @throws IOException if deserialization fails
     */
    public Object deserializeBlob(ResultType resultType, byte[] blob) throws IOException {
        return deserializeBlob(resultType, blob, null);
    }

    /**
     * Deserializes a search-result blob with optional sub-module progress reporting.
     *
     * @param resultType the expected result type (determines deserialization strategy)
     * @param blob       the raw JSON bytes
     * @param onProgress optional callback for byte-level deserialization progress (may be null)
     * @return the deserialized collection
     * @throws IOException if deserialization fails
     */
    public Object deserializeBlob(ResultType resultType, byte[] blob,
                                  ProgressCallback onProgress) throws IOException {
        // The switch has no default, so adding a ResultType constant makes this fail to compile
        // until a case is added.
        TypeReference<?> typeRef = switch( resultType ) {
            case IROA_ANALYSIS ->
                    new TypeReference<Collection<IROAFeatureBin>>() {};
            case CORRELATION_ANALYSIS ->
                    new TypeReference<Collection<MsFeatureCluster>>() {};
            case MLS_LIBRARY_ANALYSIS, MLS_SAMPLES_ANALYSIS ->
                    new TypeReference<Collection<LibraryMsFeature>>() {};
        };
        if( onProgress == null ) {
            return mapper.readValue(blob, typeRef);
        }
        // Wraps the bytes so that reading them reports progress to the callback
        try( ProgressInputStream pis = new ProgressInputStream(
                new ByteArrayInputStream(blob),
                blob.length,
                262144L,
                onProgress) ) {
            return mapper.readValue(pis, typeRef);
        }
    }

    /**
     * Merges a deserialized result collection into the given project.
     * <p>
     * Delegates to {@link ProjectResultMerger#putResult}.
     *
     * @param project    the target project
     * @param assay      the assay method (key)
     * @param searchType the search type
     * @param resultType the result type (determines which map to populate)
     * @param obj        the deserialized collection object
     */
    public void mergeResult(ClusterFinderProject project,
                               AssayMethod assay,
                               SearchType searchType,
                               ResultType resultType,
                               Object obj) {
        ProjectResultMerger.putResult(project, assay, searchType, resultType, obj);
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    /**
     * Applies analysis parameters from the snapshot manifest to an already-deserialized project.
     * Entries for assays not present in the project are ignored.
     */
    private void applySnapshotParameters(ClusterFinderProject project,
                                          SnapshotManifest snapshotManifest,
                                          Map<String, AssayMethod> assayByName) {
        SnapshotParameters p = snapshotManifest.parameters();
        if( p == null ) return;

        if( p.assayPreferences() != null ) {
            for( var entry : p.assayPreferences().entrySet() ) {
                AssayMethod assay = assayByName.get(entry.getKey());
                if( assay != null ) {
                    // Entries from the manifest overwrite any preferences for the same assay that
                    // came from project.json.
                    project.getPreferencesMap().put(assay, entry.getValue());
                }
            }
        }

        if( p.targetedSearchDefinitions() != null ) {
            for( var entry : p.targetedSearchDefinitions().entrySet() ) {
                AssayMethod assay = assayByName.get(entry.getKey());
                if( assay != null ) {
                    project.setTargetedSearchDefinitionForAssay(entry.getValue(), assay);
                }
            }
        }

        if( p.correlationParameters() != null ) {
            for( var assayEntry : p.correlationParameters().entrySet() ) {
                AssayMethod assay = assayByName.get(assayEntry.getKey());
                if( assay != null ) {
                    for( var searchEntry : assayEntry.getValue().entrySet() ) {
                        project.setCorrelationAnalysisParameters(
                                assay, searchEntry.getKey(), searchEntry.getValue());
                    }
                }
            }
        }
    }

    /**
     * Reads and validates manifest.json, then reads project.json skeleton.
     */
    private ClusterFinderProject readManifestAndSkeleton(ZipFile zip, File archiveFile,
                                                         int[] done, int total,
                                                         ProgressReporter reporter)
            throws IOException {
        ManifestInfo manifest = ZipEntryHelper.readJsonEntry(
                zip, ENTRY_MANIFEST, ManifestInfo.class, mapper);
        if( manifest == null ) throw new CorruptArchiveException(archiveFile, "Missing manifest.json");
        manifest.validate(archiveFile);
        ProgressReporter.reportProgress(reporter, ++done[0], total, "manifest");

        ClusterFinderProject project = ZipEntryHelper.readJsonEntry(
                zip, ENTRY_PROJECT, ClusterFinderProject.class, mapper);
        if( project == null ) throw new CorruptArchiveException(archiveFile, "Missing project.json");
        ProgressReporter.reportProgress(reporter, ++done[0], total, "project data");

        return project;
    }

    /** Builds a case-sensitive assay-name lookup from the project skeleton. */
    private static Map<String, AssayMethod> buildAssayLookup(ClusterFinderProject project) {
        // TreeMap keys are compared exactly, so lookups are case-sensitive. A duplicate method
        // name keeps only the last assay, and a null name throws.
        Map<String, AssayMethod> map = new TreeMap<>();
        for( AssayMethod am : project.getAssays() ) {
            map.put(am.getMethodName(), am);
        }
        return map;
    }

    /** Holds a deserialized result alongside its metadata for merge by the main thread. */
    private record HydratedResult(SnapshotResultRef ref, AssayMethod assay, Object result) {}
}
