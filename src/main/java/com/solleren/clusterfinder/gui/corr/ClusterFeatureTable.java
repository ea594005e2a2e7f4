/*
 * Table of a cluster's features, built around the nested model. The model turns each feature into
 * one row and writes edits of the enabled flag back to the cluster. setCluster and
 * showDataFileFeatures both go through showFeatures. showFeatures detaches the filter header,
 * refills the model, then re-attaches the header and resizes the columns. The model keeps the last
 * cluster given to it, so edits reach the cluster whose features are shown. Sorting and filtering
 * change only the view rows, so getFeatureRow converts a model row to a view row.
 */
package com.solleren.clusterfinder.gui.corr;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.LCMSFeature;
import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.compare.MsFeatureComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.CompoundIdentityField;
import com.solleren.clusterfinder.gui.renderer.BooleanCellRenderer;
import com.solleren.clusterfinder.gui.renderer.DataFileRenderer;
import com.solleren.clusterfinder.gui.renderer.FeatureCellRenderer;
import com.solleren.clusterfinder.gui.renderer.IdentityCellRenderer;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

import javax.swing.ListSelectionModel;
import javax.swing.table.TableRowSorter;

import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.TableFilterHeader;

/**
 * Features of the cluster shown in the correlation panel, one row per feature. Unticking
 * "Enabled" takes the feature out of the cluster's enabled features (the cluster's feature map).
 */
public class ClusterFeatureTable extends BaseTable {

	private static final long serialVersionUID = 5313902785317407661L;

	private ClusterFeatureTableModel model;

	public ClusterFeatureTable() {
		super();
		model = new ClusterFeatureTableModel();
		setModel(model);
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		TableRowSorter<ClusterFeatureTableModel> sorter = new TableRowSorter<>(model);
		// Feature cells hold LCMSFeature objects, so this comparator sorts them by feature name
		// rather than by their text.
		sorter.setComparator(model.getColumnIndex(ClusterFeatureTableModel.FEATURE_COLUMN),
				new MsFeatureComparator(SortProperty.Name));
		setRowSorter(sorter);

		// cfRenderer and msfIdRenderer are fields inherited from BaseTable, as are mzRenderer,
		// rtRenderer and areaRenderer below.
		cfRenderer = new FeatureCellRenderer(SortProperty.Name);
		msfIdRenderer = new IdentityCellRenderer(CompoundIdentityField.NAME);
		columnModel.getColumnByName(ClusterFeatureTableModel.FEATURE_COLUMN).setCellRenderer(cfRenderer);
		columnModel.getColumnByName(ClusterFeatureTableModel.IDENTITY_COLUMN).setCellRenderer(msfIdRenderer);
		columnModel.getColumnByName(ClusterFeatureTableModel.DATA_FILE_COLUMN).setCellRenderer(new DataFileRenderer());
		columnModel.getColumnByName(ClusterFeatureTableModel.MZ_COLUMN).setCellRenderer(mzRenderer);
		columnModel.getColumnByName(ClusterFeatureTableModel.RT_COLUMN).setCellRenderer(rtRenderer);
		columnModel.getColumnByName(ClusterFeatureTableModel.AREA_COLUMN).setCellRenderer(areaRenderer);
		columnModel.getColumnByName(ClusterFeatureTableModel.PRIMARY_COLUMN).setCellRenderer(new BooleanCellRenderer());

		addColumnSelectorPopup();
		// The filter header and the column adjuster are created once the model and renderers are
		// set. showFeatures uses both, so they must exist before any features are shown.
		thf = new TableFilterHeader(this, AutoChoices.ENABLED);
		tca = new ColumnAdjuster(this);
		tca.adjustColumns();
	}

	/**
	 * Shows all features of the cluster.
	 */
	public void setCluster(MsFeatureCluster cluster) {
		showFeatures(cluster, cluster.getFeatures());
	}

	/**
	 * Shows the given features of the cluster.
	 */
	public void showFeatures(MsFeatureCluster cluster, Collection<LCMSFeature> features) {
		// The filter header rebuilds its choices from the new rows once they are all in.
		thf.setTable(null);
		model.setFeatures(cluster, features);
		thf.setTable(this);
		tca.adjustColumns();
	}

	/**
	 * Shows the cluster's features from the data file.
	 */
	public void showDataFileFeatures(MsFeatureCluster cluster, DataFile dataFile) {
		// Example: of features from files A, A and B, passing A shows the two from A. Features
		// with no data file never match.
		showFeatures(cluster, cluster.getFeatures().stream()
				.filter(f -> dataFile.equals(f.getDataFile()))
				.collect(Collectors.toList()));
	}

	/**
	 * View row of the feature, -1 when the table does not show it.
	 */
	public int getFeatureRow(MsFeature feature) {
		int modelRow = model.getFeatureRow(feature);
		// convertRowIndexToView also returns -1 when a filter hides the row. A result of -1
		// therefore means the feature is either absent or filtered out.
		return modelRow < 0 ? -1 : convertRowIndexToView(modelRow);
	}

	public Collection<LCMSFeature> getSelectedFeatures() {
		Collection<LCMSFeature> features = new ArrayList<>();
		int column = getColumnIndex(ClusterFeatureTableModel.FEATURE_COLUMN);
		// getSelectedRows gives view rows, and the table's getValueAt also takes view rows, so
		// sorting and filtering need no conversion here.
		for (int row : getSelectedRows())
			features.add((LCMSFeature) getValueAt(row, column));
		return features;
	}

	/**
	 * Rows of [enabled in the cluster, feature, primary identity, data file, m/z, RT, area,
	 * primary feature of the cluster]; only "Enabled" can be edited.
	 */
	static class ClusterFeatureTableModel extends ColumnTableModel {

		private static final long serialVersionUID = 1L;

		static final String ENABLED_COLUMN = "Enabled";
		static final String FEATURE_COLUMN = "Feature";
		static final String IDENTITY_COLUMN = "Identity";
		static final String DATA_FILE_COLUMN = "Data file";
		static final String MZ_COLUMN = "M/Z";
		static final String RT_COLUMN = "RT";
		static final String AREA_COLUMN = "Area";
		static final String PRIMARY_COLUMN = "Primary";

		private MsFeatureCluster cluster;

		ClusterFeatureTableModel() {
			columnArray = new ColumnInfo[] {
					new ColumnInfo(ENABLED_COLUMN, Boolean.class, true),
					new ColumnInfo(FEATURE_COLUMN, LCMSFeature.class, false),
					new ColumnInfo(IDENTITY_COLUMN, MsFeatureIdentity.class, false),
					new ColumnInfo(DATA_FILE_COLUMN, DataFile.class, false),
					new ColumnInfo(MZ_COLUMN, Double.class, false),
					new ColumnInfo(RT_COLUMN, Double.class, false),
					new ColumnInfo(AREA_COLUMN, Double.class, false),
					new ColumnInfo(PRIMARY_COLUMN, Boolean.class, false),
			};
		}

		/**
		 * The cluster is kept so that later edits of Enabled reach it. The iteration order of the
		 * features collection becomes the model's row order.
		 */
		void setFeatures(MsFeatureCluster cluster, Collection<LCMSFeature> features) {
			this.cluster = cluster;
			setRowCount(0);
			LCMSFeature primary = cluster.getPrimaryFeature();
			for (LCMSFeature feature : features) {
				// A feature counts as enabled unless the map holds FALSE for it. With the map {a:
				// true, b: false}, a and an unmapped c show ticked and b unticked. Primary is true
				// only for the feature equal to the cluster's primary feature, so with no primary
				// every row shows false.
				super.addRow(new Object[] {
						!Boolean.FALSE.equals(cluster.getFeatureMap().get(feature)),
						feature,
						feature.getPrimaryIdentity(),
						feature.getDataFile(),
						feature.getMonoisotopicMz(),
						feature.getRt(),
						feature.getTotalArea(),
						feature.equals(primary),
				});
			}
		}

		/**
		 * Linear scan over the model rows that returns the first row whose feature equals the
		 * argument, or -1.
		 */
		int getFeatureRow(MsFeature feature) {
			int column = getColumnIndex(FEATURE_COLUMN);
			for (int row = 0; row < getRowCount(); row++) {
				if (feature.equals(getValueAt(row, column)))
					return row;
			}
			return -1;
		}

		/**
		 * A change of "Enabled" is written to the cluster.
		 */
		@Override
		public void setValueAt(Object value, int row, int column) {
			// The cell is updated first; then, only for the Enabled column, the cluster receives
			// the same value through setFeatureEnabled. Before any setFeatures call the cluster is
			// null, and an edit stays in the table alone.
			super.setValueAt(value, row, column);
			if (column == getColumnIndex(ENABLED_COLUMN) && cluster != null)
				cluster.setFeatureEnabled((LCMSFeature) getValueAt(row, getColumnIndex(FEATURE_COLUMN)), (Boolean) value);
		}
	}
}
