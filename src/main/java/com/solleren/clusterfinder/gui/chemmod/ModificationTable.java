/*
 * Shows chemical modifications in a table backed by ModificationTableModel, with a filter header,
 * a column selector popup and automatic column widths. The "Name" column holds the
 * ChemicalModification objects themselves, which the editor and getSelectedModification read back.
 * Editing the "Active" column flips a modification's enabled flag and writes it through
 * AdductRegistry.
 */
package com.solleren.clusterfinder.gui.chemmod;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.database.AdductRegistry;
import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.TableFilterHeader;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.gui.renderer.ChemicalModificationRenderer;

import java.util.Collection;

import javax.swing.event.ChangeEvent;

public class ModificationTable extends BaseTable
{

	private static final long serialVersionUID = 1511489263877797538L;
	private ModificationTableModel model = new ModificationTableModel();

	public ModificationTable()
	{
		super();

		setModel(model);

		putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		setDefaultRenderer(ChemicalModification.class, new ChemicalModificationRenderer());
		// The two mass columns are looked up by their header text, so renaming a column in the
		// model breaks this lookup. They use the m/z renderer inherited from BaseTable.
		columnModel.getColumnByName("Mass correction").setCellRenderer(mzRenderer);
		columnModel.getColumnByName("Mass correction abs.").setCellRenderer(mzRenderer);

		thf = new TableFilterHeader(this, AutoChoices.ENABLED);
		addColumnSelectorPopup();
		tca = new ColumnAdjuster(this);
	    tca.adjustColumns();
	}

	@Override
	public void editingStopped(final ChangeEvent e)
	{
		final int columnIndex = getColumnIndex("Name");
		if (getSelectedRow() <= -1)
			return;
		final ChemicalModification adduct = (ChemicalModification) getValueAt(getSelectedRow(), columnIndex);
		// Only an edit in the "Active" column is acted on: the enabled flag is flipped on the
		// shared object and stored again under its own name.
		if (getSelectedColumn() == getColumnIndex("Active")) {
			adduct.setEnabled(!adduct.isEnabled());
			try {
				AdductRegistry.replaceModification(adduct.getName(), adduct);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			super.editingStopped(e);
		}
	}

	public void setModifications(final Collection<ChemicalModification> modifications)
	{
		// The filter header is detached while the model is replaced and attached again afterwards.
		// Any failure while adjusting column widths is ignored.
		thf.setTable(null);
		model.setModifications(modifications);
		thf.setTable(this);

		try {
			tca.adjustColumns();
		} catch (Exception e1) {
		}

	}

	public ChemicalModification getSelectedModification(){
		// Returns null when no row is selected. Otherwise the view row is converted because the
		// model is indexed by model rows.
		int row = getSelectedRow();
		if(row==-1)
			return null;
		else
			return (ChemicalModification) model.getValueAt(convertRowIndexToModel(row), model.getColumnIndex("Name"));
	}
}
