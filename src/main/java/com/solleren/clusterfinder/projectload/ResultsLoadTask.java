/*
 * Reads one ResultSaveObject from a zip file through the serializer, mapping the serializer's
 * callback onto 0–100 progress and logging the read time. An empty result still ends in FINISHED,
 * with getResultSaveObject returning null; an IOException ends in ERROR, and the result also stays
 * null.
 */
package com.solleren.clusterfinder.projectload;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.ResultSaveObject;
import com.solleren.clusterfinder.persistence.io.LegacySerializer;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads {@link ResultSaveObject} from a separate file
 */
public class ResultsLoadTask extends BaseTask
{
    private static final Logger LOG = LoggerFactory.getLogger(ResultsLoadTask.class);

    private File resultsFile;
    private ResultSaveObject resultSaveObject;

    private final LegacySerializer serializer;

    /**
     * @param resultsFile save file
     * @param serializer serializer used to read the save file
     */
    public ResultsLoadTask(File resultsFile, LegacySerializer serializer){
        this.resultsFile = resultsFile;
        this.serializer = Objects.requireNonNull(serializer, "serializer must not be null");
        // Set in the constructor, unlike the other load tasks, so the 0–100 scale holds even
        // before run starts.
        this.maxProgress = 100;
    }

    @Override
    public void run(){
        long startTime = System.currentTimeMillis();
        this.setState(TaskState.PROCESSING);

        this.statusText = "Loading results from file ...";

        try {

            statusText = "Loading results from "+resultsFile.getName();
            // The serializer's Optional is turned into null when empty, and callers must check for
            // that.
            resultSaveObject = serializer.deserializeFromZip(resultsFile, ResultSaveObject.class,
                    (done, total) -> progress = scaleProgress(done, total, 0, 100)).orElse(null);
            long completionTime = System.currentTimeMillis();
            LOG.info("Results object load time: {} seconds", Math.round((completionTime - startTime) / 1000F));

            // Progress is forced to 100 on success even if the callback never reached its final
            // count.
            this.progress = 100;
            this.setState(TaskState.FINISHED);
        } catch (IOException e) {
            LOG.error("Results object load failed", e);
            errorMessage = "Results object load failed: " + e.getMessage();
            exception = e;
            this.setState(TaskState.ERROR);
        }
    }

    @Override
    public Task copy() {
        return new ResultsLoadTask(resultsFile, serializer);
    }

    public ResultSaveObject getResultSaveObject(){
        return resultSaveObject;
    }
}
