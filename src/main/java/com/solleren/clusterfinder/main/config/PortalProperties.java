package com.solleren.clusterfinder.main.config;

import java.util.prefs.Preferences;

/**
 * Settings of the result portal: the upload URL and the one-time-password key settings used to
 * sign an upload. The no-argument constructor reads them from the application configuration
 * (java.util.prefs node of this class). The URL defaults to a portal on this machine; the private
 * key has no default and stays empty until it is configured.
 */
public record PortalProperties(String uploadUrl, String privateKey, int keyLength, long movingFactor) {

    public static final String UPLOAD_URL = "portalUploadUrl";
    public static final String UPLOAD_URL_DEFAULT = "http://localhost:8080/upload";

    public static final String PRIVATE_KEY = "portalPrivateKey";
    public static final String PRIVATE_KEY_DEFAULT = "";

    public static final String KEY_LENGTH = "portalKeyLength";
    public static final int KEY_LENGTH_DEFAULT = 6;

    public static final String MOVING_FACTOR = "portalMovingFactor";
    public static final long MOVING_FACTOR_DEFAULT = 0L;

    /**
     * Values are read once, at construction. Later preference changes need a new instance.
     */
    public PortalProperties() {
        // getInt and getLong fall back to the default when the stored value is missing or is not a
        // valid number.
        this(node().get(UPLOAD_URL, UPLOAD_URL_DEFAULT),
                node().get(PRIVATE_KEY, PRIVATE_KEY_DEFAULT),
                node().getInt(KEY_LENGTH, KEY_LENGTH_DEFAULT),
                node().getLong(MOVING_FACTOR, MOVING_FACTOR_DEFAULT));
    }

    private static Preferences node() {
        return Preferences.userRoot().node(PortalProperties.class.getName());
    }
}
