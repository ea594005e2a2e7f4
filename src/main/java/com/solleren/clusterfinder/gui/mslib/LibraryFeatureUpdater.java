package com.solleren.clusterfinder.gui.mslib;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.FeatureTextAnnotation;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.database.LibraryDao;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.StructureView;
import com.solleren.clusterfinder.gui.mslib.detail.FeatureDetailPanel;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.awt.Component;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless operations that write the detail panel's edits back to a library feature,
 * persist it and refresh the library table.
 *
 * <p>The library spectrum is rebuilt here: one theoretical pattern per selected adduct,
 * computed from the formula. Peak patterns are carried over from the previous spectrum and
 * tandem spectra are taken from the detail panel.
 */
public final class LibraryFeatureUpdater {

    private static final Logger logger = LoggerFactory.getLogger(LibraryFeatureUpdater.class);

    private LibraryFeatureUpdater() {}

    /**
     * Persists the detail panel's current state to the feature, refreshes the feature's row
     * and logs any adduct change as an annotation.
     *
     * @param parent      parent component for the name-validation error dialog
     * @param source      short label naming the action, for the adduct-change annotation
     * @param refreshRow  whether to select the feature's row or refresh the detail panel
     *                    after the table model has been updated
     */
    public static void applyEdits(Component parent, FeatureDetailPanel detail,
                                  LibraryFeatureDockable dockable, StructureView structure,
                                  CompoundLibrary library, boolean refreshRow, String source) {
        LibraryMsFeature feature = updateLibraryFeature(parent, detail, source);
        if (feature == null) {
            return;
        }
        refreshFeatureRow(feature, detail, dockable, structure, library, refreshRow);
    }

    /**
     * Writes the detail panel back onto the feature object and persists it.
     *
     * @return the updated feature, or null when the name is empty or saving fails (user is warned)
     */
    public static LibraryMsFeature updateLibraryFeature(Component parent, FeatureDetailPanel detail,
                                                        String source) {
        LibraryMsFeature currentFeature = detail.getFeature();

        String name = detail.getNameText();
        // Nothing on the feature is changed before this check, so cancelling on an empty name
        // leaves the feature untouched.
        if (name.isEmpty()) {
            MessageDialogs.showError("Name can not be empty!", parent);
            return null;
        }
        currentFeature.setName(name);
        // The timestamp is set on every save, even when no field changed.
        currentFeature.setLastModified(new Date());
        currentFeature.setRetentionTime(detail.getRetentionTime());
        currentFeature.setRtRange(detail.getRtRange());

        // collect the previous adduct names before the spectrum is replaced, to log the change
        Set<String> oldAdducts = currentFeature.getLibrarySpectrum() != null
                ? currentFeature.getLibrarySpectrum().getAdductMap().keySet().stream()
                    .map(ChemicalModification::getName).collect(Collectors.toSet())
                : Collections.emptySet();

        MassSpectrum spectrum = new MassSpectrum();
        String formula = currentFeature.getPrimaryIdentity() != null
                ? currentFeature.getPrimaryIdentity().getCompoundIdentity().getFormula() : null;
        Collection<ChemicalModification> selectedAdducts = detail.getSelectedAdducts();

        // Without a primary identity or formula no theoretical patterns are built, so all selected
        // adducts are dropped from the saved spectrum and appear as removed in the annotation.
        if (formula != null) {
            IMolecularFormula molecularFormula = null;
            try {
                molecularFormula = MolecularFormulaManipulator.getMolecularFormula(formula,
                        DefaultChemObjectBuilder.getInstance());
            } catch (Exception ignored) {
                // unparseable formula — skip adduct pattern generation but still save explicit patterns
            }

            // A formula that cannot be parsed leaves this null; patterns and tandem spectra below
            // are still saved.
            if (molecularFormula != null) {
                for (ChemicalModification adduct : selectedAdducts) {
                    Collection theoretical =
                            SpectrumUtils.defaultMolecularPattern(molecularFormula, adduct);
                    // An adduct with no computable pattern is left out of the spectrum but still
                    // counts as selected for the annotation, because newAdducts is built from
                    // selectedAdducts.
                    if (theoretical != null) {
                        spectrum.addSpectrumForAdduct(adduct, theoretical);
                    }
                }
            }
        }

        // peak patterns are carried over from the previous spectrum, tandem spectra from the panel
        for (String patternKey : detail.getPatterns()) {
            // Only called when the old spectrum has these pattern keys; there is no null check on
            // the previous library spectrum here, so a feature without one that still lists
            // patterns fails at this line.
            spectrum.addSpectrumForPattern(patternKey,
                    currentFeature.getLibrarySpectrum().getSpectrumForPattern(patternKey));
        }
        for (TandemMassSpectrum tandemSpectrum : detail.getTandemSpectra()) {
            spectrum.addTandemMs(tandemSpectrum);
        }
        currentFeature.setLibrarySpectrum(spectrum);

        if (currentFeature.getPrimaryIdentity() != null) {
            currentFeature.getPrimaryIdentity().setConfidenceLevel(detail.getIdConfidence());
        }

        try {
            LibraryDao.replaceFeature(currentFeature);
        } catch (Exception ex) {
            // A failed write is logged and reported: the in-memory feature keeps the edits but the
            // method returns null, so the table is not refreshed with unsaved changes.
            logger.error("Failed to update library entry '{}': {}",
                    currentFeature.getName(), ex.getMessage(), ex);
            MessageDialogs.showError("Failed to update library entry!", parent);
            return null;
        }

        // record the adduct change as an annotation
        Set<String> newAdducts = selectedAdducts.stream()
                .map(ChemicalModification::getName).collect(Collectors.toSet());
        // Runs only when persisting succeeded above.
        logAdductChanges(currentFeature, oldAdducts, newAdducts, source);

        return currentFeature;
    }

    /**
     * Re-applies the edited feature to the library table and, if requested, selects its row
     * or refreshes the detail panel.
     *
     * @param applyToSelectedRow whether to select the feature's row or refresh the detail panel
     *                           after the table model has been updated
     */
    public static void refreshFeatureRow(LibraryMsFeature feature, FeatureDetailPanel detail,
                                         LibraryFeatureDockable dockable, StructureView structure,
                                         CompoundLibrary library, boolean applyToSelectedRow) {
        ((FeatureTableModel) dockable.getFeatureTable().getModel()).updateFeature(feature);

        if (!applyToSelectedRow) {
            return;
        }

        int newViewRow = dockable.getFeatureTable().findViewRow(feature);
        // -1 means the feature is not visible in the view, for example when it is filtered out;
        // then neither selection nor panel is updated.
        if (newViewRow > -1) {
            // select the feature's new row
            if (newViewRow != dockable.getFeatureTable().getSelectedRow()) {
                // Changing the selection lets the table's selection listener refresh the detail
                // panel, so it is not done directly here.
                dockable.getFeatureTable().setRowSelectionInterval(newViewRow, newViewRow);
            } else {
                // selection did not change, manually update the detail panel
                detail.showFeature(feature, library.getPolarity());
                // A missing identity or an unreadable SMILES throws here; either way the structure
                // view is cleared rather than left showing the previous compound.
                try {
                    structure.depictSmiles(feature.getPrimaryIdentity()
                            .getCompoundIdentity().getSmiles());
                } catch (Exception ex) {
                    structure.clearStructure();
                }
            }
        }
    }

    /** Records added/removed adducts as one annotation suffixed with the source, appended to the feature. */
    private static void logAdductChanges(LibraryMsFeature feature, Set<String> oldAdducts,
                                         Set<String> newAdducts, String source) {
        // Sorting makes the text stable regardless of set order: old {M+H, M+Na} and new {M+H,
        // M+K} give "Adduct update: added M+K; removed M+Na - " followed by the source.
        String added = newAdducts.stream().filter(adduct -> !oldAdducts.contains(adduct))
                .sorted().collect(Collectors.joining(", "));
        String removed = oldAdducts.stream().filter(adduct -> !newAdducts.contains(adduct))
                .sorted().collect(Collectors.joining(", "));
        // No annotation is written when the adduct set is unchanged.
        if (added.isEmpty() && removed.isEmpty()) {
            return;
        }

        StringBuilder text = new StringBuilder("Adduct update").append(": ");
        if (!added.isEmpty()) {
            text.append("added ").append(added);
        }
        if (!added.isEmpty() && !removed.isEmpty()) {
            text.append("; ");
        }
        if (!removed.isEmpty()) {
            text.append("removed ").append(removed);
        }
        text.append(" - ").append(source);

        FeatureTextAnnotation note = new FeatureTextAnnotation(text.toString());
        try {
            // The annotation is added to the feature only after the insert succeeds, so memory and
            // database stay in step on failure.
            LibraryDao.insertAnnotation(note, feature.getUniqueId());
            feature.addAnnotation(note);
        } catch (Exception ex) {
            logger.error("Failed to log adduct change for '{}': {}",
                    feature.getName(), ex.getMessage(), ex);
        }
    }
}
