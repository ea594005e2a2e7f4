/*
 * Runs an external converter on one raw data file as a child process, writing mzML or mzXML into
 * the output directory. Exit status 0 gives FINISHED; any other status stores the process output
 * as errorOutput and gives ERROR, as do I/O and interrupt failures.
 */
package com.solleren.clusterfinder.extraction.chromatogram;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.enums.SupportedRawDataTypes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class SingleFileConversionTask extends BaseTask {

    private File outputDir;
    private File inputFile;
    private String converterPath;
    private SupportedRawDataTypes dataType;

    public SingleFileConversionTask(File outputDir, File inputFile, String converterPath, SupportedRawDataTypes dataType){
        this.outputDir = outputDir;
        this.inputFile = inputFile;
        this.converterPath = converterPath;
        this.dataType = dataType;
    }

    @Override
    public void run() {
        setState(TaskState.PROCESSING);
        message = "Converting " + inputFile.getName() + " ...";
        // Progress jumps from 30 to 100 because the process reports no intermediate status.
        total = 100;
        progress = 30;

        // Every data type other than MZXML is written as mzML.
        String outputFormat = "mzML";
        if(dataType.equals(SupportedRawDataTypes.MZXML))
            outputFormat = "mzXML";

        ProcessBuilder builder = new ProcessBuilder(converterPath,
                inputFile.getAbsolutePath(), "--" + outputFormat, "--64", "-z",
                "--filter", "peakPicking vendor",
                "-o", outputDir.getAbsolutePath());

        // Merges standard error into standard output, so a single stream carries all messages and
        // both are captured for errorOutput.
        builder.redirectErrorStream(true);

        try{
            Process process = builder.start();

            String processOutput;
            try (ByteArrayOutputStream reader = new ByteArrayOutputStream()) {
                // The output is read to its end before waitFor, so the child cannot stall on a
                // full output pipe.
                process.getInputStream().transferTo(reader);
                processOutput = reader.toString(StandardCharsets.UTF_8);
            }

            int exitStatus = process.waitFor();

            if (exitStatus == 0) {
                process.destroy();
                progress = 100;
                setState(TaskState.FINISHED);
            } else {
                errorOutput = processOutput;
                setState(TaskState.ERROR);
                return;
            }

        } catch (IOException ex) {
            ex.printStackTrace();
            setState(TaskState.ERROR);
            return;
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            setState(TaskState.ERROR);
            return;
        }

        setState(TaskState.FINISHED);
    }

    @Override
    public Task copy() {
        return new SingleFileConversionTask(outputDir, inputFile, converterPath, dataType);
    }
}
