/*
 * Copies chosen raw data files into the project directory one by one, links each copy to its
 * ExperimentalSample, and reads only the file's structure into an LCMSData object. Progress counts
 * files. The first copy or parse failure stops the loop in ERROR; files copied before that stay on
 * disk and in copiedSamples. Listeners such as the parent panel read getCopiedSamples and
 * getDataStructures once the task ends.
 */
package com.solleren.clusterfinder.projectload;

import com.google.common.io.Files;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.gui.rawfiles.ExperimentPanel;
import com.solleren.clusterfinder.main.DataSourceFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import umich.ms.datatypes.LCMSData;
import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.fileio.exceptions.FileParsingException;
import umich.ms.fileio.filetypes.xmlbased.AbstractXMLBasedDataSource;

/**
 * Copies raw data files to the project folder
 */
public class RawDataCopyTask extends BaseTask {
    private static final Logger LOG = LoggerFactory.getLogger(RawDataCopyTask.class);

    /**
     * Keys are the original files; each value goes with its copy into copiedSamples.
     */
    private Map<File, ExperimentalSample> sourceFiles;
    /**
     * A TreeMap, so the copied files come out sorted by path rather than in source order.
     */
    private Map<File, ExperimentalSample> copiedSamples;
    private File projectDirectory;
    /**
     * Holds an entry only for copies that the data source factory recognized.
     */
    private Map<File, LCMSData> dataStructures;

    /**
     * @param sourceFiles prospective raw data files with corresponding ExperimentalSample objects stored as values
     * @param projectDirectory location of the newly created project folder
     */
    public RawDataCopyTask(Map<File, ExperimentalSample> sourceFiles, File projectDirectory) {
        this.sourceFiles = sourceFiles;
        this.projectDirectory = projectDirectory;
        this.copiedSamples = new TreeMap<>();
        this.dataStructures = new HashMap<>();

        this.statusText = "Copying files to project directory";
    }

    @Override
    public void run() {
        setState(TaskState.PROCESSING);
        // One progress step per source file, so progress equals the number of files fully copied
        // and loaded.
        this.maxProgress = sourceFiles.size();
        this.progress = 0;

        // copy selected files to new location
        for(Map.Entry<File, ExperimentalSample> set : sourceFiles.entrySet()) {
            this.statusText = "Copying "+set.getKey().getName() + " to project directory";
            // The destination keeps only the source's file name, so two sources with the same name
            // share one destination, and the later copy replaces both the file and its map entry.
            File proposedLocation = new File(projectDirectory + File.separator + set.getKey().getName());
            try {
                // Guava's Files.copy overwrites a destination that already exists.
                Files.copy(set.getKey(), proposedLocation);

                // The sample is recorded before parsing, so a copy that then fails to parse is
                // still listed in copiedSamples.
                copiedSamples.put(proposedLocation, set.getValue());

                // initialize the data structure
                this.statusText = "Loading data structure for "+set.getKey().getName();
                loadDataStructure(proposedLocation);
            } catch (IOException | FileParsingException ex) {
                LOG.error("Raw data copy failed for {}", set.getKey().getName(), ex);
                errorMessage = "Raw data copy failed for " + set.getKey().getName() + ": " + ex.getMessage();
                exception = ex;
                this.setState(TaskState.ERROR);
                return;
            }
            this.progress++;
        }

        setState(TaskState.FINISHED);
    }

    private void loadDataStructure(File f) throws FileParsingException {
        // loads only the structure of the copied file, not its spectra
        AbstractXMLBasedDataSource source = DataSourceFactory.createDataSource(Paths.get(f.getAbsolutePath()));
        // When the factory gives no data source, the file stays copied and linked but gets no data
        // structure, and this is not an error.
        if (source == null)
            return;
        LCMSData data = new LCMSData(source);
        data.load(LCMSDataSubset.STRUCTURE_ONLY);
        dataStructures.put(f, data);
    }

    @Override
    public Task copy() {
        // The copy starts with empty result maps and shares the same source map.
        return new RawDataCopyTask(sourceFiles, projectDirectory);
    }

    /**
     * The panel is told when the copy ends, so it can attach the copied files to their samples.
     */
    public void setParentPanel(ExperimentPanel parentPanel) {
        addTaskListener(parentPanel);
    }

    public Map<File, ExperimentalSample> getCopiedSamples() {
        return copiedSamples;
    }

    public Map<File, LCMSData> getDataStructures() {
        return dataStructures;
    }
}
