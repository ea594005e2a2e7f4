package com.solleren.clusterfinder.identification;

import com.solleren.clusterfinder.task.TaskState;

/**
 * Runs only the {@link LtrsIdentificationTask#buildReferenceLibrary()} step,
 * without matching the reference features against bins.
 */
public class LoadLibraryTask extends LtrsIdentificationTask {

    @Override
    public void run() {
        setState(TaskState.PROCESSING);
        try {
            // The no-arg constructor leaves activeAssay null, so rows of every polarity are loaded
            // and no bins are touched.
            buildReferenceLibrary();
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
            setState(TaskState.ERROR);
            return;
        }
        setState(TaskState.FINISHED);
    }
}
