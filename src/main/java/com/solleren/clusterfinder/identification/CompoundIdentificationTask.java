package com.solleren.clusterfinder.identification;

import com.solleren.clusterfinder.database.DerbyDatabase;
import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.AdductMatch;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.BinIdentityScorecard;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.ElementLimit;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.data.compare.ChemicalModificationRankComparator;
import com.solleren.clusterfinder.data.compare.IROAFeatureBinComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.CompoundDatabase;
import com.solleren.clusterfinder.data.enums.CompoundIdSource;
import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.TaskError;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.BooleanParameter;
import com.solleren.clusterfinder.main.config.parameters.DoubleParameter;
import com.solleren.clusterfinder.main.config.parameters.ElementLimitsParameter;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.utils.BinIdentityScorer;
import com.solleren.clusterfinder.utils.FeatureBinFilter;
import com.solleren.clusterfinder.utils.FeatureSpectrumResolver;
import com.solleren.clusterfinder.utils.FormulaFilter;
import com.solleren.clusterfinder.utils.FormulaUtils;
import com.solleren.clusterfinder.utils.FormulaUtils2;
import com.solleren.clusterfinder.utils.FragmentMatcher;
import com.solleren.clusterfinder.utils.IdentityMassResolver;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.config.Isotopes;
import org.openscience.cdk.formula.MolecularFormulaGenerator;
import org.openscience.cdk.formula.MolecularFormulaRange;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Identifies compounds per bin from custom spectral libraries, the compound
 * database and generated molecular formulas, optionally co-locates different
 * adduct forms of the same compound in co-eluting bins, and scores the primary
 * identity of each bin.
 */
public class CompoundIdentificationTask extends BaseTask {

    private static final Logger LOG = LoggerFactory.getLogger(CompoundIdentificationTask.class);

    private ClusterFinderProject currentProject;
    private AssayMethod activeAssay;
    private Collection<IROAFeatureBin> featureBins;

    private double rtTolerance;
    private boolean ignoreRt;
    private boolean colocateForms;
    private double mzTolerance;
    private boolean searchDatabase;
    private boolean searchCustomLibraries;
    private boolean generateFormulas;
    private double formulaMzTolerance;
    private boolean clearExisting;
    private boolean msmsSearchEnabled;
    private boolean removeImplausible;
    private ElementLimitsParameter elementLimits;
    private static final int MAX_ACCEPTED_FORMULAS = 10;
    private static final String ADDUCT_PREFIX = "M+";
    private static final int MAX_CANDIDATES = 10000;
    private FormulaFilter formulaFilter;

    private Collection<LibraryMsFeature> libraryFeatures;
    private Collection<LibraryMsFeature> candidateLibraryFeatures;

    private final BinIdentityScorer scorer;

    private static final PearsonsCorrelation CORRELATION = new PearsonsCorrelation();

    public CompoundIdentificationTask(ClusterFinderProject currentProject,
            AssayMethod activeAssay, Collection<IROAFeatureBin> featureBins) {
        this.statusMessage = "Identifying compounds ...";
        this.currentProject = currentProject;
        this.activeAssay = activeAssay;
        this.featureBins = featureBins;

        ParameterSet parameters = currentProject.getAssayPreferences(activeAssay).getParametersMap().get(SettingsClassMap.COMPOUND_ID);
        // Each name must match the stored parameter name, and a parameter of another type fails
        // its cast here, before the task runs.
        this.mzTolerance = ((DoubleParameter) parameters.getParameter("M/Z tolerance for library/database search, ppm")).getDoubleValue();
        this.rtTolerance= ((DoubleParameter) parameters.getParameter("RT tolerance for library search, min")).getDoubleValue();
        this.ignoreRt = ((BooleanParameter) parameters.getParameter("Ignore RT for library search")).getBooleanValue();
        this.colocateForms = ((BooleanParameter) parameters.getParameter("Co-locate different forms of the same compound")).getBooleanValue();
        this.searchCustomLibraries = ((BooleanParameter) parameters.getParameter("Use selected custom libraries for compound identification")).getBooleanValue();
        this.searchDatabase = ((BooleanParameter) parameters.getParameter("Search compound database (accurate mass + #C)")).getBooleanValue();;
        this.generateFormulas = ((BooleanParameter) parameters.getParameter("Generate formulas for unidentified compounds")).getBooleanValue();
        this.formulaMzTolerance = ((DoubleParameter) parameters.getParameter("M/Z tolerance for formula generator, ppm")).getDoubleValue();
        this.removeImplausible = ((BooleanParameter) parameters.getParameter("Remove unplausible formulas")).getBooleanValue();
        // A null or differently typed parameter fails instanceof, so the element limits fall back
        // to the defaults instead of failing.
        if (parameters.getParameter("Elements allowed in generated formulas") instanceof ElementLimitsParameter) {
            this.elementLimits = (ElementLimitsParameter) parameters.getParameter("Elements allowed in generated formulas");
        } else {
            this.elementLimits = new ElementLimitsParameter("Elements allowed in generated formulas", ElementLimit.defaults(), false);
        }

        // This always starts true; only setClearExisting can keep earlier identifications.
        this.clearExisting = true;
        this.msmsSearchEnabled = true;
        // formulaFilter exists only when removeImplausible is set, and enumerateFormulas reads it
        // only under the same flag.
        if (this.removeImplausible) {
            formulaFilter = new FormulaFilter();
        }

        FeatureSpectrumResolver spectrumResolver =
                (MsFeatureIdentity mid) -> this.findLibraryMsms(mid);

        IdentityMassResolver massResolver =
                (MsFeatureIdentity mid) -> FragmentMatcher.collectLibraryMzValues(mid);

        // The scorer checks RT only when ignoreRt is false. Library tandem spectra are resolved on
        // demand through findLibraryMsms.
        this.scorer = new BinIdentityScorer(mzTolerance, rtTolerance, !ignoreRt, spectrumResolver, massResolver);
    }

    private TandemMassSpectrum findLibraryMsms(MsFeatureIdentity mid) {

        if (mid == null || mid.getLibraryTargetId() == null) {
            return null;
        }

        String targetId = mid.getLibraryTargetId();

        // All libraries held by the core are searched, not only those selected for the project.
        // The first library that holds the ID decides the result.
        for (CompoundLibrary library : ClusterFinderCore.getCompoundLibraries()) {

            // Try to find the feature by its key
            LibraryMsFeature libFeature = library.getFeatureById(targetId);

            if (libFeature != null) {

                MassSpectrum libSpectrum = libFeature.getLibrarySpectrum();

                if (libSpectrum != null && libSpectrum.getTandemSpectra() != null && !libSpectrum.getTandemSpectra().isEmpty()) {
                    // Only the first tandem spectrum in the collection's iteration order is used.
                    return libSpectrum.getTandemSpectra().stream().findFirst().orElse(null);
                }

                // A library that holds the ID but has no tandem spectra ends the search with null,
                // and later libraries are not consulted.
                return null;

            }

        }

        // If the ID wasn't found in ANY library
        return null;

    }

    @Override
    public void run() {
        setState(TaskState.PROCESSING);

        try {
            if (this.clearExisting) {
                // Every bin loses its earlier identities before any search, so results reflect
                // only this run.
                featureBins.stream().forEach(val -> val.clearIdentification());
            }

            /*
                Search custom libraries
            */
            if (this.searchCustomLibraries) {
                searchCustomLibraries();
            }

            /*
                Search compound database
             */
            if (this.searchDatabase) {
                searchCompoundDatabase();
            }

            /*
                Generate molecular formulas for compounds with no match
            */
            if (this.generateFormulas) {
                // This runs after the library and database passes because it only targets bins
                // without a primary identity. Database hits never set a primary, so bins matched
                // only in the database still get generated formulas here.
                generateUnidentifiedFormulas();
            }

            // Set top identities in case they have not been set by individual
            // identification methods above
            featureBins.stream()
                    .filter(bn -> !bn.getIdentifications().isEmpty())
                    .forEach(bn -> bn.setTopScoreIdAsDefault());

            // Choose a primary identity per bin if none has been set
            featureBins.stream()
                .filter(b -> b.getPrimaryIdentity() == null)
                .forEach(b -> b.setPrimaryIdentity(FeatureBinFilter.createDefaultIdentity(b)));

            /*
                Set matching primary identities for different adduct forms
                of the same compound in co-eluting bins
            */
            if (this.colocateForms) {
                // Co-location replaces primary identities, so it runs only after every bin has had
                // a chance to get one. Scoring below reads the primary identity, so scoring must
                // stay last.
                colocateForms();
            }

            // Rank all Identities for each bin based on MS/MS evidence
            if (this.msmsSearchEnabled) {
                featureBins.forEach(IROAFeatureBin::rankIdentitiesByMsmsEvidence);
            }

            // Score all bins based on MS/MS and other available evidence
            scoreBins();

            setState(TaskState.FINISHED);

        } catch (Exception e) {
            // Any exception skips all remaining steps. Bins keep whatever identities and primaries
            // were assigned before the failure.
            setState(TaskState.ERROR);
            taskError = new TaskError("Identification task failed!", e, null);
        }

    }

    private void scoreBins() {

        for (IROAFeatureBin bin : featureBins) {

            MsFeatureIdentity mid = bin.getPrimaryIdentity();

            // Bins without a primary identity get no scorecard and no score.
            if (mid == null)
                continue;

            BinIdentityScorecard scorecard
                    = this.scorer.score(bin, mid);

            // The final score replaces any score the identifying search had set.
            mid.setScorecard(scorecard);

            // Use the scorecard's final score as the identity score
            mid.setScore(scorecard.getFinalScore());
        }

    }


    /*
        If a compound shows up in two or more adduct forms across co-eluting bins
        with correlated profiles, set the matching identities as primary in each of those bins
     */
    private void colocateForms() {
        
        /*
            Get bins with library identifications and collect all matches
        */
        List<IROAFeatureBin> identifiedBins = featureBins.stream()
                .filter(b -> !b.getLibraryBasedIdentifications().isEmpty())
                .sorted(new IROAFeatureBinComparator(SortProperty.RT)).collect(Collectors.toList());

        // Without library identities there is nothing to co-locate, and the progress counters
        // still show the previous step.
        if (identifiedBins.isEmpty()) {
            return;
        }
        
        // Progress for this step counts only bins with library identities.
        totalItems = identifiedBins.size();
        processedItems = 0;
        statusMessage = "Co-locating different forms for the same compounds ...";

        ChemicalModificationRankComparator comp 
                = new ChemicalModificationRankComparator();
        
        IROAFeatureBin[] sortedBins = identifiedBins.toArray(
                new IROAFeatureBin[identifiedBins.size()]);

        List<IROAFeatureBin> overlappingBins = new ArrayList<>();

        for (int i = 0; i < sortedBins.length; i++) {

            // Check if there are adduct matches for feature bin
            IROAFeatureBin bin = sortedBins[i];

            // Get the matching library targets and their adducts
            Collection<MsFeatureIdentity> libIds 
                    = bin.getLibraryBasedIdentifications();

            // Adducts are gathered from every library identity that has adduct matches. distinct
            // removes duplicates across identities.
            List<ChemicalModification> libraryAdducts = libIds.stream()
                    .filter(id -> !id.getAdductScoreMap().isEmpty())
                    .flatMap(id -> id.getAdductScoreMap()
                            .stream().map(modMatc -> modMatc.getLibraryMatch())).distinct()
                    .collect(Collectors.toList());

            // Keep only adducts that are ranked for the assay polarity
            Collection<ChemicalModification> overlaps = CollectionUtils
                    .intersection(ChemicalModificationCache
                            .getAdductRankMap(bin.getAssayMethod().getPolarity()).keySet(), libraryAdducts);
                    
            // A bin whose library adducts are not ranked for its polarity cannot be co-located.
            if (overlaps.isEmpty()) {
                processedItems++;
                continue;
            }

            // Create a new collection to hold the sorted adducts
            Collection<ChemicalModification> targetAdducts = overlaps.stream()
                    .sorted(comp).collect(Collectors.toList());

            /*
                Identify all bins that occur at a similar retention time
             */
            Range range = bin.getRtRange();

            // The whole identified list is scanned, not just a window of the RT-sorted array, and
            // the result may include bin itself.
            List<IROAFeatureBin> candidateBins = identifiedBins.stream()
                    .filter(b -> range.contains(b.getRetentionTime()))
                    .collect(Collectors.toList());

            if (candidateBins.isEmpty()) {
                processedItems++;
                continue;
            }

            //  Make sure that peak profiles match reasonably close
            overlappingBins.clear();

            for (IROAFeatureBin b: candidateBins) {

                double corr = computeCorrelation(bin.getTotalAreaByScan(),
                            b.getTotalAreaByScan());

                // The test is strictly greater than 0.5. A NaN correlation also fails it, so such
                // a neighbor is dropped.
                if (corr > 0.5) {
                    overlappingBins.add(b);
                }

            }

            if (overlappingBins.isEmpty()) {
                processedItems++;
                continue;
            }

            /*
                Go through all adduct forms 
            */
            for (ChemicalModification mod : targetAdducts) {

                // Get all identifications with matching adduct form
                Collection<MsFeatureIdentity> matchingIds = libIds.stream()
                        .filter(id -> id.hasMatchForAdduct(mod))
                        .collect(Collectors.toList());

                for (MsFeatureIdentity id : matchingIds) {

                    // An identity without a compound cannot be matched to identities in
                    // neighboring bins.
                    if (id.getCompoundIdentity() == null)
                        continue;

                    /*
                        Now we have a compound-adduct pair that we use to identify 
                        any other bins we need to change
                    */

                    //  Map adduct forms of identified compound for each bin 
                    Map<IROAFeatureBin, MsFeatureIdentity> adductMap = new HashMap<>();
                    // The map is keyed by bin, so each bin receives at most one identity for this
                    // compound-adduct pair. The current bin always starts with id.
                    adductMap.put(bin, id);

                    // Get all identifications for overlapping bins with matching compound
                    for (IROAFeatureBin overlappingBin : overlappingBins) {

                        Collection<MsFeatureIdentity> neighborIds
                                = getIdentificationsForCompound(overlappingBin,
                                        id.getCompoundIdentity());

                        if (neighborIds == null || neighborIds.isEmpty()) {
                            continue;
                        }

                        // Put the ones with a different library adduct into the map
                        for (MsFeatureIdentity nid : neighborIds) {

                            // Only identities whose top library adduct differs from that of id are
                            // paired. A later one for the same neighbor replaces an earlier one in
                            // the map.
                            if (!nid.getTopAdductMatch().getLibraryMatch()
                                    .equals(id.getTopAdductMatch().getLibraryMatch())) {
                                adductMap.put(overlappingBin, nid);
                            }

                        }

                    }

                    // No adducts to change
                    if (adductMap.size() <= 1) {
                        // The map always holds bin itself, so a size of one means no co-eluting
                        // bin carries another adduct form of this compound.
                        continue;
                    }

                    // Set all of the new identities in the map in their respective bins
                    for (Map.Entry<IROAFeatureBin, MsFeatureIdentity> e 
                            : adductMap.entrySet()) {
                        // Later adducts of this bin, and later bins in RT order, can overwrite the
                        // primary identities set here, so the last assignment wins.
                        e.getKey().setPrimaryIdentity(e.getValue());
                    }

                }

            }

            processedItems++;

        }

    }

    private double computeCorrelation(Map<Integer, Double> areaSlopeMap, 
            Map<Integer, Double> areaSlopeMap2) {

        double corr = 0;
        TreeSet<Integer> allScanNumbers = new TreeSet<>();
        allScanNumbers.addAll(areaSlopeMap.keySet());
        allScanNumbers.addAll(areaSlopeMap2.keySet());

        // Fewer than two scans give too few points for a Pearson correlation. The result of 0 is
        // then treated as uncorrelated by the 0.5 threshold.
        if (allScanNumbers.size() <= 1)
            return corr;

        double[] list1 = new double[allScanNumbers.size()];
        double[] list2 = new double[allScanNumbers.size()];

        int counter = 0;
        // Scans come from the union of both maps in ascending order, and a scan missing from one
        // map counts as 0 there. For example, {10:5, 11:7} and {11:6, 12:2} give [5, 7, 0] and [0,
        // 6, 2].
        for (Integer i: allScanNumbers) {
            list1[counter] = 0;
            list2[counter] = 0;
            if (areaSlopeMap.containsKey(i)) {
                list1[counter] = areaSlopeMap.get(i);
            }
            if (areaSlopeMap2.containsKey(i)) {
                list2[counter] = areaSlopeMap2.get(i);
            }
            counter++;
        }
        
        // Any failure inside the correlation leaves the result at 0.
        try {
            corr = CORRELATION.correlation(list1, list2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return corr;

    }

    public Collection<MsFeatureIdentity> getIdentificationsForCompound(IROAFeatureBin bin,
            CompoundIdentity cid) {

        Collection<MsFeatureIdentity> all = bin.getLibraryBasedIdentifications();

        // This returns null rather than an empty list when the bin has no library identities or
        // cid is null. An empty list means no identity matched cid, so callers must check both.
        if (all == null || all.isEmpty() || cid == null) {
            return null;
        }

        return all.stream().filter(id -> Objects.nonNull(id.getCompoundIdentity()))
                .filter(id -> id.getCompoundIdentity().equals(cid)).collect(Collectors.toList());

    }

    private void searchCustomLibraries() {
        totalItems = featureBins.size();
        processedItems = 0;
        statusMessage = "Searching custom libraries ...";

        Collection<CompoundLibrary> availableLibraries 
                = currentProject.getCompoundLibrariesForMethod(activeAssay);

        // Get selected libraries
        List<CompoundLibrary> activeLibraries
                = ClusterFinderCore.getCompoundLibraries().stream().
                        filter(lib -> availableLibraries.contains(lib)).collect(Collectors.toList());

        if (activeLibraries.isEmpty()) {
            return;
        }

        // Collect library features
        this.libraryFeatures = activeLibraries.stream().flatMap(l -> l.getFeatures().stream())
                .filter(LibraryMsFeature.class::isInstance).map(LibraryMsFeature.class::cast)
                .filter(f -> f.isActive()).collect(Collectors.toSet());

        // Only active LibraryMsFeature instances count, and the set removes duplicates across
        // libraries.
        if (this.libraryFeatures.isEmpty()) {
            return;
        }

        // Match bins to features from active libraries
        for (IROAFeatureBin bin : featureBins) {

            Collection<MsFeatureIdentity> lmids = matchLibraryFeatures(bin);

            if (!lmids.isEmpty()) {
                // Add identities to the bin
                lmids.stream().forEach(l -> bin.addIdentity(l, false));

                // Use the one with the smallest RT difference as the primary
                MsFeatureIdentity primaryId = null;
                // This sentinel exceeds any realistic RT difference, so the first identity always
                // replaces it. Ties keep the earlier identity in the set's iteration order, which
                // a HashSet does not define.
                double smallestRtDiff = 1000000;

                for (MsFeatureIdentity lmid : lmids) {
                    double rtDiff = Math.abs(bin.getRetentionTime() - lmid.getExpectedRetention());

                    if (rtDiff < smallestRtDiff) {
                        smallestRtDiff = rtDiff;
                        primaryId = lmid;
                    }
                }

                // Set primary identity if not null
                if (primaryId != null) {
                    bin.setPrimaryIdentity(primaryId);
                }

            }

            processedItems++;

        }

    }

    private Collection<MsFeatureIdentity> matchLibraryFeatures(IROAFeatureBin bin) {

        Collection<MsFeatureIdentity> matches = new HashSet<>();

        // Candidate filter --> either RT range or all features
        this.candidateLibraryFeatures = libraryFeatures;

        // When RT is used, library features without a positive RT are never candidates.
        if (!this.ignoreRt) {

            // For example, an RT of 5.0 min with a 0.2 min tolerance gives a window from 4.8 to
            // 5.2 min.
            final Range rtRange = new Range(bin.getRetentionTime() - this.rtTolerance,
                    bin.getRetentionTime() + this.rtTolerance);
            
            candidateLibraryFeatures = this.libraryFeatures
                    .stream().filter(f -> f.getRt() > 0)
                    .filter(f -> rtRange.contains(f.getRt()))
                    .collect(Collectors.toSet());

            // With no feature in the RT window, the bin gets no library match and no m/z
            // comparison is done.
            if (candidateLibraryFeatures.isEmpty()) {
                return matches;
            }
        }

        // Get all precursor m/z values that match targets from candidate 
        // set within +/- mzTolerance
        for (LibraryMsFeature lmf : this.candidateLibraryFeatures) {

            MsFeatureIdentity lmid
                    = FragmentMatcher.createLibraryIdentity(bin, lmf, mzTolerance);
            
            if (lmid != null) {

                // With RT ignored, the match is mass-only and no observed retention is recorded.
                if (this.ignoreRt) {
                    lmid.setConfidenceLevel(CompoundIdentificationConfidence.ACCURATE_MASS_NUMC_LIB);
                    lmid.setIdSource(CompoundIdSource.LIBRARY_MS_ONLY);
                } else {
                    lmid.setConfidenceLevel(CompoundIdentificationConfidence.ACCURATE_MASS_RT);
                    lmid.setObservedRetention(bin.getRetentionTime());
                    lmid.setIdSource(CompoundIdSource.LIBRARY);
                }
                
                lmid.setLibraryName(lmf.getLibraryName());
                matches.add(lmid);
                
            }

        }

        return matches;

    }

    private void searchCompoundDatabase() {
        
        try {
            
            totalItems = featureBins.size();
            processedItems = 0;
            statusMessage = "Searching compound database ...";
    
            // All four statements share this one connection, which is released only after every
            // bin is processed.
            Connection connection = DerbyDatabase.getConnection();
    
            /*
                Search neutral monoisotopic mass
            */
            PreparedStatement ps1 = connection.prepareStatement("SELECT ACCESSION, "
                    + "SOURCE_DATABASE, CPD_NAME, CHEMICAL_FORMULA, EXACT_MASS, SMILES FROM "
                    + "CLUSTERFINDER.COMPOUND_DATA D "
                    + "WHERE D.NUM_CARBONS = ? AND EXACT_MASS >= ? AND EXACT_MASS <= ? AND CHARGE = 0");
    
            /*
                Search neutral monoisotopic mass if # of C = 0
            */
            PreparedStatement ps2 = connection.prepareStatement("SELECT ACCESSION, "
                    + "SOURCE_DATABASE, CPD_NAME, CHEMICAL_FORMULA, EXACT_MASS, SMILES FROM "
                    + "CLUSTERFINDER.COMPOUND_DATA D "
                    + "WHERE EXACT_MASS >= ? AND EXACT_MASS <= ? AND D.NUM_CARBONS > 0 AND CHARGE  = 0");
            
            /*
                Search adducts and charged species if # of C != 0 and not orphan
             */
            PreparedStatement ps3 = connection.prepareStatement("SELECT ACCESSION, "
                    + "SOURCE_DATABASE, CPD_NAME, CHEMICAL_FORMULA, EXACT_MASS, SMILES FROM "
                    + "CLUSTERFINDER.COMPOUND_DATA D "
                    + "WHERE D.NUM_CARBONS = ? AND EXACT_MASS >= ? AND EXACT_MASS <= ? AND CHARGE = ?");
    
            /*
                Search adducts and charged species if # of C == 0
             */
            PreparedStatement ps4 = connection.prepareStatement("SELECT ACCESSION, "
                    + "SOURCE_DATABASE, CPD_NAME, CHEMICAL_FORMULA, EXACT_MASS, SMILES FROM "
                    + "CLUSTERFINDER.COMPOUND_DATA D "
                    + "WHERE EXACT_MASS >= ? AND EXACT_MASS <= ? AND D.NUM_CARBONS > 0 AND CHARGE  = ?");
    
    
            ResultSet rs = null;
    
            /*
                Cycle through the bins
             */
    
            for (IROAFeatureBin bin: featureBins) {

                // Don't match orphan bins against the database
                if (bin.getIroaPatternClass().equals(IROAPatternClass.C13_ORPHAN))
                    continue;

                // Orphan bins were skipped above and are not counted in processedItems.
                statusMessage = "Looking up " + bin.getName();

                // Mass range for the neutral mass
                Range massNoChargeRange =
                        SpectrumUtils.ppmRange(bin.getRepresentativeFeature().getNeutralMass(),
                                mzTolerance);

                // Mass range for the monoisotopic m/z
                Range massChargeRange
                        = SpectrumUtils.ppmRange(bin.getRepresentativeFeature().getMonoisotopicMz(),
                                mzTolerance);
    
                // Check for # of C range
                if (bin.getNumberOfCarbons() > 0) {

                    // For labeled bins, the neutral mass must fall within the tolerance and the
                    // compound's carbon count must equal the bin's, which gives ACCURATE_MASS_NUMC
                    // confidence.
                    ps1.setInt(1, bin.getNumberOfCarbons());
                    ps1.setDouble(2, massNoChargeRange.getMin());
                    ps1.setDouble(3, massNoChargeRange.getMax());
                    rs = ps1.executeQuery();
    
                    // Process neutral compound search results first
                    while(rs.next()) {
    
                        String acc = rs.getString("ACCESSION");
                        CompoundDatabase container = CompoundDatabase.getDatabaseByName(rs.getString("SOURCE_DATABASE"));
                        String name = rs.getString("CPD_NAME");
                        String f = rs.getString("CHEMICAL_FORMULA");
                        double mass = rs.getDouble("EXACT_MASS");
                        String smiles = rs.getString("SMILES");
    
                        CompoundIdentity cpd = new CompoundIdentity(container, acc, name,
                                (String) null, f, mass, smiles);
    
                        MsFeatureIdentity mid = new MsFeatureIdentity(cpd, 
                                CompoundIdentificationConfidence.ACCURATE_MASS_NUMC);
                        mid.setIdSource(CompoundIdSource.DATABASE);
    
                        // Add default mod for the bin charge and set to 100%
                        ChemicalModification mod 
                                = ChemicalModificationCache.getModificationByCharge(bin.getCharge());

                        // The default modification for the bin charge is recorded as both the
                        // observed and the library adduct, with a score of 100.
                        AdductMatch match = new AdductMatch(mod, mod, 100.0);
                        mid.getAdductScoreMap().add(match);

                        bin.addIdentity(mid, false);
                    }
    
                    // Clean up
                    rs.close();
    
                    // Process adduct search results second
                    ps3.setInt(1, bin.getNumberOfCarbons());
                    // Charged species are matched on the monoisotopic m/z rather than the neutral
                    // mass, with CHARGE equal to the bin charge. They carry the electron
                    // modification for that charge.
                    ps3.setDouble(2, massChargeRange.getMin());
                    ps3.setDouble(3, massChargeRange.getMax());
                    ps3.setInt(4, bin.getCharge());
                    rs = ps3.executeQuery();
    
                    while(rs.next()) {
    
                        String acc = rs.getString("ACCESSION");
                        CompoundDatabase container = CompoundDatabase.getDatabaseByName(rs.getString("SOURCE_DATABASE"));
                        String name = rs.getString("CPD_NAME");
                        String f = rs.getString("CHEMICAL_FORMULA");
                        double mass = rs.getDouble("EXACT_MASS");
                        String smiles = rs.getString("SMILES");
    
                        CompoundIdentity cpd = new CompoundIdentity(container, acc, name,
                                (String) null, f, mass, smiles);
    
                        MsFeatureIdentity mid = new MsFeatureIdentity(cpd, 
                                CompoundIdentificationConfidence.ACCURATE_MASS_NUMC);
                        mid.setIdSource(CompoundIdSource.DATABASE);
    
                        // Get electron mod for this charge
                        ChemicalModification mod = ChemicalModificationCache.getElectronModification(bin.getCharge());

                        // Add AdductMatch for the electron modification and set to 100%
                        AdductMatch match = new AdductMatch(mod, mod, 100.0);
                        mid.getAdductScoreMap().add(match);

                        bin.addIdentity(mid, false);

                    }
    
                    // Clean up
                    rs.close();
    
                } else {

                    // Process neutral compound search results first
                    ps2.setDouble(1, massNoChargeRange.getMin());
                    // A bin with zero carbons is searched by mass alone, but only among compounds
                    // with at least one carbon, so confidence is ACCURATE_MASS.
                    ps2.setDouble(2, massNoChargeRange.getMax());
                    rs = ps2.executeQuery();
    
                    while(rs.next()) {
    
                        String acc = rs.getString("ACCESSION");
                        CompoundDatabase container = CompoundDatabase.getDatabaseByName(rs.getString("SOURCE_DATABASE"));
                        String name = rs.getString("CPD_NAME");
                        String f = rs.getString("CHEMICAL_FORMULA");
                        double mass = rs.getDouble("EXACT_MASS");
                        String smiles = rs.getString("SMILES");
    
                        CompoundIdentity cpd = new CompoundIdentity(container, acc, name,
                                (String) null, f, mass, smiles);
    
                        MsFeatureIdentity mid = new MsFeatureIdentity(cpd, 
                                CompoundIdentificationConfidence.ACCURATE_MASS);
                        mid.setIdSource(CompoundIdSource.DATABASE);
    
                        // Add default mod for the bin charge and set to 100%
                        ChemicalModification mod 
                                = ChemicalModificationCache.getModificationByCharge(bin.getCharge());

                        AdductMatch match = new AdductMatch(mod, mod, 100.0);
                        mid.getAdductScoreMap().add(match);

                        bin.addIdentity(mid, false);

                    }
    
                    // Clean up
                    rs.close();
    
                    // Process adduct search results second
                    ps4.setDouble(1, massChargeRange.getMin());
                    ps4.setDouble(2, massChargeRange.getMax());
                    ps4.setInt(3, bin.getCharge());
                    rs = ps4.executeQuery();
    
                    while(rs.next()) {
    
                        String acc = rs.getString("ACCESSION");
                        CompoundDatabase container = CompoundDatabase.getDatabaseByName(rs.getString("SOURCE_DATABASE"));
                        String name = rs.getString("CPD_NAME");
                        String f = rs.getString("CHEMICAL_FORMULA");
                        double mass = rs.getDouble("EXACT_MASS");
                        String smiles = rs.getString("SMILES");
    
                        CompoundIdentity cpd = new CompoundIdentity(container, acc, name,
                                (String) null, f, mass, smiles);
    
                        MsFeatureIdentity mid = new MsFeatureIdentity(cpd, 
                                CompoundIdentificationConfidence.ACCURATE_MASS);
                        mid.setIdSource(CompoundIdSource.DATABASE);

                        // Get electron mod for this charge
                        ChemicalModification mod = ChemicalModificationCache.getElectronModification(bin.getCharge());
    
                        // Add AdductMatch for the electron modification and set to 100%
                        AdductMatch match = new AdductMatch(mod, mod, 100.0);
                        mid.getAdductScoreMap().add(match);

                        bin.addIdentity(mid, false);

                    }
    
                    // Clean up
                    rs.close();

                }

                processedItems++;

            }
    
            ps1.close();
            ps2.close();
            ps3.close();
            ps4.close();
            DerbyDatabase.releaseConnection(connection);
        } catch (Exception e) {
            // A failed query ends the database search for all remaining bins. Identities added so
            // far stay on their bins, and the task continues.
            e.printStackTrace();
        }

    }

    /**
     * Generates molecular formulas from the neutral mass for all bins that have
     * no primary identity or a primary identity of unknown source (C13 orphans
     * excluded). Implausible formulas are rejected if requested; accepted
     * formulas are added to the bin as formula-generator identities, and the
     * one closest to the neutral mass becomes the primary identity.
     */
    private void generateUnidentifiedFormulas() {

        //  Get all bins with no primary ID
        List<IROAFeatureBin> targetBins = featureBins.stream()
                .filter(b -> b.getPrimaryIdentity() == null)
                .collect(Collectors.toList());

        // Add bins with unknown identities
        targetBins.addAll(featureBins.stream()
                .filter(b -> b.getPrimaryIdentity() != null)
                .filter(b -> b.getPrimaryIdentity().getIdSource().equals
                                (CompoundIdSource.UNKNOWN)).collect(Collectors.toList()));

        // C13 orphans are excluded, and bins with no primary identity and bins with an
        // UNKNOWN-source primary are merged and sorted by RT.
        List<IROAFeatureBin> bins = targetBins.stream()
                .filter(b -> !b.getIroaPatternClass().equals(IROAPatternClass.C13_ORPHAN))
                .sorted(new IROAFeatureBinComparator(SortProperty.RT)).collect(Collectors.toList());

        totalItems = bins.size();
        processedItems = 0;
        statusMessage = "Generating formulas for unidentified compounds ...";

        // Make sure isotopes are initialized
        IChemObjectBuilder builder
                = DefaultChemObjectBuilder.getInstance();

        try {
            // Reading an isotope forces the isotope table to load before any formula is generated.
            // An IOException is ignored, so such a failure surfaces later inside the per-bin try.
            Isotopes.getInstance().getMajorIsotope("C");
        } catch (IOException ex) {
            // Ignore silently
        }

        for (IROAFeatureBin bin : bins) {

            statusMessage = "Generating formulas for " + bin.getName();

            // Neutral mass from the monoisotopic m/z and the default
            // modification for the bin charge
            ChemicalModification mod
                    = ChemicalModificationCache.getModificationByCharge(bin.getCharge());

            // This uses the same default modification that generated identities carry unless an
            // adduct form replaces it.
            double neturalMass = SpectrumUtils.toNeutralMass(bin.getMonoisotopicMz(), mod);

            /*
                If there is more than one bin to process, skip unlabeled
                bins above 500 daltons (neutral mass)
            */
            if (bins.size() > 1 && bin.getNumberOfCarbons() == 0
                    && neturalMass > 500) {
                // A lone bin is always attempted. Among several bins, those with zero carbons
                // above 500 Da are skipped and not counted in processedItems.
                continue;
            }

            // errorDa is the upper half-width of the ppm range. With a range of mass × ppm / 1e6,
            // 300 Da at 5 ppm gives 0.0015 Da, so formulas from 299.9985 to 300.0015 Da are
            // enumerated.
            try {

                // Mass tolerance in daltons
                double errorDa = SpectrumUtils.ppmRange(neturalMass, this.formulaMzTolerance).getMax() - neturalMass;

                // Element limits for the bin's number of carbons
                MolecularFormulaRange rangeForCalc = (MolecularFormulaRange) this.elementLimits
                        .getElementRule(bin.getNumberOfCarbons()).getParameters()[0];

                // Exclude all adduct elements
                for (String element : FormulaUtils2.ADDUCT_ELEMENTS) {
                    // Bounds of 0..0 keep every adduct element out of the first pass. If the
                    // element rule's first parameter is not a MolecularFormulaRange, the cast
                    // fails and the catch below handles this bin only.
                    FormulaUtils.setElementBounds(rangeForCalc, element, 0, 0);
                }

                // Enumerate formulas for the neutral mass without adduct elements
                FormulaSearchResult result = enumerateFormulas(
                        bin, neturalMass, errorDa, builder, rangeForCalc, false);

                // If nothing was accepted for a positively charged bin, retry with
                // each adduct element allowed once; such formulas are re-expressed
                // as the matching adduct form
                if (result.accepted == 0 && bin.getCharge() > 0) {
                    // Only bins with a positive charge whose first pass accepted nothing are
                    // retried. Bins with zero or negative charge never get the relaxed pass.
                    MolecularFormulaRange relaxedRange = relaxedFormulaRange(bin.getNumberOfCarbons());
                    result = enumerateFormulas(bin, neturalMass, errorDa, builder, relaxedRange, true);
                }

                // The counts logged here come from the last pass that ran.
                if (result.accepted == 0) {
                    LOG.info("No molecular formula generated for {}: neutral mass {}, {} carbons, "
                            + "{} candidate(s) examined, {} rejected as implausible",
                            bin.getName(), neturalMass, bin.getNumberOfCarbons(), result.examined, result.rejected);
                } else if (result.examined >= MAX_CANDIDATES) {
                    // Hitting the ceiling means some formulas within the mass window may never
                    // have been enumerated.
                    LOG.info("Formula search for {} hit the {}-candidate ceiling with {} accepted",
                            bin.getName(), MAX_CANDIDATES, result.accepted);
                }

            } catch (Exception e) {
                // Log the failure and continue with the remaining bins
                LOG.warn("Molecular formula generation failed for {} (neutral mass {}): {}",
                        bin.getName(), neturalMass, e.getMessage(), e);
            }

            // The bin counts as processed even when generation failed.
            processedItems++;

        }

    }

    /**
     * Counts of accepted, rejected and examined candidate formulas from a
     * single formula-generation pass.
     */
    private static final class FormulaSearchResult {

        /**
         * accepted counts formulas added to the bin. rejected covers implausible formulas and
         * adduct formulas that could not be re-expressed. examined counts every formula the
         * generator returned.
         */
        private final int accepted;
        private final int rejected;
        private final int examined;

        FormulaSearchResult(int accepted, int rejected, int examined) {
            this.accepted = accepted;
            this.rejected = rejected;
            this.examined = examined;
        }

    }

    /**
     * Builds a formula range in which each element from
     * {@link FormulaUtils2#ADDUCT_ELEMENTS} may occur at most once.
     *
     * @param carbonCount
     *            the number of carbons for this bin
     *
     * @return the relaxed {@link MolecularFormulaRange}
     */
    private MolecularFormulaRange relaxedFormulaRange(int carbonCount) {

        MolecularFormulaRange range = (MolecularFormulaRange) this.elementLimits
                .getElementRule(carbonCount).getParameters()[0];

        // Permit each adduct element at most once
        for (String element : FormulaUtils2.ADDUCT_ELEMENTS) {
            // Bounds of 0..1 allow at most one atom of each adduct element.
            FormulaUtils.setElementBounds(range, element, 0, 1);
        }

        return range;

    }

    /**
     * Enumerates molecular formulas for the given neutral mass within the
     * provided element range and records each accepted formula as a candidate
     * {@link MsFeatureIdentity}.
     *
     * <p>When {@code allowAdducts} is {@code true}, formulas containing an
     * adduct element are re-expressed as the matching adduct form and recorded
     * as that form; formulas that cannot be re-expressed are rejected.
     *
     * <p>The search stops after {@value #MAX_ACCEPTED_FORMULAS} accepted or
     * {@value #MAX_CANDIDATES} examined formulas.
     */
    private FormulaSearchResult enumerateFormulas(IROAFeatureBin bin, double neturalMass,
            double errorDa, IChemObjectBuilder builder, MolecularFormulaRange range,
            boolean allowAdducts) {

        MolecularFormulaGenerator generator = FormulaUtils2.createGenerator(
                builder, neturalMass - errorDa, neturalMass + errorDa, range);

        // The first accepted formula always becomes the primary, and later ones replace it only if
        // strictly closer. bestScore is local to each call.
        double bestScore = 1000000;

        int generated = 0;
        int rejected = 0;
        int examined = 0;

        // Generate molecular formulas until a limit is reached or no more are available
        while (generated < MAX_ACCEPTED_FORMULAS && examined < MAX_CANDIDATES) {

            // Rejected formulas count toward examined, so MAX_CANDIDATES bounds generator calls
            // while MAX_ACCEPTED_FORMULAS bounds the identities added to the bin.
            IMolecularFormula compoundFormula = generator.getNextFormula();

            // A null formula means the generator has no more formulas within the mass window.
            if (compoundFormula == null) {
                break;
            }

            examined++;

            // Skip chemically implausible formulas if requested
            if (this.removeImplausible && !formulaFilter.isValidMolecularFormula(compoundFormula)) {
                rejected++;
                continue;
            }

            String formula = MolecularFormulaManipulator.getString(compoundFormula);

            // Default to the modification for the bin charge
            ChemicalModification mod
                    = ChemicalModificationCache.getModificationByCharge(bin.getCharge());

            // Adduct handling applies only in the relaxed pass, where adduct elements are allowed.
            if (allowAdducts && FormulaUtils2.containsAdductElement(formula)) {

                // Replace the adduct element in the formula and use the
                // matching M+<element> modification
                String adductElement = FormulaUtils2.getSingleAdductElement(formula);

                // A null adduct element leaves the neutral formula null, and either null leads to
                // adductMod being null and the formula being rejected.
                String neutralFormula = adductElement != null
                        ? FormulaUtils2.replaceAdductWithHydrogen(formula, adductElement) : null;

                // The name looked up is ADDUCT_PREFIX followed by the element symbol, so the cache
                // must hold a modification under exactly that name.
                ChemicalModification adductMod = neutralFormula != null
                        ? ChemicalModificationCache.getModificationByName(ADDUCT_PREFIX + adductElement) : null;

                // A formula that cannot be re-expressed, or whose adduct label
                // is not a known modification, is not reportable
                if (adductMod == null) {
                    rejected++;
                    continue;
                }

                // The identity then carries the formula with the adduct element replaced by
                // hydrogen.
                formula = neutralFormula;
                mod = adductMod;
            }

            // A formula counts as accepted only after passing every rejection check above.
            generated++;

            // Create compound identity
            CompoundIdentity id = new CompoundIdentity(formula, formula);

            // The generated formula string serves as both the name and the formula of the compound
            // identity.
            MsFeatureIdentity mid = new MsFeatureIdentity(id,
                    CompoundIdentificationConfidence.ACCURATE_MASS);
            mid.setIdSource(CompoundIdSource.FORMULA_GENERATOR);

            // Set the adduct
            AdductMatch match = new AdductMatch(mod, mod, 100.0);
            mid.getAdductScoreMap().add(match);

            bin.addIdentity(mid, false);

            // Prefer the formula whose mass is closest to the neutral mass
            double diff = (neturalMass - MolecularFormulaManipulator.getMass(compoundFormula,
                    MolecularFormulaManipulator.MonoIsotopic));

            // diff uses the mass of the enumerated formula, before any adduct re-expression. As a
            // relative error, 0.0006 Da off at 300 Da gives 2e-6.
            double score = Math.abs(diff) / neturalMass;

            // On a tie, the earlier formula stays primary.
            if (score < bestScore) {
                bin.setPrimaryIdentity(mid);
                bestScore = score;
            }

        }

        return new FormulaSearchResult(generated, rejected, examined);

    }

    @Override
    public Task copy() {
        // A copy rereads every parameter from the project, so values set through the setters and a
        // disabled clearExisting flag are not carried over. The bin collection is shared with the
        // copy.
        return new CompoundIdentificationTask(this.currentProject, this.activeAssay, this.featureBins);
    }

    /**
     * This returns the same collection the task modifies in place.
     */
    public Collection<IROAFeatureBin> getFeatureBins() {
        return featureBins;
    }

    public void setRtTolerance(double rtTolerance) {
        this.rtTolerance = rtTolerance;
    }

    public void setMzTolerance(double mzTolerance) {
        this.mzTolerance = mzTolerance;
    }

    public void setSearchDatabase(boolean searchDatabase) {
        this.searchDatabase = searchDatabase;
    }

    public void setSearchCustomLibraries(boolean searchCustomLibraries) {
        this.searchCustomLibraries = searchCustomLibraries;
    }

    public void setGenerateFormulas(boolean generateFormulas) {
        this.generateFormulas = generateFormulas;
    }

    public void setFormulaMzTolerance(double formulaMzTolerance) {
        this.formulaMzTolerance = formulaMzTolerance;
    }

    public void setClearExisting(boolean clearExisting) {
        this.clearExisting = clearExisting;
    }

    public void setMsmsSearchEnabled(boolean msmsSearchEnabled) {
        this.msmsSearchEnabled = msmsSearchEnabled;
    }

}
