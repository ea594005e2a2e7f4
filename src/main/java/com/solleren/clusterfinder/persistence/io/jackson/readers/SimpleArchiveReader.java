/*
 * Reads a ZIP that holds a manifest.json and one JSON payload entry, and returns that payload as
 * the configured type. The manifest is read and validated before the payload. Progress is reported
 * after each of the two reads, as step 1 and step 2 of 2. If either entry is missing, the reader
 * throws CorruptArchiveException rather than returning null.
 */
package com.solleren.clusterfinder.persistence.io.jackson.readers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solleren.clusterfinder.persistence.io.CorruptArchiveException;
import com.solleren.clusterfinder.persistence.io.ManifestInfo;
import com.solleren.clusterfinder.persistence.io.ProgressReporter;
import com.solleren.clusterfinder.persistence.io.jackson.ZipEntryHelper;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * Reusable one-shot archive reader for simple ZIP payloads (2 entries: manifest + payload).
 */
public final class SimpleArchiveReader<T> {

    private static final String ENTRY_MANIFEST = "manifest.json";
    /** Total progress steps: manifest (1) + payload (1). */
    private static final int TOTAL_ENTRIES = 2;

    private final ObjectMapper mapper;
    private final Class<T> payloadType;
    private final String entryName;
    private final String progressLabel;

    /**
     * Every argument must be non-null, and the fields never change after construction, so one
     * reader can serve many archives.
     */
    public SimpleArchiveReader(ObjectMapper mapper, Class<T> payloadType,
                               String entryName, String progressLabel) {
        this.mapper = Objects.requireNonNull(mapper, "mapper");
        this.payloadType = Objects.requireNonNull(payloadType, "payloadType");
        this.entryName = Objects.requireNonNull(entryName, "entryName");
        this.progressLabel = Objects.requireNonNull(progressLabel, "progressLabel");
    }

    /**
     * The caller opens and closes the ZipFile; this method only reads entries from it.
     */
    public T read(ZipFile zip, File archiveFile, ProgressReporter reporter) throws IOException {
        Objects.requireNonNull(zip, "zip");
        Objects.requireNonNull(archiveFile, "archiveFile");

        // Read and validate manifest
        ManifestInfo manifest = ZipEntryHelper.readJsonEntry(
                zip, ENTRY_MANIFEST, ManifestInfo.class, mapper);
        if (manifest == null) {
            throw new CorruptArchiveException(archiveFile, "Missing manifest.json");
        }
        // Validation runs before the payload is read, so an invalid manifest throws and the
        // payload entry is never touched.
        manifest.validate(archiveFile);
        ProgressReporter.reportProgress(reporter, 1, TOTAL_ENTRIES, "manifest");

        // Read payload
        T payload = ZipEntryHelper.readJsonEntry(
                zip, entryName, payloadType, mapper);
        // A null here comes from an absent entry or from one holding JSON null, and both cases are
        // reported as missing.
        if (payload == null) {
            throw new CorruptArchiveException(archiveFile, "Missing " + entryName);
        }
        ProgressReporter.reportProgress(reporter, 2, TOTAL_ENTRIES, progressLabel);

        return payload;
    }
}
