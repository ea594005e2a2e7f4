/*
 * Tells where a spectrum came from: an instrument, a compound database entry or a mass spectra
 * library entry. Each constructor sets the source to match the fields it fills. A link address and
 * label come from the database fields, and equality covers all five fields.
 */
package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.enums.CompoundDatabase;
import com.solleren.clusterfinder.data.enums.MassSpectraLibrary;
import com.solleren.clusterfinder.data.enums.SpectrumSource;

import java.io.Serializable;

public class SpectrumIdentity implements Serializable {

    private static final long serialVersionUID = 2327228591644799280L;
    private SpectrumSource spectrumSource;
    private MassSpectraLibrary library;
    private String libraryId;
    private CompoundDatabase database;
    private String databaseId;

    /**
     * No source given, so INSTRUMENT is used and the library and database fields stay null.
     */
    public SpectrumIdentity() {
        spectrumSource = SpectrumSource.INSTRUMENT;
    }

    /**
     * The source is taken as given and may even be null. Library and database fields stay null, so
     * no link is produced.
     */
    public SpectrumIdentity(SpectrumSource spectrumSource) {
        this.spectrumSource = spectrumSource;
    }

    /**
     * Setting a database entry always makes the source DATABASE.
     */
    public SpectrumIdentity(CompoundDatabase database, String databaseId) {
        this.database = database;
        this.databaseId = databaseId;
        this.spectrumSource = SpectrumSource.DATABASE;
    }

    /**
     * Setting a library entry always makes the source LIBRARY, and the database fields stay null.
     */
    public SpectrumIdentity(MassSpectraLibrary library, String libraryId) {
        this.library = library;
        this.libraryId = libraryId;
        this.spectrumSource = SpectrumSource.LIBRARY;
    }

    public SpectrumSource getSpectrumSource() {
        return spectrumSource;
    }

    public MassSpectraLibrary getLibrary() {
        return library;
    }

    public String getLibraryId() {
        return libraryId;
    }

    public CompoundDatabase getDatabase() {
        return database;
    }

    public String getDatabaseId() {
        return databaseId;
    }

    /**
     * A link needs both database and id. For example, an identity built from a library gets "".
     * Otherwise the link is the database's prefix, then the id, then its suffix.
     */
    public String getLinkAddress() {
        if (database != null && databaseId != null) {
            return database.getDbLinkPrefix() + databaseId + database.getDbLinkSuffix();
        } else {
            return "";
        }
    }

    /**
     * The label is the bare database id, under the same rule that both database and id must be
     * present.
     */
    public String getLinkLabel() {
        if (database != null && databaseId != null) {
            return databaseId;
        } else {
            return "";
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // isAssignableFrom also accepts subclasses of SpectrumIdentity.
        if (SpectrumIdentity.class.isAssignableFrom(obj.getClass())) {
            SpectrumIdentity target = (SpectrumIdentity) obj;
            // Each field is compared null-safely, in the same pattern used for all five, so two
            // nulls count as a match. The first field that differs returns false.
            if (spectrumSource == null) {
                if (target.getSpectrumSource() != null) {
                    return false;
                }
            } else {
                if (!spectrumSource.equals(target.getSpectrumSource())) {
                    return false;
                }
            }

            if (library == null) {
                if (target.getLibrary() != null) {
                    return false;
                }
            } else {
                if (!library.equals(target.getLibrary())) {
                    return false;
                }
            }

            if (libraryId == null) {
                if (target.getLibraryId() != null) {
                    return false;
                }
            } else {
                if (!libraryId.equals(target.getLibraryId())) {
                    return false;
                }
            }

            if (database == null) {
                if (target.getDatabase() != null) {
                    return false;
                }
            } else {
                if (!database.equals(target.getDatabase())) {
                    return false;
                }
            }

            if (databaseId == null) {
                if (target.getDatabaseId() != null) {
                    return false;
                }
            } else {
                if (!databaseId.equals(target.getDatabaseId())) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Works out to 159 (53 * 3) plus the sum of the five field hashes, with 0 for each null
        // field. The source and database are hashed by name(), whose String hash is the same on
        // every run.
        hash = 53 * hash + (this.spectrumSource != null ? this.spectrumSource.name().hashCode() : 0)
                + (this.library != null ? this.library.getName().hashCode() : 0)
                + (this.libraryId != null ? this.libraryId.hashCode() : 0)
                + (this.database != null ? this.database.name().hashCode() : 0)
                + (this.databaseId != null ? this.databaseId.hashCode() : 0);
        return hash;
    }

}
