/*
 * Checks that StartupChecks counts the expiry minute, parsed from ClusterFinderCore.EXPIRY_DATE,
 * as still active.
 */
package com.solleren.clusterfinder.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

class StartupChecksTest {

    @Test
    void activeUntilTheExpiryMomentAndInactiveAfterIt() {
        LocalDateTime expiry = LocalDateTime.parse(ClusterFinderCore.EXPIRY_DATE, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        assertTrue(StartupChecks.isActiveAt(expiry.minusDays(30)));
        // The expiry minute itself is active; one minute later is not.
        assertTrue(StartupChecks.isActiveAt(expiry));
        assertFalse(StartupChecks.isActiveAt(expiry.plusMinutes(1)));
        assertFalse(StartupChecks.isActiveAt(expiry.plusYears(5)));
        // isActive is checked against isActiveAt for the current time, and isEnabled against
        // isActive.
        assertEquals(StartupChecks.isActiveAt(LocalDateTime.now()), StartupChecks.isActive());
        assertEquals(StartupChecks.isActive(), StartupChecks.isEnabled());
    }
}
