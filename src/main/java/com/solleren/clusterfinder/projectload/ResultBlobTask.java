/*
 * Serializes one result object to bytes with the Jackson mapper, stores them through the snapshot
 * store under the snapshots directory, and records a SnapshotResultRef that links the assay name,
 * search type and result type to the returned blob key. Progress is reported as a percentage at
 * fixed steps: 0, 33, 66 and 100.
 */
package com.solleren.clusterfinder.projectload;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.enums.ResultType;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.persistence.io.jackson.JsonSnapshotStore;
import com.solleren.clusterfinder.persistence.io.jackson.SnapshotResultRef;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-snapshot task that serializes one result object (typically a collection) to a
 * blob file and exposes the resulting {@link SnapshotResultRef}.
 */
public final class ResultBlobTask extends BaseTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResultBlobTask.class);

    private final Object resultData;
    private final String assayName;
    private final SearchType searchType;
    private final ResultType resultType;
    private final ObjectMapper mapper;
    private final JsonSnapshotStore snapshotStore;
    private final Path snapshotsDir;
    private SnapshotResultRef resultRef;

    public ResultBlobTask(Object resultData, String assayName,
                          SearchType searchType, ResultType resultType,
                          ObjectMapper mapper,
                          JsonSnapshotStore snapshotStore, Path snapshotsDir) {
        this.resultData = Objects.requireNonNull(resultData, "resultData");
        this.assayName = Objects.requireNonNull(assayName, "assayName");
        this.searchType = Objects.requireNonNull(searchType, "searchType");
        this.resultType = Objects.requireNonNull(resultType, "resultType");
        this.mapper = Objects.requireNonNull(mapper, "mapper");
        this.snapshotStore = Objects.requireNonNull(snapshotStore, "snapshotStore");
        this.snapshotsDir = Objects.requireNonNull(snapshotsDir, "snapshotsDir");
        // Fixed at 100 so processedItems reads directly as a percentage.
        this.totalItems = 100; // progress reported in percent
        // When the result is a collection, the description includes its size.
        if (resultData instanceof Collection<?> c) {
            this.description = "Writing " + searchType.getName() + " (" + c.size() + " items) for " + assayName;
        } else {
            this.description = "Writing " + searchType.getName() + " for " + assayName;
        }
    }

    @Override
    public void run() {
        setStatus(TaskState.PROCESSING);
        try {
            this.processedItems = 0;
            byte[] bytes = mapper.writeValueAsBytes(resultData);
            this.processedItems = 33;
            // Cancellation after serialization returns before any blob is written. The status is
            // left as it was and resultRef stays null.
            if (isCanceled()) return;

            // The key returned by the store becomes the blob reference recorded in the manifest
            // entry.
            String blobKey = snapshotStore.writeBlobIfAbsent(snapshotsDir, bytes);
            this.processedItems = 66;

            this.resultRef = new SnapshotResultRef(assayName, searchType, resultType, blobKey);
        } catch (IOException e) {
            LOGGER.error("Blob write failed for {} / {}", assayName, searchType.getName(), e);
            this.errorMessage = "Blob write failed: " + e.getMessage();
            this.exception = e;
            setStatus(TaskState.ERROR);
            return;
        }
        this.processedItems = 100;
        setStatus(TaskState.FINISHED);
    }

    /**
     * Returns null until the task finishes successfully, and stays null after an error or
     * cancellation.
     */
    public SnapshotResultRef getResultRef() {
        return resultRef;
    }

    @Override
    public Task copy() {
        return new ResultBlobTask(resultData, assayName, searchType, resultType,
                mapper, snapshotStore, snapshotsDir);
    }
}
