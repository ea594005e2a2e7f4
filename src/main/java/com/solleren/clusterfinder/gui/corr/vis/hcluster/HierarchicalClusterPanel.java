/*
 * Draws a dendrogram in a dockable chart. showCluster turns the pairwise correlations of one data
 * file's features into a distance matrix, averageLinkage joins the nodes into n - 1 merges, and
 * leafOrder flattens the tree into left-to-right leaf positions. Leaves sit at x 0 to n - 1 on
 * height 0 as blue markers, and each join sits halfway between its two parts at its merge height,
 * drawn as three line annotations. Each showCluster call empties the plot first, so only one
 * cluster is shown.
 */
package com.solleren.clusterfinder.gui.corr.vis.hcluster;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.LCMSFeature;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.gui.chartdata.ClusterDataset;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.SymbolAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Dendrogram of the features of a cluster in one data file: average-linkage clustering with the
 * distance 1 - chromatogram correlation, so features whose chromatograms move together join low.
 * The leaves are the features, named along the x axis; clicks go to the listener given at
 * construction.
 */
public class HierarchicalClusterPanel extends DefaultSingleCDockable {

	private static final Icon DENDROGRAM_ICON = SwingComponents.loadSizedIcon("dendrogram", 16);
	private static final Font LABEL_FONT = new Font("SansSerif", Font.PLAIN, 9);

	/** One join: nodes left and right (leaves are 0..n-1, join k makes node n+k) at a distance. */
	record Merge(int left, int right, double height) {
	}

	private final ChartPanel chartPanel;
	private final XYPlot plot;

	public HierarchicalClusterPanel(ChartMouseListener listener) {
		super("Feature cluster dendrogram", DENDROGRAM_ICON, "Feature cluster dendrogram", null,
				DefaultCDockable.Permissions.MIN_MAX_STACK);
		setCloseable(false);
		setLayout(new BorderLayout(0, 0));

		// Shapes only, no lines: the series just marks the leaves, and the branches come from
		// annotations.
		XYLineAndShapeRenderer leafRenderer = new XYLineAndShapeRenderer(false, true);
		leafRenderer.setSeriesPaint(0, Color.BLUE);
		NumberAxis distanceAxis = new NumberAxis("1 - correlation");
		plot = new XYPlot(null, new SymbolAxis(null, new String[0]), distanceAxis, leafRenderer);
		plot.setBackgroundPaint(Color.WHITE);
		plot.setDomainGridlinesVisible(false);
		plot.setRangeGridlinePaint(Color.LIGHT_GRAY);
		JFreeChart chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, false);
		chart.setBackgroundPaint(Color.WHITE);
		chartPanel = new ChartPanel(chart);
		chartPanel.addChartMouseListener(listener);
		add(chartPanel, BorderLayout.CENTER);
	}

	public void clearAll() {
		plot.setDataset(null);
		plot.clearAnnotations();
		plot.setDomainAxis(new SymbolAxis(null, new String[0]));
	}

	public void showCluster(MsFeatureCluster cluster, DataFile dataFile) {
		clearAll();
		// A null cluster or file, or a file with no features, leaves the plot empty.
		if (cluster == null || dataFile == null) {
			return;
		}
		ClusterDataset correlations = new ClusterDataset(cluster, dataFile);
		List<LCMSFeature> features = correlations.getRowFeatures();
		if (features.isEmpty()) {
			return;
		}
		int n = features.size();
		double[][] distance = new double[n][n];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				double r = correlations.getCorrelation(features.get(i), features.get(j));
				// A NaN correlation counts as 0, giving distance 1, and the diagonal is 0. For
				// example, r = 0.9 gives 0.1 and r = -0.5 gives 1.5, so distances run from 0 to 2.
				distance[i][j] = i == j ? 0.0 : 1.0 - (Double.isNaN(r) ? 0.0 : r);
			}
		}
		List<Merge> merges = averageLinkage(distance);
		List<Integer> order = leafOrder(merges, n);

		// Indexed by node id: leaves are 0 to n - 1 and joins are n to 2n - 2. Leaf heights stay
		// at the array default of 0.
		double[] x = new double[2 * n - 1];
		double[] height = new double[2 * n - 1];
		String[] labels = new String[n];
		XYSeries leaves = new XYSeries("Features");
		for (int position = 0; position < n; position++) {
			int leaf = order.get(position);
			x[leaf] = position;
			labels[position] = features.get(leaf).getName();
			leaves.add(position, 0.0);
		}
		BasicStroke stroke = new BasicStroke(1.5f);
		double top = 0.0;
		for (int k = 0; k < merges.size(); k++) {
			Merge merge = merges.get(k);
			int node = n + k;
			// Join k is node n + k. Its parts are earlier nodes, so their x and height are already
			// set. For leaves at x 0 and 1 joining at 0.2, the node gets x 0.5 and the lines run
			// (0,0)-(0,0.2), (1,0)-(1,0.2) and (0,0.2)-(1,0.2).
			x[node] = (x[merge.left()] + x[merge.right()]) / 2.0;
			height[node] = merge.height();
			top = Math.max(top, merge.height());
			plot.addAnnotation(new XYLineAnnotation(x[merge.left()], height[merge.left()], x[merge.left()], merge.height(), stroke, Color.BLACK));
			plot.addAnnotation(new XYLineAnnotation(x[merge.right()], height[merge.right()], x[merge.right()], merge.height(), stroke, Color.BLACK));
			plot.addAnnotation(new XYLineAnnotation(x[merge.left()], merge.height(), x[merge.right()], merge.height(), stroke, Color.BLACK));
		}

		SymbolAxis featureAxis = new SymbolAxis(null, labels);
		featureAxis.setVerticalTickLabels(true);
		featureAxis.setTickLabelFont(LABEL_FONT);
		featureAxis.setGridBandsVisible(false);
		plot.setDomainAxis(featureAxis);
		// Leaves 5% headroom above the highest join. top stays 0 for a single feature or when
		// every join is at 0, and the range then falls back to 0 to 1 so it is never empty.
		plot.getRangeAxis().setRange(0.0, top > 0 ? top * 1.05 : 1.0);
		plot.setDataset(new XYSeriesCollection(leaves));
	}

	/**
	 * Average-linkage (UPGMA) clustering of a symmetric distance matrix: repeatedly joins the two
	 * closest nodes; the distance of the joined node to another is the size-weighted mean of its
	 * parts' distances. Ties go to the pair found first.
	 */
	static List<Merge> averageLinkage(double[][] distance) {
		int n = distance.length;
		// Room for n leaves and n - 1 joins; the floor of 1 keeps the size from becoming -1 for an
		// empty matrix.
		double[][] d = new double[Math.max(2 * n - 1, 1)][Math.max(2 * n - 1, 1)];
		int[] size = new int[Math.max(2 * n - 1, 1)];
		List<Integer> active = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			System.arraycopy(distance[i], 0, d[i], 0, n);
			size[i] = 1;
			active.add(i);
		}
		List<Merge> merges = new ArrayList<>();
		for (int node = n; active.size() > 1; node++) {
			int a = -1;
			int b = -1;
			for (int i = 0; i < active.size(); i++) {
				for (int j = i + 1; j < active.size(); j++) {
					// The strict < keeps the first pair on ties, and a < 0 takes the first pair
					// seen. Pairs are scanned in active-list order, where joined nodes come last.
					if (a < 0 || d[active.get(i)][active.get(j)] < d[a][b]) {
						a = active.get(i);
						b = active.get(j);
					}
				}
			}
			merges.add(new Merge(a, b, d[a][b]));
			size[node] = size[a] + size[b];
			for (int other : active) {
				if (other != a && other != b) {
					// Example: a of size 2 at distance 0.4 and b of size 1 at 0.1 give (0.8 + 0.1)
					// / 3 = 0.3.
					d[node][other] = (d[a][other] * size[a] + d[b][other] * size[b]) / size[node];
					d[other][node] = d[node][other];
				}
			}
			// Integer.valueOf makes remove drop the node id as a value; remove(int) would drop by
			// list position instead.
			active.remove(Integer.valueOf(a));
			active.remove(Integer.valueOf(b));
			active.add(node);
		}
		return merges;
	}

	/** The leaves in drawing order: each join lists its left part, then its right part. */
	static List<Integer> leafOrder(List<Merge> merges, int leafCount) {
		List<Integer> order = new ArrayList<>();
		if (leafCount > 0) {
			// The root is the last join, leafCount + merges.size() - 1. With no merges, the single
			// leaf 0 is the whole tree.
			addLeaves(merges, leafCount, merges.isEmpty() ? 0 : leafCount + merges.size() - 1, order);
		}
		return order;
	}

	private static void addLeaves(List<Merge> merges, int leafCount, int node, List<Integer> order) {
		if (node < leafCount) {
			order.add(node);
			return;
		}
		Merge merge = merges.get(node - leafCount);
		addLeaves(merges, leafCount, merge.left(), order);
		addLeaves(merges, leafCount, merge.right(), order);
	}
}
