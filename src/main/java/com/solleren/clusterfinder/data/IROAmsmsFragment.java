/*
 * Pairs a C12 MSMS fragment peak with its C13 partner and derives from their m/z gap a carbon
 * count and that count's error in ppm. As formulas are added, it also stores each candidate
 * formula's ppm error against the gap, and getFormulaWithMinimalError picks the candidate with the
 * smallest error. Fragments sort by C12 m/z and then by carbon count, and equality compares the
 * two peaks by reference.
 */
package com.solleren.clusterfinder.data;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.solleren.clusterfinder.data.compare.SortDirection;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.utils.MapSorter;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

/**
 * Pair of complementary C12 and C13 MSMS fragment peaks
 * 
 */
public class IROAmsmsFragment implements Comparable<IROAmsmsFragment>{
    private MsPoint c12peak;
    private MsPoint c13peak;
    private double massDifference;
    private int numCarbons;
    private double numCmassError;

    /**
     * Keeps formulas in insertion order with their ppm errors; FormulaMassErrorMapSerializer
     * writes this field out.
     */
    @JsonSerialize(using = FormulaMassErrorMapSerializer.class)
    private Map<IMolecularFormula, Double> formulaMassErrorMap; //<formula, mass error in ppm>

    /**
     * Creates only the empty map; the peaks stay null and the numbers stay 0.
     */
    protected IROAmsmsFragment() {
        this.formulaMassErrorMap = new LinkedHashMap<IMolecularFormula, Double>();
    }

    public IROAmsmsFragment(MsPoint c12peak, MsPoint c13peak) {
        this.c12peak = c12peak;
        this.c13peak = c13peak;
        // The carbon count is the m/z gap rounded to the nearest integer: C12 at 100.000 and C13
        // at 106.020 give a gap of 6.020 and 6 carbons.
        massDifference = c13peak.getMz() - c12peak.getMz();
        numCarbons = (int) Math.round(massDifference);

        // The remainder after subtracting numCarbons × C13_MASS_DIFFERENCE from the gap, in ppm of
        // the C13 m/z; it keeps its sign, so it is negative when the gap falls short.
        numCmassError = (massDifference - ((double) numCarbons * SpectrumUtils.C13_MASS_DIFFERENCE)) / c13peak.getMz() * 1E6;

        this.formulaMassErrorMap = new LinkedHashMap<IMolecularFormula, Double>();
    }

    /**
     * Stores the ppm error between the formula mass and the C12/C13 mass difference
     */
    public void addFormula(IMolecularFormula formula) {
        double formulaMass = MolecularFormulaManipulator.getMass(formula, 3);

        // The error is absolute and relative to the mass gap rather than to a peak m/z; putting an
        // equal formula again replaces its entry.
        double massErrorPpm = Math.abs(massDifference - formulaMass) / massDifference * 1E6;

        formulaMassErrorMap.put(formula, massErrorPpm);
    }

    public double getMassDifference() {
        return massDifference;
    }

    public MsPoint getC12peak() {
        return c12peak;
    }

    public MsPoint getC13peak() {
        return c13peak;
    }

    public double getArea() {
        return c12peak.getIntensity() + c13peak.getIntensity();
    }

    public int getNumCarbons() {
        return numCarbons;
    }

    public Map<IMolecularFormula, Double> getFormulaMassErrorMap() {
        return formulaMassErrorMap;
    }

    public IMolecularFormula getFormulaWithMinimalError() {
        if (formulaMassErrorMap.isEmpty()) {
            return null;
        } else if (formulaMassErrorMap.size() == 1) {
            return formulaMassErrorMap.keySet().iterator().next();
        } else {
            return MapSorter.sortByValue(formulaMassErrorMap, SortDirection.ASC).keySet().iterator().next();
        }
    }

    public double getNumCmassError() {
        return numCmassError;
    }

    @Override
    public int compareTo(IROAmsmsFragment f0) {
        int c12peakMzCompare = Double.compare(c12peak.getMz(), f0.c12peak.getMz());

        // Equal C12 m/z values are ordered by carbon count.
        return c12peakMzCompare != 0 ? c12peakMzCompare : Integer.compare(numCarbons, f0.numCarbons);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(ClusterFinderConfiguration.getMzFormat().format(c12peak.getMz()));
        sb.append(" ~ ");
        sb.append(ClusterFinderConfiguration.getMzFormat().format(c13peak.getMz()));
        sb.append(" ");
        sb.append("C");
        sb.append(Integer.toString(numCarbons));

        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!IROAmsmsFragment.class.isAssignableFrom(obj.getClass())) {
            return false;
        }
        final IROAmsmsFragment other = (IROAmsmsFragment) obj;
        // Peaks are compared by reference, so fragments built from equal but separate MsPoint
        // objects are not equal.
        if (this.c12peak != other.getC12peak()) {
            return false;
        }
        if (this.c13peak != other.getC13peak()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return c12peak.hashCode() + c13peak.hashCode();
    }
}
