package com.solleren.clusterfinder.persistence.io.jackson;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CorrelationAnalysisParameterSet;
import com.solleren.clusterfinder.data.IROATargetedSearchDefinition;
import com.solleren.clusterfinder.data.ResultSaveObject;
import com.solleren.clusterfinder.data.enums.ResultObjectProperties;
import com.solleren.clusterfinder.data.enums.ResultType;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.data.project.AssayPreferences;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.persistence.io.LegacySerializer;
import com.solleren.clusterfinder.persistence.io.ProgressReporter;
import com.solleren.clusterfinder.utils.DirectoryUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Migrates legacy ClusterFinder result storage to JSON format.
 *
 * <p>A separate code path reading legacy binary files and persisting them as
 * JSON blobs directly via {@link JsonSnapshotStore}.</p>
 *
 * <p>Migration steps:
 * <ol>
 *   <li>{@link #listVersionFolders} — read versions directory listing for selection</li>
 *   <li>{@link #migrateResultSnapshots} — serialize selected result data to individual JSON blobs
 *       and write snapshot manifests</li>
 * </ol></p>
 */
public final class LegacyProjectMigrator {

    private static final Logger LOGGER = LoggerFactory.getLogger(LegacyProjectMigrator.class);

    /**
     * Legacy version folders are named in this pattern, with second precision and no zone.
     */
    private static final DateTimeFormatter LEGACY_TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final LegacySerializer legacySerializer;
    private final JsonSnapshotStore snapshotStore;
    private final ObjectMapper mapper;
    @SuppressWarnings("deprecation") // XStream used for legacy migration
    private final XStream legacyXStream;

    /**
     * @param legacySerializer    for reading .robj files from legacy format
     * @param snapshotStore       for writing blobs and snapshot manifests
     * @param mapper              Jackson mapper for serializing result objects to JSON
     * @param legacyXStream       XStream for deserializing legacy assayPreferences.xml files
     */
    public LegacyProjectMigrator(LegacySerializer legacySerializer,
                                 JsonSnapshotStore snapshotStore,
                                 ObjectMapper mapper,
                                 @SuppressWarnings("deprecation") XStream legacyXStream) {
        this.legacySerializer = Objects.requireNonNull(legacySerializer, "legacySerializer");
        this.snapshotStore = Objects.requireNonNull(snapshotStore, "snapshotStore");
        this.mapper = Objects.requireNonNull(mapper, "mapper");
        this.legacyXStream = Objects.requireNonNull(legacyXStream, "legacyXStream");
    }

    // -----------------------------------------------------------------------
    // Public API
    // -----------------------------------------------------------------------

    /**
     * Scans the legacy versions directory and returns a summary of the available result
     * snapshots (folder names, result object counts, .robj sizes and notes) for selection.
     *
     * @param legacyVersionsDir the legacy result objects directory
     * @return list of snapshot summaries
     * @throws IOException if the directory listing fails
     */
    public List<VersionFolderSummary> listVersionFolders(Path legacyVersionsDir) throws IOException {
        Objects.requireNonNull(legacyVersionsDir, "resultObjectsDir");

        List<Path> folders = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(
                legacyVersionsDir, Files::isDirectory)) {
            for (Path entry : stream) {
                folders.add(entry);
            }
        }
        // Natural path order. For folder names in the legacy timestamp pattern this is also
        // chronological.
        folders.sort(null);

        List<VersionFolderSummary> result = new ArrayList<>(folders.size());
        for (Path folder : folders) {
            int count = 0;
            long totalBytes = 0L;
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(folder)) {
                for (Path entry : entries) {
                    // Lowercased so that extension matching ignores case; ".ROBJ" counts too.
                    String name = entry.getFileName().toString().toLowerCase();
                    if (name.endsWith(".properties")) {
                        // Each result object has one .properties file, so the count is of
                        // properties files, while the size sums only .robj files.
                        count++;
                    }
                    if (name.endsWith(".robj")) {
                        try {
                            totalBytes += Files.size(entry);
                        } catch (IOException e) {
                            LOGGER.warn("Cannot read size of {}", entry.getFileName(), e);
                        }
                    }
                }
            }
            String notes = readNotesFile(folder);
            result.add(new VersionFolderSummary(
                    folder.getFileName().toString(), count, totalBytes, notes));
        }

        return result;
    }

    /**
     * Checks whether migration is needed for the given project.
     *
     * <p>Migration is needed when the legacy versioned results directory holds at least one
     * result set folder and the result snapshots directory is missing or contains no snapshots.</p>
     *
     * @param project the project to check
     * @return true if legacy data should be migrated
     */
    public boolean needsMigration(ClusterFinderProject project) {
        Objects.requireNonNull(project, "project");

        File versionedResultsDir = project.getVersionedResultsDirectory();
        File snapshotsDir = project.getResultSnapshotsDirectory();

        // listFiles returns null for a missing or unreadable directory, which is treated like
        // having no legacy result sets.
        File[] legacyResultSets = versionedResultsDir == null ? null : versionedResultsDir.listFiles(File::isDirectory);
        if (legacyResultSets == null || legacyResultSets.length == 0) {
            return false;
        }
        if (snapshotsDir == null) {
            return true;
        }
        // This is also true when the snapshot listing itself fails (see hasAnySnapshots).
        if (!snapshotsDir.isDirectory() || !hasAnySnapshots(snapshotsDir.toPath())) {
            return true;
        }

        return false;
    }

    /**
     * Migrates result snapshots from legacy format to JSON, writing results to
     * {@code resultSnapshotsDir}. All snapshots in {@code resultObjectsDir} are migrated.
     *
     * @param resultObjectsDir   the legacy versioned results directory
     * @param resultSnapshotsDir the target result snapshots directory
     * @throws IOException on I/O failure or serialization error
     */
    public void migrateResultSnapshots(Path resultObjectsDir, Path resultSnapshotsDir)
            throws IOException {
        migrateResultSnapshots(resultObjectsDir, resultSnapshotsDir, null, null, null);
    }

    /**
     * @param progress optional progress reporter; {@code null} means no progress reporting
     */
    public void migrateResultSnapshots(Path resultObjectsDir, Path resultSnapshotsDir,
                                       ProgressReporter progress)
            throws IOException {
        migrateResultSnapshots(resultObjectsDir, resultSnapshotsDir, progress, null, null);
    }

    /**
     * @param progress   optional progress reporter; {@code null} means no progress reporting
     * @param executor   optional thread pool; if {@code null}, a new pool is created and
     *                   managed internally
     * @param selectedFolderNames if non-null, only version folders whose name is in this set are migrated;
     *                            {@code null} means all folders are migrated
     */
    public void migrateResultSnapshots(Path resultObjectsDir, Path resultSnapshotsDir,
                                       ProgressReporter progress, ExecutorService executor,
                                       Set<String> selectedFolderNames)
            throws IOException {
        Objects.requireNonNull(resultObjectsDir, "resultObjectsDir");
        Objects.requireNonNull(resultSnapshotsDir, "resultSnapshotsDir");

        // blobs/ is created before any task runs.
        Files.createDirectories(resultSnapshotsDir.resolve("blobs"));

        List<Path> versionFolders = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(
                resultObjectsDir, Files::isDirectory)) {
            for (Path entry : stream) {
                versionFolders.add(entry);
            }
        }
        // Sorted so that manifests are written in folder-name order.
        versionFolders.sort(null);

        if (selectedFolderNames != null) {
            // Names in the selection that match no folder are ignored without error.
            versionFolders.removeIf(folder -> !selectedFolderNames.contains(folder.getFileName().toString()));
        }

        // Read metadata (notes, preferences) for each version folder upfront
        Map<Path, VersionInfo> versionInfoMap = new HashMap<>();
        List<MigrationItem> allItems = new ArrayList<>();
        for (Path versionDir : versionFolders) {
            // Metadata is read once per folder, on the calling thread, before any task is
            // submitted. Tasks therefore never touch notes or preferences.
            Instant ts = parseTimestamp(versionDir.getFileName().toString());
            String notes = readNotesFile(versionDir);
            Map<String, AssayPreferences> prefs = readLegacyPreferences(versionDir);
            versionInfoMap.put(versionDir, new VersionInfo(ts, notes, prefs));

            try (DirectoryStream<Path> propStream = Files.newDirectoryStream(
                    versionDir, "*.properties")) {
                for (Path propsPath : propStream) {
                    // One task per properties file. Each task finds its .robj file from this path
                    // by changing the extension.
                    allItems.add(new MigrationItem(propsPath, versionDir));
                }
            }
        }

        int totalItems = allItems.size();
        ProgressReporter.report(progress, 0, totalItems, "Starting migration...");

        boolean createdExecutor = (executor == null);
        // The pool size is the configured maximum minus one, never below one: a maximum of 8 gives
        // 7 workers, and 1 or 0 gives 1.
        ExecutorService pool = createdExecutor
                ? Executors.newFixedThreadPool(
                        Math.max(1, ClusterFinderConfiguration.getMaxThreadNumber() - 1))
                : executor;
        CompletionService<MigrationResult> cs = new ExecutorCompletionService<>(pool);

        // All tasks are submitted before collection starts. take() below returns them in
        // completion order, not submission order.
        for (MigrationItem item : allItems) {
            cs.submit(() -> migrateResultObject(item.propertiesPath(), resultSnapshotsDir, item.versionDir()));
        }

        Map<Path, List<SnapshotResultRef>> refsPerVersion = new HashMap<>();
        Map<Path, List<ExtractedAnalysisParams>> paramsPerVersion = new HashMap<>();
        try {
            int completed = 0;
            // There is exactly one take() per submitted task, so the loop ends even when tasks
            // fail. A failed task still advances the progress count.
            for (int i = 0; i < totalItems; i++) {
                completed++;
                try {
                    MigrationResult result = cs.take().get();
                    if (result.ref() != null) {
                        // Refs for a folder arrive in completion order, so their order in the
                        // manifest can vary between runs.
                        refsPerVersion.computeIfAbsent(result.versionDir(),
                                k -> new ArrayList<>()).add(result.ref());
                    }
                    if (result.analysisParams() != null) {
                        paramsPerVersion.computeIfAbsent(result.versionDir(),
                                k -> new ArrayList<>()).add(result.analysisParams());
                    }
                    ProgressReporter.report(progress, completed, totalItems,
                            "Snapshot " + result.versionDir().getFileName() + " (" + completed + "/" + totalItems + ")");
                } catch (ExecutionException e) {
                    // A failed object is logged and dropped. The remaining objects and the
                    // folder's manifest still proceed.
                    LOGGER.error("Failed to migrate result object", e.getCause());
                    ProgressReporter.report(progress, completed, totalItems,
                            "Error (" + completed + "/" + totalItems + ")");
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before converting to IOException. Tasks still
                    // running are not cancelled here.
                    Thread.currentThread().interrupt();
                    throw new IOException("Migration interrupted", e);
                }
            }
        } finally {
            // A caller-supplied executor is left running. Only the internally created pool is shut
            // down, and shutdown lets already submitted tasks finish.
            if (createdExecutor) {
                pool.shutdown();
            }
        }

        // Manifests are written only after every task has finished, so each manifest references
        // blobs already on disk.
        for (Path versionDir : versionFolders) {
            List<SnapshotResultRef> refs = refsPerVersion.get(versionDir);
            // A folder whose objects were all skipped or failed gets no manifest, but any blobs it
            // wrote stay in blobs/.
            if (refs == null || refs.isEmpty()) {
                LOGGER.warn("No result objects migrated from folder: {}", versionDir.getFileName());
                continue;
            }

            VersionInfo info = versionInfoMap.get(versionDir);
            SnapshotParameters params = buildSnapshotParameters(info, paramsPerVersion.get(versionDir));
            // Folders with the same parsed timestamp produce the same manifest file name, and the
            // later one replaces the earlier.
            SnapshotManifest manifest = new SnapshotManifest(info.timestamp(), refs, info.notes(), params);
            snapshotStore.writeSnapshotManifest(resultSnapshotsDir, manifest);

            LOGGER.info("Migrated snapshot {} with {} result blobs",
                    versionDir.getFileName(), refs.size());
        }

        LOGGER.info("Migrated {} properties files across {} legacy result snapshot folders to {}",
                totalItems, versionFolders.size(), resultSnapshotsDir);
    }

    // -----------------------------------------------------------------------
    // Per-object migration (runs as one executor task per .robj file)
    // -----------------------------------------------------------------------

    private MigrationResult migrateResultObject(Path propertiesPath, Path resultSnapshotsDir,
                                                 Path versionDir) throws IOException {
        // Every skip path below returns a result with null ref and params instead of throwing, so
        // skipped objects are not counted as errors. Only exceptions, such as a failed blob write,
        // reach the ExecutionException branch.
        Configuration props = readPropertiesFile(propertiesPath);
        if (props == null) {
            return new MigrationResult(versionDir, null, null);
        }

        String assayName = props.getString(ResultObjectProperties.ASSAY_NAME.name());
        String searchTypeStr = props.getString(ResultObjectProperties.SEARCH_TYPE.name());
        String resultTypeStr = props.getString(ResultObjectProperties.RESULT_TYPE.name());

        if (assayName == null || searchTypeStr == null || resultTypeStr == null) {
            LOGGER.warn("Missing required properties in {}", propertiesPath.getFileName());
            return new MigrationResult(versionDir, null, null);
        }

        SearchType searchType;
        ResultType resultType;
        try {
            // valueOf needs the exact constant name; a value that differs only in case counts as
            // unknown.
            searchType = SearchType.valueOf(searchTypeStr);
            resultType = ResultType.valueOf(resultTypeStr);
        } catch (IllegalArgumentException e) {
            LOGGER.warn("Unknown search/result type in {}: searchType='{}', resultType='{}'",
                    propertiesPath.getFileName(), searchTypeStr, resultTypeStr);
            return new MigrationResult(versionDir, null, null);
        }

        File robjFile = DirectoryUtils.changeExtension(propertiesPath.toFile(), "robj");
        if (!robjFile.exists()) {
            LOGGER.warn("Missing .robj file for {}", propertiesPath.getFileName());
            return new MigrationResult(versionDir, null, null);
        }

        Optional<ResultSaveObject> result = legacySerializer.deserializeFromZip(robjFile, ResultSaveObject.class);
        if (result.isEmpty()) {
            LOGGER.warn("Failed to deserialize .robj file: {}", robjFile.getName());
            return new MigrationResult(versionDir, null, null);
        }
        ResultSaveObject saveObj = result.get();

        Object resultData = saveObj.getResult();
        if (resultData == null) {
            LOGGER.warn("Null result data in .robj file: {}", robjFile.getName());
            return new MigrationResult(versionDir, null, null);
        }

        // This runs on pool threads, so the mapper and snapshot store are used concurrently.
        // Identical results from different folders share one blob.
        byte[] jsonBytes = mapper.writeValueAsBytes(resultData);
        String digest = snapshotStore.writeBlobIfAbsent(resultSnapshotsDir, jsonBytes);

        SnapshotResultRef ref = new SnapshotResultRef(assayName, searchType, resultType, digest);

        ExtractedAnalysisParams params = extractAnalysisParams(saveObj, assayName, searchType);

        return new MigrationResult(versionDir, ref, params);
    }

    /**
     * Reads legacy assay preferences from {@code assayPreferences.xml} in the given folder.
     *
     * @param versionFolder the version folder containing the XML file
     * @return map keyed by assay method name, or {@code null} if the file does not exist,
     *         is empty or cannot be parsed
     */
    @SuppressWarnings("unchecked")
    Map<String, AssayPreferences> readLegacyPreferences(Path versionFolder) {
        Path xmlPath = versionFolder.resolve("assayPreferences.xml");
        if (!Files.exists(xmlPath)) {
            return null;
        }

        try (InputStream fis = Files.newInputStream(xmlPath);
             Reader reader = new BufferedReader(
                     new InputStreamReader(fis, StandardCharsets.UTF_8))) {
            // The cast is unchecked. A root that is not a Map, or a key that is not an
            // AssayMethod, surfaces as a ClassCastException in the catch below.
            Map<AssayMethod, AssayPreferences> xmlField =
                    (Map<AssayMethod, AssayPreferences>) legacyXStream.fromXML(reader);

            // An empty map becomes null, so buildSnapshotParameters treats it as no preferences.
            if (xmlField == null || xmlField.isEmpty()) {
                return null;
            }

            Map<String, AssayPreferences> prefsMap = new HashMap<>(xmlField.size());
            for (Map.Entry<AssayMethod, AssayPreferences> entry : xmlField.entrySet()) {
                // Re-keyed by method name. If two methods share a name, the later entry wins.
                prefsMap.put(entry.getKey().getMethodName(), entry.getValue());
            }
            return prefsMap;
        } catch (IOException | XStreamException | ClassCastException e) {
            LOGGER.warn("Failed to read assayPreferences.xml from {}: {}",
                    versionFolder.getFileName(), e.getMessage());
            return null;
        }
    }

    /**
     * Extracts correlation parameters and targeted search definitions from a legacy .robj file.
     *
     * @param saveObj      the deserialized legacy object
     * @param assayName    the assay name for building a keyed entry
     * @param searchType   the search type for keying
     * @return extracted params, or {@code null} if no relevant params are found
     */
    private ExtractedAnalysisParams extractAnalysisParams(ResultSaveObject saveObj,
                                                           String assayName,
                                                           SearchType searchType) {
        Collection<?> params = saveObj.getAnalysisParameters();
        if (params == null || params.isEmpty()) {
            return null;
        }

        CorrelationAnalysisParameterSet correlationParams = null;
        IROATargetedSearchDefinition targetedDef = null;

        // If several parameter sets of one kind are present, the last one in iteration order wins.
        for (Object param : params) {
            if (param instanceof CorrelationAnalysisParameterSet cap) {
                correlationParams = cap;
            } else if (param instanceof IROATargetedSearchDefinition tsd) {
                targetedDef = tsd;
            }
        }

        if (correlationParams == null && targetedDef == null) {
            return null;
        }

        return new ExtractedAnalysisParams(assayName, searchType, correlationParams, targetedDef);
    }

    /**
     * Builds {@link SnapshotParameters} from classified analysis parameters within a single
     * version folder.
     *
     * @param versionInfo contains preferences and notes for this version
     * @param params      extracted parameter entries for this version
     * @return parameters object, or {@code null} if neither preferences nor analysis params are found
     */
    private SnapshotParameters buildSnapshotParameters(VersionInfo versionInfo,
                                                        List<ExtractedAnalysisParams> params) {
        Map<String, AssayPreferences> assayPreferences = versionInfo.preferences();
        // These maps stay null, not empty, when nothing of that kind is found. The result is null
        // only if all three are null.
        Map<String, IROATargetedSearchDefinition> targetedDefinitions = null;
        Map<String, Map<SearchType, CorrelationAnalysisParameterSet>> cnParams = null;

        if (params != null) {
            for (ExtractedAnalysisParams p : params) {
                if (p.targetedSearchDefinition() != null) {
                    if (targetedDefinitions == null) {
                        targetedDefinitions = new HashMap<>();
                    }
                    // Keyed by assay name only, so a later entry for the same assay replaces an
                    // earlier one. Entries arrive in task completion order.
                    targetedDefinitions.put(p.assayName(), p.targetedSearchDefinition());
                }
                if (p.correlationParams() != null) {
                    if (cnParams == null) {
                        cnParams = new HashMap<>();
                    }
                    Map<SearchType, CorrelationAnalysisParameterSet> typeMap = cnParams.computeIfAbsent(p.assayName(), k -> new HashMap<>());
                    // Correlation parameters are keyed first by assay name and then by search
                    // type.
                    typeMap.put(p.searchType(), p.correlationParams());
                }
            }
        }

        if (assayPreferences == null && targetedDefinitions == null && cnParams == null) {
            return null;
        }

        return new SnapshotParameters(assayPreferences, targetedDefinitions, cnParams);
    }

    // -----------------------------------------------------------------------
    // Internal helpers
    // -----------------------------------------------------------------------

    private Configuration readPropertiesFile(Path propertiesPath) {
        try {
            Parameters params = new Parameters();
            FileBasedConfigurationBuilder<PropertiesConfiguration> builder =
                    new FileBasedConfigurationBuilder<>(PropertiesConfiguration.class).configure(
                            params.properties().setFile(propertiesPath.toFile()));
            // Failures are logged and mapped to null, which the caller treats as a skipped object.
            return builder.getConfiguration();
        } catch (ConfigurationException e) {
            LOGGER.error("Failed to read properties file: {}", propertiesPath.getFileName(), e);
            return null;
        }
    }

    Instant parseTimestamp(String dirName) {
        try {
            // The folder name carries no zone; its fields are read as UTC, so no local offset is
            // applied.
            LocalDateTime ldt = LocalDateTime.parse(dirName, LEGACY_TIMESTAMP_FORMAT);
            return ldt.toInstant(ZoneOffset.UTC);
        } catch (DateTimeParseException e) {
            LOGGER.warn("Cannot parse folder name as timestamp '{}'; using current time", dirName);
            // With this fallback the snapshot carries the migration time, so its place in
            // timestamp order reflects when migration ran.
            return Instant.now();
        }
    }

    private String readNotesFile(Path versionFolder) {
        Path notesPath = versionFolder.resolve("notes.txt");
        if (!Files.exists(notesPath)) {
            return null;
        }
        try {
            // Trimmed, so a notes file holding only whitespace yields an empty string, not null.
            return Files.readString(notesPath, StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            LOGGER.warn("Failed to read notes file: {}", notesPath, e);
            return null;
        }
    }

    private boolean hasAnySnapshots(Path snapshotsDir) {
        try {
            // A listing failure, such as one manifest that does not parse, counts as no snapshots,
            // so needsMigration then returns true.
            return !snapshotStore.listSnapshots(snapshotsDir).isEmpty();
        } catch (IOException e) {
            return false;
        }
    }

    // -----------------------------------------------------------------------
    // Data models
    // -----------------------------------------------------------------------

    private static record VersionInfo(Instant timestamp, String notes,
                               Map<String, AssayPreferences> preferences) {}

    /**
     * Represents a single parameter entry extracted from a legacy .robj file,
     * keyed by assay name and search type for classification.
     */
    private static record ExtractedAnalysisParams(
            String assayName,
            SearchType searchType,
            CorrelationAnalysisParameterSet correlationParams,
            IROATargetedSearchDefinition targetedSearchDefinition
    ) {}

    /** Result of migrating a single .robj file: the blob reference and params,
     *  keyed by version directory. */
    private static record MigrationResult(
            Path versionDir,
            SnapshotResultRef ref,
            ExtractedAnalysisParams analysisParams
    ) {}

    private static record MigrationItem(
            Path propertiesPath,
            Path versionDir
    ) {}
}
