package com.solleren.clusterfinder.persistence.io.xstream;

import com.thoughtworks.xstream.XStream;

/**
 * Thread-safe implementation of {@link XStreamProvider} with lazy initialization.
 *
 * <p>This class uses the double-checked locking pattern to minimize synchronization
 * overhead while ensuring thread safety. XStream instances are created lazily on first
 * access and cached for reuse.</p>
 *
 * <h2>Thread Safety</h2>
 * <ul>
 *   <li>XStream instances are stored in volatile fields</li>
 *   <li>Access is synchronized only during initialization</li>
 *   <li>Multiple threads can safely read from the returned XStream</li>
 * </ul>
 *
 * @see XStreamProvider
 */
public final class CachedXStreamProvider implements XStreamProvider {

    /**
     * Volatile is what makes the double-checked locking valid: a thread that reads a non-null
     * reference also sees the fully configured instance.
     */
    private volatile XStream legacyXStream;
    private volatile XStream xStream;

    /**
     * Gets or creates the cached XStream built by
     * {@link XStreamFactory#createLegacyXStream()}.
     *
     * <p>Thread-safe: uses double-checked locking for lazy initialization.</p>
     *
     * @return the cached legacy-configured XStream
     */
    @Deprecated
    @Override
    public XStream getLegacyXStream() {
        // First check (no locking)
        XStream result = legacyXStream;
        if (result == null) {
            // Second check (with locking)
            synchronized (this) {
                // Re-read under the lock because another thread may have created the instance
                // while this one waited. Both getters lock on this, so building one instance
                // blocks the other.
                result = legacyXStream;
                if (result == null) {
                    legacyXStream = result = XStreamFactory.createLegacyXStream();
                }
            }
        }
        // Returning the local avoids a second volatile read.
        return result;
    }

    /**
     * Gets or creates the cached XStream built by
     * {@link XStreamFactory#createXStream()}.
     *
     * <p>Thread-safe: uses double-checked locking for lazy initialization.</p>
     *
     * @return the cached standard-configured XStream
     */
    @Override
    public XStream getXStream() {
        // First check (no locking)
        XStream result = xStream;
        if (result == null) {
            // Second check (with locking)
            synchronized (this) {
                result = xStream;
                if (result == null) {
                    xStream = result = XStreamFactory.createXStream();
                }
            }
        }
        return result;
    }
}
