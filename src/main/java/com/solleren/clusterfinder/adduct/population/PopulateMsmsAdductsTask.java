package com.solleren.clusterfinder.adduct.population;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.FeatureTextAnnotation;
import com.solleren.clusterfinder.data.IROAmsmsFragment;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.database.LibraryDao;
import com.solleren.clusterfinder.gui.dialogs.TaskError;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.utils.FormulaUtils2;
import com.solleren.clusterfinder.utils.SpectrumUtils;
import com.solleren.clusterfinder.utils.SpectrumUtils2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Populates MS1 adducts for features in a compound library from their MS/MS
 * data. For each feature ({@link LibraryMsFeature}) with a library spectrum,
 * the precursor and fragment m/z values of its tandem spectra
 * ({@link TandemMassSpectrum}) and the C12 peaks of its IROA fragments are
 * compared to the expected m/z of every compatible modification within
 * {@link #ppmTolerance}. For each matched modification the MS1 isotope pattern
 * is computed and added to the library spectrum
 * ({@link MassSpectrum#addSpectrumForAdduct}).
 *
 * @see LibraryMsFeature
 * @see TandemMassSpectrum
 * @see CompoundLibrary
 * @see FormulaUtils2
 * @see ChemicalModificationCache
 */
public class PopulateMsmsAdductsTask extends BaseTask {

    private static final Logger logger = LoggerFactory.getLogger(PopulateMsmsAdductsTask.class);

    public static final double DEFAULT_PPM_TOLERANCE = 20.0d;
    private static final double PPM_FACTOR = 1E6;

    /** Mass tolerance (mDa) used when bucketing adduct isotope patterns. */
    private static final double MDA_TOLERANCE = 100.0d;
    /** Matches bracketed isotope labels in SMILES such as [13C] or [15N]. */
    private static final Pattern ISOTOPE_LABEL_PATTERN = Pattern.compile("(\\[\\d+)");

    private final CompoundLibrary library;
    private final double ppmTolerance;
    /**
     * The features to populate, or null to populate all features of the library.
     */
    private final Collection<LibraryMsFeature> features;

    /**
     * Task to populate the missing MS/MS adducts for all {@link LibraryMsFeature}'s
     * in the provided {@code library}.
     *
     * @param library the library to populate MS/MS adducts
     * @param ppmTolerance the mass error in ppm to compare adduct formulae
     * @throws NullPointerException if the library is null
     */
    public PopulateMsmsAdductsTask(CompoundLibrary library, double ppmTolerance) {
        this.library = Objects.requireNonNull(library, "library must not be null");
        this.ppmTolerance = ppmTolerance;
        // A null list is what populateAdducts and copy() read as "all features of the library".
        this.features = null; // i.e. all features on the library
        this.description = "Populating MS1 adducts from MS/MS for library " + library.getLibraryName();
    }

    /**
     * Task to populate the missing MS/MS adducts for the provided subset of
     * {@code features} in the given {@code library}.
     * @param library the library that {@code features} belong to
     * @param features the features to populate MS/MS adducts
     * @param ppmTolerance the mass error in ppm to compare adduct formulae
     * @throws NullPointerException if the library or features are null
     */
    public PopulateMsmsAdductsTask(CompoundLibrary library,
            Collection<LibraryMsFeature> features, double ppmTolerance) {
        this.library = Objects.requireNonNull(library, "library must not be null");
        this.ppmTolerance = ppmTolerance;
        // An empty collection is accepted. The run then processes nothing and reports 0 features.
        this.features = Objects.requireNonNull(features, "features must not be null");
        this.description = "Populating MS1 adducts from MS/MS for "
                + features.size() + " feature(s) in " + library.getLibraryName();
    }

    /**
     * Runs the task, reporting progress through the processed and total counts.
     * Every updated feature is persisted with {@link LibraryDao} together with a
     * review annotation.
     *
     * @see LibraryDao#replaceFeature(LibraryMsFeature)
     */
    @Override
    public void run() {
        setState(TaskState.PROCESSING);
        try {
            populateAdducts();
            setState(TaskState.FINISHED);
        } catch (Exception e) {
            logger.error("Fatal error populating MS1 adducts for library {}", library.getLibraryName(), e);
            // The exception message is kept so the failure can be reported alongside the
            // TaskError.
            errorMessage = e.getMessage();
            error = new TaskError("Populate MS1 adducts from MS/MS failed!", e, null);
            setState(TaskState.ERROR);
        }
    }

    // Diagnostic counters - reset at the top of every populateAdducts() call
    private int noMs2Count        = 0;
    private int noIdentityCount   = 0;
    private int badNeutralMassCount = 0;
    private int noPpmMatchCount   = 0;
    private int updatedCount      = 0;
    private int iroaFeatureCount  = 0;   // features that have IROA fragments
    private int iroaGainedCount   = 0;   // features that gained ≥1 new adduct via IROA
    private int iroaDiagCount     = 0;   // how many IROA-bearing features have been detail-printed (capped)

    /** Maximum number of IROA-bearing features to print detailed diagnostics for. */
    private static final int MAX_IROA_DIAG_FEATURES = 5;

    private void populateAdducts() {
        // With no explicit feature list, every feature in the library is processed.
        final Collection<LibraryMsFeature> toProcess = (features != null) ? features : library.getFeatures();
        totalCount = toProcess.size();
        processedCount = 0;
        // All counters are reset so that the summary of each run reflects only that run.
        noMs2Count = 0; noIdentityCount = 0; badNeutralMassCount = 0;
        noPpmMatchCount = 0; updatedCount = 0;
        iroaFeatureCount = 0; iroaGainedCount = 0; iroaDiagCount = 0;

        System.out.println("PopulateMsmsAdducts: starting \u00e2\u20ac\u201d " + totalCount
                + " features in " + library.getLibraryName()
                + "  ppmTolerance=" + ppmTolerance);

        for (LibraryMsFeature f : toProcess) {
            // On cancellation, processing stops before the next feature. Features already updated
            // stay persisted.
            if (cancelled) return;
            String fname = f.getName();
            // A failure on one feature is logged and the loop moves on. processedCount still
            // advances, so progress reaches totalCount.
            try {
                populateFeature(f);
            } catch (Throwable t) {
                // Individual feature failures must not abort the whole task
                logger.warn("[{}/{}] Skipping '{}' \u00e2\u20ac\u201d {}", processedCount + 1, totalCount, fname, t.getMessage());
                System.out.println("[" + (processedCount + 1) + "/" + totalCount + "] EXCEPTION '" + fname + "': " + t.getMessage());
            }
            processedCount++;
        }
        System.out.println("PopulateMsmsAdducts: finished \u00e2\u20ac\u201d " + totalCount + " features processed.");
        System.out.println("  skipped (no MS2): " + noMs2Count);
        System.out.println("  skipped (no identity/formula): " + noIdentityCount);
        System.out.println("  skipped (bad neutral mass): " + badNeutralMassCount);
        System.out.println("  skipped (no ppm match): " + noPpmMatchCount);
        System.out.println("  updated: " + updatedCount);
        System.out.println("  IROA: features with fragments=" + iroaFeatureCount
                + "  features gaining new mods via IROA=" + iroaGainedCount);
    }

    private void populateFeature(LibraryMsFeature feature) throws Exception {
        MassSpectrum spectrum = feature.getLibrarySpectrum();
        // A missing library spectrum is counted under the same "no MS2" counter as a feature with
        // no tandem spectra and no IROA fragments.
        if (spectrum == null) { noMs2Count++; return; }
        boolean hasMs2 = !spectrum.getTandemSpectra().isEmpty();
        boolean hasIroa = !feature.getIroaFragments().isEmpty();
        // A feature with only IROA fragments and no tandem spectra still continues, because either
        // source can confirm an adduct.
        if (!hasMs2 && !hasIroa) { noMs2Count++; return; }

        CompoundIdentity identity = getValidIdentity(feature);
        if (identity == null) { noIdentityCount++; return; }

        double neutralMass = feature.getNeutralMass();
        // A non-positive neutral mass would give an unusable expected m/z for every modification,
        // so the feature is skipped.
        if (neutralMass <= 0) { badNeutralMassCount++; return; }

        // An entry with MS/MS spectra only has no adduct to give its polarity; the library's is used.
        Polarity polarity = feature.getPolarity() == Polarity.Neutral ? library.getPolarity() : feature.getPolarity();
        Collection<ChemicalModification> mods = filterModifications(
                identity.getFormula(),
                ChemicalModificationCache.getAdductsAndCompositesByPolarity(polarity));

        // Modifications already present in the library spectrum - excluded from new match attempts
        Set<ChemicalModification> checked = new HashSet<>(spectrum.getAdducts());
        // Show full diagnostics for every feature when operating on a given feature list
        final boolean diag = (features != null);

        // Per-feature diagnostics print only when an explicit feature list was given.
        if (diag) {
            System.out.printf("[DIAG '%s'] neutralMass=%.5f  polarity=%s  hasTandemSpectra=%b  hasIroaFragments=%b%n",
                    feature.getName(), neutralMass, polarity, hasMs2, hasIroa);
            System.out.printf("  compatibleMods: %d  alreadyChecked: %d%n",
                    mods.size(), checked.size());
            for (ChemicalModification m : mods) {
                boolean wasChecked = checked.contains(m);
                String tag = wasChecked ? " [already checked]" : "";
                System.out.printf("    %-35s expectedMz=%.5f%s%n",
                        m.getName(), SpectrumUtils.toMz(neutralMass, m), tag);
            }
        }

        // Match modifications against the MS/MS spectra and IROA fragments
        Set<ChemicalModification> matchedAdducts = hasMs2
                ? matchMs2Modifications(spectrum.getTandemSpectra(), neutralMass, checked, mods, diag)
                : new HashSet<>();
        // Without tandem spectra the MS/MS pass is skipped and starts from an empty set, so any
        // matches come from IROA alone.
        if (diag && !hasMs2) System.out.println("  MS2: no tandem spectra on this feature.");

        // IROA pass - runs independently of MS2
        if (hasIroa) {
            iroaFeatureCount++;
            // In list mode every feature prints details. Otherwise only the first
            // MAX_IROA_DIAG_FEATURES IROA-bearing features print, to keep the console output
            // bounded.
            boolean iroaDiag = diag || iroaDiagCount < MAX_IROA_DIAG_FEATURES;
            if (iroaDiag) {
                // Only count towards the cap in non-diagnostic mode; in diag mode all
                // features print anyway and should not consume a cap slot.
                if (!diag) iroaDiagCount++;
                System.out.printf("  IROA DIAG [%s]: neutralMass=%.5f, %d fragments%n",
                        feature.getName(), neutralMass, feature.getIroaFragments().size());
                int shown = 0;
                for (IROAmsmsFragment frag : feature.getIroaFragments()) {
                    System.out.printf("    frag[%d] C12=%.5f  C13=%.5f  numC=%d%n",
                            shown++, frag.getC12peak().getMz(), frag.getC13peak().getMz(), frag.getNumCarbons());
                    // At most 10 fragments are printed per feature, followed by the total count.
                    if (shown >= 10) { System.out.println("    ... (" + feature.getIroaFragments().size() + " total)"); break; }
                }
                System.out.println("  Mods to search (not already present):");
                for (ChemicalModification m : mods) {
                    // Lists only what the IROA pass will actually try: modifications neither
                    // already in the library spectrum nor matched by MS/MS.
                    if (!checked.contains(m) && !matchedAdducts.contains(m)) {
                        System.out.printf("    %-30s expectedMz=%.5f%n",
                                m.getName(), SpectrumUtils.toMz(neutralMass, m));
                    }
                }
            }

            Set<ChemicalModification> iroaMatches = matchIroaModifications(
                    feature.getIroaFragments(), neutralMass, checked, matchedAdducts, mods, iroaDiag);
            if (iroaDiag) {
                System.out.println("  -> IROA matched " + iroaMatches.size() + " new mods"
                        + (iroaMatches.isEmpty() ? "" : ": " + iroaMatches.stream()
                        .map(ChemicalModification::getName).collect(java.util.stream.Collectors.joining(", "))));
            }
            // Counts features where IROA found at least one modification that MS/MS had not.
            if (!iroaMatches.isEmpty()) iroaGainedCount++;
            // The IROA matches are merged into the MS/MS matches, so both sources feed one set of
            // adducts to add.
            matchedAdducts.addAll(iroaMatches);
        }

        // Reached when neither MS/MS nor IROA explained any remaining modification. This includes
        // features whose modifications were all already present.
        if (matchedAdducts.isEmpty()) { noPpmMatchCount++; return; }

        // A matched modification whose isotope pattern could not be computed is dropped here. If
        // none could be computed, the feature is neither counted as updated nor persisted.
        Set<ChemicalModification> added = addAdductSpectra(spectrum, identity, matchedAdducts);
        if (!added.isEmpty()) {
            updatedCount++;
            System.out.println("  UPDATED '" + feature.getName() + "' with " + added.size() + " new adducts");
            // Persist the updated feature to the library database
            LibraryDao.replaceFeature(feature);
            // Add a review annotation listing the added adducts
            annotateAdductUpdate(feature, added);
        }
    }

    /** Return the primary identity only when it carries a non-empty formula, else null. */
    private CompoundIdentity getValidIdentity(LibraryMsFeature feature) {
        MsFeatureIdentity primary = feature.getPrimaryIdentity();
        if (primary == null) return null;
        CompoundIdentity compound = primary.getCompoundIdentity();
        if (compound == null) return null;
        String formula = compound.getFormula();
        if (formula == null || formula.isEmpty()) return null;
        return compound;
    }

    private Collection<ChemicalModification> filterModifications(String formula, Collection<ChemicalModification> mods) {
        // Only keep mods without a removed group, or those whose removed group can be matched in the formula
        Collection<ChemicalModification> modifications = new ArrayList<>();
        for (ChemicalModification mod : mods) {
            try {
                // With no removed group, nothing needs to be present in the formula, so the
                // modification is always kept.
                if (mod.getRemovedGroup() == null || mod.getRemovedGroup().isEmpty()) {
                    modifications.add(mod);
                    continue;
                }
                // A removed group must exist in the formula for candidate modifications to be valid
                if (FormulaUtils2.subtractFormulaString(formula, mod.getRemovedGroup()) != null) {
                    modifications.add(mod);
                }
            } catch (Exception e) {
                // On error, conservatively allow the modification
                modifications.add(mod);
            }
        }
        return modifications;
    }

    /**
     * Returns the set of modifications from {@code modifications} that can explain
     * a precursor or fragment peak within tolerance. Modifications already present
     * in {@code checked} are skipped.
     * <p>
     * <b>Diagnostic mode</b> ({@code diag == true}): prints each spectrum's precursor m/z and
     * peak count, every precursor or fragment match, and a summary with the
     * best-miss distance in ppm when nothing matched.
     * </p>
     */
    private Set<ChemicalModification> matchMs2Modifications(Collection<TandemMassSpectrum> ms2Spectra,
                                                             double neutralMass,
                                                             Set<ChemicalModification> checked,
                                                             Collection<ChemicalModification> modifications,
                                                             boolean diag) {
        Set<ChemicalModification> matched = new HashSet<>();

        if (diag) {
            System.out.printf("  MS2: %d tandem spectrum(a), neutralMass=%.5f, tolerance=%.1f ppm%n",
                    ms2Spectra.size(), neutralMass, ppmTolerance);
        }

        // Track the single miss closest to any target across all spectra (for the summary)
        double globalBestPpm   = Double.MAX_VALUE;
        String globalBestDesc  = "";

        int specIdx = 0;
        for (TandemMassSpectrum ms2 : ms2Spectra) {
            specIdx++;
            // The tandem spectrum's point list is replaced with normalized points before its
            // fragments are read. This changes the feature's own spectrum object.
            normalizeSpectrum(ms2);
            MsPoint parent = ms2.getParent();
            // Spectra without a positive precursor m/z cannot be compared and are skipped. The
            // remaining spectra of the feature are still searched.
            if (parent == null || parent.getMz() <= 0) {
                if (diag) System.out.printf("    spectrum[%d]: parent is null/zero \u00e2\u20ac\u201d skipped%n", specIdx);
                continue;
            }
            double precursorMz = parent.getMz();
            MsPoint[] fragments = ms2.getMassSortedSpectrum();
            int fragCount = fragments == null ? 0 : fragments.length;

            if (diag) System.out.printf("    spectrum[%d]: precursor=%.5f, %d fragment peaks%n",
                    specIdx, precursorMz, fragCount);

            for (ChemicalModification mod : modifications) {
                // A modification already in the library spectrum, or already matched by an earlier
                // spectrum, is not tried again. Each modification is therefore added at most once,
                // and later spectra only search for what is still unmatched.
                if (checked.contains(mod) || matched.contains(mod)) continue;

                double targetMz = SpectrumUtils.toMz(neutralMass, mod);
                // Skipped because the ppm formula divides by the expected m/z.
                if (targetMz <= 0) continue;

                // --- precursor check ---
                double parentPpm = Math.abs(precursorMz - targetMz) / targetMz * PPM_FACTOR;
                // The closest miss is tracked before the tolerance test, so it can also record a
                // distance that did match. It is only printed when nothing matched at all, so that
                // case never reaches the summary.
                if (diag && parentPpm < globalBestPpm) {
                    globalBestPpm  = parentPpm;
                    globalBestDesc = String.format("mod=%s vs precursor=%.5f expected=%.5f",
                            mod.getName(), precursorMz, targetMz);
                }
                if (parentPpm <= ppmTolerance) {
                    if (diag) System.out.printf("      PRECURSOR MATCH: %s  expected=%.5f  ppm=%.1f%n",
                            mod.getName(), targetMz, parentPpm);
                    matched.add(mod);
                    // A precursor match is enough, so the fragment scan is skipped for this
                    // modification.
                    continue;
                }

                // --- fragment check (only for m/z below precursor) ---
                if (targetMz < precursorMz && fragments != null) {
                    for (MsPoint f : fragments) {
                        double fragPpm = Math.abs(f.getMz() - targetMz) / targetMz * PPM_FACTOR;
                        if (diag && fragPpm < globalBestPpm) {
                            globalBestPpm  = fragPpm;
                            globalBestDesc = String.format("mod=%s vs frag=%.5f expected=%.5f",
                                    mod.getName(), f.getMz(), targetMz);
                        }
                        if (fragPpm <= ppmTolerance) {
                            if (diag) System.out.printf("      FRAGMENT MATCH: %s  fragMz=%.5f  expected=%.5f  ppm=%.1f%n",
                                    mod.getName(), f.getMz(), targetMz, fragPpm);
                            matched.add(mod);
                            // The first fragment within tolerance settles the modification, so the
                            // remaining fragments are not compared.
                            break;
                        }
                    }
                }
            }
        }

        if (diag) {
            if (matched.isEmpty()) {
                // A best distance still at MAX_VALUE means no comparison ran, because every
                // modification was skipped or every spectrum lacked a usable precursor.
                if (globalBestPpm < Double.MAX_VALUE) {
                    System.out.printf("  MS2 result: no match within %.1f ppm. Best miss=%.1f ppm [%s]%n",
                            ppmTolerance, globalBestPpm, globalBestDesc);
                } else {
                    System.out.println("  MS2 result: nothing to search (all mods already present, or no compatible mods, or all spectra skipped).");
                }
            } else {
                System.out.printf("  MS2 result: matched %d mod(s): %s%n",
                        matched.size(),
                        matched.stream().map(ChemicalModification::getName)
                                .collect(java.util.stream.Collectors.joining(", ")));
            }
        }

        return matched;
    }

    /**
     * IROA-based modification detector.
     *
     * <p>For each candidate {@link ChemicalModification} not yet confirmed, check whether
     * any {@link IROAmsmsFragment#getC12peak()} m/z lies within {@link #ppmTolerance} ppm
     * of the modification's expected m/z.</p>
     *
     * @param iroaFragments IROA fragment pairs for this feature (C12/C13 doublets)
     * @param neutralMass   neutral monoisotopic mass of the compound
     * @param checked       modifications already in the library spectrum (skip)
     * @param ms2Matched    modifications matched via MS/MS (skip - already counted)
     * @param modifications full candidate list for the feature
     * @param diag          if true, print per-modification diagnostics
     * @return set of modifications newly confirmed by IROA
     */
    private Set<ChemicalModification> matchIroaModifications(Collection<IROAmsmsFragment> iroaFragments,
                                                              double neutralMass,
                                                              Set<ChemicalModification> checked,
                                                              Set<ChemicalModification> ms2Matched,
                                                              Collection<ChemicalModification> modifications,
                                                              boolean diag) {
        Set<ChemicalModification> matched = new HashSet<>();
        // With no fragments the result is an empty set and nothing is printed.
        if (iroaFragments == null || iroaFragments.isEmpty()) return matched;

        double globalBestPpm  = Double.MAX_VALUE;
        String globalBestDesc = "";

        for (ChemicalModification mod : modifications) {
            // Modifications already matched through MS/MS are excluded, so the result holds only
            // modifications that IROA alone adds. iroaGainedCount relies on this.
            if (checked.contains(mod) || ms2Matched.contains(mod) || matched.contains(mod)) continue;
            double targetMz = SpectrumUtils.toMz(neutralMass, mod);
            // A non-positive expected m/z is skipped. It would make the ppm division meaningless.
            if (targetMz <= 0) continue;
            for (IROAmsmsFragment frag : iroaFragments) {
                // Match on the C12 (unlabeled) peak only
                double c12Mz = frag.getC12peak().getMz();
                // Only the C12 peak is compared. The C13 peak of the pair is not used for
                // matching.
                double ppm = Math.abs(c12Mz - targetMz) / targetMz * PPM_FACTOR;
                // The match test comes before the best-miss update, so a fragment that matches
                // never becomes the reported best miss.
                if (ppm <= ppmTolerance) {
                    matched.add(mod);
                    break;
                }
                if (diag && ppm < globalBestPpm) {
                    globalBestPpm  = ppm;
                    globalBestDesc = String.format("mod=%s c12Mz=%.5f expectedMz=%.5f",
                            mod.getName(), c12Mz, targetMz);
                }
            }
        }

        if (diag && matched.isEmpty()) {
            if (globalBestPpm < Double.MAX_VALUE) {
                System.out.printf("    IROA: no match within %.1f ppm. Best=%.1f ppm [%s]%n",
                        ppmTolerance, globalBestPpm, globalBestDesc);
            } else {
                System.out.println("    IROA: no mods to search (all already present or no compatible mods).");
            }
        }

        return matched;
    }

    /**
     * Generates the missing adducts in the library for the compound with the provided identity at
     * a MS1 level. For each new adduct, this will compute the isotope pattern from the
     * {@code identity} and add it to the {@link MassSpectrum} for the adduct.
     *
     * @param spectrum the spectrum to add the adducts to
     * @param identity the identity of the compound for which adduct spectrums are created
     * @param adducts  the (possibly empty) set of modifications that were validated by MS/MS or IROA
     * @return the modifications for which an adduct spectrum was added
     */
    private Set<ChemicalModification> addAdductSpectra(MassSpectrum spectrum, CompoundIdentity identity, Set<ChemicalModification> adducts) {
        String formula = identity.getFormula();
        String smiles  = identity.getSmiles();
        // Checked once per identity. It decides whether every adduct's pattern is built from the
        // SMILES or from the formula.
        boolean shouldContainIsotope = hasIsotopeLabel(smiles);

        Set<ChemicalModification> added = new HashSet<>();
        for (ChemicalModification mod : adducts) {
            Collection<MsPoint> points = computeIsotopePattern(formula, smiles, shouldContainIsotope, mod);
            // A null or empty pattern, including one that failed in computeIsotopePattern, leaves
            // the modification out of the returned set.
            if (points != null && !points.isEmpty()) {
                spectrum.addSpectrumForAdduct(mod,
                        SpectrumUtils.mostIntensiveBucketList(points, MDA_TOLERANCE, MassErrorType.mDa));
                added.add(mod);
            }
        }
        return added;
    }

    /**
     * Adds a {@link FeatureTextAnnotation} to {@code feature} recording which adduct ions were
     * automatically added after MS/MS review, and persists it to the database immediately.
     * Called after {@link LibraryDao#replaceFeature}.
     */
    private void annotateAdductUpdate(LibraryMsFeature feature, Set<ChemicalModification> newAdducts) throws Exception {
        String names = newAdducts.stream()
                .map(ChemicalModification::getName)
                .sorted()
                .collect(java.util.stream.Collectors.joining(", "));
        String msg = "Adduct update - MS2 review (auto): " + names;
        FeatureTextAnnotation ann = new FeatureTextAnnotation(msg);
        // Add in-memory so the current view shows it immediately
        feature.addAnnotation(ann);
        // Persist to DB
        LibraryDao.insertAnnotation(ann, feature.getUniqueId());
    }

    /**
     * Normalize the spectrum points if the spectrum has any.
     * @param spectrum the spectrum to normalize
     */
    private void normalizeSpectrum(TandemMassSpectrum spectrum) {
        Collection<MsPoint> spec = spectrum.getSpectrum();
        // An empty or missing point list is left unchanged.
        if (spec == null || spec.isEmpty()) return;
        spectrum.setSpectrum(SpectrumUtils2.mergeOverlappingPeaks(spec));
    }

    /** @return the isotope pattern of the adduct, from the SMILES when it carries isotope labels, else from the formula; null on failure */
    private Collection<MsPoint> computeIsotopePattern(String formula, String smiles,
                                                       boolean shouldContainIsotope,
                                                       ChemicalModification mod) {
        try {
            if (shouldContainIsotope) {
                return SpectrumUtils.smilesIsotopePattern(smiles, mod);
            }
            return SpectrumUtils.defaultFormulaPattern(formula, mod);
        } catch (Throwable t) {
            // A failure here is logged and becomes null, so one bad adduct does not stop the
            // others.
            logger.warn("Could not compute isotope pattern for adduct {} (formula {}): {}", mod.getName(), formula, t.getMessage());
            return null;
        }
    }

    /** @return true if the smiles string contains a bracketed isotope label like [13C] */
    private boolean hasIsotopeLabel(String smiles) {
        // Matches any "[" directly followed by a digit, as in "[13C]" or "[2H]". A null or empty
        // SMILES counts as unlabeled.
        return smiles != null && !smiles.isEmpty() && ISOTOPE_LABEL_PATTERN.matcher(smiles).find();
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public Task copy() {
        // Preserve the given feature list when copying
        return (features != null)
                ? new PopulateMsmsAdductsTask(library, features, ppmTolerance)
                : new PopulateMsmsAdductsTask(library, ppmTolerance);
    }

}
