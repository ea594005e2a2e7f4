/*
 * Uploads LTRS bin data for DDA MSMS into the Derby database, reusing the upload state inherited
 * from the QC upload task. run collects the distinct data files of the matched bins as the
 * injected files. uploadAll then writes the DDA injections, followed by one LTRS row per bin for
 * each file in which that bin has a feature. Both stages share one connection, and the data cache
 * is reloaded afterwards.
 */
package com.solleren.clusterfinder.msms.iroa;

import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.Instrument;
import com.solleren.clusterfinder.data.enums.InjectionType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.database.DataCache;
import com.solleren.clusterfinder.database.DerbyDatabase;
import com.solleren.clusterfinder.ltrsqc.QcDataUploadTask;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class LtrsDdaUploadTask extends QcDataUploadTask {
    public LtrsDdaUploadTask(ClusterFinderProject currentProject, AssayMethod activeAssay,
                             Collection<IROAFeatureBin> ltrsBins, Instrument instrument) {
        super(currentProject, activeAssay, ltrsBins, null, instrument);
    }

    @Override
    public void run() {
        setState(TaskState.PROCESSING);

        // Progress starts at 10 of 100 until uploadLtrsForDda resets it to one step per bin.
        totalSteps = 100;
        completedSteps = 10;

        // A TreeSet collapses files shared by several bins into one entry and keeps them in sorted
        // order, which also fixes the order of rows per bin.
        injectedFiles = new TreeSet<>();
        Set<DataFile> qcFiles = ltrsMatches.stream().flatMap(lb -> lb.getDistinctDataFiles().stream()).
                collect(Collectors.toSet());
        injectedFiles.addAll(qcFiles);

        boolean failed = false;
        try {
            uploadAll();
        } catch (Exception ex) {
            failed = true;
            errorMessage = ex.getMessage();
            ex.printStackTrace();
            setState(TaskState.ERROR);
        }

        // Runs whether or not the upload failed, and the final state is FINISHED only if it did not fail.
        DataCache.reloadAll();
        if (!failed) {
            setState(TaskState.FINISHED);
        }
    }

    private void uploadAll() throws Exception {
        Connection connection = DerbyDatabase.getConnection();
        // A failed stage releases the connection and ends the upload, so no LTRS rows are written
        // with stale injection identifiers.
        try {
            uploadInjections(connection, InjectionType.DDA);
        } catch (Exception e) {
            errorMessage = e.getMessage();
            e.printStackTrace();
            setState(TaskState.ERROR);
            DerbyDatabase.releaseConnection(connection);
            throw e;
        }

        try {
            uploadLtrsForDda(connection);
        } catch (Exception e) {
            errorMessage = e.getMessage();
            e.printStackTrace();
            setState(TaskState.ERROR);
            DerbyDatabase.releaseConnection(connection);
            throw e;
        }

        // On success the connection is released here, since the catch blocks only release it on
        // failure.
        DerbyDatabase.releaseConnection(connection);
    }

    private void uploadLtrsForDda(Connection connection) throws Exception {
        statusMessage = "Uploading LTRS data for DDA MSMS ...";
        totalSteps = ltrsMatches.size();
        completedSteps = 0;

        PreparedStatement query = connection.prepareStatement("INSERT INTO CLUSTERFINDER.LTRS_FORDDA_DATA " +
                " (INJECTION_ID, LTRS_BIN_ID, C12_MONOISOTOPIC_MZ, C13_MONOISOTOPIC_MZ, NUM_CARBONS, " +
                "RT, RT_MIN, RT_MAX) " +
                " VALUES(?, ?, ?, ?, ?, ?, ?, ?)");

        for (IROAFeatureBin bin : ltrsMatches) {
            // JDBC keeps bound parameters across executeUpdate calls, so the bin-level values 2
            // and 5 are set once per bin. The per-file values are overwritten for each row.
            query.setString(2, bin.getBinIdentifier());
            query.setInt(5, bin.getNumberOfCarbons());

            for (DataFile file : injectedFiles) {
                IROAFeature f = bin.getFeatureForDataFile(file);

                // A file in which this bin has no feature produces no row.
                if (f == null) {
                    continue;
                }

                query.setString(1, file.getInjectionId());
                query.setDouble(3, f.getMonoisotopicMz());
                query.setDouble(4, f.getC13monoisotopicPeak().getMz());
                query.setDouble(6, f.getRt());
                query.setDouble(7, f.getRtRange().getMin());
                query.setDouble(8, f.getRtRange().getMax());

                query.executeUpdate();
            }

            completedSteps++;
        }
    }

    @Override
    public Task copy() {
        return new LtrsDdaUploadTask(currentProject, activeAssay, ltrsMatches, instrument);
    }
}
