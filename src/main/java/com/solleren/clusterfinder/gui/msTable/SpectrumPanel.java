/*
 * Drives a dockable spectrum display: each show method builds MsSpectrumDataset or
 * XYSeriesCollection objects from mass-spectrometry data and installs them, with renderers that
 * set their colours, in numbered dataset slots of the main plot or of the optional
 * sorted-intensity and S1 plots. Constructor flags decide which of those extra plots exist, and
 * methods aimed at a plot that was not built return without effect, so callers need not check
 * first. The show methods that draw into the main plot clear it first, so each call replaces the
 * previous view; showParentIons is the exception and adds its markers in slot 3 on top of what is
 * drawn. Scan points are split into C12 and C13 groups in one of three ways: by ppm matching
 * against fragment m/z values, by PeakMatcher, or by the midpoint between the two parent m/z
 * values. These groups are drawn blue and red, with the rest in black. showSeriesDataset and
 * showScan also feed the sorted-intensity tab, which ranks intensities from highest to lowest.
 */
package com.solleren.clusterfinder.gui.msTable;

import com.solleren.clusterfinder.data.AverageMassSpectrum;
import com.solleren.clusterfinder.data.CompositeTandemMs;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.IROAmsmsFragment;
import com.solleren.clusterfinder.data.LCMSFeature;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.gui.chartdata.MsSpectrumDataset;
import com.solleren.clusterfinder.gui.chartdata.ParentPeakCollection;
import com.solleren.clusterfinder.gui.cf.binner.msms.IroaPatternTable;
import com.solleren.clusterfinder.gui.plot.PlotDockable;
import com.solleren.clusterfinder.gui.plot.PlotModel;
import com.solleren.clusterfinder.gui.plot.PlotToolBar;
import com.solleren.clusterfinder.gui.plot.PlotType;
import com.solleren.clusterfinder.gui.plot.renderer.SeriesRenderer;
import com.solleren.clusterfinder.gui.plot.renderer.SimpleLabelGenerator;
import com.solleren.clusterfinder.gui.plot.renderer.ValueListLabelGenerator;
import com.solleren.clusterfinder.utils.PeakMatcher;
import com.solleren.clusterfinder.utils.RawDataReader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionListener;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.XYItemLabelGenerator;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.Range;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import umich.ms.datatypes.scan.IScan;

/**
 * Dockable spectrum view: draws scan points, IROA clusters, MSMS fragments, LC-MS
 * features, library entries and DIA windows into its {@link PlotModel}, with optional
 * tabs for sorted intensities and S1 analysis.
 */
public class SpectrumPanel extends PlotDockable {

    /**
     * Mass tolerance (in ppm) used when matching peaks against C12 / C13 m/z values.
     */
    private static final double MASS_TOLERANCE_PPM = 30;

    /**
     * Plot for the "Sorted Intensity" tab; null unless the three-argument constructor was given
     * hasSortedIntensityPanel, and every method that uses it checks for null first.
     */
    private PlotModel sortedIntensityPanel;
    /**
     * Plot inside the "S1 analysis" tab; null unless hasS1Panel was set, in which case
     * iroaPeaksTable and analyzeButton are built alongside it.
     */
    private PlotModel s1Panel;
    private IroaPatternTable iroaPeaksTable;
    /**
     * Outer tab container; stays null when neither extra plot is requested, and then plotModel
     * sits directly in the dockable.
     */
    private JTabbedPane tabbedPane;
    private JButton analyzeButton;
    /**
     * Index of the "S1 analysis" tab in tabbedPane, or -1 when that tab does not exist;
     * isS1TabSelected and addS1TabListener use -1 to tell that the tab is absent.
     */
    private int s1TabIndex = -1;

    /**
     * Builds the plain layout with no tabs: the extra plot fields keep their default null and
     * s1TabIndex stays -1, so every S1 and sorted-intensity method becomes a no-op.
     */
    public SpectrumPanel(String dockableTitle) {
        super(dockableTitle);
        super.setTitleIcon(spectrumIcon);
        // plotModel and toolBar are fields of the superclass; they are assigned here, so every
        // show method below relies on a constructor having run this line.
        plotModel = new PlotModel(PlotType.SPECTRUM);
        add(plotModel, BorderLayout.CENTER);

        toolBar = new PlotToolBar(plotModel);
        add(toolBar, BorderLayout.NORTH);

        // createActions is overridden below and only calls the superclass version, so any action
        // set-up comes from PlotDockable.
        createActions();
    }

    /**
     * Same as the three-argument constructor with the S1 tab turned off.
     */
    public SpectrumPanel(String dockableTitle, boolean hasSortedIntensityPanel) {
        this(dockableTitle, hasSortedIntensityPanel, false);
    }

    public SpectrumPanel(String dockableTitle, boolean hasSortedIntensityPanel,
            boolean hasS1Panel) {
        super(dockableTitle);
        super.setTitleIcon(spectrumIcon);
        plotModel = new PlotModel(PlotType.SPECTRUM);

        // With both flags false, the layout is the same as the one-argument constructor: the
        // spectrum plot and its toolbar go straight into the dockable.
        if (!hasSortedIntensityPanel && !hasS1Panel) {
            sortedIntensityPanel = null;
            s1Panel = null;
            tabbedPane = null;
            add(plotModel, BorderLayout.CENTER);
            toolBar = new PlotToolBar(plotModel);
            add(toolBar, BorderLayout.NORTH);
        } else {
            // The main plot and its toolbar are wrapped in their own panel so that they become the
            // first tab, "Spectra", at index 0.
            JPanel specPanel = new JPanel(new BorderLayout());
            toolBar = new PlotToolBar(plotModel);
            specPanel.add(toolBar, BorderLayout.NORTH);
            specPanel.add(plotModel, BorderLayout.CENTER);

            tabbedPane = new JTabbedPane(JTabbedPane.TOP);
            tabbedPane.addTab("Spectra", specPanel);

            if (hasSortedIntensityPanel) {
                sortedIntensityPanel = new PlotModel(PlotType.SPECTRUM);
                JPanel sortedPanel = new JPanel(new BorderLayout());
                PlotToolBar sortedToolBar = new PlotToolBar(sortedIntensityPanel);
                sortedPanel.add(sortedToolBar, BorderLayout.NORTH);
                sortedPanel.add(sortedIntensityPanel, BorderLayout.CENTER);
                tabbedPane.addTab("Sorted Intensity", sortedPanel);
            }

            if (hasS1Panel) {
                s1Panel = new PlotModel(PlotType.SPECTRUM);
                JPanel scanPane = new JPanel(new BorderLayout());
                PlotToolBar s1Toolbar = new PlotToolBar(s1Panel);

                JPanel headerPanel = new JPanel(new BorderLayout());
                headerPanel.add(s1Toolbar, BorderLayout.CENTER);

                // The button gets no listener here; callers attach one through addAnalyzeListener.
                analyzeButton = new JButton("Analyze S1 Relationship...");
                headerPanel.add(analyzeButton, BorderLayout.EAST);

                scanPane.add(headerPanel, BorderLayout.NORTH);
                scanPane.add(s1Panel, BorderLayout.CENTER);

                iroaPeaksTable = new IroaPatternTable();

                JTabbedPane innerTabs = new JTabbedPane(JTabbedPane.TOP);
                innerTabs.addTab("S1 scan", scanPane);
                innerTabs.addTab("IROA peaks list", new JScrollPane(iroaPeaksTable));

                tabbedPane.addTab("S1 analysis", innerTabs);
                // Read after the S1 tab is added, so the index is 1 when there is no sorted tab
                // and 2 when there is one.
                s1TabIndex = tabbedPane.getTabCount() - 1;
            }

            // Replaces the look-and-feel tab painting: the selected tab is filled pale yellow and
            // the others light grey, filling each tab's whole bounds.
            tabbedPane.setUI(new BasicTabbedPaneUI() {
                private final Color selectedTabColor = new Color(255, 250, 130);
                private final Color tabColor = new Color(210, 210, 210);

                @Override
                protected void paintTabBackground(Graphics g, int tabPlacement,
                        int tabIndex, int x, int y, int w, int h,
                        boolean isSelected) {
                    g.setColor(isSelected ? selectedTabColor : tabColor);
                    g.fillRect(x, y, w, h);
                }
            });

            tabbedPane.setForeground(Color.BLACK);
            add(tabbedPane, BorderLayout.CENTER);
        }

        createActions();
    }

    /**
     * Only has an effect when the S1 tab was built; otherwise the listener is dropped without
     * notice.
     */
    public void addAnalyzeListener(ActionListener listener) {
        if (analyzeButton != null) {
            analyzeButton.addActionListener(listener);
        }
    }

    /**
     * True only when the S1 tab exists and is the tab currently selected in the outer pane.
     */
    public boolean isS1TabSelected() {
        return tabbedPane != null && s1TabIndex >= 0
                && tabbedPane.getSelectedIndex() == s1TabIndex;
    }

    /**
     * Each call registers its own ChangeListener, so two calls run two runnables. The runnable
     * runs on every change event fired while the S1 tab is selected, not on changes to other tabs.
     */
    public void addS1TabListener(Runnable runnable) {
        if (tabbedPane == null || s1TabIndex < 0) {
            return;
        }
        tabbedPane.addChangeListener((ChangeEvent e) -> {
            if (isS1TabSelected()) {
                runnable.run();
            }
        });
    }

    /**
     * Replaces the S1 plot with a line plot of the averaged spectrum in dataset slot 1; a null
     * spectrum leaves the S1 plot cleared and empty.
     */
    public void showAverageSpectrum(AverageMassSpectrum averageSpectrum) {
        if (s1Panel == null) {
            return;
        }
        s1Panel.clearPlot();
        if (averageSpectrum == null) {
            return;
        }
        MsSpectrumDataset ms1Dataset = new MsSpectrumDataset(averageSpectrum);
        SeriesRenderer ms1Renderer = s1Panel.createLineRenderer();
        s1Panel.getPlot().setRenderer(1, ms1Renderer);
        s1Panel.getPlot().setDataset(1, ms1Dataset);
        s1Panel.restoreAutoBounds();
    }

    /**
     * Draws the S1 scan in black in slot 0, C12 cluster points in blue in slot 1 and C13 cluster
     * points in red in slot 2. An empty list leaves its slot unset after the clear, so that layer
     * is simply absent.
     */
    public void showS1Clusters(List<MsPoint> scanPoints, List<MsPoint> c12Points,
            List<MsPoint> c13Points) {
        if (s1Panel == null) {
            return;
        }
        s1Panel.clearPlot();
        if (!scanPoints.isEmpty()) {
            MsSpectrumDataset scanDataset = new MsSpectrumDataset(scanPoints, false, "S1 scan");
            SeriesRenderer scanRenderer = s1Panel.createPointRenderer();
            scanRenderer.setSeriesPaint(0, Color.BLACK);
            s1Panel.getPlot().setRenderer(0, scanRenderer);
            s1Panel.getPlot().setDataset(0, scanDataset);
        }
        if (!c12Points.isEmpty()) {
            MsSpectrumDataset c12Dataset = new MsSpectrumDataset(c12Points, false, "C12 clusters");
            SeriesRenderer c12Renderer = s1Panel.createPointRenderer();
            c12Renderer.setSeriesPaint(0, Color.BLUE);
            c12Renderer.setDefaultItemLabelPaint(Color.BLUE);
            s1Panel.getPlot().setRenderer(1, c12Renderer);
            s1Panel.getPlot().setDataset(1, c12Dataset);
        }
        if (!c13Points.isEmpty()) {
            MsSpectrumDataset c13Dataset = new MsSpectrumDataset(c13Points, false, "C13 clusters");
            SeriesRenderer c13Renderer = s1Panel.createPointRenderer();
            c13Renderer.setSeriesPaint(0, Color.RED);
            c13Renderer.setDefaultItemLabelPaint(Color.RED);
            s1Panel.getPlot().setRenderer(2, c13Renderer);
            s1Panel.getPlot().setDataset(2, c13Dataset);
        }
        s1Panel.restoreAutoBounds();
    }

    /**
     * Hands the fragments and bin to the IROA peaks table; no-op without the S1 tab.
     */
    public void showIroaPeaks(Collection<IROAmsmsFragment> allFragments, IROAFeatureBin bin) {
        if (iroaPeaksTable == null) {
            return;
        }
        iroaPeaksTable.showFragments(allFragments, bin);
    }

    public void clearIroaTable() {
        if (iroaPeaksTable != null) {
            iroaPeaksTable.clearTable();
        }
    }

    /**
     * Names the bin the S1 analysis tab belongs to in its plot title; null empties the tab, e.g.
     * when the bins shown are replaced.
     */
    public void setActiveBin(IROAFeatureBin bin) {
        // A null bin empties both the IROA table and the S1 plot. A non-null bin only changes the
        // S1 plot title and leaves the plotted data as it is.
        if (bin == null) {
            clearIroaTable();
            if (s1Panel != null) {
                s1Panel.clearPlot();
            }
        } else if (s1Panel != null) {
            s1Panel.getChart().setTitle(bin.getName());
        }
    }

    /**
     * Empties the S1 analysis tab and says in the plot title that there is no S1 scan to show.
     */
    public void showEmptyState() {
        clearIroaTable();
        if (s1Panel != null) {
            s1Panel.clearPlot();
            s1Panel.getChart().setTitle("No S1 scan available");
        }
    }

    /**
     * Adds nothing to the superclass behaviour; both constructors call it as their last step.
     */
    @Override
    protected void createActions() {
        super.createActions();
    }

    /**
     * Clears the main plot and lets PlotModel draw the points; the sorted-intensity tab is not
     * updated by this path.
     */
    public void showScanPoints(Collection<MsPoint> points, boolean normalize, String seriesName) {
        plotModel.clearPlot();
        plotModel.plotScanPoints(points, normalize, seriesName);
    }

    public void showIroaFeatures(List<IROAFeature> features) {
        plotModel.clearPlot();
        plotModel.plotIroaFeatures(features);
    }

    public void showLibraryFeature(LibraryMsFeature feature, boolean isotopeCorrected) {
        plotModel.clearPlot();
        // showSeriesDataset clears the plot again itself, so the clear on the line above has no
        // extra effect. Passing true fits the axes to the feature's mass range.
        showSeriesDataset(new MsSpectrumDataset(feature, isotopeCorrected), true);
    }

    public void showIroaBins(Collection<IROAFeatureBin> bins) {
        plotModel.clearPlot();
        plotModel.plotIroaBins(bins);
    }

    /**
     * Draws every series of the dataset as lines in slot 1, with the colour of series i taken from
     * PlotModel.seriesColor(i). A null dataset leaves the plot cleared and the sorted tab
     * untouched.
     */
    public void showSeriesDataset(MsSpectrumDataset dataset, boolean autoBounds) {
        plotModel.clearPlot();
        if (dataset == null) {
            return;
        }

        SeriesRenderer renderer = plotModel.createLineRenderer();
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            renderer.setSeriesPaint(i, PlotModel.seriesColor(i));
        }
        plotModel.getPlot().setRenderer(1, renderer);
        plotModel.getPlot().setDataset(1, dataset);

        // With autoBounds the axes are fitted to the dataset's mass range with padding, using
        // fitAxesToDataset. Otherwise PlotModel's own auto range is restored.
        if (autoBounds) {
            fitAxesToDataset(dataset);
        } else {
            plotModel.restoreAutoBounds();
        }
        // Every point of every series is ranked together under the name "Sorted"; this is a no-op
        // when the sorted tab does not exist.
        showSortedIntensity(dataset.getAllPoints(), "Sorted");
    }

    /**
     * Same path as showLibraryFeature, but the caller chooses whether the axes are fitted to the
     * mass range.
     */
    public void showLcmsFeatures(Collection<? extends LCMSFeature> features, boolean isotopeCorrected, boolean autoBounds) {
        plotModel.clearPlot();
        showSeriesDataset(new MsSpectrumDataset(features, isotopeCorrected), autoBounds);
    }

    /**
     * Fits the x axis to the dataset's mass range padded by 10 on each side, and the
     * y axis to 115% of the highest intensity in that range.
     */
    private void fitAxesToDataset(MsSpectrumDataset dataset) {
        // Without a mass range, for example on a dataset with no points, the axes are left as
        // showSeriesDataset set them.
        if (dataset.getMassRange() == null) {
            return;
        }
        double padding = 10;
        double xMin = dataset.getMassRange().getMin() - padding;
        // The lower bound is clamped at 0. A range of 5–300 gives x 0–310, while 150–900 gives x
        // 140–910.
        if (xMin < 0) {
            xMin = 0;
        }
        double xMax = dataset.getMassRange().getMax() + padding;
        Range xRange = new Range(xMin, xMax);
        plotModel.getPlot().getDomainAxis().setRange(xRange);

        // The peak is taken over the unpadded mass range, and the 1.15 factor leaves 15% headroom.
        // A highest intensity of 2000 gives a y axis of 0–2300.
        double maxY = dataset.maxIntensityInRange(dataset.getMassRange());
        plotModel.getPlot().getRangeAxis()
                .setRange(new Range(0, maxY * 1.15));
    }

    /**
     * Draws the MS/MS spectrum as black lines in slot 2 and its parent ion as a red dot in slot 1,
     * without DIA shading.
     */
    public void showTandemSpectrum(TandemMassSpectrum tandemMassSpectrum) {
        plotModel.clearPlot();
        MsSpectrumDataset dataset = new MsSpectrumDataset(tandemMassSpectrum);
        // parentE / 2 is the marker diameter: 16 gives an 8-pixel circle from -4 to +4, so it is
        // centred on the data point.
        double parentE = 16.0;
        SeriesRenderer renderer = plotModel.createLineRenderer();
        renderer.setSeriesPaint(0, Color.BLACK);
        plotModel.getPlot().setRenderer(2, renderer);
        plotModel.getPlot().setDataset(2, dataset);

        XYSeriesCollection parentDataset = new XYSeriesCollection();
        XYSeries parentSeries = new XYSeries("Parent ion");
        MsPoint parent = tandemMassSpectrum.getParent();
        // With no parent the series stays empty but is still added, so series 0 of the renderer
        // remains the parent series.
        if (parent != null) {
            parentSeries.add(parent.getMz(), parent.getIntensity());
        }
        parentDataset.addSeries(parentSeries);
        // Shapes only, no connecting lines, so the parent shows as a single dot.
        XYItemRenderer pr = new XYLineAndShapeRenderer(false, true);
        pr.setSeriesPaint(0, Color.RED);
        pr.setSeriesShape(0, new Ellipse2D.Double(-parentE / 4, -parentE / 4,
                parentE / 2, parentE / 2));
        plotModel.getPlot().setRenderer(1, pr);
        plotModel.getPlot().setDataset(1, parentDataset);
        plotModel.restoreAutoBounds();
    }

    /**
     * Public entry to drawDiaWindow. A null range removes the shading and clears the chart title.
     */
    public void setDiaWindow(com.solleren.clusterfinder.utils.Range range) {
        drawDiaWindow(range);
    }

    /**
     * The one shaded domain marker currently on the main plot, kept so it can be removed before a
     * new one is added; null when no window is shown.
     */
    private IntervalMarker diaMarker;

    private void drawDiaWindow(com.solleren.clusterfinder.utils.Range range) {
        XYPlot plot = plotModel.getPlot();
        // Without this removal each call would stack another translucent band on the plot.
        if (diaMarker != null) {
            plot.removeDomainMarker(diaMarker, Layer.BACKGROUND);
            diaMarker = null;
        }
        // clear any stale DIA-window title so it does not linger on a spectrum with no
        // isolation window
        plotModel.getChart().setTitle("");
        if (range == null) {
            return;
        }
        diaMarker = new IntervalMarker(range.getMin(), range.getMax());
        // Alpha 60 of 255 keeps the blue band translucent, so peaks drawn over it stay visible.
        diaMarker.setPaint(new Color(100, 150, 255, 60));
        diaMarker.setOutlineStroke(null);
        plot.addDomainMarker(diaMarker, Layer.BACKGROUND);
        // Both bounds are printed with four decimals, for example "DIA window:  400.2000 -
        // 402.5000  m/z".
        plotModel.getChart().setTitle(String.format("DIA window:  %.4f - %.4f  m/z", range.getMin(), range.getMax()));
    }

    /**
     * Fallback isolation window spanning the lowest to the highest precursor value. For example,
     * 400.2, 402.5 and 401.0 give 400.2–402.5, and a single precursor gives a zero-width range. A
     * null or empty list yields null, which makes drawDiaWindow show no band.
     */
    private com.solleren.clusterfinder.utils.Range isolationWindowOf(CompositeTandemMs composite) {
        Collection<java.lang.Double> precursors = composite.getPrecursors();
        if (precursors == null || precursors.isEmpty()) {
            return null;
        }
        double min = precursors.stream().mapToDouble(Double::doubleValue).min().getAsDouble();
        double max = precursors.stream().mapToDouble(Double::doubleValue).max().getAsDouble();
        return new com.solleren.clusterfinder.utils.Range(min, max);
    }

    /**
     * Shows the IROA series of a complete-pattern feature on dataset 0 and its parent
     * pair as large markers on dataset 1, with the isolation window highlighted behind
     * the plot.
     */
    public void showFeatureMsms(CompositeTandemMs composite, IROAFeature feature) {
        double parentE = 16.0;
        plotModel.clearPlot();
        // Any pattern class other than COMPLETE_PATTERN leaves the main plot cleared and returns.
        // In that case the previous DIA band and title stay, because drawDiaWindow is not reached.
        if (!feature.getIroaPatternClass().equals(IROAPatternClass.COMPLETE_PATTERN)) {
            return;
        }

        // Slot 0 holds two line series, C12 in blue as series 0 and C13 in red as series 1. The
        // parent markers in slot 1 use the same order and colours.
        MsSpectrumDataset iroaDataset = new MsSpectrumDataset(composite, feature);
        plotModel.getPlot().setDataset(0, iroaDataset);
        SeriesRenderer renderer = plotModel.createLineRenderer();
        plotModel.getPlot().setRenderer(0, renderer);
        renderer.setSeriesPaint(0, Color.BLUE);
        renderer.setSeriesPaint(1, Color.RED);

        ParentPeakCollection parents = new ParentPeakCollection(composite, feature);
        plotModel.getPlot().setDataset(1, parents);
        XYItemRenderer rr = new XYLineAndShapeRenderer(false, true);
        rr.setSeriesShape(0, new Ellipse2D.Double(-parentE / 4, -parentE / 4,
                parentE / 2, parentE / 2));
        rr.setSeriesPaint(0, Color.BLUE);
        rr.setSeriesShape(1, new Ellipse2D.Double(-parentE / 4, -parentE / 4,
                parentE / 2, parentE / 2));
        rr.setSeriesPaint(1, Color.RED);
        plotModel.getPlot().setRenderer(1, rr);

        // The composite's own isolation window takes precedence. Only when it is null is the
        // window derived from the precursor spread.
        com.solleren.clusterfinder.utils.Range iw = composite.getIsolationWindow();
        if (iw == null) {
            iw = isolationWindowOf(composite);
        }
        drawDiaWindow(iw);
        plotModel.restoreAutoBounds();
    }

    /**
     * Plots fragment C12 and C13 lines in blue and red in slot 0. Parent markers are added in slot
     * 1 only when both parent m/z values are positive and there is at least one fragment.
     */
    public void showFragments(Collection<IROAmsmsFragment> allFragments, double parentC12Mz,
            double parentC13Mz) {
        plotModel.clearPlot();

        MsSpectrumDataset dataset = new MsSpectrumDataset(allFragments, parentC12Mz, parentC13Mz);
        plotModel.getPlot().setDataset(0, dataset);

        SeriesRenderer renderer = plotModel.createLineRenderer();
        plotModel.getPlot().setRenderer(0, renderer);
        renderer.setSeriesPaint(0, Color.BLUE);
        renderer.setSeriesPaint(1, Color.RED);

        // A parent m/z of 0 or less means there is no parent pair, so slot 1 stays empty after the
        // clear.
        if (parentC12Mz > 0 && parentC13Mz > 0 && !allFragments.isEmpty()) {
            ParentPeakCollection parents = new ParentPeakCollection(
                    allFragments, parentC12Mz, parentC13Mz);
            double parentE = 16;
            plotModel.getPlot().setDataset(1, parents);
            XYItemRenderer rr = new XYLineAndShapeRenderer(false, true);
            rr.setSeriesShape(0, new Ellipse2D.Double(-parentE / 4, -parentE / 4,
                    parentE / 2, parentE / 2));
            rr.setSeriesPaint(0, Color.BLUE);
            rr.setSeriesShape(1, new Ellipse2D.Double(-parentE / 4, -parentE / 4,
                    parentE / 2, parentE / 2));
            rr.setSeriesPaint(1, Color.RED);
            plotModel.getPlot().setRenderer(1, rr);
        }

        plotModel.restoreAutoBounds();
    }

    /**
     * Colours each MS/MS point by whether it lies within MASS_TOLERANCE_PPM of any fragment's C12
     * or C13 m/z. Null or empty points leave the plot cleared.
     */
    public void showMsmsClusters(Collection<MsPoint> msmsPoints,
            Collection<IROAmsmsFragment> allFragments,
            double parentC12Mz, double parentC13Mz,
            Collection<Integer> msmsScanNumbers) {
        plotModel.clearPlot();
        if (msmsPoints == null || msmsPoints.isEmpty()) {
            return;
        }

        // Collect all fragment m/z values
        Set<Double> fragC12Mzs = new HashSet<>();
        // Sets drop repeated m/z values, so fragments that share a peak are tested only once.
        Set<Double> fragC13Mzs = new HashSet<>();
        for (IROAmsmsFragment frag : allFragments) {
            fragC12Mzs.add(frag.getC12peak().getMz());
            fragC13Mzs.add(frag.getC13peak().getMz());
        }

        List<MsPoint> parentC12List = new ArrayList<>();
        List<MsPoint> parentC13List = new ArrayList<>();
        List<MsPoint> gray = new ArrayList<>();

        for (MsPoint p : msmsPoints) {
            // The ppm error is measured relative to the fragment m/z. Against 500.0, a point at
            // 500.01 is 20 ppm off and matches, while one at 500.02 is 40 ppm off and does not.
            boolean isC12 = fragC12Mzs.stream().anyMatch(mz
                    -> Math.abs(p.getMz() - mz) / mz * 1e6 < MASS_TOLERANCE_PPM);
            boolean isC13 = fragC13Mzs.stream().anyMatch(mz
                    -> Math.abs(p.getMz() - mz) / mz * 1e6 < MASS_TOLERANCE_PPM);

            // A point near both a C12 and a C13 value counts as C12 only, so no point is drawn
            // twice.
            if (isC12) {
                parentC12List.add(p);
            } else if (isC13) {
                parentC13List.add(p);
            } else {
                gray.add(p);
            }
        }

        // Black: all other points
        if (!gray.isEmpty()) {
            // The series name lists the scan numbers through scanLabel.
            MsSpectrumDataset grayDataset = new MsSpectrumDataset(gray, false,
                    scanLabel(msmsScanNumbers));
            SeriesRenderer grayRenderer = plotModel.createPointRenderer();
            grayRenderer.setSeriesPaint(0, Color.BLACK);
            plotModel.getPlot().setRenderer(0, grayRenderer);
            plotModel.getPlot().setDataset(0, grayDataset);
        }

        // Blue: points matching a fragment's C12 m/z
        if (!parentC12List.isEmpty()) {
            MsSpectrumDataset parentC12Dataset = new MsSpectrumDataset(parentC12List, false, "C12 clusters");
            // These renderers are built directly with a colour and a 2.5 stroke instead of through
            // plotModel.createPointRenderer.
            SeriesRenderer c12Renderer = new SeriesRenderer(Color.BLUE, 2.5f);
            plotModel.getPlot().setRenderer(1, c12Renderer);
            plotModel.getPlot().setDataset(1, parentC12Dataset);
        }

        // Red: points matching a fragment's C13 m/z
        if (!parentC13List.isEmpty()) {
            MsSpectrumDataset parentC13Dataset = new MsSpectrumDataset(parentC13List, false, "C13 clusters");
            SeriesRenderer c13Renderer = new SeriesRenderer(Color.RED, 2.5f);
            plotModel.getPlot().setRenderer(2, c13Renderer);
            plotModel.getPlot().setDataset(2, parentC13Dataset);
        }

        plotModel.restoreAutoBounds();
    }

    /**
     * Joins the scan numbers into the label: [12, 15] gives "MSMS scan (12, 15)", and null or
     * empty gives "MSMS scan".
     */
    private String scanLabel(Collection<Integer> scanIndices) {
        String title = "MSMS scan";
        if (scanIndices != null && !scanIndices.isEmpty()) {
            title += " (" + scanIndices.stream()
                    .map(String::valueOf)
                    .collect(Collectors.joining(", ")) + ")";
        }
        return title;
    }

    /**
     * Main-plot counterpart of showS1Clusters: the scan is drawn black in slot 0, C12 blue in slot
     * 1 and C13 red in slot 2, and the scan series is named with its scan numbers.
     */
    public void showClustersWithLabel(List<MsPoint> scan,
            List<MsPoint> allC12, List<MsPoint> allC13,
            Collection<Integer> scanIndices) {
        plotModel.clearPlot();
        if (!scan.isEmpty()) {
            MsSpectrumDataset grayDataset = new MsSpectrumDataset(scan,
                    false, scanLabel(scanIndices));
            SeriesRenderer grayRenderer = plotModel.createPointRenderer();
            grayRenderer.setSeriesPaint(0, Color.BLACK);
            plotModel.getPlot().setRenderer(0, grayRenderer);
            plotModel.getPlot().setDataset(0, grayDataset);
        }

        if (!allC12.isEmpty()) {
            MsSpectrumDataset c12Dataset = new MsSpectrumDataset(allC12,
                    false, "C12 clusters");
            SeriesRenderer c12Renderer = plotModel.createPointRenderer();
            c12Renderer.setSeriesPaint(0, Color.BLUE);
            c12Renderer.setDefaultItemLabelPaint(Color.BLUE);
            plotModel.getPlot().setRenderer(1, c12Renderer);
            plotModel.getPlot().setDataset(1, c12Dataset);
        }
        if (!allC13.isEmpty()) {
            MsSpectrumDataset c13Dataset = new MsSpectrumDataset(allC13,
                    false, "C13 clusters");
            SeriesRenderer c13Renderer = plotModel.createPointRenderer();
            c13Renderer.setSeriesPaint(0, Color.RED);
            c13Renderer.setDefaultItemLabelPaint(Color.RED);
            plotModel.getPlot().setRenderer(2, c13Renderer);
            plotModel.getPlot().setDataset(2, c13Dataset);
        }
        plotModel.restoreAutoBounds();
    }

    /**
     * Adds parent markers to the S1 plot without clearing it; no-op without the S1 tab.
     */
    public void showS1Parents(double parentC12Mz, double parentC13Mz,
            Collection<MsPoint> scanPoints) {
        if (s1Panel == null) {
            return;
        }
        markParentIons(s1Panel.getPlot(), parentC12Mz, parentC13Mz, scanPoints);
    }

    /**
     * Adds parent markers to the main plot in slot 3 without clearing it, so call it after the
     * show method that draws the spectrum.
     */
    public void showParentIons(double parentC12Mz, double parentC13Mz,
            Collection<MsPoint> scanPoints) {
        markParentIons(plotModel.getPlot(), parentC12Mz, parentC13Mz, scanPoints);
    }

    /**
     * Puts each parent marker at the highest intensity found within MASS_TOLERANCE_PPM of its m/z.
     * With parent 300.0 that window is ±0.009, so points strictly between 299.991 and 300.009 are
     * counted.
     */
    private static void markParentIons(XYPlot plot, double parentC12Mz, double parentC13Mz,
            Collection<MsPoint> scanPoints) {
        double e = 16;

        double c12Intensity = scanPoints.stream()
                .filter(p -> Math.abs(p.getMz() - parentC12Mz) / parentC12Mz * 1e6 < MASS_TOLERANCE_PPM)
                .mapToDouble(MsPoint::getIntensity)
                .max().orElse(0.0);

        double c13Intensity = scanPoints.stream()
                .filter(p -> Math.abs(p.getMz() - parentC13Mz) / parentC13Mz * 1e6 < MASS_TOLERANCE_PPM)
                .mapToDouble(MsPoint::getIntensity)
                .max().orElse(0.0);

        XYSeriesCollection parentDataset = new XYSeriesCollection();
        XYSeries c12Series = new XYSeries("C12 parent");
        XYSeries c13Series = new XYSeries("C13 parent");

        // An intensity of 0 means no point matched, and that parent gets no marker instead of a
        // dot on the axis.
        if (c12Intensity > 0) {
            c12Series.add(parentC12Mz, c12Intensity);
        }
        if (c13Intensity > 0) {
            c13Series.add(parentC13Mz, c13Intensity);
        }

        // Both series are always added, even when empty, so series 0 is blue C12 and series 1 is
        // red C13 in the renderer below.
        parentDataset.addSeries(c12Series);
        parentDataset.addSeries(c13Series);

        XYItemRenderer parentRenderer = new XYLineAndShapeRenderer(false, true);
        parentRenderer.setSeriesShape(0, new Ellipse2D.Double(-e / 4, -e / 4, e / 2, e / 2));
        parentRenderer.setSeriesPaint(0, Color.BLUE);
        parentRenderer.setSeriesShape(1, new Ellipse2D.Double(-e / 4, -e / 4, e / 2, e / 2));
        parentRenderer.setSeriesPaint(1, Color.RED);

        // Slot 3 is above the slots 0–2 that the show methods fill, so the markers do not replace
        // any spectrum layer.
        plot.setRenderer(3, parentRenderer);
        plot.setDataset(3, parentDataset);
    }

    /**
     * Lets PeakMatcher assign MS/MS points to fragment C12/C13 pairs within MASS_TOLERANCE_PPM,
     * passing along the caller's consumed set. Matched points are drawn blue and red with labels,
     * and the rest in black.
     */
    public void showMatchedClusters(Collection<MsPoint> msmsPoints,
            Collection<IROAmsmsFragment> allFragments, Collection<Integer> msmsScanNumbers,
            Set<MsPoint> consumed) {
        plotModel.clearPlot();
        if (msmsPoints == null || msmsPoints.isEmpty()) {
            return;
        }

        // The target lists keep fragment order and are used only for the label text that
        // ValueListLabelGenerator supplies.
        List<Double> c12Targets = allFragments.stream()
                .map(frag -> frag.getC12peak().getMz()).collect(Collectors.toList());
        List<Double> c13Targets = allFragments.stream()
                .map(frag -> frag.getC13peak().getMz()).collect(Collectors.toList());

        PeakMatcher.MatchResult matches = PeakMatcher.match(
                msmsPoints,
                allFragments.stream()
                        .map(frag -> new PeakMatcher.Pair(frag.getC12peak().getMz(), frag.getC13peak().getMz()))
                        .collect(Collectors.toList()),
                MASS_TOLERANCE_PPM, consumed);

        List<MsPoint> c12Points = matches.getC12Matches();
        List<MsPoint> c13Points = matches.getC13Matches();
        // The lookup set relies on MsPoint's equals and hashCode, so a point counts as unmatched
        // only if no equal point appears in either match list.
        Set<MsPoint> matchedSet = new HashSet<>(c12Points);
        matchedSet.addAll(c13Points);

        List<MsPoint> unmatched = msmsPoints.stream()
                .filter(p -> !matchedSet.contains(p))
                .collect(Collectors.toList());

        if (!unmatched.isEmpty()) {
            MsSpectrumDataset unmatchedDataset = new MsSpectrumDataset(unmatched, false, scanLabel(msmsScanNumbers));
            SeriesRenderer unmatchedRenderer = plotModel.createPointRenderer();
            unmatchedRenderer.setSeriesPaint(0, Color.BLACK);
            plotModel.getPlot().setRenderer(0, unmatchedRenderer);
            plotModel.getPlot().setDataset(0, unmatchedDataset);
        }

        if (!c12Points.isEmpty()) {
            MsSpectrumDataset c12Dataset = new MsSpectrumDataset(c12Points, false, "C12 clusters");
            SeriesRenderer c12Renderer = new SeriesRenderer(Color.BLUE, 2.5f);
            decorateWithValues(c12Renderer, Color.BLUE, c12Targets);
            plotModel.getPlot().setRenderer(1, c12Renderer);
            plotModel.getPlot().setDataset(1, c12Dataset);
        }

        if (!c13Points.isEmpty()) {
            MsSpectrumDataset c13Dataset = new MsSpectrumDataset(c13Points, false, "C13 clusters");
            SeriesRenderer c13Renderer = new SeriesRenderer(Color.RED, 2.5f);
            decorateWithValues(c13Renderer, Color.RED, c13Targets);
            plotModel.getPlot().setRenderer(2, c13Renderer);
            plotModel.getPlot().setDataset(2, c13Dataset);
        }

        plotModel.restoreAutoBounds();
    }

    /**
     * Labels the items with text that ValueListLabelGenerator builds from the given values.
     */
    private void decorateWithValues(SeriesRenderer renderer, Color color,
            java.util.Collection<Double> values) {
        applyItemLabelStyle(renderer, color, new ValueListLabelGenerator(values));
    }

    /**
     * Labels the items with text from SimpleLabelGenerator.
     */
    private void decorateWithLabels(SeriesRenderer renderer, Color color) {
        applyItemLabelStyle(renderer, color, new SimpleLabelGenerator());
    }

    /**
     * Turns item labels on in the given colour. Labels of positive values sit above their item
     * with the text's bottom-left corner at the anchor, and labels of negative values sit below
     * it.
     */
    private void applyItemLabelStyle(SeriesRenderer renderer, Color color, XYItemLabelGenerator generator) {
        renderer.setDefaultItemLabelGenerator(generator);
        renderer.setDefaultItemLabelsVisible(true);
        renderer.setDefaultItemLabelPaint(color);
        renderer.setDefaultPositiveItemLabelPosition(
                new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_LEFT));
        renderer.setDefaultNegativeItemLabelPosition(
                new ItemLabelPosition(ItemLabelAnchor.OUTSIDE6, TextAnchor.TOP_LEFT));
    }

    /**
     * Splits the scan at the midpoint between the two parent m/z values instead of matching
     * fragments, and draws parent markers in slot 3 as markParentIons does.
     */
    public void showMsmsWindow(Collection<MsPoint> scanPoints,
            double parentC12Mz, double parentC13Mz,
            Collection<Integer> msmsScanNumbers) {
        plotModel.clearPlot();
        if (scanPoints == null || scanPoints.isEmpty()) {
            return;
        }

        // Points at or below the midpoint count as C12 and points above it as C13. With parents
        // 300.0 and 306.0 the midpoint is 303.0, so a point at 303.0 is blue and one at 303.1 is
        // red.
        double midMz = (parentC12Mz + parentC13Mz) / 2.0;

        String title = "MSMS scan";
        if (msmsScanNumbers != null && !msmsScanNumbers.isEmpty()) {
            title += " (" + msmsScanNumbers.stream()
                    .map(String::valueOf).collect(Collectors.joining(", ")) + ")";
        }
        // Every point, coloured or not, is first drawn black in slot 0, and the blue and red
        // groups in slots 1 and 2 overlay it.
        MsSpectrumDataset grayDataset = new MsSpectrumDataset(scanPoints, false, title);
        SeriesRenderer grayRenderer = plotModel.createPointRenderer();
        grayRenderer.setSeriesPaint(0, Color.BLACK);
        plotModel.getPlot().setRenderer(0, grayRenderer);
        plotModel.getPlot().setDataset(0, grayDataset);

        List<MsPoint> c12Points = scanPoints.stream()
                .filter(p -> p.getMz() <= midMz)
                .collect(Collectors.toList());
        if (!c12Points.isEmpty()) {
            MsSpectrumDataset c12Dataset = new MsSpectrumDataset(c12Points, false, "C12 cluster");
            SeriesRenderer c12Renderer = new SeriesRenderer(Color.BLUE, 2.5f);
            decorateWithLabels(c12Renderer, Color.BLUE);
            plotModel.getPlot().setRenderer(1, c12Renderer);
            plotModel.getPlot().setDataset(1, c12Dataset);
        }

        List<MsPoint> c13Points = scanPoints.stream()
                .filter(p -> p.getMz() > midMz)
                .collect(Collectors.toList());
        if (!c13Points.isEmpty()) {
            MsSpectrumDataset c13Dataset = new MsSpectrumDataset(c13Points, false, "C13 cluster");
            SeriesRenderer c13Renderer = new SeriesRenderer(Color.RED, 2.5f);
            decorateWithLabels(c13Renderer, Color.RED);
            plotModel.getPlot().setRenderer(2, c13Renderer);
            plotModel.getPlot().setDataset(2, c13Dataset);
        }

        double e = 16;
        XYSeriesCollection parentDataset = new XYSeriesCollection();
        XYSeries c12Series = new XYSeries("C12 parent");
        XYSeries c13Series = new XYSeries("C13 parent");

        // The parent window here is 50 ppm, wider than MASS_TOLERANCE_PPM. For parent 300.0 it is
        // ±0.015.
        double c12Intensity = scanPoints.stream()
                .filter(p -> Math.abs(p.getMz() - parentC12Mz) / parentC12Mz * 1e6 < 50)
                .mapToDouble(MsPoint::getIntensity)
                .max().orElse(0.0);

        double c13Intensity = scanPoints.stream()
                .filter(p -> Math.abs(p.getMz() - parentC13Mz) / parentC13Mz * 1e6 < 50)
                .mapToDouble(MsPoint::getIntensity)
                .max().orElse(0.0);

        // As in markParentIons, a parent with no point in its window gets no marker.
        if (c12Intensity > 0) {
            c12Series.add(parentC12Mz, c12Intensity);
        }
        if (c13Intensity > 0) {
            c13Series.add(parentC13Mz, c13Intensity);
        }

        parentDataset.addSeries(c12Series);
        parentDataset.addSeries(c13Series);

        XYItemRenderer parentRenderer = new XYLineAndShapeRenderer(false, true);
        parentRenderer.setSeriesShape(0, new Ellipse2D.Double(-e / 4, -e / 4, e / 2, e / 2));
        parentRenderer.setSeriesPaint(0, Color.BLUE);
        parentRenderer.setSeriesShape(1, new Ellipse2D.Double(-e / 4, -e / 4, e / 2, e / 2));
        parentRenderer.setSeriesPaint(1, Color.RED);

        plotModel.getPlot().setRenderer(3, parentRenderer);
        plotModel.getPlot().setDataset(3, parentDataset);
        plotModel.restoreAutoBounds();
    }

    /**
     * Draws the raw scan through PlotModel and refreshes the sorted-intensity tab from the same
     * scan.
     */
    public void showScan(IScan scan) {
        plotModel.clearPlot();
        plotModel.plotScan(scan);
        showSortedScan(scan);
    }

    /**
     * Resets every plot this panel owns. drawDiaWindow(null) also removes the DIA band and blanks
     * the chart title.
     */
    public void clearAll() {
        plotModel.clearPlot();
        drawDiaWindow(null);
        if (sortedIntensityPanel != null) {
            sortedIntensityPanel.clearPlot();
        }
        if (s1Panel != null) {
            s1Panel.clearPlot();
        }
    }

    /**
     * Clears the sorted tab. A null scan leaves the tab empty; otherwise its peaks from
     * RawDataReader are ranked under "Scan <number>".
     */
    private void showSortedScan(IScan scan) {
        if (sortedIntensityPanel == null) {
            return;
        }
        sortedIntensityPanel.clearPlot();
        if (scan == null) {
            return;
        }
        Collection<MsPoint> points = RawDataReader.getPeaks(scan, 0.0);
        showSortedIntensity(points, "Scan " + scan.getNum());
    }

    private void showSortedIntensity(Collection<MsPoint> points, String seriesName) {
        if (sortedIntensityPanel == null) {
            return;
        }
        sortedIntensityPanel.clearPlot();
        if (points == null || points.isEmpty()) {
            return;
        }

        // Sorts a copy so the caller's collection keeps its order. List.sort is stable, so equal
        // intensities keep their input order.
        List<MsPoint> sorted = new ArrayList<>(points);
        sorted.sort(Comparator.comparingDouble(MsPoint::getIntensity).reversed());

        Collection<MsPoint> ranked = new ArrayList<>();
        // Ranks start at 1 and become the x value. For example, intensities 50, 200 and 120 give
        // the points (1, 200), (2, 120) and (3, 50).
        for (int i = 0; i < sorted.size(); i++) {
            ranked.add(new MsPoint(i + 1, sorted.get(i).getIntensity()));
        }

        MsSpectrumDataset dataset = new MsSpectrumDataset(ranked, false, seriesName);
        SeriesRenderer renderer = sortedIntensityPanel.createLineRenderer();
        renderer.setSeriesPaint(0, Color.BLUE);
        sortedIntensityPanel.getPlot().setRenderer(1, renderer);
        sortedIntensityPanel.getPlot().setDataset(1, dataset);
        // The x values are ranks, not m/z, so the domain axis label is changed to match.
        sortedIntensityPanel.getPlot().getDomainAxis().setLabel("Rank");
        sortedIntensityPanel.restoreAutoBounds();
    }
    
    /**
     * Same drawing as showFeatureMsms, but the C12/C13 series and parent markers are built from a
     * feature bin instead of a single feature.
     */
    public void showBinMsms(CompositeTandemMs composite, com.solleren.clusterfinder.data.IROAFeatureBin bin) {
        double parentE = 16.0;
        plotModel.clearPlot();
        // Bins whose pattern class is not COMPLETE_PATTERN leave the main plot cleared, and the
        // previous DIA band stays.
        if (!bin.getIroaPatternClass().equals(com.solleren.clusterfinder.data.enums.IROAPatternClass.COMPLETE_PATTERN)) {
            return;
        }

        MsSpectrumDataset iroaDataset = new MsSpectrumDataset(composite, bin);
        plotModel.getPlot().setDataset(0, iroaDataset);
        SeriesRenderer renderer = plotModel.createLineRenderer();
        plotModel.getPlot().setRenderer(0, renderer);
        renderer.setSeriesPaint(0, Color.BLUE);
        renderer.setSeriesPaint(1, Color.RED);

        ParentPeakCollection parents = new ParentPeakCollection(composite, bin);
        plotModel.getPlot().setDataset(1, parents);
        XYItemRenderer rr = new XYLineAndShapeRenderer(false, true);
        rr.setSeriesShape(0, new Ellipse2D.Double(-parentE / 4, -parentE / 4, parentE / 2, parentE / 2));
        rr.setSeriesPaint(0, Color.BLUE);
        rr.setSeriesShape(1, new Ellipse2D.Double(-parentE / 4, -parentE / 4, parentE / 2, parentE / 2));
        rr.setSeriesPaint(1, Color.RED);
        plotModel.getPlot().setRenderer(1, rr);

        // The composite's own isolation window takes precedence, with the precursor-spread window
        // as the fallback, as in showFeatureMsms.
        com.solleren.clusterfinder.utils.Range iw = composite.getIsolationWindow();
        if (iw == null) {
            iw = isolationWindowOf(composite);
        }
        drawDiaWindow(iw);
        plotModel.restoreAutoBounds();
    }
}
