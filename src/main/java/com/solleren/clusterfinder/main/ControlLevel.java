/*
 * Classifies experimental samples by their control-type level and keeps two process-wide caches:
 * the control-type factor holding the five standard levels, and a read-only list of reference
 * samples. Readers fetch each cache through double-checked locking on volatile fields, building
 * both on first use. Inserts, updates and deletes of REFERENCE_SAMPLE rows in the Derby database
 * run under the same lock as that first build, and they rebuild both caches after the write.
 * Lookups by id or name scan the cached list.
 */
package com.solleren.clusterfinder.main;

import com.solleren.clusterfinder.data.ExperimentDesignFactor;
import com.solleren.clusterfinder.data.ExperimentDesignLevel;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.enums.StandardFactors;
import com.solleren.clusterfinder.data.enums.TruQuantSampleType;
import com.solleren.clusterfinder.database.DerbyDatabase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControlLevel {
    private static final Logger LOG = LoggerFactory.getLogger(ControlLevel.class);
    /**
     * Guards every database write and every cache build; readers take it only when a cache is
     * still null.
     */
    private static final Object LOCK = new Object();
    /**
     * Both caches are volatile so the unlocked fast-path reads in the getters see a fully built
     * value once initCaches has assigned it.
     */
    private static volatile List<ExperimentalSample> referenceSamples;
    private static volatile ExperimentDesignFactor controlTypeFactor;

    /**
     * Each level uses the sample type's name as both arguments; the checks below compare levels by
     * name, not identity.
     */
    public static final ExperimentDesignLevel SAMPLE_LEVEL = new ExperimentDesignLevel(
            TruQuantSampleType.SAMPLE.getName(), TruQuantSampleType.SAMPLE.getName());
    public static final ExperimentDesignLevel LTRS_LEVEL = new ExperimentDesignLevel(
            TruQuantSampleType.LTRS.getName(), TruQuantSampleType.LTRS.getName());
    public static final ExperimentDesignLevel LTRS_MSMS_LEVEL = new ExperimentDesignLevel(
            TruQuantSampleType.LTRS_MSMS.getName(), TruQuantSampleType.LTRS_MSMS.getName());
    public static final ExperimentDesignLevel IS_ONLY_LEVEL = new ExperimentDesignLevel(
            TruQuantSampleType.IS_ONLY.getName(), TruQuantSampleType.IS_ONLY.getName());
    public static final ExperimentDesignLevel NO_IS_LEVEL = new ExperimentDesignLevel(
            TruQuantSampleType.NO_IS.getName(), TruQuantSampleType.NO_IS.getName());

    /** Regular (unlabelled) samples. */
    public static final ExperimentDesignLevel SAMPLE = SAMPLE_LEVEL;
    /**
     * REGULAR, CONTROL and IS point to the same instances as SAMPLE_LEVEL, LTRS_LEVEL and
     * IS_ONLY_LEVEL, so they compare equal with ==.
     */
    public static final ExperimentDesignLevel REGULAR = SAMPLE_LEVEL;
    /** LTRS samples, the labelled controls. */
    public static final ExperimentDesignLevel LTRS = LTRS_LEVEL;
    public static final ExperimentDesignLevel CONTROL = LTRS_LEVEL;
    /** Internal-standard-only samples. */
    public static final ExperimentDesignLevel IS_ONLY = IS_ONLY_LEVEL;
    public static final ExperimentDesignLevel IS = IS_ONLY_LEVEL;

    /**
     * Written into SAMPLE_TYPE for every row insertSample adds.
     */
    public static final String REFERENCE_SAMPLE_TYPE = "REFERENCE_SAMPLE";

    public static boolean isLtrsSample(ExperimentalSample sample) {
        // A null sample, or a sample without a level, is treated as not LTRS rather than failing.
        if (sample == null || sample.getControlLevel() == null) {
            return false;
        }
        String levelName = sample.getControlLevel().getName();
        // Both LTRS and LTRS_MSMS count: a sample whose level name equals LTRS_MSMS's name returns
        // true, while one at SAMPLE returns false.
        return LTRS_LEVEL.getName().equals(levelName) || LTRS_MSMS_LEVEL.getName().equals(levelName);
    }

    /**
     * Labelled samples are the LTRS samples (LTRS and LTRS_MSMS levels).
     */
    public static boolean isLabeled(ExperimentalSample sample) {
        return isLtrsSample(sample);
    }

    /**
     * An enabled LTRS sample.
     */
    public static boolean isEnabledLtrsSample(ExperimentalSample sample) {
        // Null is checked first so isEnabled is never called on a null sample.
        return sample != null && sample.isEnabled() && isLtrsSample(sample);
    }

    /**
     * Returns the same factor object as getControlTypeFactor, including its lazy build.
     */
    public static ExperimentDesignFactor getSampleTypeFactor() {
        return getControlTypeFactor();
    }

    /**
     * Builds the new factor and list in locals and assigns the volatile fields only at the end, so
     * readers never see a half-filled factor. Levels are added in the order SAMPLE, LTRS,
     * LTRS_MSMS, IS_ONLY, NO_IS. Every caller in this class holds LOCK when it calls this.
     */
    private static void initCaches() {
        List<ExperimentalSample> loadedReferenceSamples = new ArrayList<>();
        ExperimentDesignFactor loadedControlTypeFactor = new ExperimentDesignFactor(StandardFactors.SAMPLE_CONTROL_TYPE.getName());
        loadedControlTypeFactor.addLevel(SAMPLE_LEVEL);
        loadedControlTypeFactor.addLevel(LTRS_LEVEL);
        loadedControlTypeFactor.addLevel(LTRS_MSMS_LEVEL);
        loadedControlTypeFactor.addLevel(IS_ONLY_LEVEL);
        loadedControlTypeFactor.addLevel(NO_IS_LEVEL);
        referenceSamples = Collections.unmodifiableList(loadedReferenceSamples);
        controlTypeFactor = loadedControlTypeFactor;
    }

    public static int insertSample(ExperimentalSample eSample) throws Exception {
        synchronized (LOCK) {
            int retCode = 0;
            // The connection is returned in the finally block even when the statement fails; the
            // exception still propagates to the caller.
            Connection connection = DerbyDatabase.getConnection();
            try {
                try (PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO CLUSTERFINDER.REFERENCE_SAMPLE(SAMPLE_ID, SAMPLE_NAME, SAMPLE_TYPE, IS_LOCKED) VALUES(?,?,?,?)")) {
                    preparedStatement.setString(1, eSample.getSampleId());
                    preparedStatement.setString(2, eSample.getName());
                    // Every inserted row is typed as a reference sample and starts with IS_LOCKED
                    // set to N.
                    preparedStatement.setString(3, REFERENCE_SAMPLE_TYPE);
                    preparedStatement.setString(4, "N");
                    retCode = preparedStatement.executeUpdate();
                }
                // Caches are rebuilt only when exactly one row was written, while LOCK is still
                // held.
                if (retCode == 1) {
                    initCaches();
                }
            } finally {
                DerbyDatabase.releaseConnection(connection);
            }

            return retCode;
        }
    }


    /**
     * Matches the row by eSample's current id and stores sampleId and sampleName as its new
     * values. Returns the number of rows changed, which is 0 when no row has the old id.
     */
    public static int updateSample(ExperimentalSample eSample, String sampleId, String sampleName) throws Exception {
        synchronized (LOCK) {
            int retCode = 0;
            Connection connection = DerbyDatabase.getConnection();
            try {
                String sql = "UPDATE CLUSTERFINDER.REFERENCE_SAMPLE SET SAMPLE_ID = ?, SAMPLE_NAME = ? WHERE SAMPLE_ID = ?";
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    statement.setString(1, sampleId);
                    statement.setString(2, sampleName);
                    statement.setString(3, eSample.getSampleId());
                    retCode = statement.executeUpdate();
                }
                if (retCode == 1) {
                    initCaches();
                }
            } finally {
                DerbyDatabase.releaseConnection(connection);
            }
            return retCode;
        }
    }


    public static void deleteSample(ExperimentalSample eSample) throws Exception {
        synchronized (LOCK) {
            Connection connection = DerbyDatabase.getConnection();
            try {
                try (PreparedStatement preparedStatement = connection.prepareStatement("DELETE FROM CLUSTERFINDER.REFERENCE_SAMPLE WHERE SAMPLE_ID = ?")) {
                    preparedStatement.setString(1, eSample.getSampleId());
                    preparedStatement.executeUpdate();
                }
                // Unlike insert and update, this rebuilds the caches whatever the row count,
                // including when no row matched.
                initCaches();
            } finally {
                DerbyDatabase.releaseConnection(connection);
            }
        }
    }

    /***
     * get the ExperimentDesignFactor for control type
     * @return ExperimentDesignFactor for control type
     */
    public static ExperimentDesignFactor getControlTypeFactor() {
        // Fast path: a single volatile read with no locking once the factor exists.
        ExperimentDesignFactor result = controlTypeFactor;
        if (result != null) {
            return result;
        }

        synchronized (LOCK) {
            // Re-read under LOCK, because another thread may have built the factor while this one
            // waited.
            result = controlTypeFactor;
            if (result != null) {
                return result;
            }

            try {
                initCaches();
            } catch (Exception e) {
                // If the build throws, both caches are set to fallbacks (an empty list and a
                // factor with no levels), so later calls return those instead of retrying.
                LOG.error("Failed to load sample control type factor", e);
                referenceSamples = Collections.unmodifiableList(new ArrayList<>());
                controlTypeFactor = new ExperimentDesignFactor(StandardFactors.SAMPLE_CONTROL_TYPE.getName());
            }
            return controlTypeFactor;
        }
    }

    /**
     * Uses the same double-checked pattern as getControlTypeFactor; the returned list is
     * unmodifiable.
     */
    public static Collection<ExperimentalSample> getReferenceSamples() {
        List<ExperimentalSample> result = referenceSamples;
        if (result != null) {
            return result;
        }

        synchronized (LOCK) {
            result = referenceSamples;
            if (result != null) {
                return result;
            }
            try {
                initCaches();
            } catch (Exception e) {
                LOG.error("Failed to load reference samples from database", e);
                referenceSamples = Collections.unmodifiableList(new ArrayList<>());
                controlTypeFactor = new ExperimentDesignFactor(StandardFactors.SAMPLE_CONTROL_TYPE.getName());
            }
            return referenceSamples;
        }
    }

    /**
     * @param eSample sample to check if it is in the reference samples
     * @return boolean indicating if the sample is in the reference samples
     */
    public static boolean containsSample(ExperimentalSample eSample) {
        // Matches on sample id only, so a different object with the same id counts as contained.
        return getReferenceSamples().stream().filter((e) -> e.getSampleId().equals(eSample.getSampleId()))
                .findFirst().isPresent();
    }

    public static ExperimentalSample findByName(String sampleName) {
        // Returns the first sample in list order whose name equals sampleName, or null when none
        // does; with duplicate names, the earliest one wins.
        Optional<ExperimentalSample> optional = getReferenceSamples().stream().filter((e) -> e.getName().equals(sampleName))
                .findFirst();
        return optional.isPresent() ? optional.get() : null;
    }

    public static ExperimentalSample findBySampleId(String sampleId) {
        // Same lookup as findByName, but compares sample ids.
        Optional<ExperimentalSample> optional = getReferenceSamples().stream().filter((e) -> e.getSampleId().equals(sampleId))
                .findFirst();
        return optional.isPresent() ? optional.get() : null;
    }
}
