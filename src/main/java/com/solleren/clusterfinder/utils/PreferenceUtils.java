package com.solleren.clusterfinder.utils;

import java.io.File;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PreferenceUtils {

    private static final Logger LOG = LoggerFactory.getLogger(PreferenceUtils.class);

    private PreferenceUtils() {
    }

    /**
     * Resolve a preferred file path, falling back to the default if the preferred path no
     * longer exists. Stale preference entries are removed.
     *
     * @param pref     the user preferences node to read/clear
     * @param key      the preference key
     * @param fallback the default file path (used if preference not set or stale)
     * @return the resolved file
     */
    public static File resolvePreferredFile(Preferences pref, String key, String fallback) {
        // An unset key yields the fallback.
        String stored = pref.get(key, fallback);
        File resolved = new File(stored);
        // A missing fallback file is still returned, so the result may not exist.
        if (!resolved.exists()) {
            // Only a stored value that differs from the fallback is removed.
            if (!stored.equals(fallback)) {
                LOG.debug("Clearing stale preference path (key={}): {}", key, stored);
                pref.remove(key);
            }
            resolved = new File(fallback);
        }
        return resolved;
    }

}
