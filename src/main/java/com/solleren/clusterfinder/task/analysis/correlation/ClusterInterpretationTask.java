/*
 * Builds the pairwise explanation table for one feature cluster. The constructor caches the
 * tolerances, the carbon isotope, the known mass differences and the adducts for the primary
 * feature's polarity. run then makes one container per unordered pair of distinct primary
 * identities. Each pair whose charge-corrected m/z difference exceeds 0.5 is filled with candidate
 * formulas, matching known mass differences and adduct pairs that give both features the same
 * neutral mass and carbon count. The containers are copied into a correlation matrix keyed by data
 * file and identity, and that matrix is stored back on the cluster; adductsOne, adductsTwo and the
 * progress counters are rewritten for each container.
 */
package com.solleren.clusterfinder.task.analysis.correlation;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CorrelationAnalysisParameterSet;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.DeltaMassInterpretationContainer;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.compare.MsFeatureComparator;
import com.solleren.clusterfinder.data.compare.MsFeatureIdentityComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.data.enums.ModificationType;
import com.solleren.clusterfinder.gui.corr.vis.table.CorrelationDataObject;
import com.solleren.clusterfinder.gui.corr.vis.table.CorrelationMatrix;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.utils.FormulaUtils2;
import com.solleren.clusterfinder.utils.SpectrumUtils;
import com.solleren.clusterfinder.utils.Range;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.config.Isotopes;
import org.openscience.cdk.formula.IsotopePatternGenerator;
import org.openscience.cdk.formula.MolecularFormulaGenerator;
import org.openscience.cdk.formula.MolecularFormulaRange;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IIsotope;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

public class ClusterInterpretationTask extends BaseTask {
    private MsFeatureCluster cluster;
    private CorrelationAnalysisParameterSet parameterSet;
    /**
     * Tolerances for comparing masses: values at or below massErrorTypeSwitchCutoff use the
     * absolute mDa tolerance, values above it use the relative ppm tolerance.
     */
    private double ppmMassError;
    private double mdaMassError;
    private double massErrorTypeSwitchCutoff;

    /**
     * Used by generateFormulas to pin the carbon count; it stays null if the isotope table cannot
     * be read, because the IOException is only printed.
     */
    private IIsotope carbon;
    private IChemObjectBuilder builder;
    private Collection<ChemicalModification> polarityModifications;
    private Collection<ChemicalModification> knownMassDifferences;
    /**
     * Candidate modifications for the first and second identity of the container being paired;
     * findModificationPairs replaces both lists on every call.
     */
    private List<ChemicalModification> adductsOne;
    private List<ChemicalModification> adductsTwo;
    private IsotopePatternGenerator isotopeGenerator;

    /**
     * For an identity in this collection, only its primary adduct is tried when pairing.
     */
    private Collection<MsFeatureIdentity> lockedIdentities;

    public ClusterInterpretationTask(MsFeatureCluster cluster, CorrelationAnalysisParameterSet parameterSet) {
        this.cluster = cluster;
        this.parameterSet = parameterSet;
        this.ppmMassError = parameterSet.getPpmMassError();
        this.mdaMassError = parameterSet.getMdaMassError();
        this.massErrorTypeSwitchCutoff = parameterSet.getMassErrorTypeSwitchCutoff();

        this.builder = DefaultChemObjectBuilder.getInstance();
        this.isotopeGenerator = new IsotopePatternGenerator();

        this.carbon = null;

        try {
            this.carbon = Isotopes.getInstance().getMajorIsotope("C");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Both collections are looked up once here and reused for every container; the polarity
        // comes from the cluster's primary feature only.
        this.knownMassDifferences = ChemicalModificationCache.getLossRepeatExchangeModifications(true);
        this.polarityModifications = ChemicalModificationCache.getAdductsByPolarity(this.cluster.getPrimaryFeature().getPolarity());

        this.adductsOne = new ArrayList<>();
        this.adductsTwo = new ArrayList<>();
        this.lockedIdentities = this.cluster.getLockedIdentities();
    }

    @Override
    public void run() {
        statusMessage = "Creating interpretations for cluster " + cluster.toString();
        setStatus(TaskState.PROCESSING);

        try {
            Collection<DeltaMassInterpretationContainer> containers = createContainers();

            for (DeltaMassInterpretationContainer container : containers) {
                if (isCanceled()) {
                    return;
                }

                // Pairs with a difference of 0.5 or less get no formulas, mass differences or
                // adduct pairs, but their containers still reach the matrix below. Formula errors
                // are only printed, so the other two interpretations still run.
                if (container.getChargeCorrectedMzDifference() > 0.5) {
                    try {
                        generateFormulas(container);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // addKnownMassDifferences must run first: findModificationPairs reads the mass
                    // differences it adds to choose between all charge-matched modifications and
                    // combined ones.
                    addKnownMassDifferences(container);
                    findModificationPairs(container);
                }
            }

            // Identities are sorted by m/z the same way createContainers sorts them; the distinct,
            // naturally sorted files and the identities form the matrix axes.
            IROAFeature[] features = cluster.getFeatures().stream().sorted(new MsFeatureComparator(SortProperty.MZ)).toArray(size -> new IROAFeature[size]);
            DataFile[] files = cluster.getFeatures().stream().map(f -> f.getDataFile()).distinct().sorted().toArray(size -> new DataFile[size]);
            MsFeatureIdentity[] identitys = cluster.getFeatures().stream().map(f -> f.getPrimaryIdentity()).distinct().sorted(new MsFeatureIdentityComparator(SortProperty.MZ)).toArray(size -> new MsFeatureIdentity[size]);

            CorrelationMatrix correlationMatrix = new CorrelationMatrix(files, identitys);

            // Progress is reset because findModificationPairs used the same counters for each
            // container; from here one step is one row feature.
            totalSteps = features.length;
            processedSteps = 0;

            for (int i = 0; i < features.length; i++) {
                if (isCanceled()) {
                    return;
                }

                // Every ordered pair of features from the same data file is tried, including a
                // feature with itself. An entry is stored only when the two primary identities
                // equal a container's idOne and idTwo in that order, so pairs sharing an identity
                // or in reverse m/z order get none. Containers hold distinct identity pairs, so at
                // most one container matches.
                for (int j = 0; j < features.length; j++) {
                    if (features[i].getDataFile().equals(features[j].getDataFile())) {
                        CorrelationDataObject object = new CorrelationDataObject(features[i], features[j]);

                        for (DeltaMassInterpretationContainer container : containers) {
                            if (container.getIdOne().equals(object.getFeatureOne().getPrimaryIdentity()) && container.getIdTwo().equals(object.getFeatureTwo().getPrimaryIdentity())) {
                                object.getFormulas().addAll(container.getFormulas());
                                object.getMassDifferences().addAll(container.getMassDifferences());
                                object.getModificationPairs().addAll(container.getModificationPairs());

                                correlationMatrix.putCorrelation(object);
                            }
                        }
                    }
                }

                processedSteps++;
            }

            cluster.setClusterCorrelationMatrix(correlationMatrix);

            setStatus(TaskState.FINISHED);
        } catch (Exception e) {
            setStatus(TaskState.ERROR);
            e.printStackTrace();
        }
    }

    /**
     * Prints one line for each container that has no explanation or exactly one kind of
     * explanation; containers with two or three kinds of explanation print nothing.
     */
    private void logExplanations(Collection<DeltaMassInterpretationContainer> containers) {
        ArrayList<String> strings = new ArrayList<>();

        strings.add("Cluster " + cluster.toString());

        for (DeltaMassInterpretationContainer container : containers) {
            String s = "Delta M/Z: " + ClusterFinderConfiguration.getMzFormat().format(container.getChargeCorrectedMzDifference());

            if (container.getFormulas().isEmpty() && container.getMassDifferences().isEmpty() && container.getModificationPairs().isEmpty()) {
                strings.add(s + " has no explanation");
            }

            if (container.getFormulas().isEmpty() && container.getMassDifferences().isEmpty() && !container.getModificationPairs().isEmpty()) {
                strings.add(s + " has no formulas and known mass diffs but has mod pairs");
            }

            if (container.getFormulas().isEmpty() && !container.getMassDifferences().isEmpty() && container.getModificationPairs().isEmpty()) {
                strings.add(s + " has no formulas and mod pairs but has known mass diffs");
            }

            if (!container.getFormulas().isEmpty() && container.getMassDifferences().isEmpty() && container.getModificationPairs().isEmpty())  {
                strings.add(s + " has formulas but no mod pairs and known mass diffs");
            }

        }

        System.out.println("***********************************");
        System.out.print(StringUtils.join(strings, "\n"));
    }

    /**
     * Returns one container per unordered pair of distinct identities, with the lower m/z identity
     * as idOne; for example, 4 identities give 6 containers. Fewer than two identities give an
     * empty list. Representative features are cast to IROAFeature, so a map value of another type
     * throws ClassCastException.
     */
    private Collection<DeltaMassInterpretationContainer> createContainers() {
        Collection<DeltaMassInterpretationContainer> containers = new ArrayList<>();
        MsFeatureIdentity[] identitys = cluster.getFeatures().stream().map(f -> f.getPrimaryIdentity()).distinct().sorted(new MsFeatureIdentityComparator(SortProperty.MZ)).toArray(size -> new MsFeatureIdentity[size]);

        if (identitys.length == 1) {
            return containers;
        }

        Map<MsFeatureIdentity, IROAFeature> representativeFeatureMap = cluster.getRepresentativeFeatureMap().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> (IROAFeature) e.getValue()));

        for (int i = 0; i < identitys.length - 1; i++) {
            for (int j = i + 1; j < identitys.length; j++) {
                containers.add(new DeltaMassInterpretationContainer(identitys[i], identitys[j], representativeFeatureMap.get(identitys[i]), representativeFeatureMap.get(identitys[j])));
            }
        }

        return containers;
    }

    /**
     * Adds every known mass difference whose absolute mass correction falls inside the tolerance
     * window around the charge-corrected difference.
     */
    private void addKnownMassDifferences(DeltaMassInterpretationContainer container) {
        Range massRange = massErrorRange(container);

        knownMassDifferences.stream().filter(adduct -> massRange.contains(adduct.getAbsoluteMassCorrection())).forEach(adduct -> {
            container.getMassDifferences().add(adduct);
        });
    }

    /**
     * Example with a cutoff of 100: a difference of 18.01 gets the mDa window and 162.05 gets the
     * ppm window; a difference equal to the cutoff still uses mDa.
     */
    private Range massErrorRange(DeltaMassInterpretationContainer container) {
        if (container.getChargeCorrectedMzDifference() <= massErrorTypeSwitchCutoff) {
            return SpectrumUtils.toleranceRange(container.getChargeCorrectedMzDifference(), mdaMassError, MassErrorType.mDa);
        }
        else {
            return SpectrumUtils.toleranceRange(container.getChargeCorrectedMzDifference(), ppmMassError, MassErrorType.ppm);
        }
    }

    /**
     * Tries every candidate for the first identity against every candidate for the second and
     * records the pairs that give matching neutral masses and the same positive carbon count.
     * Cancelling returns and keeps the pairs already added.
     */
    private void findModificationPairs(DeltaMassInterpretationContainer container) {
        statusMessage = cluster.toString() + " - Finding adduct combinations ...";

        adductsOne = new ArrayList<>();
        adductsTwo = new ArrayList<>();

        // When the identity is not locked, all modifications of the feature's charge are tried. If
        // known mass differences were found, the charge-matched polarity adducts are tried
        // instead, both alone and combined with each difference.
        if (lockedIdentities.contains(container.getIdOne())) {
            adductsOne.add(container.getIdOne().getPrimaryAdduct());
        }
        else {
            if (container.getMassDifferences().isEmpty()) {
                adductsOne.addAll(ChemicalModificationCache.getModificationsByCharge(container.getChargeOne()));
            }
            else {
                adductsOne.addAll(combineModifications(container.getMassDifferences(), container.getChargeOne()));
            }
        }

        if (lockedIdentities.contains(container.getIdTwo())) {
            adductsTwo.add(container.getIdTwo().getPrimaryAdduct());
        }
        else {
            if (container.getMassDifferences().isEmpty()) {
                adductsTwo.addAll(ChemicalModificationCache.getAllModifications().stream().filter(a -> a.getCharge() == container.getChargeTwo()).collect(Collectors.toList()));
            }
            else {
                adductsTwo.addAll(combineModifications(container.getMassDifferences(), container.getChargeTwo()));
            }
        }

        // One step per combination; for example, 12 and 30 candidates give 360 steps.
        totalSteps = adductsOne.size() * adductsTwo.size();
        processedSteps = 0;

        for (int i = 0; i < adductsOne.size(); i++) {
            if (isCanceled()) {
                return;
            }

            for (int j = 0; j < adductsTwo.size(); j++) {
                if (isCanceled()) {
                    return;
                }

                processedSteps++;

                // A non-positive neutral mass means the adduct's correction outweighs the measured
                // mass, so the combination is skipped before the tolerance test.
                double neutralOne = neutralMass(container.getMzOne(), adductsOne.get(i));
                if (neutralOne <= 0) continue;
                double neutralTwo = neutralMass(container.getMzTwo(), adductsTwo.get(j));
                if (neutralTwo <= 0) continue;

                if (withinTolerance(neutralOne, neutralTwo)) {
                    // adjustCarbons returns 0 when the count cannot be split evenly across the
                    // oligomer or is itself 0, and such combinations are rejected.
                    int carbonsOne = adjustCarbons(container.getNumCarbonsOne(), adductsOne.get(i));
                    if (carbonsOne == 0) continue;
                    int carbonsTwo = adjustCarbons(container.getNumCarbonsTwo(), adductsTwo.get(j));
                    if (carbonsTwo == 0) continue;

                    if (carbonsOne == carbonsTwo) {
                        container.addModificationPair(adductsOne.get(i), adductsTwo.get(j));
                    }
                }
            }
        }
    }

    /**
     * If either mass is at or below the cutoff, the absolute test applies: 300.000 and 300.003
     * differ by 3 mDa. Otherwise the error is taken relative to one: with a cutoff below 300, the
     * same pair gives 0.003 / 300 × 10^6 = 10 ppm.
     */
    private boolean withinTolerance(double one, double two) {
        boolean withinTolerance;

        if (one <= massErrorTypeSwitchCutoff || two <= massErrorTypeSwitchCutoff) {
            withinTolerance = (Math.abs(one - two) * 1000d) <= mdaMassError;
        }
        else {
            withinTolerance = Math.abs(((one - two) / one) * 1000000) <= ppmMassError;
        }

        return withinTolerance;
    }

    /**
     * Returns each enabled adduct of the given charge from the polarity list. For every known
     * difference it also returns a composite whose added and removed groups are the two formula
     * strings joined. The TreeSet orders and de-duplicates the results by ChemicalModification's
     * natural ordering.
     */
    private Collection<ChemicalModification> combineModifications(Collection<ChemicalModification> massDifferences, int charge) {
        Collection<ChemicalModification> combinations = new TreeSet<>();

        for (ChemicalModification modification : polarityModifications.stream().filter((m) -> m.getCharge() == charge).filter(m -> m.isEnabled()).sorted().collect(Collectors.toList())) {
            combinations.add(modification);

            for (ChemicalModification difference : massDifferences) {
                String name = modification.getName();
                String combinedName;

                // The names are joined with a space when the difference removes a group and with "
                // + " otherwise; for example, an adduct A and an addition D give "A + D".
                if (!difference.getRemovedGroup().isEmpty()) {
                    combinedName = name + " " + difference.getName();
                }
                else {
                    combinedName = name + " + " + difference.getName();
                }

                ChemicalModification combined = new ChemicalModification(combinedName, combinedName, modification.getCharge(), modification.getOligomericState(), ModificationType.COMPOSITE);

                String added = modification.getAddedGroup();

                // An empty group on either side keeps only the other side's group, so no empty
                // string is ever joined in.
                if (added.isEmpty()) {
                    added = difference.getAddedGroup();
                }
                else if (!difference.getAddedGroup().isEmpty()) {
                    added = added + difference.getAddedGroup();
                }

                combined.setAddedGroup(added);

                String removed = modification.getRemovedGroup();

                if (removed.isEmpty()) {
                    removed = difference.getRemovedGroup();
                }
                else if (!difference.getRemovedGroup().isEmpty()) {
                    removed = removed + difference.getRemovedGroup();
                }

                combined.setRemovedGroup(removed);
                combined.finalizeModification();
                combinations.add(combined);
            }
        }

        return combinations;
    }

    /**
     * Converts a measured m/z to the neutral mass of one monomer. For a neutral adduct, the
     * correction is subtracted from m/z. For a charged adduct, m/z is first multiplied by |z|,
     * then z electron masses are added. Example: m/z 500, charge 2, correction 2.0 and oligomeric
     * state 1 give 998 plus twice ELECTRON_MASS.
     */
    private double neutralMass(double mz, ChemicalModification adduct) {
        double result = mz;

        if (adduct.getCharge() == 0) {
            result = (mz - adduct.getNominalMassCorrection()) / adduct.getOligomericState();
        }
        else {
            result = (mz * Math.abs(adduct.getCharge()) - adduct.getNominalMassCorrection() + SpectrumUtils.ELECTRON_MASS * adduct.getCharge()) / adduct.getOligomericState();
        }

        return result;
    }

    /**
     * Adds back the carbon count of the modification's removed group and then divides by the
     * oligomeric state. Example: 24 carbons, a removed group without carbon and state 2 give 12;
     * 13 carbons at state 2 give 0, which callers treat as no match.
     */
    private int adjustCarbons(int carbons, ChemicalModification modification) {
        IChemObjectBuilder builder = DefaultChemObjectBuilder.getInstance();
        int added = 0;
        int removed = 0;

        if (!modification.getRemovedGroup().isEmpty()) {
            IMolecularFormula formula = MolecularFormulaManipulator.getMolecularFormula(modification.getRemovedGroup(), builder);

            for (IIsotope isotope : formula.isotopes()) {
                if (isotope.getSymbol().equals("C")) {
                    removed = formula.getIsotopeCount(isotope);
                    break;
                }
            }
        }

        // carbons lost by the modification still belong to the neutral molecule
        int fragmentCarbons = carbons - added + removed;

        if (modification.getOligomericState() == 1) {
            return fragmentCarbons;
        }

        if (fragmentCarbons % modification.getOligomericState() == 0) {
            return fragmentCarbons / modification.getOligomericState();
        }

        return 0;
    }

    /**
     * Adds formula strings whose mass lies in the tolerance window of the charge-corrected
     * difference. A non-negative carbon difference fixes carbon at exactly that count, and 0
     * excludes carbon; a negative difference keeps the default element range.
     */
    private void generateFormulas(DeltaMassInterpretationContainer container) throws Exception {
        if (container.getChargeCorrectedMzDifference() == 0) {
            return;
        }

        statusMessage = cluster.toString() + " - Generating formulas ...";

        Range massRange = massErrorRange(container);

        MolecularFormulaRange formulaRange = (MolecularFormulaRange)FormulaUtils2.createDefaultElementRule().getParameters()[0];
        int carbons = container.getCarbonDifference();

        if (carbons >= 0) {
            // The default carbon entry is removed first so that the new bounds replace it.
            formulaRange.removeIsotope(carbon);

            if (carbons == 0) {
                formulaRange.addIsotope(carbon, 0, 0);
            }
            else {
                formulaRange.addIsotope(carbon, carbons, carbons);
            }
        }

        // If the generator cannot be created, the container is left without formulas instead of
        // the task failing.
        MolecularFormulaGenerator generator = null;

        try {
            generator = FormulaUtils2.createGenerator(builder, massRange.getMin(), massRange.getMax(), formulaRange);
        } catch (Exception ex) {
        }

        if (generator == null) {
            return;
        }

        // Cancelling stops the loop and keeps the formulas already added.
        for (IMolecularFormula formula : generator.getAllFormulas().molecularFormulas()) {
            if (isCanceled()) {
                return;
            }

            container.getFormulas().add(MolecularFormulaManipulator.getString(formula));
        }
    }

    @Override
    public Task createCopy() {
        // The copy reads the tolerances, caches and locked identities again from the same cluster
        // and parameter set.
        return new ClusterInterpretationTask(cluster, parameterSet);
    }

}
