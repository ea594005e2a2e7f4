package com.solleren.clusterfinder.persistence.io.jackson;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.solleren.clusterfinder.data.enums.ResultType;
import com.solleren.clusterfinder.data.enums.SearchType;

import java.util.Objects;

/**
 * Reference to a single result blob included in a {@link SnapshotManifest}.
 *
 * <p>Identifies which analysis result (by assay name, search type, and result type)
 * is pinned by this snapshot, along with the digest of its blob.
 * Instances are immutable records suitable for Jackson serialization.</p>
 */
public record SnapshotResultRef(
        String assayName,
        SearchType searchType,
        ResultType resultType,
        String blobDigest
) {

    @JsonCreator
    public SnapshotResultRef(
            @JsonProperty("assayName") String assayName,
            @JsonProperty("searchType") SearchType searchType,
            @JsonProperty("resultType") ResultType resultType,
            @JsonProperty("blobDigest") String blobDigest) {
        // Every field is required, so a reference lacking any of them fails deserialization rather
        // than being read with gaps.
        this.assayName = Objects.requireNonNull(assayName, "assayName");
        this.searchType = Objects.requireNonNull(searchType, "searchType");
        this.resultType = Objects.requireNonNull(resultType, "resultType");
        this.blobDigest = Objects.requireNonNull(blobDigest, "blobDigest");
    }

}
