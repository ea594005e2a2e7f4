package com.solleren.clusterfinder.gui.toolbox;

import com.solleren.clusterfinder.data.ElementLimit;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;

import java.io.IOException;
import java.util.List;

import org.openscience.cdk.config.IsotopeFactory;
import org.openscience.cdk.config.Isotopes;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.formula.MolecularFormulaRange;
import org.openscience.cdk.formula.rules.ElementRule;
import org.openscience.cdk.interfaces.IIsotope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Editable table of the element limits for formula generation; it starts with the default
 * limits.
 */
public class ElementsTable extends BaseTable {

	private static final long serialVersionUID = -2603812434683416474L;
	private static final Logger LOGGER = LoggerFactory.getLogger(ElementsTable.class);

	private ElementsTableModel model;

	public ElementsTable() {
		super();
		model = new ElementsTableModel();
		try {
			// If the isotope table cannot be read, the table is still shown, only with no rows.
			model.resetToDefaults();
		} catch (IOException e) {
			LOGGER.error("Could not read the isotope table for the element limits", e);
		}
		setModel(model);
		// The element list keeps its order; sorting would only move rows around while editing.
		setAutoCreateRowSorter(false);
		setRowSorter(null);
		getTableHeader().setReorderingAllowed(false);

		tca = new ColumnAdjuster(this);
		tca.adjustColumns();
	}

	/**
	 * A rule that allows the active elements within their limits.
	 */
	public ElementRule getElementRule() {
		ElementRule elementRule = new ElementRule();
		MolecularFormulaRange range = new MolecularFormulaRange();
		try {
			IsotopeFactory isotopes = Isotopes.getInstance();
			for (ElementLimit limit : model.getElementLimits()) {
				if (!limit.isEnabled())
					continue;
				// Each element is limited through its major isotope; a symbol without one adds no
				// limit to the range.
				IIsotope isotope = isotopes.getMajorIsotope(limit.getSymbol());
				if (isotope != null)
					range.addIsotope(isotope, limit.getMin(), limit.getMax());
			}
			// When reading the isotope table fails, the rule is returned without the range built
			// here.
			elementRule.setParameters(new Object[] { range });
		} catch (IOException | CDKException e) {
			LOGGER.error("Could not build the element rule", e);
		}
		return elementRule;
	}

	/**
	 * Fixes the element in the given row to exactly count atoms and makes it active.
	 */
	public void setElementLimits(int row, int count) {
		// Both limits end at count whatever they were before: lowering the maximum below the
		// minimum drags the minimum along, and the minimum is then set to the same value.
		model.setValueAt(true, row, model.getColumnIndex(ElementsTableModel.ACTIVE_COLUMN));
		// Negative counts become 0, since the model refuses negative limits and would leave the
		// old ones.
		model.setValueAt(Math.max(0, count), row, model.getColumnIndex(ElementsTableModel.MAX_COLUMN));
		model.setValueAt(Math.max(0, count), row, model.getColumnIndex(ElementsTableModel.MIN_COLUMN));
	}

	/**
	 * Least atom counts of all rows, in row order.
	 */
	public int[] getMinElementCounts() {
		List<ElementLimit> limits = model.getElementLimits();
		// Disabled rows are included, so index i always matches table row i.
		return limits.stream().mapToInt(ElementLimit::getMin).toArray();
	}

	/**
	 * Most atom counts of all rows, in row order.
	 */
	public int[] getMaxElementCounts() {
		List<ElementLimit> limits = model.getElementLimits();
		return limits.stream().mapToInt(ElementLimit::getMax).toArray();
	}
}
