/*
 * Loads one saved result snapshot for an assay: it reads the blob named by the reference's digest
 * from the snapshots directory, then deserializes it by result type into an object that getResult
 * exposes. Reading fills progress 0–25 and deserializing fills 25–100. A cancel between the two
 * steps returns with no result and the state unchanged, and an IOException from either step ends
 * in ERROR.
 */
package com.solleren.clusterfinder.projectload;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.enums.ResultType;
import com.solleren.clusterfinder.persistence.io.jackson.JsonSnapshotStore;
import com.solleren.clusterfinder.persistence.io.jackson.SnapshotResultRef;
import com.solleren.clusterfinder.persistence.io.jackson.readers.ClusterFinderProjectReader;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads one {@link SnapshotResultRef} for one assay, deserializing it
 * from its JSON blob.
 */
public class SnapshotLoadTask extends BaseTask
{
    private static final Logger LOG = LoggerFactory.getLogger(SnapshotLoadTask.class);

    /**
     * Supplies the blob digest, result type, search type and assay name that drive both the status
     * text and the read.
     */
    private final SnapshotResultRef snapshotRef;

    private final AssayMethod assay;

    private final JsonSnapshotStore store;

    private final Path snapshotsDir;

    private final ClusterFinderProjectReader reader;

    /**
     * Typed as Object because its class depends on the reference's result type; it is null until
     * run succeeds.
     */
    private Object result;

    /**
     * @param snapshotRef    the snapshot to load
     * @param assay          the assay the result belongs to
     * @param store          the snapshot store used to read the blob
     * @param snapshotsDir   the directory containing snapshot blobs
     * @param reader         the JSON reader used to deserialize the blob
     */
    public SnapshotLoadTask(SnapshotResultRef snapshotRef, AssayMethod assay,
                            JsonSnapshotStore store, Path snapshotsDir,
                            ClusterFinderProjectReader reader)
    {
        this.snapshotRef = Objects.requireNonNull(snapshotRef, "ref");
        this.assay = Objects.requireNonNull(assay, "assay");
        this.store = Objects.requireNonNull(store, "snapshotStore");
        this.snapshotsDir = Objects.requireNonNull(snapshotsDir, "snapshotsDir");
        this.reader = Objects.requireNonNull(reader, "reader");
        // For example, a CORRELATION_ANALYSIS reference gives "Loading <search type name>
        // correlations for <assay name>".
        this.statusText = "Loading " + describe(snapshotRef.resultType(),
                snapshotRef.searchType().getName()) + " for " + snapshotRef.assayName();
    }

    @Override
    public void run()
    {
        this.setState(TaskState.PROCESSING);
        try {
            String resultName = snapshotRef.searchType().getName();
            String assayName = snapshotRef.assayName();

            // read blob (0-25%)
            maxProgress = 100;
            statusText = "Reading " + resultName + " for " + assayName;
            // The blob is found by digest rather than file name, so the read depends only on
            // snapshotsDir and the reference's digest.
            byte[] blob = store.readBlob(snapshotsDir, snapshotRef.blobDigest(),
                    (done, total) -> progress = scaleProgress(done, total, 0, 25));
            // Checked only between reading and deserializing, so a cancel skips the costlier parse
            // but cannot stop a step already running.
            if (isCanceled())
                return;

            // deserialize JSON blob (25-100%)
            statusText = "Deserializing " + resultName + " for " + assayName;
            // The result type picks how the bytes are turned into an object, which callers must
            // cast to match.
            result = reader.deserializeBlob(snapshotRef.resultType(), blob,
                    (done, total) -> progress = scaleProgress(done, total, 25, 100));
            progress = 100;

            this.setState(TaskState.FINISHED);
        } catch (IOException e) {
            LOG.error("Failed to load snapshot blob: {} for {}",
                    snapshotRef.searchType(), snapshotRef.assayName(), e);
            errorMessage = "Failed to load " + snapshotRef.searchType().getName() + ": " + e.getMessage();
            exception = e;
            this.setState(TaskState.ERROR);
        }
    }

    /**
     * Builds only the wording of the initial status text; both library analysis types share one
     * label, and any type not listed falls back to "results".
     */
    private static String describe(ResultType type, String searchTypeName)
    {
        switch (type) {
            case IROA_ANALYSIS:       return searchTypeName + " results";
            case CORRELATION_ANALYSIS: return searchTypeName + " correlations";
            case MLS_LIBRARY_ANALYSIS:
            case MLS_SAMPLES_ANALYSIS:  return "library results";
            default:                   return "results";
        }
    }

    /**
     * @return the deserialized result object after successful completion
     */
    public Object getResult()
    {
        return result;
    }

    public SnapshotResultRef getSnapshotRef()
    {
        return snapshotRef;
    }

    public AssayMethod getAssay()
    {
        return assay;
    }

    @Override
    public Task copy()
    {
        return new SnapshotLoadTask(snapshotRef, assay, store, snapshotsDir, reader);
    }
}
