package com.solleren.clusterfinder.data;

import java.io.Serializable;

/**
 * A database reference: an accession id, a display name, and the prefix and suffix placed around a
 * link.
 */
public class ExternalDatabase implements Serializable {

    private static final long serialVersionUID = -1232846215151074019L;

    private String id;
    private String name;
    private String webLinkPrefix;
    private String webLinkSuffix;

    /**
     * No-argument constructor for deserialization; all fields stay null until the setters run.
     */
    protected ExternalDatabase() {

    }

    /**
     * <p>
     * This class represents a database id.</p>
     *
     * @param id - the database accession (including prefix)
     * @param name - the name of the database
     * @param webLinkPrefix - the http path prefix
     * @param webLinkSuffix - the http path suffix
     */
    public ExternalDatabase(String id, String name, String webLinkPrefix, String webLinkSuffix) {
        this.id = id;
        this.name = name;
        this.webLinkPrefix = webLinkPrefix;
        this.webLinkSuffix = webLinkSuffix;
    }

    /**
     * <p>
     * Returns the database id.</p>
     *
     * @return as described above.
     */
    public String getId() {
        return id;
    }

    /**
     * <p>
     * Returns the database name</p>
     *
     * @return as described above.
     */
    public String getName() {
        return name;
    }

    /**
     * <p>
     * Returns the web link prefix</p>
     *
     * @return as described above.
     */
    public String getWebLinkPrefix() {
        return webLinkPrefix;
    }

    /**
     * <p>
     * Returns the web link suffix</p>
     *
     * @return String
     */
    public String getWebLinkSuffix() {
        return webLinkSuffix;
    }

    /**
     * <p>
     * Sets the database accession id</p>
     *
     * @param id - the database accession (including prefix)
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * <p>
     * Sets the database name</p>
     *
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setWebLinkPrefix(String webLinkPrefix) {
        this.webLinkPrefix = webLinkPrefix;
    }

    public void setWebLinkSuffix(String webLinkSuffix) {
        this.webLinkSuffix = webLinkSuffix;
    }

    @Override
    public boolean equals(Object other) {

        // Equality rests on the id alone, so two entries with the same accession but different
        // names or link parts compare equal. Two null ids are also equal.
        if (other == this) {
            return true;
        }

        if (other == null) {
            return false;
        }

        if (!ExternalDatabase.class.isAssignableFrom(other.getClass())) {
            return false;
        }

        final ExternalDatabase compareWith = (ExternalDatabase) other;

        if ((this.id == null) ? (compareWith.getId() != null) : !this.id.equals(compareWith.getId())) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Hashes only the id, matching equals, so entries stay findable in hash sets after the
        // name or link parts change. Changing the id while the object is in a hash set loses it.
        hash = 53 * hash + (this.id != null ? this.id.hashCode() : 0);
        return hash;
    }

}
