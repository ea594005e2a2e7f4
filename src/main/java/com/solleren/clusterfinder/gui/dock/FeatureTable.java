package com.solleren.clusterfinder.gui.dock;

import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.enums.CompoundIdSource;
import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;
import com.solleren.clusterfinder.gui.renderer.DoubleFormatRenderer;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import javax.swing.ListSelectionModel;

/**
 * Table of the compound identities of features: one row per identity of each added feature, with
 * the feature, the compound's formula and exact mass, the confidence, score and source of the
 * identification. The "Default" column marks the identity that is the feature's primary one.
 */
public class FeatureTable extends BaseTable {

	private static final long serialVersionUID = -5530263935870880616L;

	protected final IdentityRowModel model;

	public FeatureTable() {
		super();
		model = new IdentityRowModel();
		setModel(model);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Columns are looked up by name, so reordering columnArray needs no change here. The
		// column model is indexed in view order, which matches the model order only at
		// construction.
		getColumnModel().getColumn(model.getColumnIndex(IdentityRowModel.MASS_COLUMN))
				.setCellRenderer(mzRenderer);
		getColumnModel().getColumn(model.getColumnIndex(IdentityRowModel.SCORE_COLUMN))
				.setCellRenderer(new DoubleFormatRenderer(ClusterFinderConfiguration.ratioFormat));
	}

	/**
	 * Appends a row for every identity of the feature.
	 */
	public void addFeature(MsFeature feature) {
		for (MsFeatureIdentity identity : feature.getIdentifications()) {
			// A feature without identities adds no row. Without a primary identity no row is
			// marked. Adding several features can mark several rows.
			model.addIdentity(feature, identity, identity.equals(feature.getPrimaryIdentity()));
		}
	}

	/**
	 * The identity of the selected row, or null when no row is selected.
	 */
	public MsFeatureIdentity getIdentity() {
		int row = getSelectedRow();
		if (row < 0) {
			return null;
		}
		// The selected row is in view order and must be converted to a model row once the table is
		// sorted or filtered.
		return (MsFeatureIdentity) model.getValueAt(convertRowIndexToModel(row), model.getColumnIndex(IdentityRowModel.ID_COLUMN));
	}

	/**
	 * The identity marked as default, or null when no row is marked.
	 */
	public MsFeatureIdentity getCurrentIdentity() {
		int defaultColumn = model.getColumnIndex(IdentityRowModel.DEFAULT_COLUMN);
		int idColumn = model.getColumnIndex(IdentityRowModel.ID_COLUMN);
		// Scans in model order and returns the first marked row, that is, the primary identity of
		// the earliest added feature that has one.
		for (int row = 0; row < model.getRowCount(); row++) {
			// Boolean.TRUE.equals also handles a null cell.
			if (Boolean.TRUE.equals(model.getValueAt(row, defaultColumn))) {
				return (MsFeatureIdentity) model.getValueAt(row, idColumn);
			}
		}
		return null;
	}

	/**
	 * One row per identity; the feature is null for identities shown on their own.
	 */
	protected static class IdentityRowModel extends ColumnTableModel {

		private static final long serialVersionUID = 7418960306391648871L;

		public static final String DEFAULT_COLUMN = "Default";
		public static final String FEATURE_COLUMN = "Feature";
		public static final String ID_COLUMN = "ID";
		public static final String FORMULA_COLUMN = "Formula";
		public static final String MASS_COLUMN = "Mass";
		public static final String CONFIDENCE_COLUMN = "Confidence";
		public static final String SCORE_COLUMN = "Score";
		public static final String SOURCE_COLUMN = "Source";

		IdentityRowModel() {
			// These names must match the constants above, because the table and its callers find
			// columns by name.
			columnArray = new ColumnInfo[] {
					new ColumnInfo(DEFAULT_COLUMN, Boolean.class, false),
					new ColumnInfo(FEATURE_COLUMN, MsFeature.class, false),
					new ColumnInfo(ID_COLUMN, MsFeatureIdentity.class, false),
					new ColumnInfo(FORMULA_COLUMN, String.class, false),
					new ColumnInfo(MASS_COLUMN, Double.class, false),
					new ColumnInfo(CONFIDENCE_COLUMN, CompoundIdentificationConfidence.class, false),
					new ColumnInfo(SCORE_COLUMN, Double.class, false),
					new ColumnInfo(SOURCE_COLUMN, CompoundIdSource.class, false)
			};
		}

		void addIdentity(MsFeature feature, MsFeatureIdentity identity, boolean isDefault) {
			// An identity without a compound gets null formula and mass cells.
			CompoundIdentity compound = identity.getCompoundIdentity();
			super.addRow(new Object[] {
					isDefault,
					feature,
					identity,
					compound == null ? null : compound.getFormula(),
					compound == null ? null : compound.getExactMass(),
					identity.getConfidenceLevel(),
					identity.getScore(),
					identity.getIdSource()
			});
		}
	}
}
