/*
 * Reads every constant of the stored enums back through the static lookups that turn database text
 * or numbers into constants, and fixes what each lookup returns for unknown or null input. The
 * database lookup returns null, the id-source lookup returns UNKNOWN, and the confidence lookups
 * return UNKNOWN_ACCURATE_MASS_RT. The InChIKey charge lookup is checked on four fixed flag
 * letters.
 */
package com.solleren.clusterfinder.data.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

/**
 * Values written to the database and library files must be found again by the lookups that read
 * them back; unknown values are answered the way the readers expect.
 */
class StoredEnumLookupTest {

    @Test
    void compoundDatabaseIsFoundByEveryStoredFormAndUnknownNamesAreSkipped() {
        // Looping over values() puts any newly added constant under the same checks without
        // editing the test.
        for (CompoundDatabase db : CompoundDatabase.values()) {
            assertSame(db, CompoundDatabase.getDatabaseByName(db.name()));
            // readers also match getName() and toString() against the stored name()
            assertEquals(db.name(), db.getName());
            assertEquals(db.name(), db.toString());
        }
        assertNull(CompoundDatabase.getDatabaseByName("NO_SUCH_DB"));
        // A null name must give null, not throw.
        assertNull(CompoundDatabase.getDatabaseByName(null));
    }

    @Test
    void idSourceIsFoundByNameAndDisplayNameAndUnknownReadsAsUnknown() {
        for (CompoundIdSource source : CompoundIdSource.values()) {
            assertSame(source, CompoundIdSource.getIdSourceByName(source.name()));
            assertSame(source, CompoundIdSource.getIdSourceByName(source.getName()));
        }
        // Unlike the database lookup, unknown and null names fall back to UNKNOWN instead of null.
        assertSame(CompoundIdSource.UNKNOWN, CompoundIdSource.getIdSourceByName("bogus"));
        assertSame(CompoundIdSource.UNKNOWN, CompoundIdSource.getIdSourceByName(null));
    }

    @Test
    void confidenceIsFoundByLevelLevelIdAndNameAndUnknownReadsAsUnknown() {
        CompoundIdentificationConfidence unknown = CompoundIdentificationConfidence.UNKNOWN_ACCURATE_MASS_RT;
        // All four lookups must return the same instance. If two constants shared a level, a level
        // id or a name, one of these assertions would fail.
        for (CompoundIdentificationConfidence c : CompoundIdentificationConfidence.values()) {
            assertSame(c, CompoundIdentificationConfidence.getConfidenceByLevel(c.getLevel()));
            assertSame(c, CompoundIdentificationConfidence.getConfidenceByLevelId(c.getLevelId()));
            assertSame(c, CompoundIdentificationConfidence.getConfidenceByName(c.name()));
            assertSame(c, CompoundIdentificationConfidence.getConfidenceByName(c.getName()));
        }
        // SQL NULL integer columns read as 0
        assertSame(unknown, CompoundIdentificationConfidence.getConfidenceByLevel(0));
        assertSame(unknown, CompoundIdentificationConfidence.getConfidenceByLevelId("bogus"));
        assertSame(unknown, CompoundIdentificationConfidence.getConfidenceByName("bogus"));
    }

    @Test
    void inChiKeyProtonationFlagGivesTheCharge() {
        assertEquals(0, InChiKeyCharge.getChargeByCode("N"));
        assertEquals(-1, InChiKeyCharge.getChargeByCode("M"));
        assertEquals(2, InChiKeyCharge.getChargeByCode("P"));
        assertEquals(-5, InChiKeyCharge.getChargeByCode("I"));
    }
}
