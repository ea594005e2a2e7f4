package com.solleren.clusterfinder.persistence.io.xstream;

import com.thoughtworks.xstream.XStream;

/**
 * Provides access to XStream instances for serialization operations.
 *
 * <p>This interface abstracts XStream configuration, so that clients obtain
 * configured XStream instances without building them themselves.</p>
 *
 * <h2>Thread Safety</h2>
 * <p>Implementations should ensure thread-safe access to both XStream instances,
 * allowing multiple threads to safely use the same provider.</p>
 *
 * @see CachedXStreamProvider
 */
public interface XStreamProvider {
    /**
     * Returns the legacy-configured XStream instance.
     *
     * @return the legacy-configured XStream instance
     */
    @Deprecated
    XStream getLegacyXStream();

    /**
     * Returns the standard-configured XStream instance.
     *
     * @return the standard-configured XStream instance
     */
    XStream getXStream();
}
