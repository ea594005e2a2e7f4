/*
 * Holds one read-only row per candidate formula with four columns: the formula string, its error
 * in ppm, an adjusted ppm error and an error in mDa. addFormulaRows clears the model, parses each
 * formula with CDK, takes its monoisotopic mass and compares it with the charge-corrected mass
 * difference.
 */
package com.solleren.clusterfinder.gui.corr.vis.table;

import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

import java.util.Collection;

import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

public class FormulaTableModel extends ColumnTableModel {

    private static final long serialVersionUID = 8950109694649491536L;
    public final static String FORMULA_COLUMN = "Formula";
    public final static String PPM_ERROR_COLUMN = "Error, ppm";
    public final static String ADJUSTED_PPM_COLUMN = "Adjusted error, ppm";
    public final static String MDA_ERROR_COLUMN = "Error, mDa";

    public FormulaTableModel() {
        super();
        this.columnArray = new ColumnInfo[]{
            new ColumnInfo(FORMULA_COLUMN, String.class, false),
            new ColumnInfo(PPM_ERROR_COLUMN, Double.class, false),
            new ColumnInfo(ADJUSTED_PPM_COLUMN, Double.class, false),
            new ColumnInfo(MDA_ERROR_COLUMN, Double.class, false),
        };
    }

    public void addFormulaRows(Collection<String> formulas, double chargeCorrectedMassDiff, double maxMzOfPair) {
        // Resetting to zero rows makes each call replace the previous correlation's rows instead
        // of appending.
        setRowCount(0);

        IChemObjectBuilder builder = DefaultChemObjectBuilder.getInstance();
        IMolecularFormula mf;
        double ppmError, adjPpmError, mDaError, mf1mz;
        for (String formula : formulas) {
            // CDK parses the string into element counts; the builder is the library's default
            // implementation.
            mf = MolecularFormulaManipulator.getMolecularFormula(formula, builder);
            mf1mz = MolecularFormulaManipulator.getMass(mf, MolecularFormulaManipulator.MonoIsotopic);

            // Example: a formula mass of 14.01565 against a difference of 14.01600 gives -0.00035
            // Da, so ppm = -0.00035/14.016*1e6 ≈ -24.97. A difference of 0 makes this a double
            // division giving infinity or NaN rather than throwing.
            ppmError = (mf1mz - chargeCorrectedMassDiff) / chargeCorrectedMassDiff * 1e6;
            // The same -0.00035 Da against maxMzOfPair 500 gives -0.7 ppm; it is scaled by the
            // larger m/z of the pair instead of by the small difference.
            adjPpmError = (mf1mz - chargeCorrectedMassDiff) / maxMzOfPair * 1e6;
            // -0.00035 Da times 1000 is -0.35 mDa.
            mDaError = (mf1mz - chargeCorrectedMassDiff) * 1000;
            addRow(new Object[]{formula, ppmError, adjPpmError, mDaError});
        }
    }
}
