/*
 * Bundles the settings for one targeted IROA search: the result source, the library file and
 * database library id, the compound library ids, the bin export category, the orphan inclusion
 * flags and a QC score cutoff. The constructor sets every value once, and the class offers only
 * getters afterwards.
 */
package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.enums.IROABinExportCategory;
import com.solleren.clusterfinder.gui.cf.binner.dialogs.SearchResultSource;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;

public class IROATargetedSearchDefinition implements Serializable {
    private static final long serialVersionUID = 5120288025183597441L;

    private SearchResultSource targetSource;
    private File iroaLibraryFile;
    private IROABinExportCategory iroaBinExportCategory;
    private boolean includeOrphans;
    private boolean includeApprovedOrphansOnly;

    private double qcScoreCutoff;

    private String dbLibraryId;
    private Collection<String> compoundLibraryIds;

    /**
     * Leaves every field at its default: null references, false flags and a cutoff of 0.
     */
    protected IROATargetedSearchDefinition() {
    }

    /**
     * The argument order differs from the field order: dbLibraryId and compoundLibraryIds come
     * right after the library file and before the export category and flags, so positional callers
     * must follow this order.
     */
    public IROATargetedSearchDefinition(SearchResultSource targetSource, File iroaLibraryFile,
                                        String dbLibraryId, Collection<String> compoundLibraryIds,
                                        IROABinExportCategory iroaBinExportCategory, boolean includeOrphans,
                                        boolean includeApprovedOrphansOnly, double qcScoreCutoff) {
        this.targetSource = targetSource;
        this.iroaLibraryFile = iroaLibraryFile;
        this.iroaBinExportCategory = iroaBinExportCategory;
        this.includeOrphans = includeOrphans;
        this.includeApprovedOrphansOnly = includeApprovedOrphansOnly;
        this.qcScoreCutoff = qcScoreCutoff;

        this.dbLibraryId = dbLibraryId;
        // The collection is kept as given, so any later change the caller makes to it shows
        // through getCompoundLibraryIds.
        this.compoundLibraryIds = compoundLibraryIds;
    }

    public SearchResultSource getTargetSource() {
        return targetSource;
    }

    public File getIroaLibraryFile() {
        return iroaLibraryFile;
    }

    public IROABinExportCategory getIroaBinExportCategory() {
        return iroaBinExportCategory;
    }

    public boolean isIncludeOrphans() {
        return includeOrphans;
    }

    public boolean isIncludeApprovedOrphansOnly() {
        return includeApprovedOrphansOnly;
    }

    public double getQcScoreCutoff() {
        return qcScoreCutoff;
    }

    public String getDbLibraryId() {
        return dbLibraryId;
    }

    public Collection<String> getCompoundLibraryIds() {
        return compoundLibraryIds;
    }
}
