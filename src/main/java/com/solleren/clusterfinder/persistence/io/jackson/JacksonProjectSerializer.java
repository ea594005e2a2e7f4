/*
 * Saves and loads several project and result types as ZIP archives by dispatching to Jackson-based
 * reader and writer classes that share one ObjectMapper. Each save hands
 * SafeFileWriter.writeSafely a lambda that stacks a buffered stream and a ZIP stream on the stream
 * it supplies, writes the object and finishes the archive. Loads open the archive as a ZipFile and
 * pick a reader from the expected class. For ClusterFinderProject, a Snapshots directory beside
 * the archive takes precedence when it lists any manifests; serializeProjectWithSnapshot writes
 * such a snapshot next to a skeleton ZIP.
 */
package com.solleren.clusterfinder.persistence.io.jackson;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solleren.clusterfinder.data.DatabaseDumpBundle;
import com.solleren.clusterfinder.data.ResultSaveObject;
import com.solleren.clusterfinder.data.project.CFBatchProject;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.data.project.MSMSinterpretationProject;
import com.solleren.clusterfinder.persistence.io.ArchiveVerifier;
import com.solleren.clusterfinder.persistence.io.DefaultFileOps;
import com.solleren.clusterfinder.persistence.io.FileOps;
import com.solleren.clusterfinder.persistence.io.LegacySerializer;
import com.solleren.clusterfinder.persistence.io.ProgressCallback;
import com.solleren.clusterfinder.persistence.io.ProgressOutputStream;
import com.solleren.clusterfinder.persistence.io.ProgressReporter;
import com.solleren.clusterfinder.persistence.io.SafeFileWriter;
import com.solleren.clusterfinder.persistence.io.jackson.readers.ClusterFinderProjectReader;
import com.solleren.clusterfinder.persistence.io.jackson.readers.SimpleArchiveReader;
import com.solleren.clusterfinder.persistence.io.jackson.writers.ClusterFinderProjectWriter;
import com.solleren.clusterfinder.persistence.io.jackson.writers.SimpleArchiveWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * Facade {@link LegacySerializer} implementation that delegates all I/O to Jackson-based
 * reader/writer classes.
 *
 * <p>Instantiate with {@link #createDefault()} for standard filesystem and ZIP verification,
 * or use the full constructor for custom {@link FileOps} and {@link ArchiveVerifier} implementations.</p>
 */
public final class JacksonProjectSerializer implements LegacySerializer {

    /** 8 MB buffer for the output streams. */
    private static final int BUFFER_SIZE = 8 * 1024 * 1024;

    /**
     * Shared by every reader, writer and snapshot store built in the methods below; those are
     * created fresh per call, and only this mapper carries over between calls.
     */
    private final ObjectMapper mapper;
    /**
     * Built once from the injected FileOps and ArchiveVerifier; every save goes through it.
     */
    private final SafeFileWriter safeWriter;

    /** Creates a serializer with default filesystem and ZIP verification. */
    public JacksonProjectSerializer(ObjectMapper mapper) {
        this(mapper, new DefaultFileOps(), ZipEntryHelper.ZIP_VERIFIER);
    }

    /** Creates a serializer with injectable dependencies. */
    public JacksonProjectSerializer(ObjectMapper mapper, FileOps fileOps,
            ArchiveVerifier verifier) {
        // Null arguments fail here at construction rather than at the first save.
        this.mapper = Objects.requireNonNull(mapper, "mapper");
        this.safeWriter = new SafeFileWriter(
                Objects.requireNonNull(fileOps, "fileOps"),
                Objects.requireNonNull(verifier, "verifier"));
    }

    /**
     * Creates a default serializer with the standard filesystem and ZIP verification.
     *
     * @return a configured {@link JacksonProjectSerializer}
     */
    public static JacksonProjectSerializer createDefault() {
        return new JacksonProjectSerializer(ProjectObjectMapperFactory.create());
    }

    // ---- LegacySerializer SerializeToZip methods ----

    @Override
    public void serializeToZip(Object object, String version, File outputFile) throws IOException {
        // The cast is needed because a bare null would match both the ProgressCallback and
        // ProgressReporter overloads; it selects the reporter overload with a null reporter.
        serializeToZip(object, version, outputFile, (ProgressReporter) null);
    }

    @Override
    public void serializeToZip(Object object, String version, File outputFile,
            ProgressCallback callback) throws IOException {
        Objects.requireNonNull(object, "object");
        Objects.requireNonNull(outputFile, "outputFile");

        // With no callback there is nothing to count, so this falls back to the plain buffered
        // path.
        if (callback == null) {
            serializeToZip(object, version, outputFile, (ProgressReporter) null);
            return;
        }

        safeWriter.writeSafely(outputFile.toPath(), os -> {
            // Resources close in reverse order: the ZIP stream, then the buffer, then the progress
            // stream. This lets the last buffered bytes pass through the progress stream before it
            // closes. Because it sits beneath the 8 MB buffer, it sees bytes only as the buffer
            // flushes them.
            try (ProgressOutputStream pos = new ProgressOutputStream(os, ProgressOutputStream.DEFAULT_REPORT_INTERVAL_BYTES, callback);
                    BufferedOutputStream bos = new BufferedOutputStream(pos, BUFFER_SIZE);
                    ZipArchiveOutputStream zipStream = ZipEntryHelper.createArchiveStream(bos)) {

                // Progress here comes from the counting stream, so no reporter is passed to the
                // writers.
                writeObject(object, zipStream, null);
                // finish() writes the archive's central directory while still inside the try, so a
                // failure there surfaces from the lambda before the streams close.
                zipStream.finish();
            }
        });
    }

    @Override
    public void serializeToZip(Object object, String version, File outputFile,
            ProgressReporter reporter) throws IOException {
        Objects.requireNonNull(object, "object");
        Objects.requireNonNull(outputFile, "outputFile");

        safeWriter.writeSafely(outputFile.toPath(), os -> {
            try (BufferedOutputStream bos = new BufferedOutputStream(os, BUFFER_SIZE);
                    ZipArchiveOutputStream zipStream = ZipEntryHelper.createArchiveStream(bos)) {

                writeObject(object, zipStream, reporter);
                zipStream.finish();
            }
        });
    }

    @Override
    public void serializeSkeletonToZip(ClusterFinderProject clusterFinderProject,
            File outputFile, ProgressReporter reporter) throws IOException {
        Objects.requireNonNull(clusterFinderProject, "project");
        Objects.requireNonNull(outputFile, "outputFile");

        safeWriter.writeSafely(outputFile.toPath(), os -> {
            try (BufferedOutputStream bos = new BufferedOutputStream(os, BUFFER_SIZE);
                    ZipArchiveOutputStream zipStream = ZipEntryHelper.createArchiveStream(bos)) {

                // This is the same writer call that writeObject makes for a ClusterFinderProject.
                new ClusterFinderProjectWriter(mapper)
                        .writeProjectSkeleton(clusterFinderProject, zipStream, reporter);
                zipStream.finish();
            }
        });
    }

    /**
     * Writes in two steps: the skeleton ZIP first, then the result snapshot under Snapshots beside
     * it; if the ZIP write throws, the snapshot step is never reached. outputFile must have a
     * parent directory, since the Snapshots path is resolved from it.
     */
    @Override
    public void serializeProjectWithSnapshot(ClusterFinderProject clusterFinderProject,
            String version, File outputFile, String snapshotName,
            ProgressReporter reporter) throws IOException {
        Objects.requireNonNull(clusterFinderProject, "project");
        Objects.requireNonNull(outputFile, "outputFile");

        // One writer instance serves both the skeleton and the snapshot step.
        ClusterFinderProjectWriter writer = new ClusterFinderProjectWriter(mapper);

        // 1. Write ZIP skeleton
        safeWriter.writeSafely(outputFile.toPath(), os -> {
            try (BufferedOutputStream bos = new BufferedOutputStream(os, BUFFER_SIZE);
                    ZipArchiveOutputStream zipStream = ZipEntryHelper.createArchiveStream(bos)) {
                writer.writeProjectSkeleton(clusterFinderProject, zipStream, reporter);
                zipStream.finish();
            }
        });

        // 2. Write filesystem snapshot alongside the ZIP
        Path snapshotsDir = outputFile.getParentFile().toPath().resolve("Snapshots");
        // Creates Snapshots and Snapshots/blobs if absent and does nothing when they exist, so
        // repeated saves into the same folder succeed.
        Files.createDirectories(snapshotsDir.resolve("blobs"));

        JsonSnapshotStore snapshotStore = new JsonSnapshotStore(mapper);
        writer.writeResultSnapshot(clusterFinderProject, snapshotStore, snapshotsDir,
                snapshotName, reporter);
    }

    // ---- LegacySerializer DeserializeFromZip methods ----

    @Override
    public <T> Optional<T> deserializeFromZip(File inputFile, Class<T> expectedType) throws IOException {
        // This uses the same ProgressReporter cast as serializeToZip, to pick the reporter
        // overload with a null reporter.
        return deserializeFromZip(inputFile, expectedType, (ProgressReporter) null);
    }

    @Override
    public <T> Optional<T> deserializeFromZip(File inputFile, Class<T> expectedType,
            ProgressCallback callback) throws IOException {
        return deserializeFromZip(inputFile, expectedType, (ProgressReporter) null);
    }

    @Override
    public <T> Optional<T> deserializeFromZip(File inputFile, Class<T> expectedType,
            ProgressReporter reporter) throws IOException {
        Objects.requireNonNull(inputFile, "inputFile");
        Objects.requireNonNull(expectedType, "type");

        // try-with-resources closes the ZipFile once readObject returns or throws.
        try (var zipFile = ZipFile.builder().setFile(inputFile).get()) {
            Object result = readObject(zipFile, inputFile, expectedType, reporter);
            // A null result from the chosen reader becomes an empty Optional rather than an error.
            if (result == null) {
                return Optional.empty();
            }
            // cast throws ClassCastException if the reader's result is not an instance of
            // expectedType.
            return Optional.of(expectedType.cast(result));
        }
    }

    // ---- Internal helpers ----

    private void writeObject(Object object, ZipArchiveOutputStream zipStream,
            ProgressReporter reporter) throws IOException {
        // Pattern switch on the runtime type; each case fixes the entry name and label for
        // SimpleArchiveWriter, and CFBatchProject and MSMSinterpretationProject both use
        // project.json. Null never reaches here because every caller checks it first.
        switch (object) {
            case ClusterFinderProject pf -> new ClusterFinderProjectWriter(mapper)
                    .writeProjectSkeleton(pf, zipStream, reporter);
            case CFBatchProject pf -> new SimpleArchiveWriter<>(mapper, CFBatchProject.class, "project.json",
                    "project data").write(pf, zipStream, reporter);
            case MSMSinterpretationProject pf -> new SimpleArchiveWriter<>(mapper, MSMSinterpretationProject.class,
                    "project.json", "project data").write(pf, zipStream, reporter);
            case DatabaseDumpBundle bundle -> new SimpleArchiveWriter<>(mapper, DatabaseDumpBundle.class,
                    "database-dump.json", "database dump").write(bundle, zipStream, reporter);
            case ResultSaveObject rso -> new SimpleArchiveWriter<>(mapper, ResultSaveObject.class, "result.json",
                    "result data").write(rso, zipStream, reporter);
            default -> throw new IllegalArgumentException(
                    "Unsupported object type for serialization: " + object.getClass().getName());
        }
    }

    /**
     * Selects the reader by testing, in the order below, whether expectedType is each listed class
     * or a subtype of it. A supertype such as Object.class matches none of them and ends in the
     * IllegalArgumentException, so callers must pass the concrete type.
     */
    private Object readObject(ZipFile zipFile, File inputFile, Class<?> expectedType,
            ProgressReporter reporter) throws IOException {
        if (ClusterFinderProject.class.isAssignableFrom(expectedType)) {
            ClusterFinderProjectReader reader = new ClusterFinderProjectReader(mapper);
            // Snapshots are looked up next to the archive, so inputFile must have a parent
            // directory.
            Path projectDir = inputFile.getParentFile().toPath();
            Path snapshotsDir = projectDir.resolve("Snapshots");
            if (Files.isDirectory(snapshotsDir)) {
                JsonSnapshotStore snapshotStore = new JsonSnapshotStore(mapper);
                List<SnapshotManifest> manifests = snapshotStore.listSnapshots(snapshotsDir);
                // The last manifest in the list returned by listSnapshots is used; an empty list
                // or a missing directory falls back to reading the ZIP alone.
                if (!manifests.isEmpty()) {
                    return reader.readFromFilesystemSnapshot(
                            zipFile, inputFile, manifests.getLast(), snapshotStore, snapshotsDir, reporter);
                }
            }
            return reader.read(zipFile, inputFile, reporter);
        }
        if (CFBatchProject.class.isAssignableFrom(expectedType)) {
            return new SimpleArchiveReader<>(mapper, CFBatchProject.class, "project.json", "project data")
                    .read(zipFile, inputFile, reporter);
        }
        // Both project types read project.json, so the expected class alone decides how that entry
        // is interpreted.
        if (MSMSinterpretationProject.class.isAssignableFrom(expectedType)) {
            return new SimpleArchiveReader<>(mapper, MSMSinterpretationProject.class, "project.json", "project data")
                    .read(zipFile, inputFile, reporter);
        }
        if (DatabaseDumpBundle.class.isAssignableFrom(expectedType)) {
            return new SimpleArchiveReader<>(mapper, DatabaseDumpBundle.class, "database-dump.json", "database dump")
                    .read(zipFile, inputFile, reporter);
        }
        if (ResultSaveObject.class.isAssignableFrom(expectedType)) {
            return new SimpleArchiveReader<>(mapper, ResultSaveObject.class, "result.json", "result data")
                    .read(zipFile, inputFile, reporter);
        }
        throw new IllegalArgumentException(
                "Unsupported type for deserialization: " + expectedType.getName());
    }
}
