package com.solleren.clusterfinder.persistence.io.jackson;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.solleren.clusterfinder.persistence.io.BlobDigestMismatchException;
import com.solleren.clusterfinder.persistence.io.DefaultFileOps;
import com.solleren.clusterfinder.persistence.io.FileOps;
import com.solleren.clusterfinder.persistence.io.ProgressInputStream;
import com.solleren.clusterfinder.persistence.io.ProgressCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.input.BoundedInputStream;

/**
 * Manages the snapshots/ directory structure for JSON-based project persistence.
 *
 * <p>Content-addressed blob storage with ZIP compression:
 * <ul>
 *   <li>{@link #writeBlobIfAbsent} — idempotent ZIP-compressed blob write with deduplication</li>
 *   <li>{@link #readBlob} — read and decompress a blob from the content-addressed store</li>
 *   <li>{@link #writeSnapshotManifest} — atomic manifest write (temp + fsync + move)</li>
 *   <li>{@link #collectExistingDigests} — get all blob digests</li>
 *   <li>{@link #listSnapshots} — list all snapshot manifests, sorted by timestamp</li>
 * </ul>
 */
public final class JsonSnapshotStore {

    /**
     * Name of the single entry written into each blob ZIP. Readers take the first entry without
     * checking its name, so this name is also what a digest mismatch reports.
     */
    private static final String BLOB_ENTRY_NAME = "data.json";

    /**
     * Manifest file names come from this format in UTC, down to milliseconds. Two manifests with
     * the same timestamp map to the same file name, and the later write replaces the earlier one.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS").withZone(ZoneOffset.UTC);

    /** Maximum allowed decompressed blob size: 2 GB. */
    static final long MAX_DECOMPRESSED_BLOB_SIZE = 2L * 1024L * 1024L * 1024L;

    /** Expected pattern for blob digest filenames (e.g., "sha256-abcdef..."). */
    private static final Pattern VALID_DIGEST = Pattern.compile("sha256-[a-f0-9]{64}");

    private final ObjectMapper mapper;
    private final FileOps fileOps;

    public JsonSnapshotStore(ObjectMapper mapper) {
        this(mapper, new DefaultFileOps());
    }

    public JsonSnapshotStore(ObjectMapper mapper, FileOps fileOps) {
        this.mapper = Objects.requireNonNull(mapper, "mapper");
        this.fileOps = Objects.requireNonNull(fileOps, "fileOps");
    }

    /**
     * List all snapshot manifests in the given directory, sorted by timestamp.
     *
     * @param snapshotsDir the snapshots/ directory path
     * @return manifests sorted by timestamp ascending; empty if directory doesn't exist
     * @throws IOException on I/O failure
     */
    public List<SnapshotManifest> listSnapshots(Path snapshotsDir) throws IOException {
        Objects.requireNonNull(snapshotsDir, "snapshotsDir");
        if (!Files.isDirectory(snapshotsDir)) {
            return List.of();
        }

        List<SnapshotManifest> manifests = new ArrayList<>();
        // The "*.json" glob skips in-progress "*.json.tmp" manifests, temp blob files and the
        // blobs/ directory.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(snapshotsDir, "*.json")) {
            for (Path entry : stream) {
                if (!Files.isRegularFile(entry)) {
                    continue;
                }
                // One manifest that fails to parse makes the whole listing throw; it is not
                // skipped.
                SnapshotManifest manifest = mapper.readValue(entry.toFile(), SnapshotManifest.class);
                manifests.add(manifest);
            }
        }

        // Ordering uses each manifest's own timestamp field, not the file name or modification
        // time.
        manifests.sort(Comparator.comparing(SnapshotManifest::timestamp));
        return manifests;
    }

    /**
     * Read a blob by digest, decompress ZIP, and verify digest integrity.
     *
     * @param snapshotsDir the snapshots/ directory path
     * @param digest       the blob digest (e.g., "sha256-abcdef...")
     * @return decompressed JSON bytes, digest-verified
     * @throws IOException if the blob is corrupted, not found, or decompressed size exceeds limit
     * @throws BlobDigestMismatchException if the digest does not match the content
     */
    public byte[] readBlob(Path snapshotsDir, String digest) throws IOException {
        return readBlob(snapshotsDir, digest, null);
    }

    /**
     * Read a blob by digest, decompress ZIP, verify digest integrity, and report progress.
     *
     * <p>Progress is reported while the compressed blob file is read.</p>
     *
     * @param snapshotsDir     the snapshots/ directory path
     * @param digest           the blob digest
     * @param progressCallback optional callback for progress reporting; {@code null} to skip
     * @return decompressed JSON bytes, digest-verified
     * @throws IOException if the blob is corrupted, not found, or decompressed size exceeds limit
     * @throws BlobDigestMismatchException if the digest does not match the content
     */
    public byte[] readBlob(Path snapshotsDir, String digest,
                           ProgressCallback progressCallback) throws IOException {
        Objects.requireNonNull(snapshotsDir, "snapshotsDir");
        Objects.requireNonNull(digest, "digest");

        Path blobPath = resolveBlobPath(snapshotsDir, digest);

        byte[] data;
        // With a callback the file is streamed, so progress follows compressed bytes read. Without
        // one, the whole compressed file is loaded into memory first. Both paths decode only the
        // first ZIP entry.
        if (progressCallback != null) {
            // The progress total is the on-disk compressed size, because the progress stream sits
            // below the ZIP decoder.
            long compressedSize = Files.size(blobPath);
            try (InputStream fileIn = Files.newInputStream(blobPath);
                 ProgressInputStream progressIn = new ProgressInputStream(
                         fileIn, compressedSize, ProgressInputStream.DEFAULT_REPORT_INTERVAL_BYTES, progressCallback);
                 ZipArchiveInputStream zipIn = new ZipArchiveInputStream(progressIn)) {
                ZipArchiveEntry entry = zipIn.getNextEntry();
                if (entry == null) {
                    throw new IOException("Blob ZIP contains no entries: " + blobPath);
                }
                data = readBounded(zipIn, blobPath);
            }
        } else {
            byte[] compressedBytes = Files.readAllBytes(blobPath);
            data = decompressBlob(compressedBytes, blobPath);
        }
        // Verification runs on the decompressed bytes, because the digest is computed from
        // uncompressed JSON at write time.
        verifyBlobDigest(data, digest, blobPath);
        return data;
    }

    private Path resolveBlobPath(Path snapshotsDir, String digest) throws IOException {
        // Only "sha256-" followed by 64 lowercase hex characters is accepted, so separators and
        // ".." cannot reach the path resolution below.
        if (!VALID_DIGEST.matcher(digest).matches()) {
            throw new IOException("Invalid blob digest format: " + digest);
        }
        Path blobsDir = snapshotsDir.resolve("blobs");
        Path blobPath = blobsDir.resolve(digest).normalize();
        // Second guard: after normalization the blob must still lie inside blobs/.
        if (!blobPath.startsWith(blobsDir.normalize())) {
            throw new IOException("Blob path escapes blobs directory: " + digest);
        }
        return blobPath;
    }

    private byte[] decompressBlob(byte[] compressedBytes, Path blobPath) throws IOException {
        try (ZipArchiveInputStream zipIn = new ZipArchiveInputStream(
                new ByteArrayInputStream(compressedBytes))) {
            ZipArchiveEntry entry = zipIn.getNextEntry();
            if (entry == null) {
                throw new IOException("Blob ZIP contains no entries: " + blobPath);
            }
            return readBounded(zipIn, blobPath);
        }
    }

    private static byte[] readBounded(InputStream in, Path blobPath) throws IOException {
        try (BoundedInputStream bounded = BoundedInputStream.builder()
                .setInputStream(in)
                .setMaxCount(MAX_DECOMPRESSED_BLOB_SIZE)
                .get()) {
            byte[] result = bounded.readAllBytes();
            // The bounded stream stops at exactly MAX_DECOMPRESSED_BLOB_SIZE and does not signal
            // overflow itself, so reaching the limit counts as too large. A blob of exactly 2 GB
            // is rejected as well.
            if (bounded.getCount() >= MAX_DECOMPRESSED_BLOB_SIZE) {
                throw new IOException("Decompressed blob exceeds maximum size ("
                        + MAX_DECOMPRESSED_BLOB_SIZE + " bytes): " + blobPath);
            }
            return result;
        }
    }

    private void verifyBlobDigest(byte[] data, String expectedDigest, Path blobPath) throws BlobDigestMismatchException {
        String actualDigest = BlobDigest.computeDigest(data);
        // Plain string comparison, so the expected digest must match the computed form character
        // for character.
        if (!actualDigest.equals(expectedDigest)) {
            throw new BlobDigestMismatchException(
                    blobPath.toFile(), expectedDigest, actualDigest, BLOB_ENTRY_NAME);
        }
    }

    /**
     * Write a blob idempotently: if a blob with the same digest already exists, returns the
     * digest without re-writing. Blob content is stored ZIP-compressed.
     *
     * @param snapshotsDir the snapshots/ directory path
     * @param jsonBytes    uncompressed JSON bytes (compressed internally)
     * @return the content-addressed digest (e.g., "sha256-abcdef...")
     * @throws IOException on I/O failure
     */
    public String writeBlobIfAbsent(Path snapshotsDir, byte[] jsonBytes) throws IOException {
        Objects.requireNonNull(snapshotsDir, "snapshotsDir");
        Objects.requireNonNull(jsonBytes, "jsonBytes");

        // The digest covers the uncompressed JSON, so identical content maps to the same blob even
        // if the compressed bytes differ between writes.
        String digest = BlobDigest.computeDigest(jsonBytes);
        Path blobPath = snapshotsDir.resolve("blobs").resolve(digest);

        // An existing file with this name is kept as it is; its content is not re-read or
        // re-verified here.
        if (Files.exists(blobPath)) {
            return digest;
        }

        byte[] compressed = compressToZip(jsonBytes);

        Files.createDirectories(blobPath.getParent());
        // The temp file lives in snapshotsDir rather than blobs/, so collectExistingDigests never
        // lists it. Its ".blob.tmp" suffix keeps it out of the "*.json" manifest listing.
        Path tempPath = Files.createTempFile(snapshotsDir, digest, ".blob.tmp");
        try {
            // CREATE is not needed because createTempFile already made the file; TRUNCATE_EXISTING
            // writes from the start.
            Files.write(tempPath, compressed, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
            // The sync comes before the move, so the digest name appears only once the content has
            // been flushed.
            fileOps.syncToDisk(tempPath);
            // A concurrent write of the same digest holds identical content; replacing it is fine.
            fileOps.moveReplacing(tempPath, blobPath);
        } finally {
            // After a successful move this finds nothing; after a failure it removes the partial
            // temp file.
            Files.deleteIfExists(tempPath);
        }

        return digest;
    }

    /**
     * Write a snapshot manifest atomically.
     *
     * @param snapshotsDir the snapshots/ directory path
     * @param manifest     the manifest to serialize
     * @throws IOException on I/O failure
     */
    public void writeSnapshotManifest(Path snapshotsDir, SnapshotManifest manifest) throws IOException {
        Objects.requireNonNull(snapshotsDir, "snapshotsDir");
        Objects.requireNonNull(manifest, "manifest");

        Instant ts = manifest.timestamp();
        // A timestamp with 123 ms ends in "-123.json". Migrated legacy timestamps have whole
        // seconds, so their names end in "-000.json".
        String filename = TIMESTAMP_FORMAT.format(ts) + ".json";
        Path targetPath = snapshotsDir.resolve(filename);
        // The ".json.tmp" name does not match the "*.json" listing glob, so listSnapshots never
        // parses a half-written manifest.
        Path tempPath = snapshotsDir.resolve(filename + ".tmp");

        Files.createDirectories(snapshotsDir);

        ObjectWriter writer = mapper.writerWithDefaultPrettyPrinter();
        writer.writeValue(tempPath.toFile(), manifest);

        fileOps.syncToDisk(tempPath);
        // This is a replacing move, so writing a manifest with the same timestamp overwrites the
        // existing file.
        fileOps.moveReplacing(tempPath, targetPath);
    }

    /**
     * Collect all blob digests currently stored in the blobs/ directory.
     *
     * @param snapshotsDir the snapshots/ directory path
     * @return set of digest filenames found in blobs/; empty if blobs/ doesn't exist
     * @throws IOException on I/O failure
     */
    public Set<String> collectExistingDigests(Path snapshotsDir) throws IOException {
        Objects.requireNonNull(snapshotsDir, "snapshotsDir");
        Path blobsDir = snapshotsDir.resolve("blobs");
        if (!Files.isDirectory(blobsDir)) {
            return Set.of();
        }

        Set<String> digests = new HashSet<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(blobsDir)) {
            for (Path entry : stream) {
                // Every regular file name is returned as stored; names are not checked against the
                // digest pattern here.
                if (Files.isRegularFile(entry)) {
                    digests.add(entry.getFileName().toString());
                }
            }
        }
        return digests;
    }

    private static byte[] compressToZip(byte[] jsonBytes) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try (ZipArchiveOutputStream zipOut = new ZipArchiveOutputStream(result)) {
            // There is exactly one entry per blob; readBlob decodes only the first entry.
            ZipEntryHelper.writeRawEntry(zipOut, BLOB_ENTRY_NAME, jsonBytes);
        }
        return result.toByteArray();
    }
}
