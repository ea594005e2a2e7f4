package com.solleren.clusterfinder.gui.toolbox;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.SwingUtilities;

import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.TableFilterHeader;

import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.interfaces.IMolecularFormulaSet;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

/**
 * Candidate formulas of the formula generator: formula, neutral monoisotopic mass, the m/z the
 * formula gives with the chosen modification, and its error against the searched m/z. Rows are
 * ordered by error.
 */
public class FormulaResultTable extends BaseTable {

	private static final long serialVersionUID = 6779040366893413617L;

	public static final String FORMULA_COLUMN = "Formula";
	public static final String NEUTRAL_MASS_COLUMN = "Neutral mass";
	public static final String MZ_COLUMN = "Calculated M/Z";
	public static final String ERROR_COLUMN = "Error, ppm";

	private ColumnTableModel model;

	public FormulaResultTable() {
		super();
		model = new ColumnTableModel() {
			private static final long serialVersionUID = 1L;
			{
				columnArray = new ColumnInfo[] {
						new ColumnInfo(FORMULA_COLUMN, String.class, false),
						new ColumnInfo(NEUTRAL_MASS_COLUMN, Double.class, false),
						new ColumnInfo(MZ_COLUMN, Double.class, false),
						new ColumnInfo(ERROR_COLUMN, Double.class, false),
				};
			}
		};
		setModel(model);
		// Both mass columns use the m/z renderer, so the neutral mass is shown like the m/z.
		columnModel.getColumnByName(NEUTRAL_MASS_COLUMN).setCellRenderer(mzRenderer);
		columnModel.getColumnByName(MZ_COLUMN).setCellRenderer(mzRenderer);

		thf = new TableFilterHeader(this, AutoChoices.ENABLED);
		tca = new ColumnAdjuster(this);
		tca.adjustColumns();
	}

	/**
	 * Shows the formulas found for the given m/z; without a modification the formula's neutral
	 * mass is compared directly. A null set empties the table. May be called from a background
	 * thread; the rows are put into the table on the event thread.
	 */
	public void displayFormulas(IMolecularFormulaSet formulas, double mz, ChemicalModification modification) {
		// The rows are built and sorted on the calling thread; the list is not changed after it is
		// handed to the event thread.
		List<Object[]> rows = new ArrayList<>();
		if (formulas != null) {
			for (IMolecularFormula formula : formulas.molecularFormulas()) {
				double neutralMass = MolecularFormulaManipulator.getMajorIsotopeMass(formula);
				// Without a modification the neutral mass itself counts as the m/z.
				double calculatedMz = modification == null ? neutralMass : SpectrumUtils.toMz(neutralMass, modification);
				rows.add(new Object[] {
						MolecularFormulaManipulator.getString(formula),
						neutralMass,
						calculatedMz,
						SpectrumUtils.ppmError(calculatedMz, mz),
				});
			}
		}
		// Rows are ordered by the error value as computed, smallest first.
		rows.sort(Comparator.comparingDouble(row -> (Double) row[3]));

		Runnable show = () -> {
			// The filter header is detached while the rows are replaced and attached again
			// afterwards, so it works on the new rows.
			thf.setTable(null);
			model.setRowCount(0);
			// addRows announces an insert even for no rows, which the row sorter rejects.
			if (!rows.isEmpty())
				model.addRows(rows);
			thf.setTable(this);
			// Column widths are fitted again to the new content.
			tca.adjustColumns();
		};
		if (SwingUtilities.isEventDispatchThread())
			show.run();
		else
			SwingUtilities.invokeLater(show);
	}
}
