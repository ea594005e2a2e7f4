package com.solleren.clusterfinder.extraction.chromatogram;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;
import com.solleren.clusterfinder.data.enums.SupportedRawDataTypes;
import com.solleren.clusterfinder.gui.main.MainWindow;

import java.io.File;
import java.util.Collection;

/**
 * Submits one SingleFileConversionTask per input file to the shared task runner and listens to
 * each. It becomes FINISHED once as many children have finished as there are input files, or
 * ERROR / CANCELED as soon as a child ends that way.
 */
public class RawDataConversionTask extends BaseTask implements TaskListener {

    private File outputDir;
    private Collection<File> inputFiles;
    private String converterPath;
    private SupportedRawDataTypes dataType;

    public RawDataConversionTask(File outputDir, Collection<File> inputFiles, String converterPath, SupportedRawDataTypes dataType){
        this.outputDir = outputDir;
        this.inputFiles = inputFiles;
        this.converterPath = converterPath;
        this.dataType = dataType;
    }

    @Override
    public void run() {

        setState(TaskState.PROCESSING);
        message = "Converting selected raw data files ...";
        total = inputFiles.size();
        progress = 0;

        try {
            for(File inputFile : inputFiles){
                SingleFileConversionTask fileConversionTask = new SingleFileConversionTask(outputDir, inputFile, converterPath, dataType);
                fileConversionTask.addListener(this);
                // Run returns right after submitting; this task stays PROCESSING until the
                // children report back.
                MainWindow.getTaskRunner().submit(fileConversionTask);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
            setState(TaskState.ERROR);
        }
    }

    @Override
    public Task copy() {
        return new RawDataConversionTask(outputDir, inputFiles, converterPath, dataType);
    }

    @Override
    public void statusChanged(TaskStatusEvent e) {
        // FINISHED reports count towards progress; a child ending in ERROR or CANCELED ends this
        // task in the same state.
        if(e.getState() == TaskState.FINISHED){
            ((BaseTask)e.getTask()).removeListener(this);
            if(e.getTask().getClass().equals(SingleFileConversionTask.class)){
                onFileConverted();
            }
        }
        else if(e.getState().isTerminal()){
            ((BaseTask)e.getTask()).removeListener(this);
            setState(e.getState());
        }
    }

    /**
     * Synchronized so concurrent child reports cannot lose an increment and skip the progress ==
     * total check.
     */
    private synchronized void onFileConverted() {
        progress++;
        if(progress == total)
            setState(TaskState.FINISHED);
    }
}
