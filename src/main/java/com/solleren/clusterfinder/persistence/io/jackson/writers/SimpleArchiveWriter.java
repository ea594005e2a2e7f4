/*
 * Writes a single payload object as a two-entry zip: a manifest naming the payload type, then the
 * payload as JSON under a caller-chosen entry name, with progress reported after each entry. Each
 * instance is fixed to one payload type, entry name and progress label, all required to be
 * non-null at construction.
 */
package com.solleren.clusterfinder.persistence.io.jackson.writers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solleren.clusterfinder.persistence.io.ManifestInfo;
import com.solleren.clusterfinder.persistence.io.ProgressReporter;
import com.solleren.clusterfinder.persistence.io.jackson.ZipEntryHelper;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public final class SimpleArchiveWriter<T> {

    /**
     * Manifest plus payload; the final report passes this as both done and total, so progress ends
     * at 2 of 2.
     */
    private static final int TOTAL_ENTRIES = 2;

    private static final String ENTRY_MANIFEST = "manifest.json";

    private final ObjectMapper mapper;
    private final Class<T> payloadType;
    private final String entryName;
    private final String progressLabel;

    public SimpleArchiveWriter(ObjectMapper mapper,
                               Class<T> payloadType,
                               String entryName,
                               String progressLabel) {
        this.mapper = Objects.requireNonNull(mapper, "mapper");
        this.payloadType = Objects.requireNonNull(payloadType, "payloadType");
        this.entryName = Objects.requireNonNull(entryName, "entryName");
        this.progressLabel = Objects.requireNonNull(progressLabel, "progressLabel");
    }

    public void write(T payload, ZipArchiveOutputStream zipOut, ProgressReporter reporter)
            throws IOException {
        Objects.requireNonNull(payload, "payload");
        Objects.requireNonNull(zipOut, "archive");

        ZipEntryHelper.writeJsonEntry(zipOut, ENTRY_MANIFEST,
                ManifestInfo.current(payloadType.getSimpleName()), mapper);
        ProgressReporter.report(reporter, 1, TOTAL_ENTRIES, "manifest");

        ZipEntryHelper.writeJsonEntry(zipOut, entryName, payload, mapper);
        ProgressReporter.report(reporter, TOTAL_ENTRIES, TOTAL_ENTRIES, progressLabel);
    }
}
