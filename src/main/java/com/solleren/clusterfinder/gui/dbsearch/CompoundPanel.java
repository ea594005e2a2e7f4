/*
 * Table of compounds built on BaseTable. createRow turns each CompoundIdentity into a row and
 * stores the object itself in the ID column, so every lookup goes from a view row through
 * convertRowIndexToModel to that column. A double click or the popup item notifies the registered
 * action listeners. currentCompound tracks the last compound selected or displayed and is reset
 * whenever the rows are replaced or cleared. setCompounds rebuilds the rows while the filter
 * header is detached, and displayCompound refreshes one row in place, matched by object identity.
 */
package com.solleren.clusterfinder.gui.dbsearch;

import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.enums.CompoundIdentityField;
import com.solleren.clusterfinder.data.enums.TableRowSubset;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.renderer.CompoundIdRenderer;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;

import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.TableFilterHeader;

/**
 * Table of compounds found in the compound database, one row per compound with the compound
 * itself in the "ID" column (clicking the ID opens the database page). A double click or the
 * popup menu sends ASIGN_SELECTED_COMPOUND_COMMAND to the registered action listeners.
 */
public class CompoundPanel extends BaseTable {

	private static final long serialVersionUID = -3915432094170616513L;

	/**
	 * These names are both the headers and the keys for getColumnByName and getColumnIndex, so
	 * renaming one changes both.
	 */
	public static final String ID_COLUMN = "ID";
	public static final String NAME_COLUMN = "Name";
	public static final String FORMULA_COLUMN = "Formula";
	public static final String MASS_COLUMN = "Exact mass";
	public static final String XLOGP_COLUMN = "XLogP3";

	private ColumnTableModel model;
	private final List<ActionListener> actionListeners = new ArrayList<>();
	private CompoundIdentity currentCompound;

	public CompoundPanel() {
		super();
		// The order of columnArray must match createRow, because displayCompound writes values by
		// column index.
		model = new ColumnTableModel() {
			private static final long serialVersionUID = 1L;
			{
				columnArray = new ColumnInfo[] {
						new ColumnInfo(ID_COLUMN, CompoundIdentity.class, false),
						new ColumnInfo(NAME_COLUMN, String.class, false),
						new ColumnInfo(FORMULA_COLUMN, String.class, false),
						new ColumnInfo(MASS_COLUMN, Double.class, false),
						new ColumnInfo(XLOGP_COLUMN, Double.class, false),
				};
			}
		};
		setModel(model);
		// Single selection means the SELECTED subset of getCompounds holds at most one compound.
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// cidRenderer, mzRenderer, thf and tca are inherited fields. The ID renderer is also added
		// as a mouse and motion listener because it handles the clicks on ID cells.
		cidRenderer = new CompoundIdRenderer(CompoundIdentityField.DB_ID);
		columnModel.getColumnByName(ID_COLUMN).setCellRenderer(cidRenderer);
		columnModel.getColumnByName(MASS_COLUMN).setCellRenderer(mzRenderer);
		addMouseListener(cidRenderer);
		addMouseMotionListener(cidRenderer);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double click fires only with a selected row; single clicks are left to the
				// renderer.
				if (e.getClickCount() == 2 && getSelectedCompound() != null)
					fireAssignCommand();
			}
		});
		// Only non-null selections are stored, so clearing the selection keeps the last compound
		// current.
		getSelectionModel().addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting() && getSelectedCompound() != null)
				currentCompound = getSelectedCompound();
		});

		JPopupMenu popupMenu = new JPopupMenu();
		// The popup item fires the same event as the double click.
		SwingComponents.createMenuItemWithCommand(popupMenu, ClusterFinderCommand.ASIGN_SELECTED_COMPOUND_COMMAND.getName(),
				e -> fireAssignCommand(), ClusterFinderCommand.ASIGN_SELECTED_COMPOUND_COMMAND.getName());
		addTablePopupMenu(popupMenu);

		addColumnSelectorPopup();
		thf = new TableFilterHeader(this, AutoChoices.ENABLED);
		tca = new ColumnAdjuster(this);
		// Column widths are first fitted to the empty table; setCompounds refits them after each
		// load.
		tca.adjustColumns();
	}

	/**
	 * Adds a listener for the assign command.
	 */
	public void addActionListener(ActionListener listener) {
		// Duplicates are kept, so a listener added twice receives each event twice.
		actionListeners.add(listener);
	}

	/**
	 * Makes the listener the only one for the assign command.
	 */
	public void setActionListener(ActionListener listener) {
		actionListeners.clear();
		actionListeners.add(listener);
	}

	private void fireAssignCommand() {
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
				ClusterFinderCommand.ASIGN_SELECTED_COMPOUND_COMMAND.getName());
		// The loop works on a copy, so a listener may add or replace listeners during the event
		// without a ConcurrentModificationException.
		for (ActionListener listener : new ArrayList<>(actionListeners))
			listener.actionPerformed(event);
	}

	/**
	 * Replaces the rows with the compounds; null empties the table.
	 */
	public void setCompounds(Collection<CompoundIdentity> compounds) {
		thf.setTable(null);
		model.setRowCount(0);
		currentCompound = null;
		if (compounds != null) {
			for (CompoundIdentity compound : compounds)
				model.addRow(createRow(compound));
		}
		thf.setTable(this);
		tca.adjustColumns();
	}

	private static Object[] createRow(CompoundIdentity compound) {
		return new Object[] {
				compound,
				compound.getName(),
				compound.getFormula(),
				compound.getExactMass(),
				compound.getXLogP3(),
		};
	}

	@Override
	public void clearTable() {
		super.clearTable();
		currentCompound = null;
	}

	private CompoundIdentity compoundAtViewRow(int viewRow) {
		// The view index must be converted because sorting and filtering reorder rows: after a
		// sort by mass, view row 0 may be model row 3.
		return (CompoundIdentity) model.getValueAt(convertRowIndexToModel(viewRow), model.getColumnIndex(ID_COLUMN));
	}

	/**
	 * Compound of the selected row, null without a selection.
	 */
	public CompoundIdentity getSelectedCompound() {
		int row = getSelectedRow();
		return row < 0 ? null : compoundAtViewRow(row);
	}

	/**
	 * The compound selected or displayed last, null after the rows were replaced.
	 */
	public CompoundIdentity getCurrentCompound() {
		return currentCompound;
	}

	/**
	 * All compounds, those the filter lets through, or the selected ones.
	 */
	public Collection<CompoundIdentity> getCompounds(TableRowSubset subset) {
		Collection<CompoundIdentity> compounds = new ArrayList<>();
		// The subset must not be null, since a switch on a null enum throws NullPointerException.
		switch (subset) {
		case ALL:
			// ALL reads the model and includes rows the filter hides; FILTERED and SELECTED read
			// view rows in display order.
			for (int row = 0; row < model.getRowCount(); row++)
				compounds.add((CompoundIdentity) model.getValueAt(row, model.getColumnIndex(ID_COLUMN)));
			break;
		case FILTERED:
			for (int row = 0; row < getRowCount(); row++)
				compounds.add(compoundAtViewRow(row));
			break;
		case SELECTED:
			for (int row : getSelectedRows())
				compounds.add(compoundAtViewRow(row));
			break;
		}
		return compounds;
	}

	/**
	 * Writes the compound's current values into its row, selects the row and makes the compound
	 * the current one.
	 */
	public void displayCompound(CompoundIdentity compound) {
		if (compound == null)
			return;

		currentCompound = compound;
		int idColumn = model.getColumnIndex(ID_COLUMN);
		for (int row = 0; row < model.getRowCount(); row++) {
			// Rows are matched by reference, not equals, so an equal but distinct copy of a
			// compound updates no row.
			if (model.getValueAt(row, idColumn) != compound)
				continue;

			// Every column is rewritten, the ID column with the same object, so edited names or
			// masses show up.
			Object[] values = createRow(compound);
			for (int column = 0; column < values.length; column++)
				model.setValueAt(values[column], row, column);

			int viewRow = convertRowIndexToView(row);
			// viewRow is -1 when the filter hides the row, and then nothing is selected. An
			// already selected row is not reselected or scrolled to.
			if (viewRow > -1 && viewRow != getSelectedRow()) {
				setRowSelectionInterval(viewRow, viewRow);
				scrollToSelected();
			}
			// Only the first row holding the compound is refreshed.
			break;
		}
	}
}
