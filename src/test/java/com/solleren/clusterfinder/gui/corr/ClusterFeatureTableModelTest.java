/*
 * Checks the table model of a cluster's features. It fills the model with two features from
 * different data files and looks up a feature's row by identity; a feature outside the model gives
 * -1. Reading cells by column name checks the data file and M/Z values. Unticking Enabled must be
 * written through to the cluster's feature map, not kept only in the table.
 */
package com.solleren.clusterfinder.gui.corr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.LCMSFeature;
import com.solleren.clusterfinder.data.MsFeatureCluster;

import java.util.List;

import org.junit.jupiter.api.Test;

class ClusterFeatureTableModelTest {

	@Test
	void rowsShowTheClusterFeaturesAndEnabledIsWrittenToTheCluster() {
		AssayMethod assay = new AssayMethod("M1", "Method");
		DataFile file = new DataFile("f1.mzML", assay);
		DataFile other = new DataFile("f2.mzML", assay);
		LCMSFeature first = new LCMSFeature("first", 100.0, 1.0);
		LCMSFeature second = new LCMSFeature("second", 200.0, 2.0);
		first.setDataFile(file);
		second.setDataFile(other);
		// Each feature is added to the cluster, which gives it an entry in the cluster's feature
		// map; the Enabled column is expected to edit that entry.
		MsFeatureCluster cluster = MsFeatureCluster.create();
		cluster.addFeature(first);
		cluster.addFeature(second);

		ClusterFeatureTable.ClusterFeatureTableModel model = new ClusterFeatureTable.ClusterFeatureTableModel();
		model.setFeatures(cluster, List.of(first, second));
		assertEquals(2, model.getRowCount());
		// The row is looked up rather than assumed to be 1, so the test does not depend on the
		// model's row order.
		int row = model.getFeatureRow(second);
		assertSame(other, model.getValueAt(row, model.getColumnIndex("Data file")));
		assertEquals(200.0, (Double) model.getValueAt(row, model.getColumnIndex("M/Z")), 1e-9);
		// A feature that was never added gives -1 instead of a row index.
		assertEquals(-1, model.getFeatureRow(new LCMSFeature("third", 300.0, 3.0)));

		// Setting Enabled to false on second's row must change the value stored for second in the
		// cluster's feature map.
		model.setValueAt(false, row, model.getColumnIndex("Enabled"));
		assertFalse(cluster.getFeatureMap().get(second));
	}
}
