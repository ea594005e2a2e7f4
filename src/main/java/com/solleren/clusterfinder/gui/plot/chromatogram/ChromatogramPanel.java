package com.solleren.clusterfinder.gui.plot.chromatogram;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExtractedChromatogram;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.LCMSFeature;
import com.solleren.clusterfinder.data.raw.ExtractedIonData;
import com.solleren.clusterfinder.gui.plot.PlotDockable;
import com.solleren.clusterfinder.gui.plot.PlotModel;
import com.solleren.clusterfinder.gui.plot.PlotToolBar;
import com.solleren.clusterfinder.gui.plot.PlotType;
import com.solleren.clusterfinder.gui.plot.renderer.SeriesRenderer;
import com.solleren.clusterfinder.gui.plot.renderer.SimpleLabelGenerator;
import com.solleren.clusterfinder.utils.Range;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jfree.chart.ChartMouseListener;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Dockable plot of chromatograms (intensity against retention time). Features are drawn as one
 * trace each in their data file's colour; IROA features of a bin can be added on top as a C12
 * trace (solid) and a C13 trace (dashed); extracted ion chromatograms of raw data files show one
 * trace per extracted m/z. Shift and drag marks a retention time range, read with
 * getSelectedRange.
 */
public class ChromatogramPanel extends PlotDockable {

	/**
	 * Separate slots let showFeatures add IROA traces without replacing the feature traces;
	 * extracted ion traces also use slot 0.
	 */
	static final int FEATURE_DATASET = 0;
	static final int IROA_DATASET = 1;
	/**
	 * Dash pattern: 6 units drawn, then 4 left blank.
	 */
	private static final float[] DASH = { 6.0f, 4.0f };

	public ChromatogramPanel(String title) {
		super(title);
		plotModel = new PlotModel(PlotType.CHROMATOGRAM);
		plotModel.setDomainSelectionEnabled(true);
		add(plotModel, BorderLayout.CENTER);

		toolBar = new PlotToolBar(plotModel);
		add(toolBar, BorderLayout.NORTH);

		createActions();
	}

	/** Clicks on the plot (and the chart entity under the mouse) go to the listener. */
	public void addChromatogramListener(ChartMouseListener listener) {
		plotModel.addChartMouseListener(listener);
	}

	/** Starts from an empty plot with both axes fitted. */
	public void initChart() {
		clearAll();
	}

	public void clearAll() {
		plotModel.clearPlot();
		plotModel.restoreAutoBounds();
	}

	public void clearChromatograms() {
		clearAll();
	}

	/** The retention time range marked with Shift and drag, or null when none is marked. */
	public Range getSelectedRange() {
		org.jfree.data.Range range = plotModel.getSelectedDomainRange();
		return range == null ? null : new Range(range.getLowerBound(), range.getUpperBound());
	}

	/** Replaces the plot with one trace per feature. */
	public void showChromatograms(Collection<? extends LCMSFeature> features) {
		// Cleared before the empty check, so empty or null input leaves an empty plot, unlike
		// showFeatures.
		plotModel.clearPlot();
		if (features == null || features.isEmpty()) {
			return;
		}
		// Copied to a list so that index i is both the series and the colour index.
		List<LCMSFeature> plotted = new ArrayList<>(features);
		XYSeriesCollection dataset = createFeatureDataset(plotted);
		SeriesRenderer renderer = plotModel.createLineRenderer();
		for (int i = 0; i < plotted.size(); i++) {
			renderer.setSeriesPaint(i, colorFor(plotted.get(i).getDataFile(), i));
		}
		plotModel.getPlot().setRenderer(FEATURE_DATASET, renderer);
		plotModel.getPlot().setDataset(FEATURE_DATASET, dataset);
		plotModel.restoreAutoBounds();
	}

	/** Replaces the plot with the chromatograms of every feature of the bins. */
	public void showBins(Collection<IROAFeatureBin> bins) {
		List<LCMSFeature> features = new ArrayList<>();
		if (bins != null) {
			// Null bins give an empty plot.
			bins.forEach(bin -> features.addAll(bin.getFeatures()));
		}
		showChromatograms(features);
	}

	/**
	 * Adds the C12 and C13 traces of the given IROA features on top of what is shown, drawn
	 * thicker, C12 solid and C13 dashed, in the feature's file colour.
	 */
	public void showFeatures(Collection<IROAFeature> features) {
		if (features == null || features.isEmpty()) {
			return;
		}
		List<IROAFeature> plotted = new ArrayList<>(features);
		XYSeriesCollection dataset = createIroaDataset(plotted);
		SeriesRenderer renderer = plotModel.createLineRenderer();
		for (int i = 0; i < plotted.size(); i++) {
			Color color = colorFor(plotted.get(i).getDataFile(), i);
			// Feature i owns series 2i (C12) and 2i+1 (C13), the order of createIroaDataset:
			// feature 1 gets series 2 and 3.
			renderer.setSeriesPaint(2 * i, color);
			renderer.setSeriesStroke(2 * i, new BasicStroke(2.0f));
			renderer.setSeriesPaint(2 * i + 1, color);
			renderer.setSeriesStroke(2 * i + 1, new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, DASH, 0.0f));
		}
		plotModel.getPlot().setRenderer(IROA_DATASET, renderer);
		plotModel.getPlot().setDataset(IROA_DATASET, dataset);
		plotModel.restoreAutoBounds();
	}

	/** Replaces the plot with the extracted ion traces of the chromatograms, in file colours. */
	public void showExtractedChromatograms(Collection<ExtractedChromatogram> chromatograms) {
		plotModel.clearPlot();
		if (chromatograms == null || chromatograms.isEmpty()) {
			return;
		}
		XYSeriesCollection dataset = new XYSeriesCollection();
		SeriesRenderer renderer = plotModel.createLineRenderer();
		int chromatogramIndex = 0;
		for (ExtractedChromatogram chromatogram : chromatograms) {
			// All ion traces of one chromatogram share that file's colour.
			Color color = colorFor(chromatogram.getDataFile(), chromatogramIndex++);
			for (XYSeries series : createTraceSeries(chromatogram)) {
				// XYSeriesCollection rejects a repeated key, so names are made unique. The paint
				// goes to getSeriesCount(), the index the series is about to get.
				series.setKey(uniqueKey(dataset, (String) series.getKey()));
				renderer.setSeriesPaint(dataset.getSeriesCount(), color);
				dataset.addSeries(series);
			}
		}
		plotModel.getPlot().setRenderer(FEATURE_DATASET, renderer);
		plotModel.getPlot().setDataset(FEATURE_DATASET, dataset);
		plotModel.restoreAutoBounds();
	}

	/** One series per extracted ion: intensity against retention time, named file and m/z. */
	static List<XYSeries> createTraceSeries(ExtractedChromatogram chromatogram) {
		List<XYSeries> traces = new ArrayList<>();
		for (ExtractedIonData ion : chromatogram.getTraces()) {
			// Sorted by time, with repeated times allowed.
			XYSeries series = new XYSeries(chromatogram.getDataFile().getFileName() + " m/z "
					+ SimpleLabelGenerator.mzFormat().format(ion.getMz()), true, true);
			double[] times = ion.getTimeValues();
			double[] intensities = ion.getIntensityValues();
			// Arrays of unequal length are cut to the shorter one.
			for (int i = 0; i < Math.min(times.length, intensities.length); i++) {
				series.add(times[i], intensities[i]);
			}
			traces.add(series);
		}
		return traces;
	}

	private static Color colorFor(DataFile dataFile, int index) {
		if (dataFile != null && dataFile.getColor() != null) {
			// The file colour when one is set, otherwise the palette colour for the index.
			return new Color(dataFile.getColor());
		}
		return PlotModel.seriesColor(index);
	}

	/**
	 * One series per feature, in the given order, of its area at each retention time. Series are
	 * named after the feature and its data file; a repeated name gets a number appended.
	 */
	static XYSeriesCollection createFeatureDataset(List<? extends LCMSFeature> features) {
		XYSeriesCollection dataset = new XYSeriesCollection();
		for (LCMSFeature feature : features) {
			dataset.addSeries(toSeries(uniqueKey(dataset, feature.getName() + " [" + feature.getFileName() + "]"),
					feature.getAreaByRT()));
		}
		return dataset;
	}

	/** Two series per feature, in the given order: its C12 trace, then its C13 trace. */
	static XYSeriesCollection createIroaDataset(List<IROAFeature> features) {
		XYSeriesCollection dataset = new XYSeriesCollection();
		for (IROAFeature feature : features) {
			String name = feature.getName() + " [" + feature.getFileName() + "]";
			dataset.addSeries(toSeries(uniqueKey(dataset, name + " C12"), feature.getAreaByRT(IROAFeature.C12_SHOULDER)));
			dataset.addSeries(toSeries(uniqueKey(dataset, name + " C13"), feature.getAreaByRT(IROAFeature.C13_SHOULDER)));
		}
		return dataset;
	}

	private static XYSeries toSeries(String key, Map<Double, Double> areaByRt) {
		// Sorted by retention time; the map keys are distinct, so no x value repeats.
		XYSeries series = new XYSeries(key, true, false);
		if (areaByRt != null) {
			areaByRt.forEach(series::add);
		}
		return series;
	}

	private static String uniqueKey(XYSeriesCollection dataset, String key) {
		String unique = key;
		// Example: when "A [f]" is taken, the name becomes "A [f] (2)", then "A [f] (3)".
		for (int n = 2; dataset.getSeriesIndex(unique) >= 0; n++) {
			unique = key + " (" + n + ")";
		}
		return unique;
	}
}
