package com.solleren.clusterfinder.persistence.io;

import com.solleren.clusterfinder.data.project.ClusterFinderProject;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Format-switching serializer that detects the archive format (JSON vs XML) at load time and
 * delegates to the appropriate {@link LegacySerializer} implementation.
 *
 * <p>Format detection uses {@link ManifestInfo#hasManifestEntry(File)} to check for the
 * {@code manifest.json} entry:
 *
 * <ul>
 *   <li><strong>JSON format</strong>: zip contains {@code manifest.json}
 *       → delegate to the Jackson serializer</li>
 *   <li><strong>XML format</strong>: zip does not contain
 *       {@code manifest.json} → delegate to the legacy XStream serializer</li>
 * </ul>
 *
 * <p>Serialization always goes through the Jackson delegate.
 *
 * @see ManifestInfo#hasManifestEntry(File)
 */
public final class FormatSwitchingSerializer implements LegacySerializer {

    private static final Logger LOG = LoggerFactory.getLogger(FormatSwitchingSerializer.class);

    /**
     * Used for every write and for any archive that contains manifest.json.
     */
    private final LegacySerializer jacksonSerializer;
    /**
     * Used only to read archives that lack manifest.json.
     */
    private final LegacySerializer legacySerializer;

    /**
     * Create a format-switching serializer with explicit delegate instances.
     *
     * @param jacksonSerializer delegate for Jackson JSON archives
     * @param legacySerializer  delegate for legacy XStream XML archives
     */
    public FormatSwitchingSerializer(LegacySerializer jacksonSerializer,
                                     LegacySerializer legacySerializer) {
        // Both delegates are required, although the write paths use only the Jackson one.
        this.jacksonSerializer = Objects.requireNonNull(jacksonSerializer, "jacksonSerializer");
        this.legacySerializer = Objects.requireNonNull(legacySerializer, "legacySerializer");
    }

    /**
     * Writes never choose the legacy delegate, so an XML archive that is loaded and saved again
     * becomes a JSON archive.
     */
    @Override
    public void serializeToZip(Object object, String entityName, File outputFile) throws IOException {
        // Always write in the current format (JSON).
        jacksonSerializer.serializeToZip(object, entityName, outputFile);
    }

    @Override
    public void serializeToZip(Object object, String entityName, File outputFile,
                               ProgressCallback progressCallback) throws IOException {
        // Always write in the current format (JSON).
        jacksonSerializer.serializeToZip(object, entityName, outputFile, progressCallback);
    }

    /**
     * Forwards the reporter, because the interface default would discard it.
     */
    @Override
    public void serializeToZip(Object object, String entityName, File outputFile,
                               ProgressReporter progressReporter) throws IOException {
        // Always write in the current format (JSON).
        jacksonSerializer.serializeToZip(object, entityName, outputFile, progressReporter);
    }

    /**
     * Forwarding keeps the Jackson delegate's own override instead of the interface default, which
     * serializes the whole project.
     */
    @Override
    public void serializeSkeletonToZip(ClusterFinderProject project, File outputFile,
                                       ProgressReporter progressReporter) throws IOException {
        // Always write in the current format (JSON).
        jacksonSerializer.serializeSkeletonToZip(project, outputFile, progressReporter);
    }

    /**
     * Forwards sourceDataFilename, which the interface default would drop.
     */
    @Override
    public void serializeProjectWithSnapshot(ClusterFinderProject project, String entityName,
                                              File outputFile, String sourceDataFilename,
                                              ProgressReporter progressReporter) throws IOException {
        // Always write in the current format (JSON).
        jacksonSerializer.serializeProjectWithSnapshot(project, entityName, outputFile,
                sourceDataFilename, progressReporter);
    }

    @Override
    public <T> Optional<T> deserializeFromZip(File inputFile, Class<T> clazz) throws IOException {
        // Detection opens the zip once, and the delegate then opens it again, so the file is read
        // twice per load.
        LegacySerializer delegate = resolveSerializer(inputFile);
        return delegate.deserializeFromZip(inputFile, clazz);
    }

    @Override
    public <T> Optional<T> deserializeFromZip(File inputFile, Class<T> clazz,
                                             ProgressCallback progressCallback) throws IOException {
        // The format is detected again on every call. Nothing is cached between loads.
        LegacySerializer delegate = resolveSerializer(inputFile);
        return delegate.deserializeFromZip(inputFile, clazz, progressCallback);
    }

    @Override
    public <T> Optional<T> deserializeFromZip(File inputFile, Class<T> clazz,
                                               ProgressReporter progressReporter) throws IOException {
        LegacySerializer delegate = resolveSerializer(inputFile);
        return delegate.deserializeFromZip(inputFile, clazz, progressReporter);
    }

    /**
     * Detect the archive format from the actual file content and select the appropriate delegate.
     * <p>
     * Detection is based on the presence of {@code manifest.json} in the zip.
     *
     * @param inputFile the zip file to inspect
     * @return the delegate serializer to use for deserialization
     * @throws IOException if the file cannot be read
     */
    private LegacySerializer resolveSerializer(File inputFile) throws IOException {
        // Fails fast on null, before any zip access.
        Objects.requireNonNull(inputFile, "inputFile");
        // Only the presence of the entry is checked. The manifest's revision is not read here. Any
        // zip without manifest.json goes to the legacy delegate. A file that is not a zip throws
        // and is not passed to either delegate.
        if (ManifestInfo.hasManifestEntry(inputFile)) {
            LOG.info("Detected Jackson JSON format for {}", inputFile.getName());
            return jacksonSerializer;
        } else {
            LOG.info("Detected legacy XStream XML format for {}", inputFile.getName());
            return legacySerializer;
        }
    }
}
