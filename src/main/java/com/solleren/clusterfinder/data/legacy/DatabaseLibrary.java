/*
 * Holds a library's id, name, description, polarity and export flag. The id is a random UUID made
 * at construction, the description starts out equal to the name, and natural ordering is by name.
 */
package com.solleren.clusterfinder.data.legacy;

import com.solleren.clusterfinder.data.enums.Polarity;

import java.util.UUID;

public class DatabaseLibrary implements Comparable<DatabaseLibrary> {
    
    private String libraryId;
    private String libraryName;
    private String libraryDescription;
    private Polarity polarity;
    /**
     * False until setDoExport is called, since no constructor sets it.
     */
    private boolean doExport;

    public DatabaseLibrary(String libraryName, Polarity polarity) {
        this.libraryName = libraryName;
        this.polarity = polarity;
        this.libraryId = UUID.randomUUID().toString();
        // The description mirrors the name at creation; a later setLibraryName leaves it as it
        // was.
        this.libraryDescription = libraryName;
    }

    public String getLibraryId() {
        return libraryId;
    }

    public String getLibraryName() {
        return libraryName;
    }

    public String getLibraryDescription() {
        return libraryDescription;
    }

    @Override
    public int compareTo(DatabaseLibrary o) {
        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
        return this.getLibraryName().compareTo(o.getLibraryName());
    }

    @Override
    public String toString() {
        return libraryName;
    }

    public void setLibraryName(String libraryName) {
        this.libraryName = libraryName;
    }

    public void setLibraryDescription(String libraryDescription) {
        this.libraryDescription = libraryDescription;
    }

    public Polarity getPolarity() {
        return polarity;
    }

    public void setPolarity(Polarity polarity) {
        this.polarity = polarity;
    }

    public boolean getDoExport() {
        return doExport;
    }

    public void setDoExport(boolean bool) {
        this.doExport = bool;
    }
}
