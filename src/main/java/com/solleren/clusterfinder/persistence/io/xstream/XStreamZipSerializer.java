package com.solleren.clusterfinder.persistence.io.xstream;

import com.solleren.clusterfinder.persistence.io.LegacySerializer;
import com.solleren.clusterfinder.persistence.io.ProgressCallback;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

/**
 * Facade that delegates all serialization work to a {@link ZipXStreamSerializer}.
 *
 * <p>{@link #createDefault()} builds the delegate with a {@link CachedXStreamProvider}.</p>
 *
 * @see ZipXStreamSerializer
 * @see CachedXStreamProvider
 * @see XStreamProvider
 */
public final class XStreamZipSerializer implements LegacySerializer {

    /**
     * All behavior comes from the delegate; this class adds none of its own.
     */
    private final ZipXStreamSerializer delegate;

    /**
     * Creates a new XStreamZipSerializer that delegates to the given
     * ZipXStreamSerializer.
     *
     * @param delegate the underlying serializer; must not be null
     * @throws NullPointerException if delegate is null
     */
    public XStreamZipSerializer(ZipXStreamSerializer delegate) {
        // Null is rejected at construction, so every later call can delegate without checks.
        this.delegate = Objects.requireNonNull(delegate, "delegate");
    }

    /**
     * Creates a new XStreamZipSerializer with default configuration.
     *
     * <p>
     * Uses a {@link CachedXStreamProvider} to provide both legacy and standard
     * XStream instances.
     * </p>
     *
     * @return a new XStreamZipSerializer
     */
    public static XStreamZipSerializer createDefault() {
        // Each call creates its own provider, so its XStream instances are separate from the ones
        // cached in XStreamFactory.
        return new XStreamZipSerializer(new ZipXStreamSerializer(new CachedXStreamProvider()));
    }

    @Deprecated
    @Override
    public void serializeToZip(Object object, String entryName, File outputFile) throws IOException {
        delegate.serializeToZip(object, entryName, outputFile);
    }

    @Deprecated
    @Override
    public void serializeToZip(Object object, String entryName, File outputFile,
            ProgressCallback progressCallback) throws IOException {
        delegate.serializeToZip(object, entryName, outputFile, progressCallback);
    }

    @Override
    public <T> Optional<T> deserializeFromZip(File inputFile, Class<T> type) throws IOException {
        return delegate.deserializeFromZip(inputFile, type);
    }

    @Override
    public <T> Optional<T> deserializeFromZip(File inputFile, Class<T> type,
            ProgressCallback progressCallback) throws IOException {
        return delegate.deserializeFromZip(inputFile, type, progressCallback);
    }

}
