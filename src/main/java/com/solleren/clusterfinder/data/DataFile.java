package com.solleren.clusterfinder.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.utils.FilePaths;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;

/**
 * A raw LC-MS data file (one injection) of a project, or an injection read from the database.
 * Files are identified by their file name: equals, hashCode and compareTo use it, and toString
 * returns it, which is also the text a data file map key is written as and read back from.
 */
public class DataFile implements Serializable, Comparable<DataFile> {

    private static final long serialVersionUID = -4326614577953410632L;

    private String uniqueId;
    private String fileName;
    /**
     * Path of the raw file relative to the project directory, always with forward slashes.
     */
    private String localPath;
    private AssayMethod assayMethod;
    private String injectionId;
    private Date injectionTime;
    private double injectionVolume;
    private boolean enabled;
    /**
     * RGB value of the colour the file is drawn in, null until one is assigned.
     */
    private Integer color;

    /**
     * Set again from the experiment design after loading (see
     * ClusterFinderProject.rehydrateParentSampleReferences), so it is not written.
     */
    @JsonIgnore
    private transient ExperimentalSample parentSample;

    /**
     * Chromatograms and spectra the user extracted from this file during a session.
     */
    @JsonIgnore
    private transient Collection<ExtractedChromatogram> chromatograms;
    @JsonIgnore
    private transient Collection<AverageMassSpectrum> userSpectra;

    protected DataFile() {
    }

    public DataFile(String fileName, AssayMethod assayMethod) {
        // A random UUID after the data file prefix, so every file gets its own id even when names
        // match; equality ignores it.
        this.uniqueId = DataPrefix.DATA_FILE.getName() + UUID.randomUUID().toString();
        this.fileName = fileName;
        this.assayMethod = assayMethod;
        this.enabled = true;
    }

    /**
     * An injection as stored in the INJECTION table.
     */
    public DataFile(String fileName, String injectionId, Date injectionTime, double injectionVolume, AssayMethod assayMethod) {
        // Takes a fresh unique id and the enabled state from the short constructor before the
        // injection fields are set.
        this(fileName, assayMethod);
        this.injectionId = injectionId;
        this.injectionTime = injectionTime;
        this.injectionVolume = injectionVolume;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getFileName() {
        return fileName;
    }

    public AssayMethod getAssayMethod() {
        return assayMethod;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        // Normalised on every write, so the stored path uses forward slashes whatever separator
        // the caller passed.
        this.localPath = FilePaths.toForwardSlashes(localPath);
    }

    public ExperimentalSample getParentSample() {
        return parentSample;
    }

    public void setParentSample(ExperimentalSample parentSample) {
        this.parentSample = parentSample;
    }

    public String getInjectionId() {
        return injectionId;
    }

    public void setInjectionId(String injectionId) {
        this.injectionId = injectionId;
    }

    public Date getInjectionTime() {
        return injectionTime;
    }

    public void setInjectionTime(Date injectionTime) {
        this.injectionTime = injectionTime;
    }

    public double getInjectionVolume() {
        return injectionVolume;
    }

    public void setInjectionVolume(double injectionVolume) {
        this.injectionVolume = injectionVolume;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Integer getColor() {
        return color;
    }

    /**
     * Takes a primitive, so this setter can assign a colour but never clear it back to null.
     */
    public void setColor(int color) {
        this.color = color;
    }

    public Collection<ExtractedChromatogram> getChromatograms() {
        // Neither constructor creates the list and the field is transient, so it is created on
        // first access; callers add to the returned live collection.
        if (chromatograms == null) {
            chromatograms = new ArrayList<>();
        }
        return chromatograms;
    }

    public Collection<AverageMassSpectrum> getUserSpectra() {
        if (userSpectra == null) {
            userSpectra = new ArrayList<>();
        }
        return userSpectra;
    }

    @Override
    public int compareTo(DataFile o) {
        // Same key as equals and hashCode; a null file name throws.
        return fileName.compareTo(o.getFileName());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DataFile)) {
            return false;
        }
        // Matching compareTo and hashCode on the file name keeps sorted and hashed collections in
        // agreement on which files are duplicates.
        return fileName.equals(((DataFile) obj).getFileName());
    }

    @Override
    public int hashCode() {
        return fileName.hashCode();
    }

    @Override
    public String toString() {
        return fileName;
    }
}
