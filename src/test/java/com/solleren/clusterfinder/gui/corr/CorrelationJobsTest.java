/*
 * Runs the correlation panel's post-processing tasks directly on hand-built clusters, with no
 * project window or database, and checks what they return. Covered are the cluster merge, the m/z
 * difference binning, a correlation run with nothing to cluster, and the row order of the feature
 * pair table. Each task is built with its inputs and run on the test thread before its state and
 * results are read.
 */
package com.solleren.clusterfinder.gui.corr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.CorrelationAnalysisParameterSet;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.DoubleValueBin;
import com.solleren.clusterfinder.data.LCMSFeature;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.corr.vis.table.CorrelationMatrix;
import com.solleren.clusterfinder.main.ProjectType;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.analysis.correlation.ClusterMergeTask;
import com.solleren.clusterfinder.task.analysis.correlation.CorrelationTask;
import com.solleren.clusterfinder.task.analysis.correlation.MassDifferenceTask;
import com.solleren.clusterfinder.utils.Range;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Jobs of the peak correlation panel. */
class CorrelationJobsTest {

	/**
	 * Builds a cluster of features at the given m/z values, all at RT 1.0 and each named F plus
	 * its m/z.
	 */
	private static MsFeatureCluster cluster(double... mzs) {
		MsFeatureCluster cluster = MsFeatureCluster.create();
		for (double mz : mzs)
			cluster.addFeature(new LCMSFeature("F" + mz, mz, 1.0));
		return cluster;
	}

	/**
	 * All features share m/z 100.0 and differ only in identity and RT; the name joins compound
	 * name and RT, so features of one compound at different RTs stay distinct.
	 */
	private static LCMSFeature feature(CompoundIdentity compound, double rt) {
		LCMSFeature feature = new LCMSFeature(compound.getName() + rt, 100.0, rt);
		feature.setPrimaryIdentity(new MsFeatureIdentity(compound, CompoundIdentificationConfidence.ACCURATE_MASS_RT));
		return feature;
	}

	/**
	 * CALCULATE_FEATURE_CORRELATIONS_COMMAND: the per-file clusters of CorrelationTask go
	 * through the post-processing merge the panel starts before interpretation: clusters within
	 * the apex RT window that share an identity become one cluster, the others stay apart.
	 */
	@Test
	void perFileClustersSharingAnIdentityAreMerged() {
		CompoundIdentity x = new CompoundIdentity("X", "C6H12O6");
		CompoundIdentity y = new CompoundIdentity("Y", "C5H9NO4");
		MsFeatureCluster fileA = MsFeatureCluster.create();
		fileA.addFeature(feature(x, 2.0));
		fileA.addFeature(feature(y, 2.0));
		MsFeatureCluster fileB = MsFeatureCluster.create();
		fileB.addFeature(feature(x, 2.05));
		MsFeatureCluster late = MsFeatureCluster.create();
		late.addFeature(feature(x, 8.0));
		CorrelationAnalysisParameterSet parameters = new CorrelationAnalysisParameterSet(new Range(0.0, 10.0), 0.2,
				0.8, 5.0, 2.0, 100.0, 1, 50);

		// Inputs come in mixed order. fileA (X and Y at 2.0) and fileB (X at 2.05) share identity
		// X at close RTs and merge into a cluster of 3, while late (X at 8.0) stays alone as 1.
		ClusterMergeTask task = new ClusterMergeTask(List.of(fileB, late, fileA), parameters);
		task.run();

		assertEquals(TaskState.FINISHED, task.getState());
		List<Integer> sizes = task.getMergedClusters().stream().map(c -> c.getFeatures().size())
				.collect(Collectors.toList());
		// The expected list also fixes the order: the merged cluster of three comes first from
		// getMergedClusters.
		assertEquals(List.of(3, 1), sizes);
		assertEquals(Set.of("X", "Y"), task.getMergedClusters().iterator().next().getIdentities().stream()
				.map(i -> i.getCompoundIdentity().getName()).collect(Collectors.toSet()));
	}

	/**
	 * ANNOTATE_MASS_DIFFERENCES_COMMAND: the task the panel starts on the clusters of the
	 * search type (range 0..MAX, bin width = mass accuracy in ppm-style units / 1000, min count 1,
	 * no size limit) bins the pairwise m/z differences within every cluster.
	 */
	@Test
	void massDifferencesOfAllClustersAreBinned() {
		// Worked numbers: the first cluster gives differences 1.00335, 2.0067 and 1.00335, the
		// second gives 1.0034, and the one-feature cluster gives none. So one bin holds three
		// values near 1.0034 and another holds 2.0067 alone.
		Set<MsFeatureCluster> clusters = Set.of(cluster(100.0, 101.00335, 102.0067), cluster(200.0, 201.0034),
				cluster(300.0));
		// Following the test comment, a mass accuracy of 20.0 gives a 0.02 bin width, wide enough
		// to join 1.00335 and 1.0034 in one bin.
		MassDifferenceTask task = new MassDifferenceTask(clusters, new Range(0.0d, Double.MAX_VALUE), 20.0, 1,
				Integer.MAX_VALUE);
		task.run();

		assertEquals(TaskState.FINISHED, task.getState());
		// The index checks below expect the bin near 1.003 at position 0 after sorting by the
		// bins' natural order.
		List<DoubleValueBin> bins = task.getBins().stream().sorted(Comparator.naturalOrder())
				.collect(Collectors.toList());
		assertEquals(2, bins.size());
		assertEquals(3, bins.get(0).getStatistics().getN());
		assertEquals(1.00335, bins.get(0).getStatistics().getPercentile(50), 1e-3);
		assertArrayEquals(new double[] { 2.0067 }, bins.get(1).getValues(), 1e-6);
	}

	/** A correlation run on a search type without IROA features: no clustering child starts, the task still finishes. */
	@Test
	void correlationWithoutFeaturesFinishes() {
		AssayMethod assay = new AssayMethod("HILIC pos", "test assay", Polarity.Positive, 1);
		// A fresh project with no features, run on IS_ONLY_IROA.
		CorrelationTask task = new CorrelationTask(new ClusterFinderProject("corr", "", ProjectType.BASIC_IROA), assay,
				SearchType.IS_ONLY_IROA, new CorrelationAnalysisParameterSet(new Range(0.0, 10.0), 0.2, 0.8, 5.0, 2.0, 100.0, 1, 50));
		task.run();

		assertEquals(TaskState.FINISHED, task.getState());
	}

	/** The user drags a column before the feature columns, then a cluster is shown: the pairs are sorted by Feature #1. */
	@Test
	void featurePairsSortByFirstFeatureAfterAColumnIsMovedBeforeIt() {
		DataFile file = new DataFile("f1.mzML", new AssayMethod("M1", "Method"));
		MsFeatureCluster cluster = MsFeatureCluster.create();
		List<MsFeatureIdentity> ids = new ArrayList<>();
		for (String name : new String[] { "C", "A", "B" }) {
			// Names go in as C, A, B at m/z 100, 200 and 300, so neither insertion order nor m/z
			// puts A first.
			LCMSFeature feature = new LCMSFeature(name, 100.0 * (ids.size() + 1), 1.0);
			feature.setPrimaryIdentity(new MsFeatureIdentity(new CompoundIdentity(name, "C6H12O6"), CompoundIdentificationConfidence.ACCURATE_MASS_RT));
			feature.setDataFile(file);
			ids.add(feature.getPrimaryIdentity());
			cluster.addFeature(feature);
		}
		cluster.setClusterCorrelationMatrix(new CorrelationMatrix(new DataFile[] { file }, ids.toArray(new MsFeatureIdentity[0])));
		FeaturePairTable table = new FeaturePairTable();
		// The Correlation column is moved to view position 0, ahead of the feature columns, before
		// any cluster is set.
		table.getColumnModel().moveColumn(table.getColumnIndex("Correlation"), 0);

		table.setCluster(cluster);

		// Row 0's Feature #1 must be A, the first name in sort order, even with the moved column.
		assertEquals("A", ((LCMSFeature) table.getValueAt(0, table.getColumnIndex("Feature #1"))).getPrimaryIdentity()
				.getCompoundIdentity().getName());
	}
}
