/*
 * Records one candidate relationship between two MS features. It keeps their identities,
 * monoisotopic m/z values, charges, carbon counts and polarity. It also collects the chemical
 * modifications, modification pairs and formula strings gathered to explain the mass gap between
 * them. One constructor takes raw m/z values and leaves charge, carbon counts and polarity unset,
 * while the other reads them from two IROA features. The result collections start empty and are
 * filled through addModificationPair or through the live references the getters return.
 */
package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.enums.Polarity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

public class DeltaMassInterpretationContainer implements Serializable {

    private static final long serialVersionUID = -4149883403547241497L;
    private Collection<ChemicalModification[]> modificationPairs;
    private MsFeatureIdentity idOne;
    private MsFeatureIdentity idTwo;
    private double mzOne;
    private double mzTwo;
    private int numCarbonsOne;
    private int numCarbonsTwo;
    private int chargeOne;
    private int chargeTwo;
    private Collection<ChemicalModification> massDifferences;
    private Set<String> formulas;
    private Polarity polarity;

    protected DeltaMassInterpretationContainer() {
        // hidden...
    }

    /**
     * Charges stay 0 and polarity stays null here, so getChargeCorrectedMzDifference returns 0,
     * and getCarbonDifference returns -1 unless both carbon setters are called with positive
     * counts.
     */
    public DeltaMassInterpretationContainer(MsFeatureIdentity idOne, MsFeatureIdentity idTwo, double mzOne, double mzTwo) {
        this.idOne = idOne;
        this.idTwo = idTwo;
        this.mzOne = mzOne;
        this.mzTwo = mzTwo;
        this.formulas = new TreeSet<>();
        this.massDifferences = new TreeSet<>();
        this.modificationPairs = new ArrayList<>();
    }

    public DeltaMassInterpretationContainer(MsFeatureIdentity idOne, MsFeatureIdentity idTwo, IROAFeature feature, IROAFeature featureTwo) {
        this.idOne = idOne;
        this.idTwo = idTwo;
        this.mzOne = feature.getC12monoisotopicPeak().getMz();
        this.mzTwo = featureTwo.getC12monoisotopicPeak().getMz();
        // Polarity is taken from the first feature only.
        this.polarity = feature.getPolarity();
        this.chargeOne = feature.getAbsoluteCharge();
        this.chargeTwo = featureTwo.getAbsoluteCharge();
        if (feature instanceof IROAFeature) {
            this.numCarbonsOne = feature.getNumberOfCarbons();
        }
        if (featureTwo instanceof IROAFeature) {
            this.numCarbonsTwo = featureTwo.getNumberOfCarbons();
        }
        this.formulas = new TreeSet<>();
        // A TreeSet keeps these sorted by natural ordering and drops any entry that compares equal
        // to one already present.
        this.massDifferences = new TreeSet<>();
        this.modificationPairs = new ArrayList<>();
    }

    public Collection<ChemicalModification[]> getModificationPairs() {
        return modificationPairs;
    }

    public MsFeatureIdentity getIdOne() {
        return idOne;
    }

    public MsFeatureIdentity getIdTwo() {
        return idTwo;
    }

    public double getMzOne() {
        return mzOne;
    }

    public double getMzTwo() {
        return mzTwo;
    }

    public double getChargeCorrectedMzDifference() {
        // Multiplies each m/z by its absolute charge before subtracting; for example, 300.1 at
        // charge 2 and 200.05 at charge 1 give |600.2 - 200.05| = 400.15.
        return Math.abs((mzOne * chargeOne) - (mzTwo * chargeTwo));
    }

    public Collection<ChemicalModification> getMassDifferences() {
        return massDifferences;
    }

    public Set<String> getFormulas() {
        return formulas;
    }

    public int getNumCarbonsOne() {
        return numCarbonsOne;
    }

    public void setNumCarbonsOne(int numCarbonsOne) {
        this.numCarbonsOne = numCarbonsOne;
    }

    public int getNumCarbonsTwo() {
        return numCarbonsTwo;
    }

    public void setNumCarbonsTwo(int numCarbonsTwo) {
        this.numCarbonsTwo = numCarbonsTwo;
    }

    public int getCarbonDifference() {
        // A count of 0 or less means the carbon number is unknown, and the method signals that
        // with -1; for example, counts 6 and 9 give 3.
        if (numCarbonsOne > 0 && numCarbonsTwo > 0) {
            return Math.abs(numCarbonsOne - numCarbonsTwo);
        } else {
            return -1;
        }
    }

    public double getMaxMonoisotopicMz() {
        return Math.max(mzOne, mzTwo);
    }

    public Polarity getPolarity() {
        return polarity;
    }

    public int getChargeOne() {
        return chargeOne;
    }

    public int getChargeTwo() {
        return chargeTwo;
    }

    public void addModificationPair(ChemicalModification modification, ChemicalModification modificationTwo) {
        // Each pair is stored as a two-element array in insertion order, and duplicate pairs are
        // kept.
        modificationPairs.add(new ChemicalModification[]{modification, modificationTwo});
    }

}
