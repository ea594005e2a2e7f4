package com.solleren.clusterfinder.gui.plot;

import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.gui.chartdata.MsSpectrumDataset;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.plot.renderer.SeriesRenderer;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.utils.RawDataReader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.freehep.graphicsio.pdf.PDFGraphics2D;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.util.ExportUtils;
import org.jfree.data.Range;

import umich.ms.datatypes.scan.IScan;

/**
 * Chart panel of one spectrum or chromatogram plot. It owns the chart and its XYPlot, hands out
 * renderers in the plot style (sticks for spectra, traces for chromatograms), and carries out the
 * commands of its toolbar and dockable: zoom, fit, legend, labels and data point toggles, copy,
 * print and save as PNG, PDF or SVG. The intensity axis never shows negative values, and fitting
 * it leaves headroom above the highest peak for the item labels.
 */
public class PlotModel extends ChartPanel {

	private static final long serialVersionUID = -2981367214592466129L;

	/** Series colours, used in turn: series i gets colors[i % colors.length]. */
	public static final Color[] colors = {
			new Color(0, 0, 200),
			new Color(200, 0, 0),
			new Color(0, 140, 0),
			new Color(170, 0, 170),
			new Color(230, 120, 0),
			new Color(0, 150, 160),
			new Color(110, 70, 20),
			new Color(90, 90, 90),
			new Color(130, 130, 0),
			new Color(240, 0, 120),
			new Color(0, 100, 255),
			new Color(110, 0, 220)
	};

	/** Share of the intensity range added above the highest value when the axis is fitted. */
	public static final double INTENSITY_HEADROOM = 0.1;

	private final PlotType plotType;
	private final XYPlot plot;
	private BaseToolBar toolBar;
	private boolean legendVisible = true;
	private boolean labelsVisible = true;
	private boolean dataPointsVisible = false;
	private boolean domainSelectionEnabled = false;
	private Double selectionStart;
	private IntervalMarker selectionMarker;

	public PlotModel(PlotType plotType) {
		// No chart yet; it is built below and set with setChart.
		super(null, true);
		// no JFreeChart popup: the toolbar carries its commands, and a right click goes to the chart mouse listeners
		setPopupMenu(null);
		this.plotType = plotType;

		boolean spectrum = plotType == PlotType.SPECTRUM;
		NumberAxis xAxis = new NumberAxis(spectrum ? "m/z" : "Retention time, min");
		xAxis.setNumberFormatOverride(spectrum ? ClusterFinderConfiguration.getMzFormat() : ClusterFinderConfiguration.getRtFormat());
		xAxis.setAutoRangeIncludesZero(false);
		NumberAxis yAxis = new NumberAxis("Intensity");
		yAxis.setNumberFormatOverride(ClusterFinderConfiguration.getIntensityFormat());
		// A fitted intensity axis always starts at zero rather than at the lowest peak.
		yAxis.setAutoRangeIncludesZero(true);
		// Headroom example: data from 0 to 1000 fits to 0 to 1100, leaving room for the item
		// labels.
		yAxis.setUpperMargin(INTENSITY_HEADROOM);

		// No renderer or dataset; callers put both into numbered slots.
		plot = new XYPlot(null, xAxis, yAxis, null);
		plot.setBackgroundPaint(Color.WHITE);
		plot.setDomainGridlinePaint(Color.LIGHT_GRAY);
		plot.setRangeGridlinePaint(Color.LIGHT_GRAY);
		plot.setDomainPannable(true);
		plot.setRangePannable(true);

		JFreeChart chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
		chart.setBackgroundPaint(Color.WHITE);
		// The chart was created with a legend, so getLegend is not null here.
		chart.getLegend().setPosition(RectangleEdge.BOTTOM);
		setChart(chart);
		setMouseWheelEnabled(true);
	}

	public PlotType getPlotType() {
		return plotType;
	}

	public XYPlot getPlot() {
		return plot;
	}

	public static Color seriesColor(int series) {
		// floorMod keeps negative indexes in the array: series 13 gets colour 1, series -1 gets
		// colour 11.
		return colors[Math.floorMod(series, colors.length)];
	}

	public void setToolBar(BaseToolBar toolBar) {
		this.toolBar = toolBar;
	}

	public boolean isLegendVisible() {
		return legendVisible;
	}

	public boolean isLabelsVisible() {
		return labelsVisible;
	}

	public boolean isDataPointsVisible() {
		return dataPointsVisible;
	}

	/**
	 * Renderer drawing each series as a line: sticks from zero for spectra, a joined trace for
	 * chromatograms (with markers while data points are shown).
	 */
	public SeriesRenderer createLineRenderer() {
		SeriesRenderer renderer = new SeriesRenderer(seriesColor(0), 1.0f, plotType == PlotType.SPECTRUM);
		// Markers only on chromatogram traces and only while the data points toggle is on; later
		// toggles reach this renderer through setDataPointsVisible.
		renderer.setDefaultShapesVisible(plotType == PlotType.CHROMATOGRAM && dataPointsVisible);
		renderer.setDefaultItemLabelsVisible(labelsVisible);
		return renderer;
	}

	/**
	 * Renderer that marks every data point: sticks with a marker on top for spectra, markers only
	 * for chromatograms.
	 */
	public SeriesRenderer createPointRenderer() {
		SeriesRenderer renderer = new SeriesRenderer(seriesColor(0), 1.0f, plotType == PlotType.SPECTRUM);
		renderer.setDefaultLinesVisible(plotType == PlotType.SPECTRUM);
		renderer.setDefaultShapesVisible(true);
		renderer.setDefaultItemLabelsVisible(labelsVisible);
		return renderer;
	}

	/** Removes every dataset, renderer, marker, annotation and the title. */
	public void clearPlot() {
		// Slots are emptied one by one; the count of slots stays the same.
		for (int i = 0; i < plot.getDatasetCount(); i++) {
			plot.setDataset(i, null);
		}
		for (int i = 0; i < plot.getRendererCount(); i++) {
			plot.setRenderer(i, null);
		}
		plot.clearDomainMarkers();
		plot.clearRangeMarkers();
		plot.clearAnnotations();
		// The cast picks the TextTitle overload; null removes the title.
		getChart().setTitle((TextTitle) null);
		// The marker was already removed with the domain markers, so the reference is dropped; a
		// drag in progress also ends.
		selectionMarker = null;
		selectionStart = null;
	}

	/**
	 * With selection on, a drag with Shift held marks an x range (shown shaded) instead of
	 * zooming.
	 */
	public void setDomainSelectionEnabled(boolean enabled) {
		domainSelectionEnabled = enabled;
	}

	/** The x range last marked with Shift and drag, or null when none is marked. */
	public Range getSelectedDomainRange() {
		return selectionMarker == null ? null : new Range(selectionMarker.getStartValue(), selectionMarker.getEndValue());
	}

	private double domainValueAt(MouseEvent e) {
		Rectangle2D dataArea = getScreenDataArea();
		// Converts the mouse x to a data value within the area the plot is drawn in on screen.
		return plot.getDomainAxis().java2DToValue(e.getX(), dataArea, plot.getDomainAxisEdge());
	}

	private void markSelection(double from, double to) {
		// Only one selection is shown at a time; the previous marker goes first.
		if (selectionMarker != null) {
			plot.removeDomainMarker(selectionMarker, Layer.BACKGROUND);
		}
		// min and max give a valid interval when the drag runs leftward.
		selectionMarker = new IntervalMarker(Math.min(from, to), Math.max(from, to));
		// Translucent yellow on the background layer, so the data stays visible over it.
		selectionMarker.setPaint(new Color(255, 220, 0, 90));
		selectionMarker.setOutlinePaint(null);
		plot.addDomainMarker(selectionMarker, Layer.BACKGROUND);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Only Shift with the left button, and only with selection enabled; anything else zooms
		// and pans as usual.
		if (domainSelectionEnabled && e.isShiftDown() && SwingUtilities.isLeftMouseButton(e)) {
			selectionStart = domainValueAt(e);
			markSelection(selectionStart, selectionStart);
			return;
		}
		super.mousePressed(e);
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		// selectionStart is set only between a Shift press and its release; the drag is not passed
		// on, so no zoom rectangle appears.
		if (selectionStart != null) {
			markSelection(selectionStart, domainValueAt(e));
			return;
		}
		super.mouseDragged(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (selectionStart != null) {
			markSelection(selectionStart, domainValueAt(e));
			// The marker stays after the release until the next selection or clearPlot.
			selectionStart = null;
			return;
		}
		super.mouseReleased(e);
	}

	public void plotScanPoints(Collection<MsPoint> points, boolean normalize, String seriesName) {
		// Null or empty input leaves the plot as it is.
		if (points == null || points.isEmpty()) {
			return;
		}
		showDataset(new MsSpectrumDataset(points, normalize, seriesName));
	}

	public void plotIroaFeatures(List<IROAFeature> features) {
		if (features == null || features.isEmpty()) {
			return;
		}
		showDataset(new MsSpectrumDataset(features, false));
	}

	public void plotIroaBins(Collection<IROAFeatureBin> bins) {
		if (bins == null || bins.isEmpty()) {
			return;
		}
		showDataset(new MsSpectrumDataset(bins));
	}

	public void plotScan(IScan scan) {
		if (scan == null) {
			return;
		}
		plotScanPoints(RawDataReader.getPeaks(scan, 0.0), false, "Scan " + scan.getNum());
	}

	/** Shows the dataset first in the plot, one series colour each, and fits both axes. */
	private void showDataset(MsSpectrumDataset dataset) {
		// Replaces only slot 0; datasets in other slots stay.
		SeriesRenderer renderer = createLineRenderer();
		for (int i = 0; i < dataset.getSeriesCount(); i++) {
			renderer.setSeriesPaint(i, seriesColor(i));
		}
		plot.setRenderer(0, renderer);
		plot.setDataset(0, dataset);
		restoreAutoBounds();
	}

	@Override
	public void restoreAutoRangeBounds() {
		// Every refit and zoom out is clamped, so no path leaves negative intensities on screen.
		super.restoreAutoRangeBounds();
		clampIntensityAxis();
	}

	@Override
	public void restoreAutoBounds() {
		super.restoreAutoBounds();
		clampIntensityAxis();
	}

	@Override
	public void zoomOutRange(double x, double y) {
		super.zoomOutRange(x, y);
		clampIntensityAxis();
	}

	@Override
	public void zoomOutBoth(double x, double y) {
		super.zoomOutBoth(x, y);
		clampIntensityAxis();
	}

	/** Moves the intensity axis up so that it starts at zero when it would show negative values. */
	private void clampIntensityAxis() {
		ValueAxis axis = plot.getRangeAxis();
		if (axis != null && axis.getLowerBound() < 0) {
			Range range = axis.getRange();
			// Example: -50 to 200 becomes 0 to 200; an axis wholly below zero becomes 0 to
			// Double.MIN_VALUE, so the range never has zero length.
			axis.setRange(0, Math.max(range.getUpperBound(), Double.MIN_VALUE));
		}
	}

	public void setLegendVisible(boolean visible) {
		legendVisible = visible;
		if (getChart().getLegend() != null) {
			getChart().getLegend().setVisible(visible);
		}
		if (toolBar != null) {
			// Keeps the toolbar toggle in step when the state is changed from code.
			toolBar.updateLegendToggle(visible);
		}
	}

	public void setLabelsVisible(boolean visible) {
		labelsVisible = visible;
		for (int i = 0; i < plot.getRendererCount(); i++) {
			if (plot.getRenderer(i) != null) {
				plot.getRenderer(i).setDefaultItemLabelsVisible(visible);
			}
		}
		if (toolBar != null) {
			toolBar.updateLabelsToggle(visible);
		}
	}

	/** Shows or hides the markers on the line renderers (the chromatogram traces). */
	public void setDataPointsVisible(boolean visible) {
		dataPointsVisible = visible;
		for (int i = 0; i < plot.getRendererCount(); i++) {
			XYItemRenderer renderer = plot.getRenderer(i);
			// Only trace renderers: point renderers (no lines) keep their markers, and sticks get
			// none.
			if (renderer instanceof SeriesRenderer && ((SeriesRenderer) renderer).getDefaultLinesVisible()
					&& !((SeriesRenderer) renderer).isSticks()) {
				((SeriesRenderer) renderer).setDefaultShapesVisible(visible);
			}
		}
		if (toolBar != null) {
			toolBar.updateDataPointsToggle(visible);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		String command = event.getActionCommand();
		// The toolbar's own commands are handled here; zoom, copy and print go to ChartPanel.
		if (BaseToolBar.TOGGLE_LEGEND.equals(command)) {
			setLegendVisible(!legendVisible);
		} else if (BaseToolBar.TOGGLE_ANNOTATIONS.equals(command)) {
			setLabelsVisible(!labelsVisible);
		} else if (BaseToolBar.TOGGLE_DATA_POINTS.equals(command)) {
			setDataPointsVisible(!dataPointsVisible);
		} else if (isSaveCommand(command)) {
			saveChart(this, getChart(), command);
		} else {
			super.actionPerformed(event);
		}
	}

	public static boolean isSaveCommand(String command) {
		return ClusterFinderCommand.SAVE_AS_PNG.getName().equals(command)
				|| ClusterFinderCommand.SAVE_AS_PDF.getName().equals(command)
				|| ClusterFinderCommand.SAVE_AS_SVG.getName().equals(command);
	}

	/**
	 * Asks for a file and writes the chart in the format of the save command, at the size of the
	 * component it is shown in. The extension is added when missing.
	 */
	public static void saveChart(Component parent, JFreeChart chart, String command) {
		String extension = fileExtension(command);
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(command);
		chooser.setFileFilter(new FileNameExtensionFilter(extension.toUpperCase(Locale.ROOT) + " files", extension));
		if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = chooser.getSelectedFile();
		// The check ignores case: "plot.PNG" is kept as it is, while "plot" becomes "plot.png".
		if (!file.getName().toLowerCase(Locale.ROOT).endsWith("." + extension)) {
			file = new File(file.getParentFile(), file.getName() + "." + extension);
		}
		// A component not yet laid out has zero size; the ChartPanel default size is used then.
		int width = parent.getWidth() > 0 ? parent.getWidth() : DEFAULT_WIDTH;
		int height = parent.getHeight() > 0 ? parent.getHeight() : DEFAULT_HEIGHT;
		try {
			writeChart(chart, command, file, width, height);
		} catch (IOException | RuntimeException e) {
			MessageDialogs.showError("Could not save the plot to " + file.getAbsolutePath() + ":\n" + e.getMessage(), parent);
		}
	}

	static String fileExtension(String command) {
		if (ClusterFinderCommand.SAVE_AS_PDF.getName().equals(command)) {
			return "pdf";
		}
		if (ClusterFinderCommand.SAVE_AS_SVG.getName().equals(command)) {
			return "svg";
		}
		// Any other command, null included, gives PNG.
		return "png";
	}

	/**
	 * Writes the chart as PNG, as PDF (FreeHEP) or as SVG (JFreeSVG, which has to be on the class
	 * path) according to the save command.
	 */
	public static void writeChart(JFreeChart chart, String command, File file, int width, int height) throws IOException {
		switch (fileExtension(command)) {
			case "pdf":
				PDFGraphics2D pdf = new PDFGraphics2D(file, new Dimension(width, height));
				// Drawing has to happen between startExport and endExport; endExport finishes the
				// file.
				pdf.startExport();
				chart.draw(pdf, new Rectangle2D.Double(0, 0, width, height));
				pdf.endExport();
				break;
			case "svg":
				// Checked first, so a missing library gives an error message instead of a failed
				// write.
				if (!ExportUtils.isJFreeSVGAvailable()) {
					throw new IOException("SVG export needs the JFreeSVG library, which is not installed");
				}
				ExportUtils.writeAsSVG(chart, width, height, file);
				break;
			default:
				ExportUtils.writeAsPNG(chart, width, height, file);
				break;
		}
	}
}
