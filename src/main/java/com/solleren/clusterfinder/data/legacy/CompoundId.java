/*
 * Pairs an identifier string with its source database; getUrl appends the id to the source's base
 * URL, so sources with an empty base URL yield just the id.
 */
package com.solleren.clusterfinder.data.legacy;

public class CompoundId {

    private String id;
    private CompoundIdSource idSource;

    public CompoundId(String id, CompoundIdSource idSource) {
        this.id = id;
        this.idSource = idSource;
    }

    public String getId() {
        return this.id;
    }

    public CompoundIdSource getIdSource() {
        return this.idSource;
    }

    public String getUrl() {
        return this.idSource.getBaseUrl() + this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
