/*
 * Copies each project raw data file that has a relative stored path to the same relative path
 * under the target directory, with one job per file on the given executor. run first collects
 * source-to-target pairs, then submits them all and waits on the futures in submission order.
 * processedItems and totalItems feed BaseTask.getProgress, and statusText shows the count. A
 * failure, interrupt or cancel stops the wait and cancels the other copies.
 */
package com.solleren.clusterfinder.projectload;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies the raw data files of a project into another project directory, one copy per file on the
 * given executor. A file whose local path is relative to the project directory keeps that
 * relative path in the target (for example RawData/run01.mzML), so the data file entries stay valid
 * for the copied project. Files referenced by an absolute path are left where they are.
 */
public class DataFileCopyTask extends BaseTask {

    private static final Logger LOG = LoggerFactory.getLogger(DataFileCopyTask.class);

    private final ClusterFinderProject project;
    private final File targetDirectory;
    private final ExecutorService executor;

    public DataFileCopyTask(ClusterFinderProject project, File targetDirectory, ExecutorService executor) {
        // Null arguments fail here, with the argument's name, instead of later inside run.
        this.project = Objects.requireNonNull(project, "project");
        this.targetDirectory = Objects.requireNonNull(targetDirectory, "targetDirectory");
        this.executor = Objects.requireNonNull(executor, "executor");
        this.statusText = "Copying raw data files of " + project.getProjectName();
    }

    @Override
    public void run() {
        setState(TaskState.PROCESSING);

        // Both roots are absolute and normalized, so the equality check below compares like forms;
        // if the target is the project directory, every file is skipped.
        Path sourceRoot = project.getProjectDirectory().toPath().toAbsolutePath().normalize();
        Path targetRoot = targetDirectory.toPath().toAbsolutePath().normalize();
        // Keyed by source path, so a file listed more than once is copied once, and insertion
        // order sets the order of submission.
        Map<Path, Path> copies = new LinkedHashMap<>();
        for (Collection<DataFile> files : project.getDataFileMap().values()) {
            for (DataFile dataFile : files) {
                if (dataFile.getLocalPath() == null) {
                    continue;
                }
                Path localPath = Paths.get(dataFile.getLocalPath());
                if (localPath.isAbsolute()) {
                    continue;
                }
                Path source = sourceRoot.resolve(localPath).normalize();
                Path target = targetRoot.resolve(localPath).normalize();
                if (!source.equals(target)) {
                    copies.put(source, target);
                }
            }
        }

        totalItems = copies.size();
        processedItems = 0;
        // Copies finish on pool threads in any order; the atomic counter gives each finished copy
        // its own number, so the third one to finish sets processedItems to 3.
        AtomicInteger done = new AtomicInteger();
        List<Future<?>> futures = new ArrayList<>();
        for (Map.Entry<Path, Path> copy : copies.entrySet()) {
            futures.add(executor.submit(() -> {
                copyFile(copy.getKey(), copy.getValue());
                processedItems = done.incrementAndGet();
                statusText = "Copying raw data files (" + processedItems + "/" + totalItems + ")";
                return null;
            }));
        }

        for (Future<?> future : futures) {
            // Cancellation is checked only between waits, so it is seen after the awaited copy
            // returns; cancel(true) then interrupts the running copies.
            if (isCanceled()) {
                futures.forEach(f -> f.cancel(true));
                return;
            }
            try {
                future.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                futures.forEach(f -> f.cancel(true));
                errorMessage = "Raw data copy interrupted";
                setState(TaskState.CANCELED);
                return;
            } catch (ExecutionException e) {
                // An IOException from copyFile arrives wrapped here, and the first failed copy in
                // submission order is the one reported.
                futures.forEach(f -> f.cancel(true));
                LOG.error("Raw data copy failed", e.getCause());
                errorMessage = "Raw data copy failed: " + e.getCause().getMessage();
                exception = e.getCause();
                setState(TaskState.ERROR);
                return;
            }
        }
        setState(TaskState.FINISHED);
    }

    private static void copyFile(Path source, Path target) throws IOException {
        // Creates folders such as RawData under the target root first; an existing target file is
        // overwritten, and file attributes are copied along.
        Files.createDirectories(target.getParent());
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    @Override
    public Task copy() {
        return new DataFileCopyTask(project, targetDirectory, executor);
    }
}
