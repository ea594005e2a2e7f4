package com.solleren.clusterfinder.persistence.io;

import com.solleren.clusterfinder.data.project.ClusterFinderProject;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

/**
 * Serializer contract for writing objects to and reading them from zip archives.
 *
 * <p>The overloads taking a {@link ProgressCallback} or {@link ProgressReporter} default
 * to the plain methods and ignore the progress argument.</p>
 */
public interface LegacySerializer {

    /**
     * Serializes an object to a compressed archive.
     *
     * @param object         the object to serialize
     * @param entityName     logical name of the object
     * @param outputFile     destination file
     * @throws IOException if serialization or compression fails
     */
    void serializeToZip(Object object, String entityName, File outputFile) throws IOException;

    /**
     * Deserializes an object from a compressed archive.
     *
     * @param inputFile  source zip file
     * @param clazz      expected class of the deserialized object
     * @param <T>        return type
     * @return the deserialized object wrapped in {@link Optional}
     * @throws IOException if reading or decompression fails
     */
    <T> Optional<T> deserializeFromZip(File inputFile, Class<T> clazz) throws IOException;

    /**
     * Serializes an object with optional byte-level progress tracking.
     *
     * <p>Default implementation ignores the callback.</p>
     *
     * @param object         the object to serialize
     * @param entityName     logical name of the object
     * @param outputFile     destination file
     * @param progressCallback optional callback receiving (bytesTransferred, totalBytes) — may be null
     * @throws IOException if serialization or compression fails
     */
    default void serializeToZip(Object object, String entityName, File outputFile,
                                ProgressCallback progressCallback) throws IOException {
        // The callback is dropped. Only an implementation that overrides this overload reports
        // byte progress. Passing a bare null as the fourth argument is ambiguous between this
        // overload and the ProgressReporter one, so the caller must cast it.
        serializeToZip(object, entityName, outputFile);
    }

    /**
     * Deserializes an object with optional byte-level progress tracking.
     *
     * <p>Default implementation ignores the callback.</p>
     *
     * @param inputFile     source zip file
     * @param clazz         expected class of the deserialized object
     * @param progressCallback optional callback receiving (bytesTransferred, totalBytes) — may be null
     * @param <T>           return type
     * @return the deserialized object wrapped in {@link Optional}
     * @throws IOException if reading or decompression fails
     */
    default <T> Optional<T> deserializeFromZip(File inputFile, Class<T> clazz,
                                               ProgressCallback progressCallback) throws IOException {
        // The callback is ignored, and a null callback is accepted. The result comes only from the
        // two-argument overload.
        return deserializeFromZip(inputFile, clazz);
    }

    /**
     * Serializes an object with optional step-level progress.
     *
     * <p>Default implementation ignores the reporter.</p>
     *
     * @param object           the object to serialize
     * @param entityName       logical name of the object
     * @param outputFile       destination file
     * @param progressReporter optional step progress reporter — may be null
     * @throws IOException if serialization or compression fails
     */
    default void serializeToZip(Object object, String entityName, File outputFile,
                                ProgressReporter progressReporter) throws IOException {
        // The reporter is ignored, so no steps are announced unless an implementation overrides
        // this method.
        serializeToZip(object, entityName, outputFile);
    }

    /**
     * Deserializes an object with optional step-level progress.
     *
     * <p>Default implementation ignores the reporter.</p>
     *
     * @param inputFile         source zip file
     * @param clazz             expected class of the deserialized object
     * @param progressReporter  optional step progress reporter — may be null
     * @param <T>               return type
     * @return the deserialized object wrapped in {@link Optional}
     * @throws IOException if reading or decompression fails
     */
    default <T> Optional<T> deserializeFromZip(File inputFile, Class<T> clazz,
                                               ProgressReporter progressReporter) throws IOException {
        // The reporter is ignored. The result is whatever the two-argument overload returns.
        return deserializeFromZip(inputFile, clazz);
    }

    /**
     * Serializes a project skeleton to a compressed archive.
     *
     * <p>Default implementation serializes the whole project under its project name.</p>
     *
     * @param project        the project to serialize
     * @param outputFile     destination file
     * @param progressReporter optional step progress reporter — may be null
     * @throws IOException if serialization or compression fails
     */
    default void serializeSkeletonToZip(ClusterFinderProject project, File outputFile,
                                        ProgressReporter progressReporter) throws IOException {
        // The entity name comes from project.getProjectName(). The call goes through the
        // ProgressReporter overload, so an implementation that overrides only that overload still
        // handles skeletons.
        serializeToZip(project, project.getProjectName(), outputFile, progressReporter);
    }

    /**
     * Serializes a project together with the name of its source data file.
     *
     * <p>Default implementation ignores the source data filename and delegates to
     * {@link #serializeToZip(Object, String, File, ProgressReporter)}.</p>
     *
     * @param project        the project to serialize
     * @param entityName     logical name for the archive entry
     * @param outputFile     destination file
     * @param sourceDataFilename source data file name
     * @param progressReporter optional step progress reporter — may be null
     * @throws IOException if serialization or compression fails
     */
    default void serializeProjectWithSnapshot(ClusterFinderProject project, String entityName,
                                              File outputFile, String sourceDataFilename,
                                              ProgressReporter progressReporter) throws IOException {
        // sourceDataFilename is dropped here. Only implementations that override this method write
        // it.
        serializeToZip(project, entityName, outputFile, progressReporter);
    }
}
