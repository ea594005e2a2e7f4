package com.solleren.clusterfinder.persistence.io.jackson;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

/**
 * Typed Jackson mapping for a named-snapshot manifest.
 *
 * <p>Each snapshot manifest records a required timestamp, which result blobs were
 * referenced, optional user notes, and an optional snapshot of the key analysis
 * parameters.</p>
 *
 * <p>Instances are immutable; the constructor copies the result list.</p>
 */
public record SnapshotManifest(
        Instant timestamp,
        List<SnapshotResultRef> results,
        String notes,
        SnapshotParameters parameters
) {

    @JsonCreator
    public SnapshotManifest(
            @JsonProperty("timestamp") Instant timestamp,
            @JsonProperty("results") List<SnapshotResultRef> results,
            @JsonProperty("notes") String notes,
            @JsonProperty("parameters") SnapshotParameters parameters) {
        // A manifest without a timestamp is rejected at read time as well as in code.
        this.timestamp = Objects.requireNonNull(timestamp, "timestamp");
        // A missing results array becomes an empty list, so readers never see null results;
        // List.copyOf also fails on null elements.
        this.results = results != null ? List.copyOf(results) : List.of();
        // Notes and parameters may stay null; nothing else is checked.
        this.notes = notes;
        this.parameters = parameters;
    }

    /**
     * Convenience factory for creating a snapshot manifest without parameters.
     *
     * @param timestamp the snapshot creation time
     * @param results   the result references
     * @param notes     optional user-provided notes
     * @return a new snapshot manifest
     */
    public static SnapshotManifest of(Instant timestamp, List<SnapshotResultRef> results,
                                       String notes) {
        return new SnapshotManifest(timestamp, results, notes, null);
    }

}
