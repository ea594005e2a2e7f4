package com.solleren.clusterfinder.persistence.io.jackson;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solleren.clusterfinder.persistence.io.ArchiveVerifier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;

import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.input.BoundedInputStream;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared helper for ZIP entry I/O operations used by both the import and export io.
 * <p>
 * Provides ZIP archive creation, JSON entry read/write, and binary entry write
 * with consistent configuration.
 */
public final class ZipEntryHelper {

    private ZipEntryHelper() {}

    private static final Logger log = LoggerFactory.getLogger(ZipEntryHelper.class);

    /** Max per-entry uncompressed size: 2 GB. Guards against zip bombs by truncating reads. */
    static final long MAX_ENTRY_SIZE = 2L * 1024 * 1024 * 1024;

    /**
     * Verifies a ZIP archive by opening it and fully reading its {@code manifest.json} entry,
     * if present. Throws an {@link IOException} if the archive or that entry cannot be read.
     */
    public static final ArchiveVerifier ZIP_VERIFIER = archivePath -> {
        // Opening the archive reads its central directory, so a truncated or corrupt file already
        // fails here, even when there is no manifest.
        try (ZipFile zip = ZipFile.builder()
                .setPath(archivePath)
                .get()) {
            ZipArchiveEntry manifestEntry = zip.getEntry("manifest.json");
            if (manifestEntry != null) {
                try (var is = zip.getInputStream(manifestEntry)) {
                    // The manifest bytes are read only to prove the entry decompresses; the
                    // content is discarded.
                    is.readAllBytes();
                }
            }
            log.debug("Verified ZIP archive: {}", archivePath);
        }
    };

    // -------------------------------------------------------------------------
    // ZIP archive creation
    // -------------------------------------------------------------------------

    public static ZipArchiveOutputStream createArchiveStream(OutputStream os) {
        // Zip64 is used only when an entry or the archive passes the classic ZIP limits, and names
        // are encoded as UTF-8.
        ZipArchiveOutputStream zos = new ZipArchiveOutputStream(os);
        zos.setUseZip64(Zip64Mode.AsNeeded);
        zos.setEncoding(StandardCharsets.UTF_8.name());
        // Default DEFLATE compression level
        zos.setLevel(Deflater.DEFAULT_COMPRESSION);
        return zos;
    }

    // -------------------------------------------------------------------------
    // JSON entry I/O
    // -------------------------------------------------------------------------

    /**
     * Writes a value as a JSON entry. The value is serialised to a byte array first,
     * so the generator never closes the underlying {@link ZipArchiveOutputStream}.
     */
    public static void writeJsonEntry(ZipArchiveOutputStream zos,
                                       String entryPath,
                                       Object value,
                                       ObjectMapper mapper) throws IOException {
        // Serializing to bytes first means a serialization error leaves no half-written entry in
        // the archive.
        byte[] data = mapper.writeValueAsBytes(value);
        writeRawEntry(zos, entryPath, data);
    }

    /**
     * Reads a JSON ZIP entry, or returns {@code null} if the entry does not exist.
     */
    public static <T> T readJsonEntry(ZipFile zip,
                                       String entryPath,
                                       Class<T> type,
                                       ObjectMapper mapper) throws IOException {
        ZipArchiveEntry entry = zip.getEntry(entryPath);
        // A missing entry gives null rather than an exception; callers decide whether it is
        // required.
        if (entry == null) return null;
        try (InputStream is = boundedStream(zip, entry)) {
            return mapper.readValue(is, type);
        }
    }

    public static <T> @Nullable T readJsonEntry(@NonNull ZipFile zip,
                                                 String entryPath,
                                                 TypeReference<T> typeRef,
                                                 ObjectMapper mapper) throws IOException {
        ZipArchiveEntry entry = zip.getEntry(entryPath);
        if (entry == null) return null;
        try (InputStream is = boundedStream(zip, entry)) {
            return mapper.readValue(is, typeRef);
        }
    }

    // -------------------------------------------------------------------------
    // Binary entry I/O
    // -------------------------------------------------------------------------

    public static byte[] readEntryBytes(ZipFile zip, String entryPath) throws IOException {
        ZipArchiveEntry entry = zip.getEntry(entryPath);
        // Returns null for a missing entry, the same as the JSON readers.
        if (entry == null) return null;
        try (InputStream is = boundedStream(zip, entry)) {
            return is.readAllBytes();
        }
    }

    public static void writeRawEntry(ZipArchiveOutputStream zos,
                                      String entryPath,
                                      byte[] data) throws IOException {
        ZipArchiveEntry entry = new ZipArchiveEntry(entryPath);
        // The entry must be opened before writing and closed before the next putArchiveEntry.
        zos.putArchiveEntry(entry);
        zos.write(data);
        zos.closeArchiveEntry();
    }

    /**
     * Path-safety utility: replaces every character other than ASCII letters, digits,
     * underscore and hyphen with an underscore.
     */
    public static String sanitize(String s) {
        // Different inputs can map to the same result, for example "a.b" and "a b" both become
        // "a_b".
        return s.replaceAll("[^A-Za-z0-9_\\-]", "_");
    }

    /** Wraps a ZIP entry input stream with a byte-count limit to guard against zip bombs. */
    private static InputStream boundedStream(ZipFile zip, ZipArchiveEntry entry) throws IOException {
        // The declared size can be -1 (unknown) or simply wrong, so this check alone is not
        // enough; the bounded stream below also caps the bytes actually read.
        long size = entry.getSize();
        if (size > MAX_ENTRY_SIZE) {
            throw new IOException("ZIP entry '" + entry.getName() + "' exceeds maximum size: " +
                    size + " > " + MAX_ENTRY_SIZE);
        }
        // Reads stop at MAX_ENTRY_SIZE bytes whatever the header claims, so an oversized entry
        // reaches the parser truncated and the JSON fails to parse.
        return BoundedInputStream.builder().setInputStream(zip.getInputStream(entry)).setMaxCount(MAX_ENTRY_SIZE).get();
    }

}
