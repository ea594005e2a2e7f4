/*
 * Holds a pair of features from one data file, the scan correlation of their base-peak XICs, and
 * the annotations gathered for the pair: candidate formulas, mass differences and pairs of
 * chemical modifications. The correlation is computed once at construction and can be replaced
 * later. The other derived values, such as the m/z, retention-time and carbon differences, are
 * recomputed from the two features on each call. getFormulaStrings ranks the stored formulas by
 * ppm error against the observed m/z difference.
 */
package com.solleren.clusterfinder.gui.corr.vis.table;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.compare.SortDirection;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.utils.MapSorter;
import com.solleren.clusterfinder.utils.CorrelationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

public class CorrelationDataObject implements Serializable {

    private static final long serialVersionUID = 789390595737883477L;
    private IROAFeature pOne;
    private IROAFeature pTwo;
    private Collection<ChemicalModification> massDifferences;
    /**
     * The TreeSet keeps formulas in sorted order and drops duplicate strings.
     */
    private Set<String> formulas;
    private double correlation;

    /**
     * Each entry is a two-element array [mod1, mod2]. The list keeps insertion order and
     * duplicates.
     */
    private Collection<ChemicalModification[]> modificationPairs;
    
    public CorrelationDataObject(IROAFeature peakOne, IROAFeature peakTwo) {
        // Both features must come from the same data file, otherwise an IllegalArgumentException
        // without a message is thrown. getDataFile relies on this by reading only the first
        // feature.
        if (!peakOne.getDataFile().equals(peakTwo.getDataFile())) {
            throw new IllegalArgumentException();
        }
        this.pOne = peakOne;
        this.pTwo = peakTwo;
        this.correlation = CorrelationUtils.scanCorrelation(peakOne.getBasePeakXic(), peakTwo.getBasePeakXic());
        this.formulas = new TreeSet<>();
        this.massDifferences = new TreeSet<>();
        this.modificationPairs = new ArrayList<>();
    }

    public double getMaxMonoisotopicMz() {
        return Math.max(pOne.getC12monoisotopicPeak().getMz(), pTwo.getC12monoisotopicPeak().getMz());
    }
    
    public DataFile getDataFile() {
        return pOne.getDataFile();
    }

    public double getCorrelation() {
        return correlation;
    }

    public void setCorrelation(double correlation) {
        this.correlation = correlation;
    }

    public IROAFeature getFeatureOne() {
        return this.pOne;
    }

    public IROAFeature getFeatureTwo() {
        return this.pTwo;
    }

    /**
     * Returns the set itself rather than a copy, so changes made by callers show up in this
     * object; getFormulas behaves the same way.
     */
    public Collection<ChemicalModification> getMassDifferences() {
        return massDifferences;
    }

    public Collection<IROAFeatureBin> getParentBins() {
        // Bins are listed in feature order, and the same bin appears twice if both features share
        // it.
        ArrayList<IROAFeatureBin> bins = new ArrayList<>();
        bins.add(pOne.getParentBin());
        bins.add(pTwo.getParentBin());
        return bins;
    }

    public Set<String> getFormulas() {
        return formulas;
    }

    public void clearMassDifferences() {
        this.massDifferences.clear();
    }

    public void clearFormulas() {
        this.formulas.clear();
    }

    public String[] getFormulaStrings() {
        Map<String, Double> errorList = new HashMap<>();
        // The absolute difference of the two C12 monoisotopic m/z values is the target mass. If
        // both m/z values are equal the target is 0, and each error becomes infinite or NaN.
        double targetNeutralMass = getObservedMzDifference();
        IChemObjectBuilder builder = DefaultChemObjectBuilder.getInstance();
        for (String formula : formulas) {
            IMolecularFormula mf = MolecularFormulaManipulator.getMolecularFormula(formula, builder);
            double calcMass = MolecularFormulaManipulator.getMass(mf, MolecularFormulaManipulator.MonoIsotopic);
            // Example: a target of 100.0 and a formula mass of 100.001 give 0.001 / 100 ×
            // 1,000,000 = 10 ppm.
            double ppmError = Math.abs((calcMass - targetNeutralMass) / targetNeutralMass) * 1_000_000;
            errorList.put(formula, ppmError);
        }

        Map<String, Double> sortedMap = MapSorter.sortByValue(errorList, SortDirection.ASC);

        ArrayList<String> strings = new ArrayList<>();
        for (Map.Entry<String, Double> formulaMatch : sortedMap.entrySet()) {
            // Each tag is the formula followed by its error in the configured ppm format, emitted
            // in the iteration order of the map sorted ascending.
            String tag = formulaMatch.getKey() + " (" + ClusterFinderConfiguration.getPpmFormat().format(formulaMatch.getValue()) + ")";
            strings.add(tag);
        }
        return strings.toArray(new String[strings.size()]);

    }

    public void addFormula(String formula) {
        formulas.add(formula);
    }

    public void addMassDifference(ChemicalModification diff) {
        this.massDifferences.add(diff);
    }

    public int getCarbonDifference() {
        return Math.abs(pOne.getNumberOfCarbons() - pTwo.getNumberOfCarbons());
    }

    public double getObservedMzDifference() {
        return Math.abs(pOne.getC12monoisotopicPeak().getMz() - pTwo.getC12monoisotopicPeak().getMz());
    }

    public double getChargeCorrectedMzDifference() {
        // Each m/z is scaled by its absolute charge before subtracting. Example: 300.0 at charge 2
        // and 500.0 at charge 1 give |600.0 − 500.0| = 100.0.
        return Math.abs(
                pOne.getC12monoisotopicPeak().getMz() * Math.abs(pOne.getAbsoluteCharge()) - pTwo.getC12monoisotopicPeak().getMz() * Math.abs(pTwo.getAbsoluteCharge()));

    }

    public double getRtDifference() {
        return Math.abs(pOne.getRt() - pTwo.getRt());
    }

    public boolean peaksComplete() {
        // The pair counts as complete only when both features have non-empty C12 and C13 point
        // lists.
        if (pOne.getC12points().isEmpty() || pOne.getC13points().isEmpty()) {
            return false;
        }
        if (pTwo.getC12points().isEmpty() || pTwo.getC13points().isEmpty()) {
            return false;
        }
        return true;
    }

    public void addModificationPair(ChemicalModification mod1, ChemicalModification mod2) {
        this.modificationPairs.add(new ChemicalModification[]{mod1,mod2});
    }

    public Collection<ChemicalModification[]> getModificationPairs() {
        return this.modificationPairs;
    }
    
}
