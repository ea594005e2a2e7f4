package com.solleren.clusterfinder.adduct.population;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.database.DerbyDatabase;
import com.solleren.clusterfinder.database.LibraryDao;
import com.solleren.clusterfinder.gui.dialogs.TaskError;

import java.sql.Connection;

/**
 * Task to save a library to a database
 */
public class SaveLibraryTask extends BaseTask {
    // Library with data
    private CompoundLibrary library;

    /**
     * Constructor, initialize library
     * @param library library instance
     */
    public SaveLibraryTask(CompoundLibrary library) {
        this.library = library;
        description = "Saving library " + library.getLibraryName() + " to the database";
    }

    /**
     * Save the library
     */
    @Override
    public void run() {
        setState(TaskState.PROCESSING);
        progressMax = 100;
        // This gives an initial 10% indication before insertEntries resets the scale to the
        // feature count.
        progress = 10;

        try {
            // Insert the library
            if (insertLibrary()) {
                // Add entries
                insertEntries();
            }
        } catch (Exception e) {
            setState(TaskState.ERROR);
            error = new TaskError("Library insert failed!", e, null);
        }

        // An ended task keeps its state, so after an ERROR above this does not change it.
        setState(TaskState.FINISHED);
    }

    /**
     * Save all library entries
     * @throws Exception database error
     */
    private void insertEntries() throws Exception{
        description = "Inserting library entries for " + library.getLibraryName();
        progressMax = library.getFeatures().size();
        progress = 0;

        // Open a database connection
        Connection connection = DerbyDatabase.getConnection();

        // Insert all entries
        for (LibraryMsFeature feature : library.getFeatures()) {
            // All features share one connection. If a save throws, the loop stops, later features
            // are not saved, and the release below is not reached.
            LibraryDao.saveFeatureWithConnection(feature,
                                                 connection);
            progress++;
        }

        // Release connection
        DerbyDatabase.releaseConnection(connection);
    }

    /**
     * Save the library to the Library table
     * @return success?
     */
    private boolean insertLibrary() {
        // Copy only specific values, the features will be saved by
        // another method
        CompoundLibrary copy = new  CompoundLibrary(library.getLibraryId(),
                                                    library.getLibraryName(),
                                                    library.getLibraryDescription(),
                                                    library.getDateCreated(),
                                                    library.getLastModified(),
                                                    library.isEnabled());
        copy.setPolarity(library.getPolarity());
        copy.setLibraryType(library.getLibraryType());

        try {
            LibraryDao.insertLibrary(copy);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            setError(new TaskError("Library insert failed!", e, null));
        }

        // False makes run() skip inserting entries, so no features are written without a library
        // row; the task has already ended in ERROR.
        return false;
    }

    /**
     * Copy this task
     * @return copy
     */
    @Override
    public Task copy() {
        return new SaveLibraryTask(library);

    }

}
