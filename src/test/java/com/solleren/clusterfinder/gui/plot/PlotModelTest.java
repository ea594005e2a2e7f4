/*
 * Checks the spectrum plot model and its tooltips. Series colours come from a palette of distinct
 * colours that wraps around after its last entry. The intensity axis is held at zero with headroom
 * above the tallest peak, while the m/z axis is fitted to the peaks alone. Tooltips follow each
 * labelled point by its index in the series.
 */
package com.solleren.clusterfinder.gui.plot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solleren.clusterfinder.gui.chartdata.LabeledXYSeries;
import com.solleren.clusterfinder.gui.plot.tooltip.ChartTooltipGenerator;

import java.awt.Color;
import java.util.Arrays;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.jupiter.api.Test;

class PlotModelTest {

	@Test
	void seriesColoursAreDistinctAndRepeatAfterThePalette() {
		// The count of distinct entries equals the array length only if no colour appears twice in
		// the palette.
		assertEquals(PlotModel.colors.length, Arrays.stream(PlotModel.colors).distinct().count());
		assertEquals(PlotModel.colors[0], PlotModel.seriesColor(0));
		// For a palette of length n, index n + 2 must wrap back to entry 2.
		assertEquals(PlotModel.colors[2], PlotModel.seriesColor(PlotModel.colors.length + 2));

		// A freshly made line renderer is expected to paint with the first series colour.
		Color lineColor = (Color) new PlotModel(PlotType.SPECTRUM).createLineRenderer().getDefaultPaint();
		assertEquals(PlotModel.seriesColor(0), lineColor);
	}

	@Test
	void intensityAxisStartsAtZeroWithHeadroomWhileMzAxisFitsThePeaks() {
		PlotModel model = new PlotModel(PlotType.SPECTRUM);
		XYSeries peaks = new XYSeries("peaks");
		peaks.add(400.0, 200.0);
		peaks.add(402.0, 1000.0);
		peaks.add(405.0, 500.0);
		model.getPlot().setRenderer(0, model.createLineRenderer());
		model.getPlot().setDataset(0, new XYSeriesCollection(peaks));

		// The peaks span m/z 400–405 with a tallest intensity of 1000, so the intensity upper
		// bound must reach at least 1000 × (1 + INTENSITY_HEADROOM).
		model.restoreAutoBounds();
		ValueAxis intensity = model.getPlot().getRangeAxis();
		ValueAxis mz = model.getPlot().getDomainAxis();
		assertEquals(0.0, intensity.getLowerBound());
		assertTrue(intensity.getUpperBound() >= 1000.0 * (1 + PlotModel.INTENSITY_HEADROOM) - 1e-6);
		// Both m/z bounds must lie within 5 of the outermost peaks, which shows the domain axis is
		// not forced to zero the way the intensity axis is.
		assertTrue(mz.getLowerBound() > 395.0 && mz.getLowerBound() <= 400.0, "m/z axis does not include zero");
		assertTrue(mz.getUpperBound() >= 405.0 && mz.getUpperBound() < 410.0);

		// zooming out never shows negative intensities
		model.zoomOutRange(0, 0);
		// After zooming out, the lower bound must stay at exactly 0 while the upper bound still
		// grows beyond 1100.
		assertEquals(0.0, intensity.getLowerBound());
		assertTrue(intensity.getUpperBound() > 1100.0);
	}

	/** Labelled points added out of m/z order, two at one m/z: each point's tooltip shows its own label. */
	@Test
	void tooltipsShowTheLabelOfEachPointAddedOutOfOrder() {
		LabeledXYSeries peaks = new LabeledXYSeries("peaks");
		peaks.addWithLabel(402.0, 1000.0, "b");
		peaks.addWithLabel(400.0, 200.0, "a");
		peaks.addWithLabel(402.0, 500.0, "c");
		XYSeriesCollection data = new XYSeriesCollection(peaks);
		ChartTooltipGenerator tips = new ChartTooltipGenerator();

		// The points were added as b, a, c but are read back by index 0, 1, 2 as a, b, c. So the
		// expected order is by m/z, with the two points at 402.0 kept in the order they were
		// added, and each label must move with its point.
		assertTrue(tips.generateToolTip(data, 0, 0).startsWith("<html><b>a</b>"));
		assertTrue(tips.generateToolTip(data, 0, 1).startsWith("<html><b>b</b>"));
		assertTrue(tips.generateToolTip(data, 0, 2).startsWith("<html><b>c</b>"));
		// Removing index 0 drops point a, so the label lookup has to shift with the series for the
		// new first point to show b.
		peaks.remove(0);
		assertTrue(tips.generateToolTip(data, 0, 0).startsWith("<html><b>b</b>"));
	}
}
