package com.solleren.clusterfinder.data.project;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROALibrary;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Batch processing project: one assay, one IROA library and a list of raw data files, each mapped
 * to the results file written for it (null until the file is processed). The project lives in
 * &lt;parent&gt;/&lt;name&gt;/ with the project file &lt;name&gt;.cfbatch and the Results, Logs
 * and Libraries subdirectories.
 */
public class CFBatchProject implements Serializable {

    private static final long serialVersionUID = -1826411317032906675L;

    private static final Logger LOGGER = LoggerFactory.getLogger(CFBatchProject.class);

    private String projectId;
    private String projectName;
    private String projectDescription;
    private Date dateCreated;

    @JsonIgnore
    private File projectFile;

    private AssayMethod assay;
    private IROALibrary library;
    private AssayPreferences preferences;
    /**
     * Sorted by DataFile's ordering, so two files that compare equal count as one. A null value
     * means no results file yet.
     */
    private Map<DataFile, File> inputOutputFilemap;

    /** Used by deserialization; the location is set from the project file that was opened. */
    protected CFBatchProject() {
        // projectFile is not serialized, so the directory getters throw until setProjectFile is
        // called.
        this.inputOutputFilemap = new TreeMap<>();
    }

    public CFBatchProject(String projectName, String projectDescription, File parentDirectory) {
        this.projectId = DataPrefix.PROJECT.getName() + UUID.randomUUID();
        this.projectName = projectName;
        this.projectDescription = projectDescription;
        this.dateCreated = new Date();
        this.preferences = AssayPreferences.createWithDefaults();
        this.inputOutputFilemap = new TreeMap<>();

        // Example: parent P and name N give the project file P/N/N.<extension>; the name is used
        // as given for both.
        File projectDirectory = Paths.get(parentDirectory.getAbsolutePath(), projectName).toFile();
        this.projectFile = new File(projectDirectory,
                projectName + "." + ClusterFinderConfiguration.getBatchProjectFileExtension());
        // The project file must be set first, because the three subdirectory getters derive from
        // its parent.
        for (File dir : new File[]{projectDirectory, getResultsDirectory(), getLogsDirectory(), getLibraryDirectory()}) {
            // Existing directories are not reported. A failed mkdirs is only logged, and
            // construction still completes.
            if (!dir.exists() && !dir.mkdirs()) {
                LOGGER.error("Failed to create batch project directory {}", dir.getAbsolutePath());
            }
        }
    }

    /**
     * Adds the raw data files with no results yet; files already in the project are kept as they
     * are.
     */
    public void addRawData(Collection<File> rawDataFiles) {
        for (File file : rawDataFiles) {
            // Each file gets the assay set at this moment, which is null before setAssay.
            DataFile dataFile = new DataFile(file.getName(), assay);
            dataFile.setLocalPath(file.getAbsolutePath());
            // An existing entry keeps its results file, and the second of two equal DataFiles is
            // not added.
            inputOutputFilemap.putIfAbsent(dataFile, null);
        }
    }

    public String getProjectName() {
        return projectName;
    }

    public File getProjectFile() {
        return projectFile;
    }

    public void setProjectFile(File projectFile) {
        this.projectFile = projectFile;
    }

    public File getResultsDirectory() {
        return new File(projectFile.getParentFile(), ClusterFinderConfiguration.PROJECT_RESULTS_EXPORT_DIRECTORY);
    }

    public File getLogsDirectory() {
        return new File(projectFile.getParentFile(), ClusterFinderConfiguration.BATCH_PROJECT_LOGS_DIRECTORY);
    }

    public File getLibraryDirectory() {
        return new File(projectFile.getParentFile(), ClusterFinderConfiguration.PROJECT_LIBRARY_EXPORT_DIRECTORY);
    }

    public AssayMethod getAssay() {
        return assay;
    }

    public void setAssay(AssayMethod assay) {
        this.assay = assay;
    }

    public IROALibrary getLibrary() {
        return library;
    }

    public void setLibrary(IROALibrary library) {
        this.library = library;
    }

    public AssayPreferences getPreferences() {
        // Projects read without preferences get fresh defaults on first access.
        if (preferences == null) {
            preferences = AssayPreferences.createWithDefaults();
        }
        return preferences;
    }

    public Map<DataFile, File> getInputOutputFilemap() {
        return inputOutputFilemap;
    }
}
