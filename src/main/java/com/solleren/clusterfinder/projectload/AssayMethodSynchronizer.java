/*
 * Reconciles a collection of project assay methods with the database copy, so each project method
 * ends up either carrying the ID of a stored method or inserted as a new row. `synchronize` loads
 * the stored methods once, then matches each project method by ID, falls back to matching by name
 * and polarity, and inserts it when neither matches.
 */
package com.solleren.clusterfinder.projectload;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.database.AssayMethodDao;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reconciles project assay methods with the assay methods stored in the database.
 */
final class AssayMethodSynchronizer {

    private static final Logger LOGGER = LoggerFactory.getLogger(AssayMethodSynchronizer.class);

    private AssayMethodSynchronizer() {
    }

    /**
     * Project methods are changed in place: a matched method gets the stored ID. When loading the
     * stored list throws, the error is logged and nothing is changed or inserted.
     */
    static void synchronize(Collection<AssayMethod> projectAssays) {
        Objects.requireNonNull(projectAssays, "projectAssays");

        Collection<AssayMethod> dbMethods;
        try {
            dbMethods = AssayMethodDao.loadAssayMethods(false);
        } catch (Exception ex) {
            LOGGER.error("Failed to load assay methods from database; skipping synchronization", ex);
            return;
        }
        // A null result from the DAO is handled the same as an empty table.
        dbMethods = (dbMethods == null ? Collections.emptyList() : dbMethods);

        // With no stored methods there is nothing to match, so every project method is inserted.
        if (dbMethods.isEmpty()) {
            projectAssays.forEach(AssayMethodSynchronizer::addMissingMethod);
            return;
        }

        for (AssayMethod method : projectAssays) {
            AssayMethod match = dbMethods.stream()
                    .filter(candidate -> Objects.equals(
                            candidate.getMethodId(), method.getMethodId()))
                    .findFirst()
                    .orElse(null);

            // The fallback only runs when no stored method has the same ID, and takes the first
            // stored method whose name and polarity are both equal.
            if (match == null) {
                match = dbMethods.stream()
                        .filter(candidate -> !Objects.equals(
                                candidate.getMethodId(), method.getMethodId()))
                        .filter(candidate -> Objects.equals(
                                candidate.getMethodName(), method.getMethodName()))
                        .filter(candidate -> Objects.equals(
                                candidate.getPolarity(), method.getPolarity()))
                        .findFirst()
                        .orElse(null);
            }

            if (match == null) {
                addMissingMethod(method);
            } else {
                // Adopting the stored ID lets a method saved under another ID point at the
                // existing row instead of creating a duplicate.
                method.setMethodId(match.getMethodId());
            }
        }
    }

    /**
     * Insert failures are logged and swallowed, so one bad method does not stop the others from
     * being processed.
     */
    private static void addMissingMethod(AssayMethod method) {
        try {
            AssayMethodDao.insertAssayMethod(method);
        } catch (Exception ex) {
            LOGGER.error("Failed to add new assay method '{}'",
                    method.getMethodName(), ex);
        }
    }
}
