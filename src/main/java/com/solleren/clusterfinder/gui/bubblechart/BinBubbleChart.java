/*
 * Shows a collection of IROA feature bins as a bubble chart, with retention time on the x axis and
 * M/Z on the y axis, inside a ReportFonts-based chart panel. The constructor builds the chart,
 * plot, axes and renderers in a fixed order, because later steps read the chart and plot fields
 * that earlier steps fill. Each setBins call clears every dataset and annotation, then puts one
 * IroaBinBubbleDataset into slot 0 with the shared default renderer and copies each series colour
 * from that dataset. updateBins only hands a highlight set to the same dataset, and toolbar
 * commands adjust axis ranges in actionPerformed before reaching the superclass.
 */
package com.solleren.clusterfinder.gui.bubblechart;

import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.enums.IROABinSubset;
import com.solleren.clusterfinder.gui.plot.ReportFonts;
import com.solleren.clusterfinder.gui.chartdata.IroaBinBubbleDataset;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.annotations.XYAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.data.xy.XYDataset;

public class BinBubbleChart extends ReportFonts {

    private static final long serialVersionUID = -3067316873167112820L;

    /**
     * Draws slot 0 at 0.8 alpha with the bin tooltip; the same instance is reused and recoloured
     * on every setBins call.
     */
    private final TransparentBubbleRenderer defaultRenderer;
    /**
     * Styled in initRenderers with yellow fill, paint and outline, a 3-pixel outline stroke and
     * the inherited marker shape.
     */
    private final TransparentBubbleRenderer highlightRenderer;

    private final Color highlightColor = Color.yellow;
    private final Color c12OrphanColor = Color.LIGHT_GRAY;
    private final Color c13OrphanColor = Color.DARK_GRAY;

    private final BasicStroke highlightStroke = new BasicStroke(3.0f);

    private int labelsVisible;
    private boolean peakLabelsVisible;

    private double dotScalingFactor;

    private ActionListener clickListener;

    protected NumberAxis xAxis;
    protected NumberAxis yAxis;

    /**
     * Fraction of the axis length added as padding on each side of the retention-time axis; 0.001
     * on a 0–1000 range adds about 1 unit at each end, so bubbles at the extremes sit just inside
     * the edges.
     */
    protected static double axisMargin = 0.001;

    public BinBubbleChart(ActionListener clickListener) {

        this.clickListener = clickListener;

        defaultRenderer = new TransparentBubbleRenderer();
        defaultRenderer.setTransparency(.8);
        defaultRenderer.setDefaultItemLabelsVisible(false);

        highlightRenderer = new TransparentBubbleRenderer();

        // Set before setLegend so the legend starts shown at the bottom.
        legendVisible = true;

        // Order matters: createChart sets the chart field, configurePlot takes the plot from it,
        // and configureAxes then casts that plot's axes, so moving these calls would dereference a
        // null chart or plot.
        createChart();
        setupChartPanel();
        setLegend(RectangleEdge.BOTTOM, legendVisible);
        configurePlot();
        configureAxes();
        initRenderers();

        this.setMouseWheelEnabled(true);
        initMouseListeners();

        // The listener passed in must also implement ChartMouseListener, or this cast throws
        // ClassCastException during construction.
        this.addChartMouseListener((ChartMouseListener) clickListener);
        this.setFocusable(true);
    }

    private void initRenderers() {

        dotScalingFactor = 5;

        highlightRenderer.setDefaultFillPaint(highlightColor);

        highlightRenderer.setDefaultPaint(highlightColor);
        highlightRenderer.setDefaultOutlinePaint(highlightColor);

        highlightRenderer.setDefaultOutlineStroke(highlightStroke);
        highlightRenderer.setDefaultShape(markerShape);

        BinTooltipGenerator toolTip = new BinTooltipGenerator();
        defaultRenderer.setDefaultToolTipGenerator(toolTip);

    }

    @Override
    protected void configureAxes() {
        // The casts hold because createBubbleChart builds both axes as NumberAxis; formats come
        // from the shared configuration so tick labels match the tooltip values.
        NumberAxis domainAxis = (NumberAxis) plot.getDomainAxis();

        domainAxis.setNumberFormatOverride(ClusterFinderConfiguration.getRtFormat());
        domainAxis.setUpperMargin(axisMargin);
        domainAxis.setLowerMargin(axisMargin);

        NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        rangeAxis.setNumberFormatOverride(ClusterFinderConfiguration.getMzFormat());
    }

    @Override
    protected void createChart() {

        final String title = "Bins distribution";

        // No dataset yet, since data arrives later through setBins; the flags turn on the legend
        // and tooltips and leave URLs off.
        chart = ChartFactory
                .createBubbleChart(title, "Retention time", "M/Z", null, PlotOrientation.VERTICAL, true, true, false);

        chart.setBackgroundPaint(Color.white);
        setChart(chart);
    }

    @Override
    protected void configurePlot() {
        // get a reference to the plot for further customisation...
        plot = chart.getXYPlot();
        plot.setBackgroundPaint(Color.white);
        plot.setAxisOffset(axisOffset);

        // FORWARD draws dataset 0 first, so any higher-index dataset would paint over it.
        plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
        plot.setDomainGridlinePaint(gridlinePaint);
        plot.setRangeGridlinePaint(gridlinePaint);

        plot.setDomainCrosshairVisible(true);
        plot.setRangeCrosshairVisible(true);

        plot.setDomainPannable(true);
        plot.setRangePannable(true);

        NumberAxis domainAxis = (NumberAxis) plot.getDomainAxis();
        domainAxis.setNumberFormatOverride(ClusterFinderConfiguration.getRtFormat());
        domainAxis.setUpperMargin(axisMargin);
        domainAxis.setLowerMargin(axisMargin);

        NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        rangeAxis.setNumberFormatOverride(ClusterFinderConfiguration.getMzFormat());

    }

    @Override
    public void actionPerformed(ActionEvent ae) {

        String cmd = ae.getActionCommand();

        // resizeRange keeps each axis centred, e.g. with a zoomFactor of 2 a 0–1000 M/Z range
        // shrinks to 250–750, then the lower bound is pinned back to 0, giving 0–750.
        if (cmd.equals("ZOOM_IN_BOTH")) {
            plot.getRangeAxis().resizeRange(1.0/zoomFactor);
            plot.getDomainAxis().resizeRange(1.0/zoomFactor);
            plot.getRangeAxis().setLowerBound(0);
        }

        // Zooming out enlarges both ranges by zoomFactor around their centres; pinning the M/Z
        // lower bound to 0 keeps negative masses off the axis.
        if (cmd.equals("ZOOM_OUT_BOTH")) {
            plot.getRangeAxis().resizeRange(zoomFactor);
            plot.getDomainAxis().resizeRange(zoomFactor);
            plot.getRangeAxis().setLowerBound(0);
        }

        // Auto-range refits the axis to the current data; each command is tested separately and
        // every command, these included, still reaches the superclass.
        if (cmd.equals("ZOOM_RESET_DOMAIN")) {
            plot.getDomainAxis().setAutoRange(true);
        }

        if (cmd.equals("ZOOM_RESET_RANGE")) {
            plot.getRangeAxis().setAutoRange(true);
        }

        super.actionPerformed(ae);
    }

    @Override
    public synchronized void clearChart() {
        if (plot != null) {
            int datasets = plot.getDatasetCount();
            for (int i = 0; i < datasets; i++) {
                plot.setDataset(i, null);
            }

            for (Object o : plot.getAnnotations()) {
                plot.removeAnnotation((XYAnnotation) o);
            }

            numberOfDataSets = 0;
        }
    }

    public double getDotScalingFactor() {
        return dotScalingFactor;
    }

    public void setDotScalingFactor(double dotScalingFactor) {
        this.dotScalingFactor = dotScalingFactor;
    }

    /**
     * Replaces whatever was shown; a null or empty collection leaves the chart empty after the
     * clear. Colours are copied index by index, so series i always gets the dataset's colour for
     * series i.
     */
    public void setBins(Collection<IROAFeatureBin> bins) {

        clearChart();

        if (bins == null || bins.isEmpty()) {
            return;
        }


        IroaBinBubbleDataset dataset = new IroaBinBubbleDataset(bins);

        plot.setDataset(0, dataset);
        plot.setRenderer(0, defaultRenderer);

        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            defaultRenderer.setSeriesPaint(i, dataset.getSeriesColor(i));
        }

    }

    /**
     * Same as setBins(bins), but the dataset builds its series for the given IROABinSubset.
     */
    public void setBins(Collection<IROAFeatureBin> bins, IROABinSubset type) {

        clearChart();

        if (bins == null || bins.isEmpty()) {
            return;
        }

        IroaBinBubbleDataset dataset = new IroaBinBubbleDataset(bins, type);

        plot.setDataset(0, dataset);
        plot.setRenderer(0, defaultRenderer);

        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            defaultRenderer.setSeriesPaint(i, dataset.getSeriesColor(i));
        }

    }

    /**
     * Leaves the plotted data in place and only passes the collection to the dataset's highlight
     * set; if slot 0 is empty or holds another dataset type, the call does nothing.
     */
    public void updateBins(Collection<IROAFeatureBin> bins) {
        XYDataset dataset = plot.getDataset(0);

        if (dataset instanceof IroaBinBubbleDataset) {
            ((IroaBinBubbleDataset) dataset).setHighlightedBins(bins);
        }
    }
}
