package com.solleren.clusterfinder.gui.toolbox;

import com.solleren.clusterfinder.data.ElementLimit;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.config.IsotopeFactory;
import org.openscience.cdk.config.Isotopes;

/**
 * One row per element the formula generator may use: the symbol, whether it is used, and the
 * least and most atoms of it. Edits keep the counts usable: a negative count is refused, and a
 * minimum raised above the maximum (or a maximum lowered below the minimum) moves the other
 * limit along.
 */
public class ElementsTableModel extends ColumnTableModel {

	private static final long serialVersionUID = 5123305460519233826L;

	public static final String ELEMENT_COLUMN = "Element";
	public static final String ACTIVE_COLUMN = "Active";
	public static final String MIN_COLUMN = "Min";
	public static final String MAX_COLUMN = "Max";

	public ElementsTableModel() {
		super();
		// getElementLimits reads the cells by index 0 to 3, so this order has to stay as it is.
		columnArray = new ColumnInfo[] {
				new ColumnInfo(ELEMENT_COLUMN, String.class, false),
				new ColumnInfo(ACTIVE_COLUMN, Boolean.class, true),
				new ColumnInfo(MIN_COLUMN, Integer.class, true),
				new ColumnInfo(MAX_COLUMN, Integer.class, true),
		};
	}

	/**
	 * Replaces the rows with the given limits. Symbols the isotope table does not know are left
	 * out, since no formula can be built from them.
	 *
	 * @throws IOException when the isotope table cannot be read
	 */
	public void setElementLimits(List<ElementLimit> limits) throws IOException {
		IsotopeFactory isotopes = Isotopes.getInstance();
		// Old rows go first, so the result holds only the given limits, even when every symbol is
		// skipped.
		setRowCount(0);
		for (ElementLimit limit : limits) {
			// A null major isotope means the isotope table does not know the symbol.
			if (isotopes.getMajorIsotope(limit.getSymbol()) == null)
				continue;

			super.addRow(new Object[] { limit.getSymbol(), limit.isEnabled(), limit.getMin(), limit.getMax() });
		}
	}

	/**
	 * Loads the default element limits.
	 *
	 * @throws IOException when the isotope table cannot be read
	 */
	public void resetToDefaults() throws IOException {
		setElementLimits(ElementLimit.defaults());
	}

	/**
	 * The limits of all rows, in row order.
	 */
	public List<ElementLimit> getElementLimits() {
		List<ElementLimit> limits = new ArrayList<>();
		for (int row = 0; row < getRowCount(); row++) {
			// Columns are read by fixed index, matching the order of columnArray.
			limits.add(new ElementLimit((String) getValueAt(row, 0), (Boolean) getValueAt(row, 1),
					(Integer) getValueAt(row, 2), (Integer) getValueAt(row, 3)));
		}
		return limits;
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		int minColumn = getColumnIndex(MIN_COLUMN);
		int maxColumn = getColumnIndex(MAX_COLUMN);

		// Only the two count columns are checked; the symbol and the active flag are stored as
		// given.
		if (column != minColumn && column != maxColumn) {
			super.setValueAt(value, row, column);
			return;
		}
		// An emptied cell or a negative count leaves the limit as it was.
		if (!(value instanceof Integer) || (Integer) value < 0)
			return;

		int count = (Integer) value;
		// Example: with min 2 and max 5, setting min to 7 stores 7 in both; setting max to 1
		// instead stores 1 in both.
		super.setValueAt(count, row, column);
		// The other limit is written through super, so that write is not checked again.
		if (column == minColumn && count > (Integer) getValueAt(row, maxColumn))
			super.setValueAt(count, row, maxColumn);
		if (column == maxColumn && count < (Integer) getValueAt(row, minColumn))
			super.setValueAt(count, row, minColumn);
	}
}
