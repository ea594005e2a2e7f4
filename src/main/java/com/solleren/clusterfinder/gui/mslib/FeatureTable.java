package com.solleren.clusterfinder.gui.mslib;

import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.compare.MsFeatureComparator;
import com.solleren.clusterfinder.data.compare.MsFeatureIdentityComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.CompoundIdentityField;
import com.solleren.clusterfinder.data.format.MsFeatureFormat;
import com.solleren.clusterfinder.data.format.MsFeatureIdentityFormat;
import com.solleren.clusterfinder.gui.renderer.BooleanCellRenderer;
import com.solleren.clusterfinder.gui.renderer.FeatureCellRenderer;
import com.solleren.clusterfinder.gui.renderer.IdentityCellRenderer;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.ListSelectionModel;
import javax.swing.table.TableRowSorter;

import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.TableFilterHeader;

/**
 * Sortable and filterable table of the features of the open library. Rows hold the features
 * themselves in the "Entry name" column; every lookup goes through the model, so sorting,
 * filtering and hidden columns do not change which feature is found.
 */
public class FeatureTable extends BaseTable {

	private static final long serialVersionUID = 6502714392876112340L;

	private FeatureTableModel model;
	private TableRowSorter<FeatureTableModel> featureSorter;

	public FeatureTable() {
		super();
		model = new FeatureTableModel();
		setModel(model);

		featureSorter = new TableRowSorter<>(model);
		setRowSorter(featureSorter);
		// Comparators are keyed by model column index. These cells hold MsFeature and
		// MsFeatureIdentity objects, so they sort by name and by ID rather than by text.
		featureSorter.setComparator(model.getColumnIndex(FeatureTableModel.ENTRY_NAME_COLUMN),
				new MsFeatureComparator(SortProperty.Name));
		featureSorter.setComparator(model.getColumnIndex(FeatureTableModel.ID_COLUMN),
				new MsFeatureIdentityComparator(SortProperty.ID));

		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		cfRenderer = new FeatureCellRenderer(SortProperty.Name);
		msfIdRenderer = new IdentityCellRenderer(CompoundIdentityField.DB_ID);
		setDefaultRenderer(Boolean.class, new BooleanCellRenderer());
		columnModel.getColumnByName(FeatureTableModel.ENTRY_NAME_COLUMN).setCellRenderer(cfRenderer);
		columnModel.getColumnByName(FeatureTableModel.ID_COLUMN).setCellRenderer(msfIdRenderer);
		columnModel.getColumnByName(FeatureTableModel.NEUTRAL_MASS_COLUMN).setCellRenderer(mzRenderer);
		columnModel.getColumnByName(FeatureTableModel.RT_COLUMN).setCellRenderer(rtRenderer);
		// The identity renderer opens the database page on click, so it listens to the table.
		addMouseListener(msfIdRenderer);
		addMouseMotionListener(msfIdRenderer);

		addColumnSelectorPopup();
		// The filter header parses typed text with these formats and compares with these
		// comparators for the columns holding those object types.
		thf = new TableFilterHeader(this, AutoChoices.ENABLED);
		thf.getParserModel().setFormat(MsFeatureIdentity.class, new MsFeatureIdentityFormat(CompoundIdentityField.DB_ID));
		thf.getParserModel().setComparator(MsFeatureIdentity.class, new MsFeatureIdentityComparator(SortProperty.ID));
		thf.getParserModel().setFormat(MsFeature.class, new MsFeatureFormat(SortProperty.Name));
		thf.getParserModel().setComparator(MsFeature.class, new MsFeatureComparator(SortProperty.Name));

		tca = new ColumnAdjuster(this);
		tca.adjustColumns();
	}

	/**
	 * Shows the features of the library; null empties the table.
	 */
	public void loadLibrary(CompoundLibrary library) {
		setFeatures(library == null ? Collections.emptyList() : library.getFeatures());
	}

	/**
	 * Replaces the rows, ordered by feature name. The filter header is detached while the rows
	 * change, so it rebuilds its choices from the new rows.
	 */
	public void setFeatures(Collection<LibraryMsFeature> features) {
		// The caller's collection is not reordered; a sorted copy goes to the model. A null
		// collection throws; loadLibrary turns a null library into an empty list.
		List<LibraryMsFeature> sorted = features.stream()
				.sorted(new MsFeatureComparator(SortProperty.Name))
				.collect(Collectors.toList());
		thf.setTable(null);
		model.setFeatures(sorted);
		thf.setTable(this);
		try {
			tca.adjustColumns();
		} catch (Exception e) {
			// widths stay as they were
		}
	}

	/**
	 * Adds a row for the feature unless the table already has one, then selects the feature's
	 * row and scrolls to it.
	 */
	public void addFeature(LibraryMsFeature feature) {
		if (feature == null)
			return;

		// Duplicates are decided by LibraryMsFeature.equals, using a linear scan of the model.
		if (model.findRow(feature) < 0)
			model.addFeature(feature);

		// A row hidden by the filter gives -1, and then nothing is selected.
		int row = findViewRow(feature);
		if (row > -1) {
			setRowSelectionInterval(row, row);
			scrollToSelected();
		}
	}

	private LibraryMsFeature featureAtViewRow(int viewRow) {
		// Out-of-range indices, such as -1 with no selection or no lead, give null.
		if (viewRow < 0 || viewRow >= getRowCount())
			return null;

		// Row and column are both taken in model terms, so sorting, filtering and moved or hidden
		// columns do not change the result.
		return (LibraryMsFeature) model.getValueAt(convertRowIndexToModel(viewRow),
				model.getColumnIndex(FeatureTableModel.ENTRY_NAME_COLUMN));
	}

	/**
	 * Feature of the first selected row, null without a selection.
	 */
	public LibraryMsFeature getSelectedFeature() {
		return featureAtViewRow(getSelectedRow());
	}

	/**
	 * Features of all selected rows in view order; empty without a selection.
	 */
	public Collection<LibraryMsFeature> getSelectedFeatures() {
		Collection<LibraryMsFeature> features = new ArrayList<>();
		// getSelectedRows returns view indices in ascending order.
		for (int row : getSelectedRows())
			features.add(featureAtViewRow(row));

		return features;
	}

	/**
	 * Feature of the row the selection was last extended to, null if there is none.
	 */
	public LibraryMsFeature getLeadFeature() {
		return featureAtViewRow(getSelectionModel().getLeadSelectionIndex());
	}

	/**
	 * Features of every row the table shows, in view order; rows hidden by the filter are left
	 * out.
	 */
	public Collection<LibraryMsFeature> getAllFeatures() {
		Collection<LibraryMsFeature> features = new ArrayList<>();
		for (int row = 0; row < getRowCount(); row++)
			features.add(featureAtViewRow(row));

		return features;
	}

	/**
	 * View row of the feature, -1 if the table does not hold it or the filter hides it.
	 */
	public int findViewRow(LibraryMsFeature feature) {
		int modelRow = model.findRow(feature);
		if (modelRow < 0)
			return -1;

		// convertRowIndexToView gives -1 when the filter hides the row.
		return convertRowIndexToView(modelRow);
	}

	/**
	 * Returns a view index, like findViewRow, not a model index.
	 */
	public int rowIndexOf(LibraryMsFeature feature) {
		return findViewRow(feature);
	}
}
