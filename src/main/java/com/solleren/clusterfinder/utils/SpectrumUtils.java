/*
 * Static mass-spectrometry helpers that convert between neutral masses and m/z for a
 * ChemicalModification, build ppm or mDa tolerance windows, compute theoretical isotope patterns
 * from CDK formulas or SMILES, collapse peak lists into clusters or buckets, and score observed
 * IROA feature ratios against carbon-count expectations. Pattern building runs from a parsed
 * formula through applyModificationToFormula into molecularPattern. The simulation and library
 * methods then place those intensities at 13C label positions and reduce them with
 * keepMostIntensePerCluster. Bucketing sorts points by m/z and offers each point only to the
 * newest MsPointBucket. The only fields are constants, shared comparators and shared DecimalFormat
 * instances, and every public method is synchronized on the class, so concurrent callers run one
 * at a time.
 */
package com.solleren.clusterfinder.utils;

import com.solleren.clusterfinder.data.BasicIsotopicPattern;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROALibraryFeature;
import com.solleren.clusterfinder.data.LabeledMolecularFormula;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.MsPointBucket;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.data.compare.MsPointComparator;
import com.solleren.clusterfinder.data.compare.SortDirection;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.CompoundIdSource;
import com.solleren.clusterfinder.data.enums.DefaultElementLimits;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.data.enums.ModificationType;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.database.LibraryDao;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.utils.filter.CurveSmoother;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.config.IsotopeFactory;
import org.openscience.cdk.config.Isotopes;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.formula.IsotopePattern;
import org.openscience.cdk.formula.IsotopePatternGenerator;
import org.openscience.cdk.formula.MolecularFormulaRange;
import org.openscience.cdk.formula.rules.ElementRule;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IIsotope;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

public class SpectrumUtils {

    /**
     * Mass of a neutral hydrogen atom; PROTON_MASS below equals this minus ELECTRON_MASS (1.007825
     * − 0.000549 ≈ 1.007276).
     */
    public static final double HYDROGEN_MASS = 1.007825032;
    public static final double PROTON_MASS = 1.007276;
    /**
     * Equals CARBON_MASS plus PROTON_MASS (12 + 1.007276).
     */
    public static final double CH_GROUP_MASS = 13.007276;
    /**
     * Subtracted once per unit of positive charge in toMz, netGroupMass and the pattern builders,
     * because a positively charged ion has lost that many electrons.
     */
    public static final double ELECTRON_MASS = 0.00054857990943;
    
    /**
     * Minimum-intensity argument given to the CDK generator and to every IsotopeCalculator created
     * in this class.
     */
    public static final double ISOTOPE_CUTOFF = 0.001;
    public static final double HUNDRED = 100d;
    /**
     * Mass gap between 13C and 12C; one extra carbon label moves m/z by this value divided by the
     * absolute charge, which is how every simulated peak spacing in this class is placed.
     */
    public static final double C13_MASS_DIFFERENCE = 1.003354838;
    public static final double CARBON_MASS = 12d;
    /**
     * Natural 13C abundance in percent; createIsotopeGenerator tests for exactly this value to
     * pick the stock CDK generator, and the default pattern methods pass it as their enrichment.
     */
    public static final double DEFAULT_ENRICHMENT_PERCENT = 1.07d;
    /**
     * Low-label and high-label enrichment levels that filteredPatternForFormula pools into one
     * expected pattern.
     */
    public static final double LOW_ENRICHMENT_PERCENT = 5d;
    public static final double HIGH_ENRICHMENT_PERCENT = 95d;
    /**
     * Mass gap between the two chlorine isotopes (37Cl − 35Cl); hasChlorineLikePattern expects the
     * third peak this far above the first.
     */
    public static final double CHLORINE_SHIFT = 1.997049893d;
    /**
     * Mass gap between the two bromine isotopes (81Br − 79Br), used the same way by
     * hasBromineLikePattern.
     */
    public static final double BROMINE_SHIFT = 1.997953413d;
    /**
     * Sodium mass minus hydrogen mass (about 22.98977 − 1.00783).
     */
    public static final double SODIUM_HYDROGEN_MASS = 21.9819d;
    public static final double MASS_SHIFT_TEN = 10.0288d;
    public static final double SENTINEL_MASS = 999d;

    /**
     * Shared across all calls; BY_MZ also orders the TreeSets below, so two points whose m/z
     * compare equal count as one element there.
     */
    public static final MsPointComparator BY_INTENSITY_DESC = new MsPointComparator(SortProperty.Intensity, SortDirection.DESC);
    public static final MsPointComparator BY_MZ = new MsPointComparator(SortProperty.MZ);
    public static final MsPointComparator BY_MZ_DESC = new MsPointComparator(SortProperty.MZ, SortDirection.DESC);
    public static final MsPointComparator BY_SCAN_NUMBER = new MsPointComparator(SortProperty.scanNumber);
    public static final int DEFAULT_MIN_POINTS = 2;

    private static final IChemObjectBuilder CHEM_OBJECT_BUILDER = DefaultChemObjectBuilder.getInstance();
    /**
     * The # patterns drop trailing zeros, so 1.50000 prints as 1.5; these are shared DecimalFormat
     * objects, which are mutable.
     */
    public static final NumberFormat FORMAT_4_DECIMALS = new DecimalFormat("#.####");
    public static final NumberFormat FORMAT_6_DECIMALS = new DecimalFormat("#.######");
    public static final NumberFormat FORMAT_2_DECIMALS = new DecimalFormat("#.##");
    /**
     * Formats to a whole number using DecimalFormat's default half-even rounding, so 2.5 gives 2
     * and 3.5 gives 4.
     */
    public static final DecimalFormat FORMAT_INTEGER = new DecimalFormat("###");

    /**
     * Adds one electron mass per unit of charge and multiplies by the absolute charge; for ch = 2
     * and neutralMass 100 this gives (100 + 0.0010972) × 2 ≈ 200.0021944. A charge of zero gives
     * 0.
     */
    public synchronized static double toChargedMass(double neutralMass, int ch) {
        return (neutralMass + (ELECTRON_MASS * ch)) * Math.abs(ch);
    }

    /**
     * Scales the base mass by the oligomeric state, adds the modification's nominal correction,
     * removes one electron per positive charge, then divides by the absolute charge. With base
     * 100, oligomeric state 1, charge +1 and a correction of 1.007825 the result is 101.007825 −
     * 0.000549 ≈ 101.007276. An uncharged modification returns the summed mass undivided, so no
     * division by zero occurs.
     */
    public synchronized static double toMz(double base, ChemicalModification cm) {
        double nominalMass = (base * cm.getOligomericState() + cm.getNominalMassCorrection()
                - ELECTRON_MASS * cm.getCharge());
        if (cm.getCharge() == 0) {
            return nominalMass;
        }

        return nominalMass / Math.abs(cm.getCharge());
    }

    /**
     * Inverse of toMz: multiplies m/z back by the absolute charge, takes away the correction,
     * restores the electron masses and divides by the oligomeric state, so toNeutralMass(toMz(m,
     * cm), cm) returns m up to rounding. Neutral modifications skip the charge and electron terms.
     */
    public synchronized static double toNeutralMass(double mz, ChemicalModification cm) {
        double neutralMass;
        if (cm.getCharge() == 0) {
            neutralMass = (mz - cm.getNominalMassCorrection()) / cm.getOligomericState();
        } else {
            neutralMass = ((mz * Math.abs(cm.getCharge())) - cm.getNominalMassCorrection() + (ELECTRON_MASS * cm.getCharge())) / cm.getOligomericState();
        }

        return neutralMass;
    }

    /**
     * Returns the monoisotopic mass of the added group minus that of the removed group, both
     * parsed with CDK. A leading minus on the removed group is stripped first, so "-H2O" is read
     * as H2O, and an empty group contributes 0. For an unlabeled added group a parse exception is
     * printed and that side contributes 0. Unlike netGroupMass, no electron term is applied.
     */
    public synchronized static double massCorrectionOfGroups(ChemicalModification cm) {
        double posMass = 0;
        double negMass = 0;
        String positive = cm.getAddedGroup();
        String negative = cm.getRemovedGroup();
        IMolecularFormula posFormula = null;
        IMolecularFormula negFormula = null;
        if (negative.startsWith("-")) {
            negative = negative.substring(1);
        }
        if (positive == null || positive.isEmpty()) {
            posMass = 0;
        } else {
            if (FormulaUtils2.hasIsotopeLabel(positive)) {
                posMass = MolecularFormulaManipulator.getMass(MolecularFormulaManipulator.getMolecularFormula(positive, CHEM_OBJECT_BUILDER), MolecularFormulaManipulator.MonoIsotopic);
            } else {
                try {
                    posFormula = MolecularFormulaManipulator.getMolecularFormula(positive, CHEM_OBJECT_BUILDER);
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
                if (posFormula != null) {
                    posMass = MolecularFormulaManipulator.getMass(posFormula, MolecularFormulaManipulator.MonoIsotopic);
                }
            }
        }

        if (negative == null || negative.isEmpty()) {
            negMass = 0;
        } else {
            if (FormulaUtils2.hasIsotopeLabel(negative)) {
                negMass = MolecularFormulaManipulator.getMass(MolecularFormulaManipulator.getMolecularFormula(negative, CHEM_OBJECT_BUILDER), MolecularFormulaManipulator.MonoIsotopic);
            } else {
                try {
                    negFormula = MolecularFormulaManipulator.getMolecularFormula(negative, CHEM_OBJECT_BUILDER);
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
                negMass = MolecularFormulaManipulator.getMass(negFormula, MolecularFormulaManipulator.MonoIsotopic);
            }
        }

        return posMass - negMass;
    }

    /**
     * maxIntPercent is a fraction of the strongest intensity, not a percent. A value of 0.01 keeps
     * points above 1% of the maximum, so with a maximum of 5000 only intensities over 50 survive.
     * The comparison is strict and the result is ordered by m/z. An empty collection makes
     * findFirst().get() throw.
     */
    public synchronized static MsPoint[] filterByRelativeIntensity(Collection<MsPoint> points, final double maxIntPercent) {
        double maxInt = points.stream().sorted(new MsPointComparator(SortProperty.Intensity, SortDirection.DESC)).findFirst().get().getIntensity();
        return points.stream().filter(p -> p.getIntensity() / maxInt > maxIntPercent).sorted(new MsPointComparator(SortProperty.MZ)).toArray(MsPoint[]::new);
    }

    public synchronized static Range ppmRange(double mz, double ppm) {
        return toleranceRange(mz, ppm, MassErrorType.ppm);
    }

    /**
     * Builds a symmetric window around mz. For ppm the error is scaled by mz / 1e6; for mDa it is
     * divided by 1000. For mz 500, both 10 ppm and 5 mDa give 499.995–500.005. Any other error
     * type leaves a zero-width range at mz, and taking min and max keeps the range ordered when
     * the error is negative.
     */
    public synchronized static Range toleranceRange(double mz, double error, MassErrorType mtype) {
        double minRange = mz;
        double maxRange = mz;

        if (mtype.equals(MassErrorType.ppm)) {
            minRange = mz * (1d - error / 1E6d);
            maxRange = mz * (1d + error / 1E6d);
        }

        if (mtype.equals(MassErrorType.mDa)) {
            minRange = mz - error / 1000d;
            maxRange = mz + error / 1000d;
        }

        return new Range(Math.min(minRange, maxRange), Math.max(minRange, maxRange));
    }

    // The half-width is taken from the reference m/z, not from the center
    public synchronized static Range scaledPpmRange(double mz, double referenceMz, double ppm) {
        // For mz 200, referenceMz 1000 and 5 ppm the half-width is 0.005, giving 199.995–200.005,
        // which is five times wider than a 5 ppm window computed from 200 itself.
        double error = referenceMz * ppm / 1E6d;
        return new Range(mz - error, mz + error);
    }

    /**
     * The test is exact double equality with DEFAULT_ENRICHMENT_PERCENT, so any other value, even
     * 1.0700001, goes to ScaledIsotopePatternGenerator with that enrichment.
     */
    public synchronized static IsotopePatternGenerator createIsotopeGenerator(double enrichmentPercent) {
        if (enrichmentPercent == DEFAULT_ENRICHMENT_PERCENT) {
            return new IsotopePatternGenerator(ISOTOPE_CUTOFF);
        } else {
            return new ScaledIsotopePatternGenerator(ISOTOPE_CUTOFF, enrichmentPercent);
        }
    }

    /**
     * Calculator built at the cutoff without an enrichment argument; smilesIsotopePattern computes
     * its patterns with it.
     */
    public synchronized static IsotopeCalculator defaultIsotopeCalculator() {
        return new IsotopeCalculator(ISOTOPE_CUTOFF);
    }

    /**
     * molecularPattern calls this, so every formula-based pattern in this class passes through it
     * with the caller's enrichment percent.
     */
    public synchronized static IsotopeCalculator createIsotopeCalculator(double enrichmentPercent) {
        return new IsotopeCalculator(ISOTOPE_CUTOFF, enrichmentPercent);
    }

    /**
     * Rescales m/z so that a CH2 unit of 14.01565 counts as exactly 14, then returns the floor
     * minus the scaled value, which lies in (−1, 0]. For mz 100 the scaled value is 99.8883,
     * giving −0.8883. Two masses that differ by exactly one CH2 unit scale to values exactly 14
     * apart, so they share the same offset.
     */
    public synchronized static double ch2MassOffset(double mz) {
        double t = mz * 14d / 14.01565d;
        return Math.floor(t) - t;
    }

    /**
     * Subtracts the CH2-scaled m/z from the floor of the unscaled m/z; for mz 100 that is 100 −
     * 99.8883 = 0.1117. Because the floor is taken before scaling, the result differs from
     * ch2MassOffset, which floors the scaled value.
     */
    public synchronized static double ch2MassRemainder(double mz) {
        return Math.floor(mz) - mz * 14d / 14.01565d;
    }

    /**
     * Converts the observed m/z to a base mass through originalAdduct, then predicts each adduct's
     * m/z with toMz and wraps it in a ppm window. A peak inside a window is consistent with that
     * adduct of the same base mass. Modifications that are equal as map keys overwrite each other,
     * and the last one wins.
     */
    public synchronized static Map<ChemicalModification, Range> mapModificationRanges(double mz, final ChemicalModification originalAdduct, Collection<ChemicalModification> allAdducts, final double ppm) {
        Map<ChemicalModification, Range> rangeMap = new HashMap<>();
        // toBaseMass leaves out the electron term that toNeutralMass adds back, and it uses the
        // correction computed from the modification's groups.
        double baseMass = toBaseMass(mz, originalAdduct);
        for (ChemicalModification cm : allAdducts) {
            double adductMz = toMz(baseMass, cm);
            Range rg = SpectrumUtils.ppmRange(adductMz, ppm);
            rangeMap.put(cm, rg);
        }

        return rangeMap;
    }

    /**
     * Only REPEAT modifications with a negative mass correction get a window; zero or positive
     * corrections are skipped. Each window is centred on the base mass plus the correction, which
     * is a mass value that is not converted back to m/z through toMz.
     */
    public synchronized static Map<ChemicalModification, Range> mapRepeatModificationRanges(double mz, ChemicalModification originalAdduct, Collection<ChemicalModification> allAdducts, final double ppm) {
        Map<ChemicalModification, Range> rangeMap = new HashMap<>();
        double baseMass = toBaseMass(mz, originalAdduct);
        for (ChemicalModification cm : allAdducts) {
            if (cm.getModificationType().equals(ModificationType.REPEAT)) {
                if (cm.getMassCorrection() >= 0) {
                    continue;
                }
                double correctedMass = baseMass + cm.getMassCorrection();
                Range rg = SpectrumUtils.ppmRange(correctedMass, ppm);
                rangeMap.put(cm, rg);
            }
        }

        return rangeMap;
    }

    /**
     * Multiplies m/z by the absolute charge, takes away the group correction computed by the
     * modification itself and divides by the oligomeric state. No electron mass is restored. With
     * charge 0 the m/z term is multiplied away, and only −correction divided by the oligomeric
     * state remains.
     */
    public synchronized static double toBaseMass(double mz, ChemicalModification cm) {
        return (mz * Math.abs(cm.getCharge()) - cm.calculateMassCorrectionFromAddedRemovedGroups()) / cm.getOligomericState();
    }

    /**
     * Absolute deviation relative to massToMatch, in parts per million; 500 against 500.0025 gives
     * 5. Argument order matters only through the denominator.
     */
    public synchronized static double ppmError(double massToMatch, double observedMass) {
        return Math.abs((massToMatch - observedMass) / massToMatch * 1E6d);
    }

    /**
     * Looks up the protonated or deprotonated cache entry by name for charges 1 to 3. Any other
     * charge, including 0 or a signed value such as −1, and any polarity other than Positive or
     * Negative, leaves the result null.
     */
    public synchronized static ChemicalModification adductForCharge(int charge, Polarity polarity) {
        ChemicalModification mod = null;
        if (polarity.equals(Polarity.Positive)) {
            switch (charge) {
                case (1): {
                    mod = ChemicalModificationCache.getModificationByName("M+H");
                    break;
                }

                case (2): {
                    mod = ChemicalModificationCache.getModificationByName("M+2H");
                    break;
                }

                case (3): {
                    mod = ChemicalModificationCache.getModificationByName("M+3H");
                    break;
                }
            }
        }

        if (polarity.equals(Polarity.Negative)) {
            switch (charge) {
                case (1): {
                    mod = ChemicalModificationCache.getModificationByName("M-H");
                    break;
                }

                case (2): {
                    mod = ChemicalModificationCache.getModificationByName("M-2H");
                    break;
                }

                case (3): {
                    mod = ChemicalModificationCache.getModificationByName("M-3H");
                    break;
                }
            }
        }
        return mod;
    }

    /**
     * Parses the formula with CDK and delegates to molecularPattern at natural abundance;
     * formulaPattern below does the same with an enrichment chosen by the caller.
     */
    public synchronized static Collection<MsPoint> defaultFormulaPattern(String formulaString, ChemicalModification cm) {

        IMolecularFormula oldFormula = MolecularFormulaManipulator.getMolecularFormula(formulaString, CHEM_OBJECT_BUILDER);
        return molecularPattern(oldFormula, cm, DEFAULT_ENRICHMENT_PERCENT);
    }

    public synchronized static Collection<MsPoint> formulaPattern(String formulaString, ChemicalModification cm, double enrichmentPercent) {
        IMolecularFormula oldFormula = MolecularFormulaManipulator.getMolecularFormula(formulaString, CHEM_OBJECT_BUILDER);
        return molecularPattern(oldFormula, cm, enrichmentPercent);
    }

    public synchronized static Collection<MsPoint> defaultMolecularPattern(IMolecularFormula formula, ChemicalModification cm) {

        return molecularPattern(formula, cm, DEFAULT_ENRICHMENT_PERCENT);
    }

    /**
     * Applies the modification to the formula, computes isotopologues with IsotopeCalculator at
     * the given enrichment and turns each one into an MsPoint with its intensity multiplied by
     * 1000. For charged modifications the mass becomes (mass − charge × electron) / |charge|, so a
     * +2 ion at 400.0 maps to about 199.99945. Returns null when the removed group cannot be taken
     * out or the calculator returns nothing. Points come back sorted by m/z.
     */
    public synchronized static Collection<MsPoint> molecularPattern(IMolecularFormula formula, ChemicalModification cm, double enrichmentPercent) {

        IMolecularFormula oldFormula = formula;
        IMolecularFormula formulaWithAdduct = SpectrumUtils.applyModificationToFormula(oldFormula, cm);
        if (formulaWithAdduct == null) {
            return null;
        }
        MolecularFormulaManipulator.getString(formulaWithAdduct);

        double charge = Math.abs(cm.getCharge());
        IsotopePattern isotopes = createIsotopeCalculator(enrichmentPercent).getIsotopes(formulaWithAdduct);
        if (isotopes == null) {
            return null;
        }

        if (charge == 0) {
            return isotopes.getIsotopes().stream().map(i -> new MsPoint(i.getMass(), i.getIntensity() * 1000d)).sorted(BY_MZ).collect(Collectors.toList());
        } else {
            return isotopes.getIsotopes().stream().map(i -> new MsPoint((i.getMass() - ELECTRON_MASS * cm.getCharge()) / charge, i.getIntensity() * 1000d)).sorted(BY_MZ).collect(Collectors.toList());
        }
    }

    /**
     * Copies the input into a LabeledMolecularFormula, then multiplies, adds and removes atoms in
     * that order, so removal can draw on atoms contributed by the oligomer copies or the added
     * group. Returns null as soon as removeIsotope throws for any isotope of the removed group.
     * The partly changed copy is then discarded, and the input formula is only read.
     */
    public synchronized static IMolecularFormula applyModificationToFormula(IMolecularFormula oldFormula, ChemicalModification cm) {
        LabeledMolecularFormula formula = new LabeledMolecularFormula(oldFormula);
        
        if (cm.getOligomericState() > 1) {
            // Multiply
            for (IIsotope iso : formula.isotopes()) {
                // Adds count × (state − 1) so that each isotope ends at count × state; a dimer of
                // C6H12O6 becomes C12H24O12.
                formula.addIsotope(iso, formula.getIsotopeCount(iso) * (cm.getOligomericState() - 1));
            }
        }

        if (!cm.getAddedGroup().isEmpty()) {
            IMolecularFormula addedFormula = MolecularFormulaManipulator.getMolecularFormula(cm.getAddedGroup(), CHEM_OBJECT_BUILDER);
            for (IIsotope iso : addedFormula.isotopes()) {
                formula.addIsotope(iso, addedFormula.getIsotopeCount(iso));
            }
        }

        if (!cm.getRemovedGroup().isEmpty()) {
            IMolecularFormula removedFormula = MolecularFormulaManipulator.getMolecularFormula(cm.getRemovedGroup(), CHEM_OBJECT_BUILDER);
            boolean dropPeak = false;
            for (IIsotope iso : removedFormula.isotopes()) {
                try {
                    formula.removeIsotope(iso, removedFormula.getIsotopeCount(iso));
                } catch (Exception exc) {
                    dropPeak = true;
                    break;
                }
            }
            
            if (dropPeak) {
                return null;
            }
        }

        return formula;
    }

    /**
     * Keeps the quant most intense points and returns them ordered by m/z. A quant larger than the
     * collection returns every point, and a negative quant makes Stream.limit throw.
     */
    public synchronized static Collection<MsPoint> topNPoints(Collection<MsPoint> allPoints, int quant) {
        return allPoints.stream().sorted(BY_INTENSITY_DESC).limit(quant).sorted(BY_MZ).collect(Collectors.toList());
    }

    /**
     * Parses the SMILES, builds the formula from the molecule and applies the same multiply, add
     * and remove steps as applyModificationToFormula. It then computes the pattern at natural
     * abundance through defaultIsotopeCalculator. Returns null on an invalid SMILES or when a
     * removal fails. Unlike molecularPattern, the points are not sorted by m/z.
     */
    public synchronized static Collection<MsPoint> smilesIsotopePattern(String smiles, ChemicalModification cm) {
        SmilesParser sp = new SmilesParser(SilentChemObjectBuilder.getInstance());
        IAtomContainer mol = null;
        IsotopePattern isotopesCt = null;

        try {
            mol = sp.parseSmiles(smiles);
            // Implicit hydrogens become explicit atoms before the formula is built from the
            // container, so the hydrogens are present as atoms when the formula is read.
            AtomContainerManipulator.convertImplicitToExplicitHydrogens(mol);
            LabeledMolecularFormula formula = new LabeledMolecularFormula(mol);

            if (cm.getOligomericState() > 1) {
                // Multiply
                for (IIsotope iso : formula.isotopes()) {
                    formula.addIsotope(iso, formula.getIsotopeCount(iso) * (cm.getOligomericState() - 1));
                }
            }

            if (!cm.getAddedGroup().isEmpty()) {
                IMolecularFormula addedFormula = MolecularFormulaManipulator.getMolecularFormula(cm.getAddedGroup(), CHEM_OBJECT_BUILDER);
                for (IIsotope iso : addedFormula.isotopes()) {
                    formula.addIsotope(iso, addedFormula.getIsotopeCount(iso));
                }
            }

            if (!cm.getRemovedGroup().isEmpty()) {
                IMolecularFormula removedFormula = MolecularFormulaManipulator.getMolecularFormula(cm.getRemovedGroup(), CHEM_OBJECT_BUILDER);
                for (IIsotope iso : removedFormula.isotopes()) {
                    try {
                        formula.removeIsotope(iso, removedFormula.getIsotopeCount(iso));
                    } catch (Exception exc) {
                        System.out.println(exc.getMessage());
                        return null;
                    }
                }
            }

            // Uses the same charge handling as molecularPattern: one electron mass is removed per
            // positive charge before dividing by the absolute charge.
            double charge = Math.abs(cm.getCharge());
            isotopesCt = defaultIsotopeCalculator().getIsotopes(formula);
            if (charge == 0) {
                return isotopesCt.getIsotopes().stream()
                        .map(i -> new MsPoint(i.getMass(), i.getIntensity() * 1000d))
                        .collect(Collectors.toList());
            } else {
                return isotopesCt.getIsotopes().stream()
                        .map(i -> new MsPoint((i.getMass() - ELECTRON_MASS * cm.getCharge()) / charge, i.getIntensity() * 1000d))
                        .collect(Collectors.toList());
            }
        } catch (InvalidSmilesException exc) {
            exc.printStackTrace();
            return null;
        }
    }

    public synchronized static MsPoint[] normalizeCollectionToThousand(Collection<MsPoint> allPoints) {
        return normalizeIntensity(allPoints, 1000d);
    }

    /**
     * Wraps the array in a list view and returns a new normalized array; the input points keep
     * their intensities because new points are created.
     */
    public synchronized static MsPoint[] normalizeArrayToThousand(MsPoint[] allPoints) {
        return normalizeIntensity(Arrays.asList(allPoints), 1000d);
    }

    /**
     * Divides every intensity by the largest and multiplies by intValue, so with a maximum of 250
     * a point of 50 becomes 200 when intValue is 1000. Returns new points built from m/z and
     * intensity only, ordered by m/z. An empty collection makes Collections.max throw.
     */
    public synchronized static MsPoint[] normalizeIntensity(Collection<MsPoint> allPoints, final double intValue) {
        double maxInt = Collections.max(allPoints, Comparator.comparing(MsPoint::getIntensity)).getIntensity();
        return allPoints.stream().map(p -> new MsPoint(p.getMz(), p.getIntensity() / maxInt * intValue)).sorted(new MsPointComparator(SortProperty.MZ)).toArray(MsPoint[]::new);
    }

    /**
     * Scales intensities so that the strongest becomes 1000, keeps the topN strongest and orders
     * them by m/z. An empty array makes getAsDouble throw.
     */
    public synchronized static MsPoint[] keepTopPeaks(MsPoint[] allPoints, final int topN) {

        double maxInt = Arrays.stream(allPoints).mapToDouble(p -> p.getIntensity()).max().getAsDouble();

        return Arrays.stream(allPoints)
                .map(p -> new MsPoint(p.getMz(), p.getIntensity() / maxInt * 1000))
                .sorted(BY_INTENSITY_DESC)
                .limit(topN)
                .sorted(BY_MZ)
                .toArray(MsPoint[]::new);
    }

    /**
     * Collection version of keepTopPeaks with identical scaling, cut and ordering.
     */
    public synchronized static MsPoint[] keepTopPeakList(Collection<MsPoint> allPoints, final int topN) {

        double maxInt = allPoints.stream()
                .mapToDouble(p -> p.getIntensity())
                .max().getAsDouble();

        return allPoints.stream()
                .map(p -> new MsPoint(p.getMz(), p.getIntensity() / maxInt * 1000))
                .sorted(BY_INTENSITY_DESC)
                .limit(topN)
                .sorted(BY_MZ)
                .toArray(MsPoint[]::new);
    }

    /**
     * Greedy clustering: each point joins the first existing cluster whose ±0.1 window contains
     * its m/z; otherwise it opens a new window centred on itself. Windows never move, so input
     * order decides the clusters: 100.00, 100.05, 100.15 gives the windows 99.9–100.1 and
     * 100.05–100.25. A ConcurrentHashMap has no fixed iteration order, so a point inside two
     * overlapping windows may join either one.
     */
    public synchronized static MsPoint[] mergeClusteredPoints(Collection<MsPoint> mergedPoints) {
        // Ordered by BY_MZ, so the result comes out sorted, and two cluster points whose m/z
        // compare equal collapse into one.
        Set<MsPoint> ms1 = new TreeSet<>(BY_MZ);
        Map<Range, Set<MsPoint>> clusterMap = new ConcurrentHashMap<>();
        boolean isAdded;
        for (MsPoint p : mergedPoints) {
            isAdded = false;
            for (Map.Entry<Range, Set<MsPoint>> e : clusterMap.entrySet()) {
                if (e.getKey().contains(p.getMz())) {
                    e.getValue().add(p);
                    isAdded = true;
                    break;
                }
            }

            if (!isAdded) {
                Range rg = new Range(p.getMz() - 0.1d, p.getMz() + 0.1d);
                Set<MsPoint> points = new HashSet<>();
                points.add(p);
                clusterMap.put(rg, points);
            }
        }

        // Intensity is averaged, not summed, so merging three points of 300 gives a point of 300.
        for (Collection<MsPoint> cluster : clusterMap.values()) {
            double mcMz = cluster.stream().mapToDouble(p -> p.getMz()).average().getAsDouble();
            double mcInt = cluster.stream().mapToDouble(p -> p.getIntensity()).average().getAsDouble();
            ms1.add(new MsPoint(mcMz, mcInt));
        }

        return ms1.toArray(new MsPoint[ms1.size()]);
    }

    /**
     * Uses the same fixed ±0.1 greedy clustering as mergeClusteredPoints but keeps the strongest
     * original point of each cluster instead of an average. The returned TreeSet is ordered by
     * m/z.
     */
    public synchronized static Collection<MsPoint> keepMostIntensePerCluster(Collection<MsPoint> mergedPoints) {
        Set<MsPoint> ms1 = new TreeSet<>(BY_MZ);
        Map<Range, Set<MsPoint>> clusterMap = new ConcurrentHashMap<>();
        boolean isAdded;
        for (MsPoint p : mergedPoints) {
            isAdded = false;
            for (Map.Entry<Range, Set<MsPoint>> e : clusterMap.entrySet()) {
                if (e.getKey().contains(p.getMz())) {
                    e.getValue().add(p);
                    isAdded = true;
                    break;
                }
            }

            if (!isAdded) {
                Range rg = new Range(p.getMz() - 0.1d, p.getMz() + 0.1d);
                Set<MsPoint> points = new HashSet<>();
                points.add(p);
                clusterMap.put(rg, points);
            }
        }

        MsPoint point;
        for (Collection<MsPoint> cluster : clusterMap.values()) {
            point = cluster.stream().sorted(BY_INTENSITY_DESC).findFirst().orElse(null);
            if (point != null) {
                ms1.add(point);
            }
        }

        return ms1;
    }

    /**
     * Finds the first most intense point, then checks its neighbour on the side where partner
     * peaks are expected. With only C12 points, the next higher peak must reach 2 ×
     * expectedEnrichC12 / 100 of the maximum, for example 0.1 at 5%. With only C13 points, the
     * next lower peak must reach 2 × (100 − expectedEnrichC13) / 100, for example 0.1 at 95%. A
     * maximum on the edge fails because that neighbour is missing. When both point lists are
     * filled, or neither is, the pattern passes unchecked.
     */
    public synchronized static boolean isIsotopicPatternValid(IROAFeature feature, double expectedEnrichC12, double expectedEnrichC13) {
        boolean isValid = true;
        Double minimalIntensityRatio = 0d;
        int mostIntenseIndex = 0;
        MsPoint[] iso = feature.getIsotopicPattern();
        double maxInt = 0d;
        // The strict comparison keeps the earliest index when intensities tie.
        for (int i = 0; i < iso.length; i++) {
            if (iso[i].getIntensity() > maxInt) {
                mostIntenseIndex = i;
                maxInt = iso[i].getIntensity();
            }
        }

        if (!feature.getC12points().isEmpty() && feature.getC13points().isEmpty())// right-oriented
        {
            minimalIntensityRatio = (expectedEnrichC12 / HUNDRED * 2d);
            if (mostIntenseIndex == iso.length - 1) {
                return false;
            }
            // Check for the most intense peak
            isValid = !(iso[mostIntenseIndex + 1].getIntensity() / iso[mostIntenseIndex].getIntensity() < minimalIntensityRatio);
        } else if (feature.getC12points().isEmpty() && !feature.getC13points().isEmpty())// left-oriented
        {
            minimalIntensityRatio = (100 - expectedEnrichC13) / HUNDRED * 2;
            if (mostIntenseIndex == 0) {
                return false;
            }
            // Check for the most intense peak
            isValid = !(iso[mostIntenseIndex - 1].getIntensity() / iso[mostIntenseIndex].getIntensity() < minimalIntensityRatio);
        }

        return isValid;
    }

    /**
     * The expected neighbour ratios grow with the carbon count: nC × enrichC12 / 100 on the light
     * side and nC × (100 − enrichC13) / 100 on the heavy side. The score is 100 × (1 − mean
     * relative deviation), rounded to one decimal and floored at 0. For 10 carbons at 5% and 95%
     * both expectations are 0.5, and observed ratios of 0.55 and 0.45 each deviate by 0.1, giving
     * 90.0. Without both C12 and C13 points the score is 0.
     */
    public synchronized static double computeLabelingScore(IROAFeature feature, double expectedEnrichC12, double expectedEnrichC13) {

        double expectedRatioC12 = feature.getNumberOfCarbons() * expectedEnrichC12 / HUNDRED;
        double expectedRatioC13 = (feature.getNumberOfCarbons() * (100d - expectedEnrichC13) / HUNDRED);

        double score = 0d;
        if (!feature.getC12points().isEmpty() && !feature.getC13points().isEmpty()) {
            double devC12eror = Math.abs(feature.getObservedC12PlusOneRatio() - expectedRatioC12) / expectedRatioC12;
            double devC13eror = Math.abs(feature.getObservedC13MinusOneRatio() - expectedRatioC13) / expectedRatioC13;
            score = Math.round((1d - (devC12eror + devC13eror) / 2d) * 1000d) / 10d;
            if (score < 0d) {
                score = 0d;
            }
        }
        return score;
    }

    /**
     * Chooses the observed ratio by pattern class: C12_ORPHAN uses the C12 plus-one ratio,
     * C13_ORPHAN uses the C13 minus-one ratio, and other classes leave it at 0, which yields a
     * score of 0. The score is 100 × (1 − relative deviation) with one decimal; an expectation of
     * 0.214 (20 carbons at 1.07%) and an observation of 0.2354 give 90.0. Unlike the other scores
     * it is not floored, so a deviation above 100% gives a negative value.
     */
    public synchronized static double computeOrphanScore(IROAFeature feature, double expectedEnrich, int numberOfCarbons) {
        double expectedRatio = numberOfCarbons * expectedEnrich / HUNDRED;
        double score = 0d;
        double observedRatio = 0d;
        if (feature.getIroaPatternClass().equals(IROAPatternClass.C12_ORPHAN)) {
            observedRatio = feature.getObservedC12PlusOneRatio();
        }
        if (feature.getIroaPatternClass().equals(IROAPatternClass.C13_ORPHAN)) {
            observedRatio = feature.getObservedC13MinusOneRatio();
        }
        if (expectedRatio > 0 && observedRatio > 0) {
            double devC12eror = Math.abs(observedRatio - expectedRatio) / expectedRatio;
            score = Math.round((1d - devC12eror) * 1000d) / 10d;
        }
        return score;
    }

    /**
     * computeC12Score fixed at natural 13C abundance; with 20 carbons the expected plus-one ratio
     * is 0.214.
     */
    public synchronized static double computeDefaultC12Score(IROAFeature feature) {

        double expectedRatio = feature.getNumberOfCarbons() * DEFAULT_ENRICHMENT_PERCENT / HUNDRED;
        double score = 0d;
        if (!feature.getC12points().isEmpty()) {
            double devC12eror = Math.abs(feature.getObservedC12PlusOneRatio() - expectedRatio) / expectedRatio;
            score = Math.round((1d - devC12eror) * 1000d) / 10d;
            if (score < 0d) {
                score = 0d;
            }
        }
        return score;
    }

    /**
     * Compares the observed C12 plus-one ratio with nC × expectedEnrich / 100 and maps the
     * relative deviation to a 0–100 score with one decimal, floored at 0. Features without C12
     * points score 0.
     */
    public synchronized static double computeC12Score(IROAFeature feature, double expectedEnrich) {

        double expectedRatio = feature.getNumberOfCarbons() * expectedEnrich / HUNDRED;
        double score = 0d;
        if (!feature.getC12points().isEmpty()) {
            double devC12eror = Math.abs(feature.getObservedC12PlusOneRatio() - expectedRatio) / expectedRatio;
            score = Math.round((1d - devC12eror) * 1000d) / 10d;
            if (score < 0d) {
                score = 0d;
            }
        }
        return score;
    }

    /**
     * Reads array positions, not m/z values, so the points must already be in m/z order.
     * C12_ORPHAN takes the second intensity over the first, and C13_ORPHAN takes the
     * second-to-last over the last. Any other class keeps an observed ratio of 0, which gives 0.0
     * for a positive expectation. The result is not floored. For 10 carbons and a 5% ratio the
     * expectation is 0.5, and an observed 0.6 scores 80.0.
     */
    public synchronized static double computeRatioScore(MsPoint[] msPoints, int nCarbons, double expectedRatio, IROAPatternClass pc) {
        if (msPoints.length < 2) {
            return 0d;
        }

        double expectedEnrich = nCarbons * expectedRatio / HUNDRED;
        double observedRatio = 0d;

        if (pc.equals(IROAPatternClass.C12_ORPHAN)) {
            observedRatio = msPoints[1].getIntensity() / msPoints[0].getIntensity();
        }

        if (pc.equals(IROAPatternClass.C13_ORPHAN)) {
            int ll = msPoints.length - 1;
            observedRatio = msPoints[ll - 1].getIntensity() / msPoints[ll].getIntensity();
        }

        return Math.round((1d - Math.abs(observedRatio - expectedEnrich) / expectedEnrich) * 1000d) / 10d;
    }

    /**
     * Features outside the retention-time tolerance, or without a spectrum, never match. When
     * adducts are ignored or either spectrum has none, every pair of isotopic groups is compared
     * by the m/z of its first data point. Otherwise only equal adducts are compared, using the
     * first point of each adduct's spectrum. The first pair whose ppm error is strictly below
     * mzErrorPpm returns true.
     */
    public synchronized static boolean featuresMatch(MsFeature masterFeature, MsFeature candidate, double mzErrorPpm, double rtError, boolean ignoreAdducts) {
        boolean isValid = true;
        boolean precursorsMatched = false;
        if (!precursorsMatched && (Math.abs(masterFeature.getRt() - candidate.getRt()) > rtError)) {
            return false;
        }

        // Starting at three times the tolerance makes the final check reject the features, for a
        // positive tolerance, when no group or adduct pair was compared.
        double ppmError = mzErrorPpm * 3;
        MassSpectrum masterMS = masterFeature.getSpectrum();
        if (masterMS == null) {
            return false;
        }

        MassSpectrum candidateMS = candidate.getSpectrum();
        if (candidateMS == null) {
            return false;
        }

        if (ignoreAdducts || masterMS.getAdducts().isEmpty() || candidateMS.getAdducts().isEmpty()) {
            for (BasicIsotopicPattern masterIso : masterMS.getIsotopicGroups()) {
                for (BasicIsotopicPattern candidateIso : candidateMS.getIsotopicGroups()) {
                    double masterMz = masterIso.getDataPoints().iterator().next().getMz();
                    double candidateMz = candidateIso.getDataPoints().iterator().next().getMz();
                    ppmError = Math.abs((masterMz - candidateMz) / masterMz * 1E6d);
                    if (ppmError < mzErrorPpm) {
                        return true;
                    }
                }
            }
        } else {
            for (ChemicalModification masterAdd : masterMS.getAdducts()) {
                for (ChemicalModification targetAdduct : candidateMS.getAdducts()) {
                    if (!masterAdd.equals(targetAdduct)) {
                        continue;
                    }

                    double mz1 = masterMS.getMsForAdduct(masterAdd)[0].getMz();
                    double mz2 = candidateMS.getMsForAdduct(targetAdduct)[0].getMz();
                    ppmError = Math.abs((mz1 - mz2) / mz1 * 1E6d);
                    if (ppmError < mzErrorPpm) {
                        return true;
                    }
                }
            }
        }

        // Reached only when no compared pair fell below the tolerance; ppmError then holds the
        // last computed error or the initial tripled tolerance.
        if (ppmError > mzErrorPpm) {
            return false;
        }

        return isValid;
    }

    /**
     * Orders intensities from strongest to weakest and smooths that curve with CurveSmoother at x
     * positions 0.2, 0.4 and so on. It then walks from the weak end towards the strong end until
     * one smoothed value falls more than minIntDrop (a fraction) below its predecessor. Points
     * before that step are kept and returned by m/z. With smoothed values 1000, 900, 300, 280 and
     * minIntDrop 0.5, the step at index 2 (a drop of 0.67) keeps the top two.
     */
    public synchronized static MsPoint[] trimByIntensityCurve(MsPoint[] allPoint, final int sizeOfChunks, final double minIntDrop) {
        MsPoint[] sortedArray = Arrays.asList(allPoint).stream().sorted(BY_INTENSITY_DESC).toArray(MsPoint[]::new);

        double[] sortedInt = Arrays.asList(allPoint).stream().sorted(BY_INTENSITY_DESC).mapToDouble(p -> p.getIntensity()).toArray();
        double[] indices = new double[sortedInt.length];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = 0.2d * (i + 1);
        }

        CurveSmoother sm = new CurveSmoother(sizeOfChunks);
        double[] smoothed = sm.smooth(indices, sortedInt);
        int breakpoint = 0;
        // The loop stops above index 1, so a drop between the first two values is never tested; if
        // no later step qualifies, breakpoint stays 0 and the result is empty.
        for (int i = smoothed.length - 1; i > 1; i--) {
            double val1 = (smoothed[i - 1] - smoothed[i]) / smoothed[i - 1];
            if (val1 > minIntDrop) {
                breakpoint = i;
                break;
            }
        }

        MsPoint[] trimmed = Arrays.copyOfRange(sortedArray, 0, breakpoint);

        Arrays.sort(trimmed, BY_MZ);

        return trimmed;
    }

    /**
     * Applies the same cut as trimByIntensityCurve to the raw sorted intensities: for 1000, 900,
     * 300, 280 with minIntDrop 0.5, the drop from 900 to 300 keeps two points. When no drop
     * qualifies the result is an empty array.
     */
    public synchronized static MsPoint[] trimByIntensityDrop(MsPoint[] allPoint, final double minIntDrop) {
        MsPoint[] sortedArray = Arrays.asList(allPoint).stream().sorted(BY_INTENSITY_DESC).toArray(MsPoint[]::new);

        double[] sortedInt = Arrays.asList(allPoint).stream().sorted(BY_INTENSITY_DESC).mapToDouble(p -> p.getIntensity()).toArray();
        int breakpoint = 0;
        for (int i = sortedInt.length - 1; i > 1; i--) {
            double val1 = (sortedInt[i - 1] - sortedInt[i]) / sortedInt[i - 1];
            if (val1 > minIntDrop) {
                breakpoint = i;
                break;
            }
        }

        MsPoint[] trimmed = Arrays.copyOfRange(sortedArray, 0, breakpoint);

        Arrays.sort(trimmed, BY_MZ);

        return trimmed;
    }

    /**
     * Simulates a two-sided pattern for the formula. The rightEnrichment pattern fills positions
     * upward from its first m/z in 13C steps. The leftEnrichment pattern, read from its last point
     * backwards, fills positions downward from n steps above that start, where n is the carbon
     * count. Both patterns are first cut at 1% of their own maximum. With n = 3, charge 1 and two
     * points per side, peaks land at m0, m0 + Δ, m0 + 2Δ and m0 + 3Δ.
     */
    public synchronized static MsPoint[] simulateFormulaPeaks(String formulaStr, int charge, double leftEnrichment, double rightEnrichment) {
        MsPoint[] libraryArray;
        IMolecularFormula oldFormula = MolecularFormulaManipulator.getMolecularFormula(formulaStr, CHEM_OBJECT_BUILDER);
        ChemicalModification M = ChemicalModificationCache.getModificationByName("M");
        MsPoint[] leftEnrichPattern = SpectrumUtils.filterByRelativeIntensity(SpectrumUtils.molecularPattern(oldFormula, M, leftEnrichment), 0.01);
        MsPoint[] rightEnrichPattern = SpectrumUtils.filterByRelativeIntensity(SpectrumUtils.molecularPattern(oldFormula, M, rightEnrichment), 0.01);

        // The carbon count comes from the first isotope with atomic number 6. A formula without
        // carbon leaves 0, and then no left peak passes the check against the right series.
        int nHeavyAtoms = 0;
        for (IIsotope iso : oldFormula.isotopes()) {
            if (iso.getAtomicNumber() == 6) {
                nHeavyAtoms = oldFormula.getIsotopeCount(iso);
                break;
            }
        }

        double mzRightEnrich = rightEnrichPattern[0].getMz();
        // The patterns are computed with the modification named M, so the charge passed here only
        // divides the spacing.
        charge = Math.abs(charge);
        ArrayList<MsPoint> libArray = new ArrayList<>();

        int length = Math.max(leftEnrichPattern.length, rightEnrichPattern.length);
        int c = leftEnrichPattern.length - 1;
        double mzRight = 0d;
        double mzLeft = 0d;

        for (int i = 0; i < length; i++) {
            if (i < rightEnrichPattern.length) {
                mzRight = mzRightEnrich + C13_MASS_DIFFERENCE * i / charge;
                libArray.add(new MsPoint(mzRight, rightEnrichPattern[i].getIntensity()));
            }

            if (c >= 0) {
                mzLeft = mzRightEnrich + C13_MASS_DIFFERENCE * (nHeavyAtoms - i) / charge;
                // A left peak is added only above the most recent right position, so the two
                // series never cross.
                if (mzLeft > mzRight) {
                    libArray.add(new MsPoint(mzLeft, leftEnrichPattern[c].getIntensity()));
                }
            }

            c--;
        }

        libraryArray = libArray.stream().sorted(new MsPointComparator(SortProperty.MZ)).toArray(MsPoint[]::new);
        return libraryArray;
    }

    /**
     * Uses the same placement as simulateFormulaPeaks, but the start m/z and the carbon count are
     * supplied by the caller. Without a formula the intensities come from the hydrocarbon CnH2n+2,
     * for example C10H22 for ten carbons.
     */
    public synchronized static MsPoint[] simulateCarbonPeaks(double mzRightEnrich, int nHeavyAtoms, int charge, String formulaStr, double leftEnrichment, double rightEnrichment) {

        charge = Math.abs(charge);

        ChemicalModification M = ChemicalModificationCache.getModificationByName("M");
        if (formulaStr == null) {
            formulaStr = "C" + Integer.toString(nHeavyAtoms) + "H" + Integer.toString(nHeavyAtoms * 2 + 2);
        }
        MsPoint[] leftEnrichPattern = SpectrumUtils.filterByRelativeIntensity(SpectrumUtils.formulaPattern(formulaStr, M, leftEnrichment), 0.01);
        MsPoint[] rightEnrichPattern = SpectrumUtils.filterByRelativeIntensity(SpectrumUtils.formulaPattern(formulaStr, M, rightEnrichment), 0.01);

        ArrayList<MsPoint> libArray = new ArrayList<>();
        int length = Math.max(leftEnrichPattern.length, rightEnrichPattern.length);
        int c = leftEnrichPattern.length - 1;
        double mzRight = 0d;
        double mzLeft = 0d;

        for (int i = 0; i < length; i++) {
            if (i < rightEnrichPattern.length) {
                mzRight = mzRightEnrich + C13_MASS_DIFFERENCE * i / charge;
                libArray.add(new MsPoint(mzRight, rightEnrichPattern[i].getIntensity()));
            }

            if (c >= 0) {
                mzLeft = mzRightEnrich + C13_MASS_DIFFERENCE * (nHeavyAtoms - i) / charge;
                if (mzLeft > mzRight) {
                    libArray.add(new MsPoint(mzLeft, leftEnrichPattern[c].getIntensity()));
                }
            }

            c--;
        }

        return libArray.stream().sorted(new MsPointComparator(SortProperty.MZ)).toArray(MsPoint[]::new);
    }

    /**
     * Builds the expected peaks of a library feature within a window from 0.1 below its
     * monoisotopic m/z to 0.1 above the position of n carbon labels; for m/z 300, 10 carbons and
     * charge 1 that is 299.9–310.1335. A known formula yields patterns for the feature's adduct at
     * the right enrichment, and also at the left enrichment for complete patterns. Each pattern
     * contributes its four strongest in-window points, and each cluster is reduced to its
     * strongest point. Without a formula, expectedLibraryPeaks mirrors a hydrocarbon pattern
     * instead.
     */
    public synchronized static MsPoint[] libraryFeaturePeaks(IROALibraryFeature libFeature, double leftEnrichment, double rightEnrichment) {
        MsPoint[] libraryArray;
        Collection<MsPoint> candidateStream = new ArrayList<>();

        double maxMz = libFeature.getMonoisotopicMz() + libFeature.getNumCarbons() * C13_MASS_DIFFERENCE / Math.abs(libFeature.getAdduct().getCharge()) + 0.1d;
        // unknown compound
        if (libFeature.getNumCarbons() == 0) {
            // With a carbon count of zero, the window is instead a fixed 12 units above the
            // monoisotopic m/z.
            maxMz = libFeature.getMonoisotopicMz() + 12d;
        }

        double maxMass = maxMz;

        double minMz = libFeature.getMonoisotopicMz() - 0.1d;
        Range rg = new Range(minMz, maxMass);
        String formulaStr = null;
        if (libFeature.getIdentity().getCompoundIdentity() != null) {
            formulaStr = libFeature.getIdentity().getCompoundIdentity().getFormula();
        }

        if (formulaStr != null) {
            // A blank formula is treated as missing, so it takes the hydrocarbon path.
            if (formulaStr.trim().isEmpty()) {
                formulaStr = null;
            }
        }

        if (formulaStr != null) {

            IMolecularFormula oldFormula = MolecularFormulaManipulator.getMolecularFormula(formulaStr, DefaultChemObjectBuilder.getInstance());

            Collection<MsPoint> leftEnrichPattern;
            if (libFeature.getIroaPatternClass().equals(IROAPatternClass.COMPLETE_PATTERN)) {
                leftEnrichPattern = molecularPattern(oldFormula, libFeature.getAdduct(), leftEnrichment);
                if (leftEnrichPattern != null) {
                    candidateStream.addAll(leftEnrichPattern.stream().filter(p -> rg.contains(p.getMz()))
                            .sorted(BY_INTENSITY_DESC).limit(4).collect(Collectors.toList()));
                }
            }

            Collection<MsPoint> rightEnrichPattern = molecularPattern(oldFormula, libFeature.getAdduct(), rightEnrichment);
            if (rightEnrichPattern != null) {
                candidateStream.addAll(rightEnrichPattern.stream().filter(p -> rg.contains(p.getMz()))
                        .sorted(BY_INTENSITY_DESC).limit(4).collect(Collectors.toList()));
            }

            libraryArray = keepMostIntensePerCluster(candidateStream).stream()
                    .sorted(new MsPointComparator(SortProperty.MZ))
                    .toArray(MsPoint[]::new);

        } else {

            Collection<MsPoint> allLibPoints = SpectrumUtils.expectedLibraryPeaks(libFeature, leftEnrichment, rightEnrichment, minMz, maxMass);
            libraryArray = allLibPoints.stream()
                    .sorted(new MsPointComparator(SortProperty.MZ))
                    .filter(p -> rg.contains(p.getMz()))
                    .toArray(MsPoint[]::new);
        }

        return libraryArray;
    }

    /**
     * Builds a pattern from the hydrocarbon CnH2n+2 under the modification that the cache returns
     * for the feature's charge. It then places those intensities at positions counted from the
     * feature's own monoisotopic m/z in 13C steps: the lower half takes intensities from the start
     * of the pattern and the upper half from its end. For 5 carbons, half is 3 and the centre is
     * 2.5 steps up, so peaks land at 0, 1 and 2 steps (left) and at 5, 4 and 3 steps (right). The
     * result is limited to minMz–maxMass.
     */
    public synchronized static List<MsPoint> expectedLibraryPeaks(IROALibraryFeature libFeature, double leftEnrichment, double rightEnrichment, double minMz, double maxMass) {

        Collection<MsPoint> candidateStream = new ArrayList<>();

        // Full expected pattern of a CnH2n+2 compound with the feature's charge
        Collection<MsPoint> rightEnrichPoints;

        String formulaStr = "C" + Integer.toString(libFeature.getNumCarbons()) + "H" + Integer.toString(libFeature.getNumCarbons() * 2 + 2);
        ChemicalModification mod = ChemicalModificationCache.getModificationByCharge(libFeature.getCharge());

        Collection<MsPoint> leftEnrichPoints;
        if (libFeature.getIroaPatternClass().equals(IROAPatternClass.COMPLETE_PATTERN)) {
            leftEnrichPoints = formulaPattern(formulaStr, mod, leftEnrichment);
            if (leftEnrichPoints != null) {
                candidateStream.addAll(leftEnrichPoints);
            }
        }

        rightEnrichPoints = formulaPattern(formulaStr, mod, rightEnrichment);
        if (rightEnrichPoints != null) {
            candidateStream.addAll(rightEnrichPoints);
        }

        // Peaks past the fully labeled one (2H isotopologues) would shift the mirrored right side.
        double fullyLabeledMz = candidateStream.stream().mapToDouble(MsPoint::getMz).min().orElse(0d) + C13_MASS_DIFFERENCE * libFeature.getNumCarbons() / Math.abs(libFeature.getAdduct().getCharge()) + 0.1d;
        MsPoint[] peakList = keepMostIntensePerCluster(candidateStream).stream()
                .filter(p -> p.getMz() <= fullyLabeledMz)
                .sorted(new MsPointComparator(SortProperty.MZ)).toArray(MsPoint[]::new);

        // Place the expected peaks relative to the monoisotopic m/z of the library feature
        candidateStream.clear();

        // Midpoint between no labels and all n labels. Left positions must stay below it and right
        // positions must reach it, which keeps the two sides from producing the same position; for
        // even n the exact midpoint is produced by neither side.
        double centralMz = libFeature.getMonoisotopicMz() + C13_MASS_DIFFERENCE * (double) libFeature.getNumCarbons() / 2d / Math.abs(libFeature.getAdduct().getCharge());

        int half = 0;
        // half is n/2 rounded up, and it is capped by the number of pattern peaks so that both
        // peakList indexes stay in bounds.
        if (libFeature.getNumCarbons() % 2 == 0) {
            half = libFeature.getNumCarbons() / 2;
        } else {
            half = libFeature.getNumCarbons() / 2 + 1;
        }

        if (half > peakList.length) {
            half = peakList.length;
        }

        int charge = Math.abs(libFeature.getCharge());

        for (int i = 0; i < half; i++) {
            // LEFT
            double mzLeft = libFeature.getMonoisotopicMz() + C13_MASS_DIFFERENCE * (double) i / (double) charge;

            if (mzLeft < centralMz) {
                candidateStream.add(new MsPoint(mzLeft, peakList[i].getIntensity()));
            }

            // RIGHT
            double mzRight = libFeature.getMonoisotopicMz() + C13_MASS_DIFFERENCE * (double) (libFeature.getNumCarbons() - i) / (double) charge;

            if (mzRight >= centralMz) {
                // The i-th right position takes the i-th peak counted from the end of peakList,
                // mirroring the left side.
                candidateStream.add(new MsPoint(mzRight, peakList[peakList.length - 1 - i].getIntensity()));
            }
        }

        List<MsPoint> allLibPoints = candidateStream.stream()
                .sorted(new MsPointComparator(SortProperty.MZ)).filter(p -> p.getMz() >= minMz).filter(p -> p.getMz() <= maxMass).collect(Collectors.toList());

        return allLibPoints;
    }

    /**
     * Sorts by m/z and offers each point only to the newest bucket; when MsPointBucket.addPoint
     * refuses it, that point opens a new bucket. Buckets therefore hold consecutive m/z runs, and
     * their averages are returned in bucket order. At least one point is required, because an
     * empty collection fails on sortedPoints[0].
     */
    public synchronized static Collection<MsPoint> bucketAveragePoints(Collection<MsPoint> allPoints, final Double ppmTolerance, final MassErrorType metype) {
        MsPoint[] sortedPoints = allPoints.stream().sorted(new MsPointComparator(SortProperty.MZ)).toArray(MsPoint[]::new);

        ArrayList<MsPointBucket> buckets = new ArrayList<>();
        buckets.add(new MsPointBucket(sortedPoints[0], ppmTolerance, metype));

        for (int i = 1; i < sortedPoints.length; i++) {
            if (!buckets.get(buckets.size() - 1).addPoint(sortedPoints[i])) {
                buckets.add(new MsPointBucket(sortedPoints[i], ppmTolerance, metype));
            }
        }

        return buckets.stream().map(b -> b.getAveragePoint()).collect(Collectors.toList());
    }

    /**
     * Uses the same bucketing through buildBuckets, which returns no buckets for empty input,
     * keeps the strongest point of each bucket and re-sorts the result by m/z.
     */
    public synchronized static Collection<MsPoint> mostIntensiveBucketPoints(Collection<MsPoint> allPoints, final Double ppmTolerance, MassErrorType metype) {
        return buildBuckets(allPoints, ppmTolerance, metype).stream()
                .map(b -> b.getMostIntensivePoint())
                .sorted(BY_MZ)
                .collect(Collectors.toList());
    }

    /**
     * Buckets allPoints, then moves each bucket's strongest point to the intensity-weighted m/z of
     * the sourcePoints within tolerance of it. Intensity and scan stay those of the strongest
     * point. Buckets without a strongest point are dropped.
     */
    public synchronized static Collection<MsPoint> refinedBucketPoints(Collection<MsPoint> allPoints,
            Collection<MsPoint> sourcePoints,
            final Double ppmTolerance,
            final MassErrorType metype) {
        return buildBuckets(allPoints, ppmTolerance, metype).stream()
                .map(b -> refineBucketCentroid(b, sourcePoints, ppmTolerance, metype))
                .filter(Objects::nonNull)
                .sorted(BY_MZ)
                .collect(Collectors.toList());
    }

    /**
     * With source points of 200.000 and 200.002, each at intensity 100, around a dominant point at
     * 200.000, the weighted m/z is 200.001. When no source point falls inside the window, or their
     * intensities sum to 0 or less, the dominant point is returned unchanged. This method is not
     * synchronized itself and is reached only from refinedBucketPoints, which is.
     */
    private static MsPoint refineBucketCentroid(MsPointBucket bucket,
            Collection<MsPoint> sourcePoints,
            final Double ppmTolerance,
            final MassErrorType metype) {
        MsPoint dominantPoint = bucket.getMostIntensivePoint();
        if (dominantPoint == null) {
            return null;
        }

        Range tolerance = toleranceRange(dominantPoint.getMz(), ppmTolerance, metype);
        List<MsPoint> neighborPoints = sourcePoints.stream()
                .filter(p -> tolerance.contains(p.getMz()))
                .collect(Collectors.toList());

        double totalIntensity = neighborPoints.stream()
                .mapToDouble(MsPoint::getIntensity)
                .sum();

        if (totalIntensity <= 0d) {
            return dominantPoint;
        }

        double weightedMz = neighborPoints.stream()
                .mapToDouble(p -> p.getMz() * p.getIntensity())
                .sum() / totalIntensity;

        return new MsPoint(weightedMz, dominantPoint.getIntensity(), dominantPoint.getScan());
    }

    /**
     * The bucketing core shared by mostIntensiveBucketPoints and refinedBucketPoints; unlike the
     * inline copies in other methods, it returns an empty list for empty input. Not synchronized
     * itself, it is reached only from those two synchronized methods.
     */
    private static List<MsPointBucket> buildBuckets(Collection<MsPoint> allPoints,
            final Double ppmTolerance,
            final MassErrorType metype) {
        MsPoint[] sortedPoints = allPoints.stream().sorted(new MsPointComparator(SortProperty.MZ)).toArray(MsPoint[]::new);

        ArrayList<MsPointBucket> buckets = new ArrayList<>();
        if (sortedPoints.length == 0) {
            return buckets;
        }

        buckets.add(new MsPointBucket(sortedPoints[0], ppmTolerance, metype));

        for (int i = 1; i < sortedPoints.length; i++) {
            if (!buckets.get(buckets.size() - 1).addPoint(sortedPoints[i])) {
                buckets.add(new MsPointBucket(sortedPoints[i], ppmTolerance, metype));
            }
        }

        return buckets;
    }

    /**
     * Null input gives null, while an empty collection fails on sortedPoints[0]. Unlike
     * mostIntensiveBucketPoints, the result follows bucket order and is not re-sorted.
     */
    public synchronized static Collection<MsPoint> mostIntensiveBucketList(Collection<MsPoint> firstStream, final Double ppmTolerance, final MassErrorType metype) {
        if (firstStream == null) {
            return null;
        }

        MsPoint[] sortedPoints = firstStream.stream().sorted(new MsPointComparator(SortProperty.MZ)).toArray(MsPoint[]::new);

        ArrayList<MsPointBucket> buckets = new ArrayList<>();
        buckets.add(new MsPointBucket(sortedPoints[0], ppmTolerance, metype));

        for (int i = 1; i < sortedPoints.length; i++) {
            if (!buckets.get(buckets.size() - 1).addPoint(sortedPoints[i])) {
                buckets.add(new MsPointBucket(sortedPoints[i], ppmTolerance, metype));
            }
        }

        return buckets.stream()
                .map(b -> b.getMostIntensivePoint())
                .collect(Collectors.toList());
    }

    /**
     * Keeps only buckets holding at least minSize points and returns their averages ordered by
     * m/z. With minSize 2 every single-point bucket drops out, and a minSize of 1 or less keeps
     * every bucket. Empty input fails on sortedPoints[0].
     */
    public synchronized static Collection<MsPoint> bucketsWithMinSize(Collection<MsPoint> originalPoints, final Double ppmTolerance, final MassErrorType metype, final int minSize) {
        MsPoint[] sortedPoints = originalPoints.stream().sorted(new MsPointComparator(SortProperty.MZ)).toArray(MsPoint[]::new);

        ArrayList<MsPointBucket> buckets = new ArrayList<>();
        buckets.add(new MsPointBucket(sortedPoints[0], ppmTolerance, metype));

        for (int i = 1; i < sortedPoints.length; i++) {
            if (!buckets.get(buckets.size() - 1).addPoint(sortedPoints[i])) {
                buckets.add(new MsPointBucket(sortedPoints[i], ppmTolerance, metype));
            }
        }

        Collection<MsPoint> result = new ArrayList<>();
        for (MsPointBucket bucket : buckets) {
            if (bucket.getSize() >= minSize) {
                result.add(bucket.getAveragePoint());
            }
        }

        return result.stream().sorted(new MsPointComparator(SortProperty.MZ)).collect(Collectors.toList());
    }

    /**
     * Returns a ppm error, or null. With a library target, the query and library spectra are read
     * for the two adducts of the top adduct match, and the error is (library − query) / library ×
     * 1e6. Otherwise, for database or formula-generator identities, the m/z of the exact mass
     * under the primary adduct is compared as (observed − theoretical) / theoretical × 1e6, the
     * opposite sign convention. Missing spectra, adducts, library features or library points, and
     * any other id source, all give null.
     */
    public synchronized static Double massErrorToLibrary(MsFeature feature, MsFeatureIdentity selectedId) {
        Double massError = null;

        LibraryMsFeature libFeature = null;
        MassSpectrum spectrum = feature.getSpectrum();
        if (spectrum == null) {
            return null;
        }
        ChemicalModification queryAdduct = feature.getSpectrum().getPrimaryAdduct();
        // When a top adduct match exists, its unknown-side adduct replaces the spectrum's primary
        // adduct.
        if (selectedId.getTopAdductMatch() != null) {
            queryAdduct = selectedId.getTopAdductMatch().getUnknownMatch();
        }

        if (queryAdduct != null) {
            if (selectedId.getLibraryTargetId() != null) {
                // A failing library lookup is printed and leaves libFeature null, so the method
                // returns null.
                try {
                    libFeature = LibraryDao.getFeature(selectedId.getLibraryTargetId());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (libFeature != null) {
                    MsPoint[] queryPoints = spectrum.getMsForAdduct(queryAdduct);
                    ChemicalModification libraryAdduct = selectedId.getTopAdductMatch() != null ? selectedId.getTopAdductMatch().getLibraryMatch() : null;
                    if (libraryAdduct != null) {
                        MsPoint[] libPoints = libFeature.getLibrarySpectrum().getMsForAdduct(libraryAdduct);
                        if (libPoints != null) {
                            massError = (libPoints[0].getMz() - queryPoints[0].getMz()) / libPoints[0].getMz() * 1E6;
                        }
                    }
                }
            } else {
                ChemicalModification primaryAdduct = feature.getSpectrum().getPrimaryAdduct();
                double expMass = spectrum.getMsForAdduct(primaryAdduct)[0].getMz();
                if (selectedId.getIdSource().equals(CompoundIdSource.DATABASE) || selectedId.getIdSource().equals(CompoundIdSource.FORMULA_GENERATOR)) {
                    double nominalMass = selectedId.getCompoundIdentity().getExactMass();
                    double mz = toMz(nominalMass, primaryAdduct);
                    massError = (expMass - mz) / mz * 1E6d;
                }
            }
        }

        return massError;
    }

    /**
     * After sorting by m/z, the third point must lie one bromine isotope gap above the first,
     * within the ppm window of the first. It must also have more than 70% of the first point's
     * intensity and more than 1.2 times the second's. Intensities of 100, 20 and 95 at m, m + 1
     * and m + 1.998 pass. Fewer than three points return false.
     */
    public synchronized static boolean hasBromineLikePattern(MsPoint[] allPoint, double mzError) {
        boolean isBromine = false;
        if (allPoint.length < 3) {
            return false;
        }
        // test is the same array, not a copy, so the sort reorders allPoint for the caller.
        MsPoint[] test = allPoint;
        Arrays.sort(test, new MsPointComparator(SortProperty.MZ));
        Range rg = SpectrumUtils.ppmRange(test[0].getMz(), mzError);
        Range shiftedRange = new Range(rg.getMin() + BROMINE_SHIFT, rg.getMax() + BROMINE_SHIFT);
        if (shiftedRange.contains(test[2].getMz())) {
            if (test[2].getIntensity() / test[0].getIntensity() > 0.7d) {
                if (test[2].getIntensity() / test[1].getIntensity() > 1.2d) {
                    isBromine = true;
                }
            }
        }

        return isBromine;
    }

    /**
     * Runs the same test as hasBromineLikePattern with the chlorine gap and a looser first
     * condition: the third point needs only more than 25% of the first point's intensity, so 100,
     * 10 and 32 pass. This method also sorts the caller's array in place.
     */
    public synchronized static boolean hasChlorineLikePattern(MsPoint[] allPoint, double mzError) {
        boolean isChlorine = false;
        if (allPoint.length < 3) {
            return false;
        }
        MsPoint[] test = allPoint;
        Arrays.sort(test, new MsPointComparator(SortProperty.MZ));
        // The window is built around the first m/z and then shifted, so its width follows the
        // first peak rather than the third.
        Range rg = SpectrumUtils.ppmRange(test[0].getMz(), mzError);
        Range shiftedRange = new Range(rg.getMin() + CHLORINE_SHIFT, rg.getMax() + CHLORINE_SHIFT);
        if (shiftedRange.contains(test[2].getMz())) {
            if (test[2].getIntensity() / test[0].getIntensity() > 0.25d) {
                if (test[2].getIntensity() / test[1].getIntensity() > 1.2d) {
                    isChlorine = true;
                }
            }
        }

        return isChlorine;
    }

    /**
     * Buckets and averages the points first, then keeps averages strictly above relativeThreshold
     * times the largest average; with a maximum of 5000 and a threshold of 0.01 the cut is 50. An
     * empty input is returned as the same instance.
     */
    public synchronized static Collection<MsPoint> filterBucketsByRelativeIntensity(Collection<MsPoint> allPoints, final double ppmTolerance, final MassErrorType metype, double relativeThreshold) {
        if (allPoints.isEmpty()) {
            return allPoints;
        }

        Collection<MsPoint> assignedPoints = bucketAveragePoints(allPoints, ppmTolerance, metype);
        double maxInt = assignedPoints.stream().mapToDouble(w -> w.getIntensity()).max().getAsDouble() * relativeThreshold;

        return assignedPoints.stream().filter(p -> p.getIntensity() > maxInt)
                .sorted(BY_MZ)
                .collect(Collectors.toList());
    }

    /**
     * Both features need a spectrum that carries a tandem spectrum, and they must lie within
     * rtError of each other. The parent m/z values are then compared through massErrorValue, so
     * the ppm argument is read in the units of metype (ppm or mDa), and the error must be strictly
     * below it.
     */
    public synchronized static boolean sameParentMass(MsFeature f1, MsFeature f2, double ppm, MassErrorType metype, double rtError, boolean useAdduct) {

        MassSpectrum ms1 = f1.getSpectrum();
        MassSpectrum ms2 = f2.getSpectrum();
        if (ms1 == null || ms2 == null) {
            return false;
        }

        TandemMassSpectrum tm1 = ms1.getTandemSpectrum();
        TandemMassSpectrum tm2 = ms2.getTandemSpectrum();
        if (tm1 == null || tm2 == null) {
            return false;
        }

        if ((Math.abs(f1.getRt() - f2.getRt()) > rtError)) {
            return false;
        }

        double massErr = massErrorValue(tm1.getParent().getMz(), tm2.getParent().getMz(), metype);
        if (massErr < ppm) {
            return true;
        }

        return false;
    }

    /**
     * Scales the second stream by secondFraction and the first stream by 1 − secondFraction, then
     * pools both and bucket-averages them. With secondFraction 0.25, an intensity of 400 becomes
     * 100 in the second stream and 300 in the first. Scan numbers are carried onto the weighted
     * points. If both streams are empty, bucketAveragePoints fails.
     */
    public synchronized static Collection<MsPoint> mixIntensityWeighted(Collection<MsPoint> firstStream, Collection<MsPoint> secondStream, double secondFraction, Double ppmTolerance, MassErrorType metype) {
        double complimentFraction = 1d - secondFraction;

        List<MsPoint> weightedPoints = secondStream.stream()
                .map(p -> new MsPoint(p.getMz(), p.getIntensity() * secondFraction, p.getScan()))
                .collect(Collectors.toList());
        weightedPoints.addAll(firstStream.stream()
                .map(p -> new MsPoint(p.getMz(), p.getIntensity() * complimentFraction, p.getScan()))
                .collect(Collectors.toList()));

        return bucketAveragePoints(weightedPoints, ppmTolerance, metype);
    }

    public synchronized static double massErrorBetween(MsPoint p1, MsPoint p2, MassErrorType errType) {
        return massErrorValue(p1.getMz(), p2.getMz(), errType);
    }

    /**
     * mDa gives |mz1 − mz2| × 1000; ppm divides the gap by the larger value, so the argument order
     * does not matter. The values 500 and 500.005 give 5 mDa or about 9.9999 ppm. Any other type
     * returns 0.
     */
    public synchronized static double massErrorValue(double mz1, double mz2, MassErrorType errType) {
        if (errType.equals(MassErrorType.mDa)) {
            return Math.abs(mz1 - mz2) * 1000d;
        }

        if (errType.equals(MassErrorType.ppm)) {
            double scale = Math.max(mz1, mz2);
            return Math.abs(mz1 - mz2) / scale * 1E6d;
        }

        return 0d;
    }

    /**
     * Builds a CDK ElementRule whose range holds each enabled DefaultElementLimits entry, looked
     * up by enum name as that element's major isotope, with the entry's minimum and maximum
     * counts. A failure to load Isotopes, or a rejected parameter, is only printed.
     */
    public synchronized static ElementRule createElementRule() {
        ElementRule elementRule = new ElementRule();
        MolecularFormulaRange elementRange = new MolecularFormulaRange();
        IsotopeFactory isofactory = null;
        try {
            isofactory = Isotopes.getInstance();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        for (DefaultElementLimits defElem : DefaultElementLimits.values()) {
            if (defElem.isEnabled()) {
                elementRange.addIsotope(isofactory.getMajorIsotope(defElem.name()), defElem.getMin(), defElem.getMax());
            }
        }

        try {
            elementRule.setParameters(new Object[]{elementRange});
        } catch (CDKException ex) {
            ex.printStackTrace();
        }

        return elementRule;
    }

    /**
     * Pools the 95% and 5% enrichment patterns of the formula under cm, then keeps peaks from 0.1
     * below the monoisotopic m/z to 0.1 above the fully labeled position. For C6H12O6 as a +1 ion,
     * the six carbons widen the window by 6 × 1.003355 ≈ 6.0201.
     */
    public synchronized static MsPoint[] filteredPatternForFormula(String formula, ChemicalModification cm) {
        MsPoint[] libraryArray;
        Collection<MsPoint> candidateStream = new ArrayList<>();
        int nAtoms = 0;
        IMolecularFormula oldFormula = MolecularFormulaManipulator.getMolecularFormula(formula, CHEM_OBJECT_BUILDER);
        // Mass flag 3 is MolecularFormulaManipulator.MonoIsotopic, the same mode used by name
        // elsewhere in this class.
        double exactMass = MolecularFormulaManipulator.getMass(oldFormula, 3);
        // The loop has no break, so when the formula lists several carbon isotopes the count of
        // the last one wins.
        for (IIsotope iso : oldFormula.isotopes()) {
            if (iso.getSymbol().equals("C")) {
                nAtoms = oldFormula.getIsotopeCount(iso);
            }
        }

        double monoMz = SpectrumUtils.toMz(exactMass, cm);
        double maxMass = monoMz + nAtoms * C13_MASS_DIFFERENCE / Math.abs(cm.getCharge()) + 0.1d;
        double minMz = monoMz - 0.1d;

        IMolecularFormula mf = MolecularFormulaManipulator.getMolecularFormula(formula, DefaultChemObjectBuilder.getInstance());

        Collection<MsPoint> rightEnrichPattern = molecularPattern(mf, cm, HIGH_ENRICHMENT_PERCENT);
        if (rightEnrichPattern != null) {
            candidateStream.addAll(rightEnrichPattern);
        }

        Collection<MsPoint> leftEnrichPattern = molecularPattern(mf, cm, LOW_ENRICHMENT_PERCENT);
        if (leftEnrichPattern != null) {
            candidateStream.addAll(leftEnrichPattern);
        }

        // Keep the most intense point of each isotopologue cluster and drop points
        // outside the expected m/z window of the formula
        libraryArray = keepMostIntensePerCluster(candidateStream).stream()
                .sorted(new MsPointComparator(SortProperty.MZ))
                .filter(p -> p.getMz() >= minMz)
                .filter(p -> p.getMz() <= maxMass)
                .toArray(MsPoint[]::new);

        return libraryArray;
    }

    /**
     * Adds netGroupMass, which already includes the electron term, to the oligomer mass and
     * divides by the absolute charge. For a mass of 180.0634 with one added H and charge +1:
     * (180.0634 + 1.007276) / 1 = 181.0707.
     */
    public synchronized static double calculateMzForFormula(String formulaStr, ChemicalModification mod) {
        IMolecularFormula iMf = MolecularFormulaManipulator.getMolecularFormula(formulaStr, CHEM_OBJECT_BUILDER);
        double exactMassCt = MolecularFormulaManipulator.getMass(iMf, 3);
        double groupCorrection = netGroupMass(mod);
        return (exactMassCt * mod.getOligomericState() + groupCorrection) / Math.abs(mod.getCharge());
    }

    /**
     * Calls finalizeModification before the groups are read. Returns the added minus the removed
     * monoisotopic mass, minus one electron per positive charge; for an added H and charge +1 that
     * is 1.007825 − 0.000549 = 1.007276, the proton mass. If either group fails to parse, the
     * whole correction is 0, not just that side.
     */
    public synchronized static double netGroupMass(ChemicalModification modification) {
        double posMass = 0d;
        double negMass = 0d;
        double charge = 0d;
        modification.finalizeModification();
        if (!modification.getAddedGroup().trim().isEmpty()) {
            IMolecularFormula positive = MolecularFormulaManipulator.getMolecularFormula(modification.getAddedGroup().trim(), CHEM_OBJECT_BUILDER);
            if (positive == null) {
                System.err.println("Unable to parse " + modification.getAddedGroup().trim());
                return 0;
            } else {
                posMass = MolecularFormulaManipulator.getMass(positive, 3);
            }
        }

        if (!modification.getRemovedGroup().trim().isEmpty()) {
            IMolecularFormula negative = MolecularFormulaManipulator.getMolecularFormula(modification.getRemovedGroup().trim(), CHEM_OBJECT_BUILDER);
            if (negative == null) {
                System.err.println("Unable to parse " + modification.getRemovedGroup().trim());
                return 0;
            } else {
                negMass = MolecularFormulaManipulator.getMass(negative, 3);
            }
        }

        charge += posMass - negMass;
        charge -= ELECTRON_MASS * modification.getCharge();

        return charge;
    }

    /**
     * An empty bucket gives null, and a single point comes back as the same instance. Otherwise
     * the m/z is the intensity-weighted mean and the intensity is the sum: 100.0 at 300 and 100.01
     * at 100 give 100.0025 with 400.
     */
    public synchronized static MsPoint weightedAverageCentroid(Collection<MsPoint> bucket) {
        if (bucket.isEmpty()) {
            return null;
        }

        if (bucket.size() == 1) {
            return bucket.iterator().next();
        }

        double totalInt = bucket.stream().mapToDouble(p -> p.getIntensity()).sum();
        double mass = bucket.stream().mapToDouble(p -> p.getMz() * p.getIntensity()).sum() / totalInt;

        return new MsPoint(mass, totalInt);
    }

    /**
     * Null for an empty bucket; for an ordered collection such as a List, the first of several
     * tied maxima wins, because sorting an ordered stream is stable.
     */
    public synchronized static MsPoint mostIntensivePoint(Collection<MsPoint> bucket) {
        return bucket.stream().sorted(BY_INTENSITY_DESC).findFirst().orElse(null);
    }

    /**
     * Removes noise by bucketing with the configured mass error and dropping buckets at or below
     * the configured fraction of the maximum. It then returns the Shannon entropy of the remaining
     * intensity fractions in natural-log units.
     */
    public synchronized static double configuredSpectrumEntropy(Collection<MsPoint> allPoints) {
        Collection<MsPoint> noiseStripped = filterBucketsByRelativeIntensity(allPoints,
                ClusterFinderConfiguration.getSpectrumEntropyMassError(),
                ClusterFinderConfiguration.getSpectrumEntropyMassErrorType(),
                ClusterFinderConfiguration.getSpectrumEntropyNoiseCutoff());
        double totalInt = noiseStripped.stream().mapToDouble(p -> p.getIntensity()).sum();
        double e = 0d;
        for (MsPoint p : noiseStripped) {
            if (p.getIntensity() > 0) {
                double intFrac = p.getIntensity() / totalInt;
                e += intFrac * Math.log(intFrac);
            }
        }

        return -e;
    }

    /**
     * Shannon entropy −Σ p ln p over intensity fractions: two equal peaks give ln 2 ≈ 0.693, and a
     * single peak gives 0. Points with non-positive intensity are skipped in the sum, and an empty
     * collection gives 0.
     */
    public synchronized static double spectrumEntropy(Collection<MsPoint> allPoints) {
        double totalInt = allPoints.stream().mapToDouble(p -> p.getIntensity()).sum();
        double e = 0d;
        for (MsPoint p : allPoints) {
            if (p.getIntensity() > 0) {
                double intFrac = p.getIntensity() / totalInt;
                e += intFrac * Math.log(intFrac);
            }
        }

        return -e;
    }

    public synchronized static double spectrumEntropyOfArray(MsPoint[] allPoints) {
        return spectrumEntropy(Arrays.asList(allPoints));
    }
    
    /**
     * Returns true when any spectrum point within ppmTolerance of the parent m/z minus one full
     * 13C spacing, not divided by charge, is more intense than the parent. A missing tandem
     * spectrum or parent point gives false.
     */
    public synchronized static boolean hasParentIonNearby(MsFeature tmFeature, final double ppmTolerance) {
        TandemMassSpectrum tandem = tmFeature.getSpectrum().getTandemSpectrum();
        if (tandem == null) {
            return false;
        }
        MsPoint parentPoint = tandem.getParent();
        if(parentPoint == null) {
            return false;
        }
        
        Range oneOxygenLighter = SpectrumUtils.ppmRange(parentPoint.getMz() - C13_MASS_DIFFERENCE, ppmTolerance);
        double parentInt = parentPoint.getIntensity();
        MsPoint pointWithHigherInt = tmFeature.getSpectrum().getAllPoints().stream()
                .filter(p -> oneOxygenLighter.contains(p.getMz()))
                .filter(p -> p.getIntensity() > parentInt)
                .findFirst().orElse(null);
                
        return pointWithHigherInt != null;
    }
    
}
