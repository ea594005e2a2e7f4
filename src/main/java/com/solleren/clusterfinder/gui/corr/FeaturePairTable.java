package com.solleren.clusterfinder.gui.corr;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.LCMSFeature;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.data.compare.MsFeatureComparator;
import com.solleren.clusterfinder.data.compare.SortDirection;
import com.solleren.clusterfinder.data.compare.SortProperty;
import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.TableFilterHeader;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.gui.renderer.ChemicalModificationRenderer;
import com.solleren.clusterfinder.gui.renderer.FeatureCellRenderer;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableRowSorter;

/**
 * Single-selection table of feature pairs; every data setter reapplies the filter header, column
 * widths and the feature-column sort.
 */
public class FeaturePairTable extends BaseTable {

	private static final long serialVersionUID = 3341027440098202037L;

	private FeaturePairTableModel model;
	private TableRowSorter<FeaturePairTableModel> featureSorter;

	public FeaturePairTable() {
		this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// Set the renderers
		chmodRenderer = new ChemicalModificationRenderer();

		model = new FeaturePairTableModel();
		this.setModel(model);

		// prepare row sorters
		featureSorter = new TableRowSorter<FeaturePairTableModel>();
		this.setRowSorter(featureSorter);
		featureSorter.setModel(model);
		// Feature cells hold feature objects, so both feature columns compare by primary id in
		// ascending order rather than by their display text.
		featureSorter.setComparator(model.getColumnIndex("Feature #1"), new MsFeatureComparator(SortProperty.pimaryId,
				SortDirection.ASC));
		featureSorter.setComparator(model.getColumnIndex("Feature #2"), new MsFeatureComparator(SortProperty.pimaryId,
				SortDirection.ASC));

		// Set the cell renderers
		cfRenderer = new FeatureCellRenderer(SortProperty.pimaryId);
		columnModel.getColumnByName("Delta RT").setCellRenderer(rtRenderer);
		columnModel.getColumnByName("Feature #1").setCellRenderer(cfRenderer);
		columnModel.getColumnByName("Feature #2").setCellRenderer(cfRenderer);
		columnModel.getColumnByName("Annotation").setCellRenderer(chmodRenderer);

		addColumnSelectorPopup();

		thf = new TableFilterHeader(this, AutoChoices.ENABLED);

		// adjust the column widths
		tca = new ColumnAdjuster(this);
		tca.adjustColumns();
	}

	/**
	 * Sets the given cluster as the current set for the feature table.
	 * 
	 * @param cluster
	 */
	public void setCluster(MsFeatureCluster cluster) {
		// The filter header is detached while the model is replaced so it does not react to the
		// intermediate model state, then reattached to rebuild its choices from the new rows.
		thf.setTable(null);
		model.setCluster(cluster);
		thf.setTable(this);

		// Failures from column width adjustment are ignored so that a layout problem never stops
		// the new data from being shown and sorted.
		try {
			tca.adjustColumns();
		} catch (Exception e) {
		}

		sortByFeatureColumns();
	}

	/**
	 * Sets the current set of features for the feature table.
	 * 
	 * @param features
	 */
	public void setFeatures(Collection<? extends LCMSFeature> features, MsFeatureCluster parentCluster) {
		thf.setTable(null);
		model.setFeatures(features, parentCluster);
		thf.setTable(this);

		try {
			tca.adjustColumns();
		} catch (Exception e) {
		}

		sortByFeatureColumns();
	}

	/**
	 * Sets the data for this table from a given cluster in the given file.
	 * 
	 * @param cluster
	 * @param dataFile
	 */
	public void setClusterFromFile(MsFeatureCluster cluster, DataFile dataFile) {
		thf.setTable(null);
		model.setClusterFromFile(cluster, dataFile);
		thf.setTable(this);

		try {
			tca.adjustColumns();
		} catch (Exception e) {
		}

		sortByFeatureColumns();
	}

	/**
	 * Returns both features of the selected pair, first then second, or an empty list when no row
	 * is selected.
	 */
	public Collection<LCMSFeature> getSelectedFeatures() {
		ArrayList<LCMSFeature> features = new ArrayList<LCMSFeature>();
		if (this.getSelectedRow() > -1) {
			// get the feature from the selected row
			int fc1 = getColumnIndex("Feature #1");
			int fc2 = getColumnIndex("Feature #2");

			// The selected row is passed through the row sorter by getValueAt, so the features
			// come from the row the user sees, not from the same model index.
			features.add((LCMSFeature) getValueAt(getSelectedRow(), fc1));
			features.add((LCMSFeature) getValueAt(getSelectedRow(), fc2));
		}
		return features;
	}

	/**
	 * Sorts the underlying table model by the columns with the features; does
	 * nothing if there are no feature columns
	 */
	public void sortByFeatureColumns() {
		ArrayList<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>();

		int fc1 = getColumnIndex("Feature #1");
		int fc2 = getColumnIndex("Feature #2");

		// A hidden or removed feature column yields -1 and is left out of the sort keys; with
		// neither column present the current order is kept.
		if (fc1 > -1) {
			sortKeys.add(new RowSorter.SortKey(convertColumnIndexToModel(fc1), SortOrder.ASCENDING));
		}
		if (fc2 > -1) {
			sortKeys.add(new RowSorter.SortKey(convertColumnIndexToModel(fc2), SortOrder.ASCENDING));
		}

		if (!sortKeys.isEmpty()) {
			featureSorter.setSortKeys(sortKeys);
			featureSorter.sort();
		}
	}
}
