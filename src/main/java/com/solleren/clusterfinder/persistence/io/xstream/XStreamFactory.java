package com.solleren.clusterfinder.persistence.io.xstream;

import com.solleren.clusterfinder.data.ExperimentDesign;
import com.solleren.clusterfinder.data.ExperimentDesignSubset;
import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.main.config.modules.CompoundIdentificationParameterSet;
import com.solleren.clusterfinder.main.config.modules.FeatureSearchParameterSet;
import com.solleren.clusterfinder.main.config.modules.NormalizationParameterSet;
import com.solleren.clusterfinder.main.config.parameters.Parameter;
import com.solleren.clusterfinder.persistence.io.xstream2.DecimalFormatConverter;
import com.solleren.clusterfinder.persistence.io.xstream2.KeySetViewConverter;
import com.solleren.clusterfinder.persistence.io.xstream2.TreeMapConverter;
import com.solleren.clusterfinder.persistence.io.xstream2.TreeSetConverter;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.InputStream;
import java.nio.channels.Channel;

/**
 * Factory for creating properly configured XStream instances.
 *
 * <p>This class provides methods to create XStream instances with security
 * settings, converters, and field omissions for different use cases.</p>
 *
 * <h2>Security Considerations</h2>
 * <p>All instances allow null and primitive values plus the types matched by the
 * application ({@code com.solleren.clusterfinder.**}) and
 * {@code java.**} wildcards.</p>
 *
 * @see XStream
 */
@Deprecated
public final class XStreamFactory {

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private XStreamFactory() {
        // Factory class
    }

    /**
     * Thread-safe provider for organized access to XStream instances.
     */
    private static final CachedXStreamProvider PROVIDER = new CachedXStreamProvider();

    /**
     * Returns the cached XStream instance built by {@link #createLegacyXStream()}.
     *
     * <p>This method is thread-safe and returns a cached instance via CachedXStreamProvider.</p>
     *
     * @return a cached legacy-configured XStream instance
     */
    @Deprecated
    public static XStream getLegacyXStream() {
        // This instance is shared by every caller in the process, so any configuration a caller
        // adds to it affects all other callers.
        return PROVIDER.getLegacyXStream();
    }

    /**
     * Creates a new legacy-configured XStream instance:
     * <ul>
     *   <li>StaX driver with XPath-relative references</li>
     *   <li>Wildcard security permissions</li>
     *   <li>Ignores unknown elements</li>
     *   <li>Omits non-persistent fields</li>
     *   <li>Registers custom converters for special types</li>
     * </ul>
     *
     * @return a new legacy-configured XStream instance
     */
    static XStream createLegacyXStream() {
        // Built fresh on every call; cached instances come only from the provider.
        XStream xstream = new XStream(new StaxDriver());
        // Repeated or circular object references are written as relative XPath paths to their
        // first occurrence.
        xstream.setMode(XStream.XPATH_RELATIVE_REFERENCES);

        applySecurityPermissions(xstream);

        // XML elements with no matching field are skipped instead of failing, so files that
        // contain fields later removed from the classes still load.
        xstream.ignoreUnknownElements();

        // Omitted fields are neither written nor read back, so after loading they are never set
        // from the XML.
        omitNonPersistentFields(xstream);

        registerConverters(xstream);

        return xstream;
    }

    /**
     * Returns the cached XStream instance built by {@link #createXStream()}.
     *
     * <p>This method is thread-safe and returns a cached instance via
     * {@link CachedXStreamProvider}.</p>
     *
     * @return a cached XStream instance for standard format
     */
    public static XStream getXStream() {
        return PROVIDER.getXStream();
    }

    /**
     * Creates a new standard-configured XStream instance:
     * <ul>
     *   <li>StaX driver</li>
     *   <li>Wildcard security permissions</li>
     *   <li>Ignores unknown elements</li>
     *   <li>Omits non-persistent fields</li>
     *   <li>Registers custom converters for special types</li>
     * </ul>
     *
     * @return a new XStream instance for standard format
     */
    static XStream createXStream() {
        // Same setup as the legacy instance, except that no reference mode is set here.
        XStream xstream = new XStream(new StaxDriver());

        applySecurityPermissions(xstream);

        xstream.ignoreUnknownElements();

        omitNonPersistentFields(xstream);

        registerConverters(xstream);

        return xstream;
    }

    /**
     * Creates an XStream instance with the default driver, the wildcard
     * security permissions and the custom converters, but without field omissions.
     *
     * @return a permissive XStream instance
     */
    public static XStream createPermissiveXStream() {
        // Uses the default driver rather than StaxDriver and does not call ignoreUnknownElements,
        // so unknown elements make reading fail. Event listeners, preferences and correlation
        // matrices are serialized as ordinary fields.
        XStream xstream = new XStream();

        applySecurityPermissions(xstream);
        registerConverters(xstream);

        return xstream;
    }

    /**
     * Creates a restrictive XStream instance that, besides null and primitive
     * values, only allows:
     * <ul>
     *   <li>com.solleren.clusterfinder.** (application classes)</li>
     *   <li>java.** (Java Runtime Environment), except types that can run code or open streams</li>
     * </ul>
     * Unknown elements are ignored.
     *
     * @return an XStream instance with restrictive security permissions
     */
    public static XStream createRestrictedXStream() {
        XStream xstream = new XStream();

        xstream.ignoreUnknownElements();

        // Deny all by default, then allow only what is needed
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);

        xstream.allowTypesByWildcard(new String[]{
            "com.solleren.clusterfinder.**",
            "java.**"
        });
        // Types that can run code or open streams stay denied
        xstream.denyTypes(new String[]{"java.beans.EventHandler", "java.lang.ProcessBuilder"});
        // Like the named types above, these denials are added after the java.** wildcard, so they
        // are checked first and override it for matching types.
        xstream.denyTypesByRegExp(new String[]{".*\\$LazyIterator"});
        // Any subclass of InputStream, and any implementation of Channel, is denied as well.
        xstream.denyTypeHierarchy(InputStream.class);
        xstream.denyTypeHierarchy(Channel.class);

        // No field omissions are applied here, so the fields omitted elsewhere are written and
        // read like any other field.
        registerConverters(xstream);

        return xstream;
    }

    /**
     * Applies security permissions to an XStream instance: null and primitive
     * values plus application ({@code com.solleren.clusterfinder.**})
     * and {@code java.**} types.
     */
    private static void applySecurityPermissions(XStream xstream) {
        // Adding NONE discards any permissions added before it, so it has to come first. Each rule
        // added after it is checked before the earlier ones.
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        // Unlike createRestrictedXStream, no java.** types are denied here.
        xstream.allowTypesByWildcard(new String[]{
            "com.solleren.clusterfinder.**",
            "java.**"
        });
    }

    /**
     * Omits non-persistent fields from serialization.
     */
    private static void omitNonPersistentFields(XStream xstream) {
        // Event listeners
        xstream.omitField(ExperimentDesignSubset.class, "eventListeners");
        xstream.omitField(ExperimentDesign.class, "eventListeners");
        xstream.omitField(Parameter.class, "eventListeners");
        xstream.omitField(MsFeature.class, "eventListeners");
        // Preferences
        xstream.omitField(FeatureSearchParameterSet.class, "preferences");
        xstream.omitField(NormalizationParameterSet.class, "preferences");
        xstream.omitField(CompoundIdentificationParameterSet.class, "preferences");
        // Correlation matrices
        xstream.omitField(MsFeatureCluster.class, "peakAreasCorrMatrix");
        xstream.omitField(MsFeatureCluster.class, "clusterCorrelationMatrix");
    }

    /**
     * Registers custom converters for special types.
     */
    private static void registerConverters(XStream xstream) {
        // This instance's own mapper is passed in, so the converters resolve class names with the
        // same aliases as the instance.
        final Mapper mapper = xstream.getMapper();

        // Very high priority makes these converters win over XStream's built-in converters for the
        // same types.
        int priority = XStream.PRIORITY_VERY_HIGH;

        xstream.registerConverter(new TreeMapConverter(mapper), priority);
        xstream.registerConverter(new TreeSetConverter(mapper), priority);
        xstream.registerConverter(new DecimalFormatConverter(), priority);
        xstream.registerConverter(new KeySetViewConverter(), priority);
    }

}
