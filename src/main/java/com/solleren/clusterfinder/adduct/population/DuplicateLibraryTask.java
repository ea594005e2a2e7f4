package com.solleren.clusterfinder.adduct.population;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.FeatureTextAnnotation;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.LibraryMsFeatureDbBundle;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.LibraryAdductsCopyOption;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.database.DerbyDatabase;
import com.solleren.clusterfinder.database.LibraryDao;
import com.solleren.clusterfinder.gui.dialogs.TaskError;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.sql.Connection;
import java.util.Collection;
import java.util.UUID;

/**
 * Task to duplicate a library
 */
public class DuplicateLibraryTask extends BaseTask {
    // The library to be duplicated
    private CompoundLibrary library;

    // The name of the duplicated library
    private String newLibraryName;

    // Retention time option
    private boolean clearRetentionTimes;

    // Annotation option
    private boolean clearAnnotations;

    // Adducts option
    private LibraryAdductsCopyOption adductsCopyOption;

    /**
     * Constructor
     * @param library compound library
     *
     * @param newLibraryName name of the duplicated library
     * @param clearRetentionTimes Should retention time be removed?
     * @param adductsCopyOption What happens to the adducts?
     * @param clearAnnotations Should we remove the annotations
     */
    public DuplicateLibraryTask(CompoundLibrary library, String newLibraryName,
                                boolean clearRetentionTimes,
                                LibraryAdductsCopyOption adductsCopyOption,
                                boolean clearAnnotations) {
        this.library = library;
        this.newLibraryName = newLibraryName;
        this.clearRetentionTimes = clearRetentionTimes;
        this.adductsCopyOption = adductsCopyOption;
        this.clearAnnotations = clearAnnotations;
        description = "Duplicating library " + library.getLibraryName();
    }

    /**
     * Compose and execute task
     */
    @Override
    public void run() {
        setState(TaskState.PROCESSING);
        progressMax = 100;

        // Create the new library
        String newLibraryId = createCopyLibrary();

        // Only run this part if the library creation succeeded
        if (newLibraryId != null) {
            // Do the actual processing
            try {
                copyFeatures(newLibraryId);
            } catch (Exception e) {
                setState(TaskState.ERROR);
                error = new TaskError("Library duplication failed!", e, null);
                return;
            }
        }

        // Reached with a library id only when every step succeeded; failures above have already
        // set ERROR.
        if (newLibraryId != null) {
            setState(TaskState.FINISHED);
        }
    }

    /**
     * Create a new library based on the user selections
     * @return library id
     */
    private String createCopyLibrary() {
        String descr = library.getLibraryDescription() + "\n Copy";

        if (clearRetentionTimes) {
            descr = descr + "\nRT cleared";
        }
        // The chosen adduct option's name is recorded in the description, so the copy shows how
        // its spectra were derived.
        descr = descr + "\n" + adductsCopyOption.getName();

        if (clearAnnotations) {
            descr = descr + "\nAnnotations cleared";
        }

        CompoundLibrary copy = new CompoundLibrary(newLibraryName, descr);
        // Update the polarity
        if (adductsCopyOption.equals(LibraryAdductsCopyOption.AS_IS) ||
                adductsCopyOption.equals(LibraryAdductsCopyOption.CLEAR_ALL)) {
           // The source polarity is kept only when adducts stay as they are or are cleared. The
           // M-H and M+H options force Negative or Positive to match the single adduct they
           // generate.
           copy.setPolarity(library.getPolarity());
        }

        // Set polarity
        if (adductsCopyOption.equals(LibraryAdductsCopyOption.SET_ALL_TO_M_MINUS_H)) {
            copy.setPolarity(Polarity.Negative);
        }
        if (adductsCopyOption.equals(LibraryAdductsCopyOption.SET_ALL_TO_M_PLUS_H)) {
            copy.setPolarity(Polarity.Positive);
        }

        copy.setLibraryType(library.getLibraryType());


        try {
            LibraryDao.insertLibrary(copy);
            // A null return tells run() to skip copying features entirely. The insert failure is
            // recorded in the task state.
            return copy.getLibraryId();
        } catch (Exception e) {
            e.printStackTrace();
            setState(TaskState.ERROR);
            error = new TaskError("Library duplication failed!", e, null);
        }

        return null;
    }

    /**
     * Process the entries
     * @param newLibraryId new library
     * @throws Exception DB error
     */
    private void copyFeatures(String newLibraryId) throws Exception {
        Connection connection = DerbyDatabase.getConnection();

        // Load bundles
        Collection<LibraryMsFeatureDbBundle> bundles = LibraryDao.findComponentsByLibrary(library.getLibraryId(), connection);
        // progressMax starts as a placeholder of 100 and is replaced by the bundle count once the
        // bundles are known, so progress counts saved features.
        progressMax = bundles.size();
        progress = 0;

        // Process them one by one
        for (LibraryMsFeatureDbBundle bundle : bundles) {
            LibraryMsFeature feature = bundle.getFeature();
            feature.setLibraryId(newLibraryId);
            feature.setLibraryName(newLibraryName);

            // Identity
            if (bundle.getConmpoundDatabaseAccession() != null) {
                // The identity must be loaded before the M-H and M+H branches below, because they
                // read the formula from the primary identity. Without an accession those branches
                // are skipped, and the feature keeps whatever spectrum the bundle loaded.
                LibraryDao.loadCompoundIdentity(feature,
                                                bundle.getConmpoundDatabaseAccession(),
                                                bundle.isQcStandard(),
                                                connection);

                // Confidence level
                if (feature.getPrimaryIdentity() != null) {
                    feature.getPrimaryIdentity().setConfidenceLevel(bundle.getIdConfidence());
                }
            }

            // Retention time
            if (clearRetentionTimes) {
                // Both the point value and the range are zeroed so that no retention window
                // survives into the copy.
                feature.setRetentionTime(0.0);
                feature.setRtRange(new Range(0.0));
            }

            // Spectra
            if (adductsCopyOption.equals(LibraryAdductsCopyOption.AS_IS)) {
                copyFeatureDetails(feature, connection);
            }

            // Clear everything
            if (adductsCopyOption.equals(LibraryAdductsCopyOption.CLEAR_ALL)) {
                feature.setLibrarySpectrum(new MassSpectrum());
            }

            // Default spectrum
            if (((adductsCopyOption.equals(LibraryAdductsCopyOption.SET_ALL_TO_M_MINUS_H))
                    || (adductsCopyOption.equals(LibraryAdductsCopyOption.SET_ALL_TO_M_PLUS_H)))
                    && (feature.getPrimaryIdentity() != null)
                    && (feature.getPrimaryIdentity().getCompoundIdentity() != null)
                    && (feature.getPrimaryIdentity().getCompoundIdentity().getFormula() != null)) {
                MassSpectrum msp = new MassSpectrum();
                 ChemicalModification mod = null;

                 // M-H
                if (adductsCopyOption.equals(LibraryAdductsCopyOption.SET_ALL_TO_M_MINUS_H)) {
                    // Charge -1 picks the cached modification used for the M-H pattern, and charge
                    // +1 below picks the one for M+H. Which modification comes back depends on the
                    // cache contents at the time of the call.
                    mod = ChemicalModificationCache.getModificationByCharge(-1);
                    msp.addSpectrumForAdduct(mod,
                                             SpectrumUtils.defaultFormulaPattern(feature.getPrimaryIdentity().getCompoundIdentity().getFormula(), mod));
                    feature.setLibrarySpectrum(msp);
                }

                // M+H
                if (adductsCopyOption.equals(LibraryAdductsCopyOption.SET_ALL_TO_M_PLUS_H)) {
                    mod = ChemicalModificationCache.getModificationByCharge(1);
                    msp.addSpectrumForAdduct(mod,
                                             SpectrumUtils.defaultFormulaPattern(feature.getPrimaryIdentity().getCompoundIdentity().getFormula(), mod));
                    feature.setLibrarySpectrum(msp);
                }

            }

            // Annotations
            if (!clearAnnotations) {
                LibraryDao.loadAnnotations(feature, connection);

                // Reset their IDs
                for (FeatureTextAnnotation ann : feature.getAnnotations()) {
                    // Annotation IDs are regenerated so the copies don't collide with the source
                    // library's rows. Each ID is the prefix name followed by a random UUID.
                    ann.setUniqueId(DataPrefix.ANNOTATION.getName() + UUID.randomUUID().toString());
                }
            }

            // This is a new library, reset unique IDs
            feature.setUniqueId(DataPrefix.MS_LIBRARY_TARGET.getName() + UUID.randomUUID().toString());
            if (feature.getLibrarySpectrum() != null) {
                for (TandemMassSpectrum msms : feature.getLibrarySpectrum().getTandemSpectra()) {
                    msms.setUniqueId(DataPrefix.MSMS_SPECTRUM.getName() + UUID.randomUUID().toString());
                }
            }

            // Save the feature
            LibraryDao.saveFeature(feature);

            // Update progress
            progress++;
        }

        // Release connection
        DerbyDatabase.releaseConnection(connection);
    }

    /**
     * Copy details for a feature
     * @param feature feature
     * @param connection database
     */
    private void copyFeatureDetails(LibraryMsFeature feature, Connection connection) {
        // Each detail load has its own catch, so a missing spectrum, MS/MS set or IROA fragment
        // set only prints a stack trace. The feature is still saved with whatever did load.
        try {
            LibraryDao.loadLibrarySpectrum(feature, connection);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // MS/MS
        try {
            LibraryDao.loadTandemSpectra(feature, connection);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // IROA fragments
        try {
            LibraryDao.loadIroaFragments(feature, connection);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Copy task
     * @return copy
     */
    @Override
    public Task copy() {
        return new DuplicateLibraryTask(library, newLibraryName, clearRetentionTimes, adductsCopyOption, clearAnnotations);
    }
}
