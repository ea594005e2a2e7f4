/*
 * Immutable value holding a name, a count, a byte total and notes, which Jackson builds from a
 * JSON object through its annotated constructor.
 */
package com.solleren.clusterfinder.persistence.io.jackson;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public record VersionFolderSummary(String folderName, int resultCount,
                                   long totalSizeBytes, String notes) {
    /**
     * Canonical constructor that also serves as the JSON creator; each parameter reads the
     * property named in its annotation.
     */
    @JsonCreator
    public VersionFolderSummary(@JsonProperty("folderName") String folderName,
                                 @JsonProperty("resultCount") int resultCount,
                                 @JsonProperty("totalSizeBytes") long totalSizeBytes,
                                 @JsonProperty("notes") String notes) {
        this.folderName = folderName;
        this.resultCount = resultCount;
        this.totalSizeBytes = totalSizeBytes;
        this.notes = notes;
    }
}
