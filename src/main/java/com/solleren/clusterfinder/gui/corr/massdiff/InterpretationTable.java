package com.solleren.clusterfinder.gui.corr.massdiff;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.LCMSFeature;
import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.gui.renderer.ChemicalModificationRenderer;
import com.solleren.clusterfinder.gui.table2.BaseTable;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.ListSelectionModel;

/**
 * Table of the features of a cluster for interpreting their mass differences; see
 * InterpretationTableModel for the rows. Row lookups convert between view and model rows, since
 * the table may be sorted.
 */
public class InterpretationTable extends BaseTable {

	private static final long serialVersionUID = -1817329446453407652L;

	private final InterpretationTableModel model;

	public InterpretationTable() {
		super();
		model = new InterpretationTableModel();
		setModel(model);
		// Single selection matches loadFeature, which selects one row.
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setDefaultRenderer(ChemicalModification.class, new ChemicalModificationRenderer());
		// At construction the view columns are still in model order, so a model index picks the
		// right view column.
		getColumnModel().getColumn(model.getColumnIndex(InterpretationTableModel.RT_COLUMN)).setCellRenderer(rtRenderer);
		getColumnModel().getColumn(model.getColumnIndex(InterpretationTableModel.MZ_COLUMN)).setCellRenderer(mzRenderer);
		getColumnModel().getColumn(model.getColumnIndex(InterpretationTableModel.DELTA_MZ_COLUMN)).setCellRenderer(mzRenderer);
	}

	/**
	 * All features of the cluster, against its primary feature.
	 */
	public void loadCluster(MsFeatureCluster cluster) {
		LCMSFeature primary = cluster.getPrimaryFeature();
		// The null form leaves the primary feature with its own form.
		model.setFeatures(cluster.getFeatures(), primary, null);
	}

	/**
	 * The features of the cluster from one data file, against the file's primary feature.
	 */
	public void loadFileFeatures(MsFeatureCluster cluster, DataFile dataFile) {
		// Features without a data file never match; dataFile itself must not be null.
		List<LCMSFeature> fileFeatures = cluster.getFeatures().stream()
				.filter(feature -> dataFile.equals(feature.getDataFile()))
				.collect(Collectors.toList());
		model.setFeatures(fileFeatures, cluster.getFilePrimaryFeature(dataFile), null);
	}

	/**
	 * All features of the cluster after an adduct assignment, against the feature it started from
	 * with the form chosen for that feature; the feature's row is selected.
	 */
	public void populate(MsFeatureCluster cluster, LCMSFeature feature, ChemicalModification modification) {
		model.setFeatures(cluster.getFeatures(), feature, modification);
		// Selection runs after the rows are replaced, so the row is looked up among the new rows.
		loadFeature(feature);
	}

	/**
	 * Selects the feature's row and scrolls it into view; nothing happens for an unlisted feature.
	 */
	public void loadFeature(LCMSFeature feature) {
		int row = rowIndexOf(feature);
		if (row < 0) {
			return;
		}
		setRowSelectionInterval(row, row);
		// The rect is the row's first cell, so scrolling also brings the first column into view.
		scrollRectToVisible(getCellRect(row, 0, true));
	}

	/**
	 * The view row of the feature, or -1 when it is not listed or filtered out.
	 */
	public int rowIndexOf(MsFeature feature) {
		int modelRow = model.getFeatureRow(feature);
		// The model row is converted because sorting or filtering can move it in the view.
		return modelRow < 0 ? -1 : convertRowIndexToView(modelRow);
	}
}
