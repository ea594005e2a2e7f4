package com.solleren.clusterfinder.projectload;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.DataSourceFactory;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import umich.ms.datatypes.LCMSData;
import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.fileio.exceptions.FileParsingException;
import umich.ms.fileio.filetypes.xmlbased.AbstractXMLBasedDataSource;

/**
 * Package-private support for loading LC-MS raw data files referenced by a project.
 *
 * <p>Each project's {@link com.solleren.clusterfinder.data.DataFile} stores a
 * {@link com.solleren.clusterfinder.data.DataFile#getLocalPath()} relative to the
 * project directory. Files are parsed with {@link LCMSDataSubset#STRUCTURE_ONLY}
 * and cached on the global {@link ClusterFinderCore#getLcmsDataMap()}. Injection times are
 * copied from {@link umich.ms.fileio.filetypes.xmlbased.AbstractXMLBasedDataSource}.</p>
 */
final class RawDataLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(RawDataLoader.class);

    private RawDataLoader() {
    }

    /**
     * Reports raw-file loading progress.
     */
    interface ProgressListener {
        /**
         * Called after each file finishes (successfully or not).
         *
         * @param processed 1-based count of files processed so far
         * @param total     total raw files to load
         * @param fileName  name of the file just completed, or empty if loading it failed
         */
        void onProgress(int processed, int total, String fileName);
    }

    /**
     * Loads all raw data files referenced by the project, updating each {@link com.solleren.clusterfinder.data.DataFile}
     * with injection time and caching parsed data in {@link ClusterFinderCore#getLcmsDataMap()}.
     *
     * @param project  project whose raw data files are loaded
     * @param listener optional progress callback; may be {@code null}
     */
    static void loadRawData(ClusterFinderProject project, ProgressListener listener) {
        // A null project fails at once, before any executor is created.
        Objects.requireNonNull(project, "project");

        // Flattens every assay's files into one list. An assay whose collection is null adds
        // nothing, and a file listed under two assays is submitted twice.
        List<DataFile> files = new ArrayList<>();
        for (AssayMethod assay : project.getAssays()) {
            Collection<DataFile> dataFiles = project.getDataFilesForMethod(assay);
            if (dataFiles != null) {
                files.addAll(dataFiles);
            }
        }
        final int total = files.size();
        // With no files, no threads start and the listener is never called.
        if (total == 0) {
            return;
        }

        ExecutorService executor = Executors.newFixedThreadPool(ClusterFinderConfiguration.getMaxThreadNumber());
        try {
            List<Future<DataFile>> futures = new ArrayList<>();
            for (DataFile dataFile : files) {
                // The callable returns its own DataFile so the progress report can name the file
                // that finished.
                futures.add(executor.submit(() -> {
                    loadRawDataFile(project, dataFile);
                    return dataFile;
                }));
            }
            // Futures are awaited in submission order, so reports come in list order. A slow early
            // file holds back reports for later files that are already done. The processed count
            // runs from 1 to total.
            int processed = 0;
            for (Future<DataFile> future : futures) {
                try {
                    DataFile completed = future.get();
                    processed++;
                    if (listener != null) {
                        listener.onProgress(processed, total, completed.getFileName());
                    }
                } catch (ExecutionException e) {
                    // A failed file still counts, so the last report always reaches total. The
                    // empty name marks the failure. Only exceptions that escape loadRawDataFile
                    // land here.
                    processed++;
                    LOGGER.error("Failed to load raw data file", e.getCause());
                    if (listener != null) {
                        listener.onProgress(processed, total, "");
                    }
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller. Files not yet awaited get no progress
            // report.
            Thread.currentThread().interrupt();
            LOGGER.error("Raw data loading interrupted", e);
        } finally {
            // On the normal path every future is done and this only frees the threads. After an
            // interrupt it also interrupts loads still running.
            executor.shutdownNow();
        }
    }

    private static void loadRawDataFile(ClusterFinderProject project, DataFile dataFile) {
        // The stored local path is resolved against the project directory's absolute path.
        Path rawPath = Paths.get(project.getProjectDirectory().getAbsolutePath(), dataFile.getLocalPath());
        try {
            AbstractXMLBasedDataSource source = DataSourceFactory.createDataSource(rawPath);
            // With no data source the file is skipped quietly: nothing is cached and the injection
            // time stays as it was.
            if (source == null) {
                return;
            }
            LCMSData lcmsData = new LCMSData(source);
            lcmsData.load(LCMSDataSubset.STRUCTURE_ONLY);
            // Runs on pool threads, so several files may reach this map at the same time.
            ClusterFinderCore.getLcmsDataMap().put(dataFile, lcmsData);
            dataFile.setInjectionTime(source.getRunInfo().getRunStartTime());
        } catch (FileParsingException e) {
            // Parse failures are only logged. The future still completes normally, so the listener
            // gets the file name as if the load succeeded.
            LOGGER.error("Failed to parse raw data file: {}", rawPath, e);
        }
    }
}
