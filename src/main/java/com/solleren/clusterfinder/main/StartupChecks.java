package com.solleren.clusterfinder.main;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Static flags read at start-up. The application is active until the expiry moment that
 * {@link ClusterFinderCore#EXPIRY_DATE} declares; after that moment it is inactive and computation
 * is disabled.
 */
public final class StartupChecks {

    private static final DateTimeFormatter EXPIRY_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private StartupChecks() {
    }

    /**
     * @return true while the current time is not past the expiry moment
     */
    public static boolean isActive() {
        return isActiveAt(LocalDateTime.now());
    }

    /**
     * Computation is enabled only while the application is active.
     */
    public static boolean isEnabled() {
        return isActive();
    }

    static boolean isActiveAt(LocalDateTime moment) {
        // EXPIRY_DATE must match "yyyy-MM-dd HH:mm" exactly, or every check throws
        // DateTimeParseException. It is parsed on every call, in local time with no zone.
        LocalDateTime expiry = LocalDateTime.parse(ClusterFinderCore.EXPIRY_DATE, EXPIRY_FORMAT);
        // The expiry minute is inclusive: with expiry at 12:00, 12:00:00 is still active and
        // 12:00:01 is not.
        return !moment.isAfter(expiry);
    }
}
