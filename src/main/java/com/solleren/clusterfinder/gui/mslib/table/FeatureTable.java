/*
 * Table of the entries one library holds for a compound, sorted by retention time, where at most
 * one row can be selected. The entry-name, neutral-mass and retention-time columns get their own
 * renderers, and the column widths are fitted again each time new entries are shown. The selected
 * entry is read back as the object stored in the entry-name column of the model.
 */
package com.solleren.clusterfinder.gui.mslib.table;

import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.compare.MsFeatureComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.gui.mslib.FeatureTableModel;
import com.solleren.clusterfinder.gui.renderer.BooleanCellRenderer;
import com.solleren.clusterfinder.gui.renderer.FeatureCellRenderer;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.ListSelectionModel;

/**
 * Single-selection table of the entries one library holds for a compound, from which the entry to
 * merge a bin into is picked.
 */
public class FeatureTable extends BaseTable {

	private static final long serialVersionUID = 2380981467734862114L;

	private FeatureTableModel model;

	public FeatureTable() {
		super();
		model = new FeatureTableModel();
		setModel(model);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// The entry-name renderer sorts by name; the mass and retention-time renderers and the
		// column adjuster come from BaseTable.
		cfRenderer = new FeatureCellRenderer(SortProperty.Name);
		setDefaultRenderer(Boolean.class, new BooleanCellRenderer());
		columnModel.getColumnByName(FeatureTableModel.ENTRY_NAME_COLUMN).setCellRenderer(cfRenderer);
		columnModel.getColumnByName(FeatureTableModel.NEUTRAL_MASS_COLUMN).setCellRenderer(mzRenderer);
		columnModel.getColumnByName(FeatureTableModel.RT_COLUMN).setCellRenderer(rtRenderer);
		addColumnSelectorPopup();

		tca = new ColumnAdjuster(this);
		tca.adjustColumns();
	}

	/**
	 * Shows the library's entries for the compound, ordered by retention time.
	 */
	public void showFeaturesForIdentity(CompoundLibrary library, CompoundIdentity identity) {
		List<LibraryMsFeature> features = library.getFeaturesForCompoundId(identity).stream()
				.sorted(new MsFeatureComparator(SortProperty.RT))
				.collect(Collectors.toList());
		// The list handed to the model is already ordered by retention time, so rows show in
		// elution order.
		model.setFeatures(features);
		// Widths are fitted again because the new entries can have longer names or values than the
		// previous ones.
		tca.adjustColumns();
	}

	/**
	 * Entry of the selected row, null without a selection.
	 */
	public LibraryMsFeature getSelectedFeature() {
		int row = getSelectedRow();
		// A row index below zero means nothing is selected.
		if (row < 0)
			return null;

		// The view row is converted to a model row because a sorted view can place the model's
		// rows in a different order; the entry-name column holds the entry object itself, hence
		// the cast.
		return (LibraryMsFeature) model.getValueAt(convertRowIndexToModel(row),
				model.getColumnIndex(FeatureTableModel.ENTRY_NAME_COLUMN));
	}
}
