/*
 * Hosts a nested docking area inside one dockable, holding a compound table, a TruQuant table, an
 * MSTUS table, a sample-correction table and a correlation chart, with a "Panels" menu that shows
 * or hides each one. refresh() fills the tables from the active assay's targeted results. The
 * calibration-graph command runs a background task that only posts generateCalibrationGraph to the
 * event thread. That method calls collectSamplesAndBins, which fills the serialDilutionSamples and
 * mstusBins fields. buildSampleDataMap then reads those fields, and groupByDilution feeds the
 * per-dilution values into scatter and median-spline series. The nested layout is read from, or
 * first written to, a layout file under the configuration path.
 */
package com.solleren.clusterfinder.gui.cf.panels;

import bibliothek.gui.Dockable;
import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.SelectableDockAction;
import bibliothek.gui.dock.action.actions.SimpleMenuAction;
import bibliothek.gui.dock.action.actions.SimpleSelectableAction;
import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CGrid;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.SingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;
import bibliothek.gui.dock.event.SelectableDockActionListener;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExperimentDesignFactor;
import com.solleren.clusterfinder.data.ExperimentDesignLevel;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.compare.IROAFeatureBinComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.data.enums.IroaNumericDataType;
import com.solleren.clusterfinder.data.enums.PeakIntensityMeasure;
import com.solleren.clusterfinder.data.enums.StandardFactors;
import com.solleren.clusterfinder.data.enums.TruQuantSampleType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.cf.b.c.compounds.CompoundDockable;
import com.solleren.clusterfinder.gui.cf.panels.truquant.TruQuantPanel;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.ProgressDialog;
import com.solleren.clusterfinder.gui.dialogs.BackgroundTask;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.main.ProjectFileHandler;
import com.solleren.clusterfinder.gui.dialogs.DockablePanel;
import com.solleren.clusterfinder.gui.plot.ReportFonts;
import com.solleren.clusterfinder.gui.cf.mstus.MstusPanel;
import com.solleren.clusterfinder.gui.cf.samplecorrection.SampleCorrectionDockable;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.ProjectType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.LegendItemSource;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYSplineRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.util.ShapeUtils;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class TruQuantReportPanel extends DefaultSingleCDockable implements ProjectFileHandler, ActionListener, ListSelectionListener {

    /**
     * Points to "TruQuantReportPanel.layout" inside the configuration folder. It is both the file
     * whose existence decides read versus write in setTemplateFile and the value returned by
     * getProjectFile.
     */
    private final File layoutFile;
    /**
     * Read once in the constructor, so later configuration changes do not reach this panel.
     * buildSampleDataMap uses it to choose between the area and height values.
     */
    private PeakIntensityMeasure intensityMeasure;

    private CControl control;
    private CGrid grid;
    private CompoundDockable featureTable;
    private TruQuantPanel binTable;
    private CorrelationChartDockable plotPanel;
    private MstusPanel featureBinTable;
    private SampleCorrectionDockable sampleTable;

    /**
     * Rebuilt on each call to collectSamplesAndBins and null until the first graph run. It holds
     * the enabled samples whose type is SAMPLE and whose dilution level name is all digits.
     */
    private ArrayList<ExperimentalSample> serialDilutionSamples;
    /**
     * Complete-pattern bins, in ID order, that have a feature in every serial dilution sample.
     * Like the samples list, it is filled by collectSamplesAndBins and consumed by
     * buildSampleDataMap.
     */
    private ArrayList<IROAFeatureBin> mstusBins;

    private static final Icon reportIcon = SwingComponents.loadSizedIcon("tqReport", 16);

    public TruQuantReportPanel(Path configPath) {
        super("TruQuantReportPanel", reportIcon, "TruQuant report data", null, Permissions.MIN_MAX_STACK);
        this.layoutFile = configPath.resolve("TruQuantReportPanel.layout").toFile();
        // The report cannot be closed, so its nested control and panels live as long as the view
        // does.
        setCloseable(false);
        intensityMeasure = ClusterFinderConfiguration.getPeakIntensityMeasure();
        setLayout(new BorderLayout(0, 0));

        // This separate CControl lets the five panels dock inside the report rather than alongside
        // it, and it is themed and colored to match.
        control = DockablePanel.createControl(ClusterFinderCore.getMainWindow());
        control.setTheme("eclipse");

        DockablePanel.applyEclipseColors(control);
        add(control.getContentArea(), BorderLayout.CENTER);

        grid = new CGrid(control);
        featureTable = new CompoundDockable(this);

        binTable = new TruQuantPanel(this);

        featureBinTable = new MstusPanel(this);
        sampleTable = new SampleCorrectionDockable(this);
        plotPanel = new CorrelationChartDockable("TruQuant Data plot", this);

        // All five dockables are given the same grid cell, 25 wide by 100 high, so the grid stacks
        // them in one area instead of tiling them.
        grid.add(0, 0, 25, 100, featureTable, binTable, plotPanel, featureBinTable, sampleTable);
        control.getContentArea().deploy(grid);
        add(control.getContentArea(), BorderLayout.CENTER);

        // Runs after deploy so that a first-time write captures the five panels, and a read has
        // registered dockables to arrange.
        setTemplateFile(layoutFile);
        // initActionOffers must run first, because addPanelToggles adds its toggles to the
        // panelActions source created there.
        initActionOffers();
        addPanelToggles();
    }

    //This is the code that adds the panel dropdown button
    protected static final Icon windowLayoutIcon = SwingComponents.loadSizedIcon("windowLayout", 16);
    protected DefaultDockActionSource panelActions;

    protected void initActionOffers() {
        // The location hint places the "Panels" menu at the left of this dockable's own title
        // actions.
        DefaultDockActionSource actions = new DefaultDockActionSource(new LocationHint(LocationHint.DOCKABLE, LocationHint.LEFT));
        panelActions = new DefaultDockActionSource();
        SimpleMenuAction menu = new SimpleMenuAction(panelActions);
        menu.setIcon(windowLayoutIcon);
        menu.setText("Panels");
        actions.add(menu);
        intern().setActionOffers(actions);
    }

    public void addPanelToggles() {
        //one visibility toggle per registered dockable
        for (SingleCDockable dockable : control.getRegister().getSingleDockables()) {
            // Assumes every registered single dockable is a DefaultCDockable, which provides the
            // title text; any other kind would throw ClassCastException.
            DefaultCDockable defDockable = (DefaultCDockable) dockable;
            SimpleSelectableAction toggle = new SimpleSelectableAction.Check();
            toggle.setSelected(dockable.isVisible());
            toggle.setText(defDockable.getTitleText());

            toggle.addSelectableListener(new SelectableDockActionListener() {
                @Override
                public void selectedChanged(SelectableDockAction action, Set<Dockable> dockables) {
                    dockable.setVisible(toggle.isSelected());
                }
            });

            panelActions.add(toggle);
        }
    }

    /**
     * Returns silently when there is no project or active assay. If results are null or empty, it
     * shows a message and keeps the old contents. Otherwise it clears all five panels, chart
     * included, before loading the new bins.
     */
    public void refresh() {
        ClusterFinderProject project = ClusterFinderCore.getCurrentProject();
        if (project == null) {
            return;
        }

        AssayMethod activeMethod = project.getActiveAssay();
        if (activeMethod == null) {
            return;
        }

        Collection<IROAFeatureBin> bins = getResults();
        if (bins == null || bins.isEmpty()) {
            MessageDialogs.showInfo("No results available for the report", getContentPane());
            return;
        }

        clearTables(); //clear old bins

        featureTable.setBins(bins);
        sampleTable.loadBins(bins);
        binTable.setBins(bins);

        // Only the MSTUS table gets a filtered subset; the other three tables receive every bin.
        updateFeatureBins(bins);
    }

    /**
     * Shared by refresh and generateCalibrationGraph. It returns null when there is no project or
     * active assay, otherwise whatever the targeted-results map holds for the active method.
     */
    public Collection<IROAFeatureBin> getResults() {
        ClusterFinderProject project = ClusterFinderCore.getCurrentProject();
        if (project == null) {
            return null;
        }

        AssayMethod activeMethod = project.getActiveAssay();
        if (activeMethod == null) {
            return null;
        }

        return project.getTargetedResultsMap().get(activeMethod);
    }

    private void updateFeatureBins(Collection<IROAFeatureBin> bins) {
        // Counts the distinct data files that appear across all features of all bins. Example: one
        // bin with features in files A and B and another in B and C give a count of 3.
        int distinctFileCount = bins.stream().flatMap(b -> b.getFeatures().stream()).map(IROAFeature::getDataFile).distinct().sorted().collect(Collectors.toList()).size();
        // Keeps complete-pattern bins whose distinct data files reach that count, meaning bins
        // seen in every file. With the count of 3, a bin found only in A and B is dropped.
        List<IROAFeatureBin> completePatternBins = bins.stream().filter(b -> b.getIroaPatternClass().equals(IROAPatternClass.COMPLETE_PATTERN)).filter(b -> b.getDistinctDataFiles().size() == distinctFileCount).collect(Collectors.toList());
        featureBinTable.setBins(completePatternBins);
    }

    public void clearTables() {
        featureTable.clearTable();
        binTable.clearTable();
        featureBinTable.clearTable();
        sampleTable.clearTable();
        plotPanel.clearData();
    }

    @Override
    public void setTemplateFile(File templateFile) {
        // Existence is tested on layoutFile while reading and writing use the argument; the
        // constructor passes layoutFile, so both match there. A failed read only prints the stack
        // trace and leaves the deployed default layout in place.
        if (layoutFile.exists()) {
            try {
                control.readXML(templateFile);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                control.writeXML(templateFile);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void setProjectFile(File projectFolder) {
        try {
            // Writes the nested control's current layout as XML to the given file.
            control.writeXML(projectFolder);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public File getProjectFile() {
        return layoutFile;
    }

    @Override
    public void valueChanged(ListSelectionEvent lse) {
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the calibration-graph command is handled; any other action command is ignored.
        if (e.getActionCommand().equals(ClusterFinderCommand.GENERATE_TQ_CALIBRATION_GRAPH_COMMAND.getName())) {
            ClusterFinderProject project = ClusterFinderCore.getCurrentProject();
            if (project == null) {
                return;
            }

            AssayMethod activeMethod = project.getActiveAssay();
            if (activeMethod == null) {
                return;
            }

            // The worker is handed to the progress dialog. Its background step only schedules the
            // graph build, so the actual work happens later on the event thread.
            CalibrationGraphWorker cgw = new CalibrationGraphWorker();

            ProgressDialog progress = new ProgressDialog("Creating calibration graph ...", getContentPane(), cgw);
            progress.setLocationRelativeTo(getContentPane());
            progress.setVisible(true);
        }
    }

    class CalibrationGraphWorker extends BackgroundTask {

        @Override
        public Object doInBackground() throws Exception {
            return computeInBackground();
        }

        @Override
        public Void computeInBackground() {
            // All Swing and chart work, including the error dialogs, stays on the event dispatch
            // thread. The background step returns at once, and the graph is built once the event
            // queue reaches it.
            SwingUtilities.invokeLater(TruQuantReportPanel.this::generateCalibrationGraph);
            return null;
        }
    }

    private void generateCalibrationGraph() {
        // Runs on the event dispatch thread, scheduled by the background task.
        plotPanel.clearChart();

        Collection<IROAFeatureBin> bins = getResults();
        if (bins == null) {
            return;
        }

        // The current project is fetched again here rather than reusing the one checked in
        // actionPerformed.
        if (!ClusterFinderCore.getCurrentProject().getProjectType().equals(ProjectType.TRU_QUANT_CALIBRATION)) {
            MessageDialogs.showError("This function is available only for TruQuant calibration projects", getContentPane());
            return;
        }

        // Must precede buildSampleDataMap, which reads the two lists this call rebuilds.
        collectSamplesAndBins(ClusterFinderCore.getCurrentProject(), bins);

        if (serialDilutionSamples.isEmpty()) {
            MessageDialogs.showError("Serial dilution samples not found", getContentPane());
            return;
        }

        if (mstusBins.isEmpty()) {
            MessageDialogs.showError("No MSTUS bins detected, can not create the graph", getContentPane());
            return;
        }

        Map<ExperimentalSample, Map<IroaNumericDataType, Double>> sampleDataMap = buildSampleDataMap();
        if (sampleDataMap == null) {
            return;
        }

        // Both collections get five series in the same order, so series index n has the same
        // meaning in each. The line set holds one point per sample, and the spline set holds one
        // median point per dilution.
        XYSeriesCollection datasetLine = new XYSeriesCollection();
        XYSeriesCollection datasetSpline = new XYSeriesCollection();

        DescriptiveStatistics dStat = new DescriptiveStatistics();

        XYSeries normalizedC13Values = new XYSeries("Normalized IROA-IS MSTUS values");
        datasetLine.addSeries(normalizedC13Values);
        XYSeries normalizedC12Values = new XYSeries("Normalized C12 MSTUS values");
        datasetLine.addSeries(normalizedC12Values);
        XYSeries suppCorectedC12Values = new XYSeries("Suppression-corrected C12 values");
        datasetLine.addSeries(suppCorectedC12Values);
        XYSeries rawC12Values = new XYSeries("Raw C12 values");
        datasetLine.addSeries(rawC12Values);
        XYSeries rawC13Values = new XYSeries("Raw IS values");
        datasetLine.addSeries(rawC13Values);

        XYSeries normalizedC13splineValues = new XYSeries("Normalized IROA-IS MSTUS values");
        datasetSpline.addSeries(normalizedC13splineValues);
        XYSeries normalizedC12splineValues = new XYSeries("Normalized C12 MSTUS values");
        datasetSpline.addSeries(normalizedC12splineValues);
        XYSeries suppCorectedC12splineValues = new XYSeries("Suppression-corrected C12 values");
        datasetSpline.addSeries(suppCorectedC12splineValues);
        XYSeries rawC12splineValues = new XYSeries("Raw C12 values");
        datasetSpline.addSeries(rawC12splineValues);
        XYSeries rawC13splineValues = new XYSeries("Raw IS values");
        datasetSpline.addSeries(rawC13splineValues);

        Map<String, Map<IroaNumericDataType, Collection<Double>>> groupdedMstusValues = groupByDilution(sampleDataMap);
        for (Map.Entry<String, Map<IroaNumericDataType, Collection<Double>>> cEntry : groupdedMstusValues.entrySet()) {
            // Group keys passed StringUtils.isNumeric, so they contain only digits and parse
            // cleanly. The TreeMap orders them as strings ("10" before "2"), but XYSeries built
            // from just a key auto-sorts by x, so the points still run in numeric order.
            double dilution = Double.parseDouble(cEntry.getKey());
            Map<IroaNumericDataType, Collection<Double>> mstusValues = cEntry.getValue();

            dStat.clear();
            for (double value : mstusValues.get(IroaNumericDataType.C12_RAW)) {
                rawC12Values.add(dilution, value);
                dStat.addValue(value);
            }   //scatter plot 
            // With sample totals 4, 6 and 9 at one dilution, the median is 6. With two totals, 4
            // and 6, getPercentile(50.0) interpolates to 5.
            rawC12splineValues.add(dilution, dStat.getPercentile(50.0)); //For drawing the spline use the median

            dStat.clear();
            for (double value : mstusValues.get(IroaNumericDataType.C13_RAW)) {
                rawC13Values.add(dilution, value);
                dStat.addValue(value);
            }   //scatter plot
            rawC13splineValues.add(dilution, dStat.getPercentile(50.0)); //For drawing the spline use the median

            dStat.clear();
            for (double value : mstusValues.get(IroaNumericDataType.C12_SUP_CORR)) {
                suppCorectedC12Values.add(dilution, value);
                dStat.addValue(value);
            }   //scatter plot
            suppCorectedC12splineValues.add(dilution, dStat.getPercentile(50.0)); //For drawing the spline use the median

            dStat.clear();
            // These values come from the C13_SUP_CORR slot, which buildSampleDataMap fills from
            // the largest C13 area or height of each bin. They are plotted as the normalized
            // IROA-IS series.
            for (double value : mstusValues.get(IroaNumericDataType.C13_SUP_CORR)) {
                normalizedC13Values.add(dilution, value);
                dStat.addValue(value);
            } //scatter plot
            normalizedC13splineValues.add(dilution, dStat.getPercentile(50.0)); //For drawing the spline use the median

            dStat.clear();
            for (double value : mstusValues.get(IroaNumericDataType.C12_NORMALIZED)) {
                normalizedC12Values.add(dilution, value);
                dStat.addValue(value);
            } //scatter plot
            normalizedC12splineValues.add(dilution, dStat.getPercentile(50.0)); //for drawing the spline - use the median
        }

        XYPlot currentPlot = plotPanel.getPlot();

        // Assumes the chart's renderer at index 0 is an XYLineAndShapeRenderer. With shapes shown
        // and lines hidden, dataset 0 draws as a scatter plot.
        XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) currentPlot.getRenderer();
        renderer.setDefaultShapesVisible(true);
        renderer.setDefaultLinesVisible(false);

        currentPlot.setDataset(0, datasetLine);
        currentPlot.setRenderer(0, renderer);

        // Paint indices follow the addSeries order: 0 is normalized IS (blue), 1 is normalized C12
        // (green, drawn as a diagonal cross), 2 is suppression-corrected C12 (red), 3 is raw C12
        // (black) and 4 is raw IS (cyan).
        renderer.setSeriesPaint(0, Color.BLUE);
        renderer.setSeriesPaint(1, Color.GREEN);
        renderer.setSeriesShape(1, ShapeUtils.createDiagonalCross(5, 2));
        renderer.setSeriesPaint(2, Color.RED);
        renderer.setSeriesPaint(3, Color.BLACK);
        renderer.setSeriesPaint(4, Color.CYAN);

        // Dataset 1 gets a fresh spline renderer drawing lines only, all in gray, through the
        // per-dilution medians.
        XYSplineRenderer splineRenderer = new XYSplineRenderer();
        splineRenderer.setDefaultShapesVisible(false);
        splineRenderer.setDefaultLinesVisible(true);

        currentPlot.setDataset(1, datasetSpline);
        currentPlot.setRenderer(1, splineRenderer);

        splineRenderer.setSeriesPaint(0, Color.GRAY);
        splineRenderer.setSeriesPaint(1, Color.GRAY);
        splineRenderer.setSeriesPaint(2, Color.GRAY);
        splineRenderer.setSeriesPaint(3, Color.GRAY);
        splineRenderer.setSeriesPaint(4, Color.GRAY);

        LegendItemCollection seriesLegendItems = currentPlot.getLegendItems();

        //original legend item collection contains items for all series but we want to display legend for the line series collection (first 5 dataseries) only
        LegendItemCollection filteredLegendItems = new LegendItemCollection();
        // The check keeps the first five items, which belong to the five scatter series. For
        // example, from ten items (five scatter, five spline), indices 0 to 4 remain.
        for (int i = 0; i < seriesLegendItems.getItemCount(); i++) {
            if (i < datasetLine.getSeriesCount()) {
                filteredLegendItems.add(seriesLegendItems.get(i));
            }
        }
        // Holds a fixed copy of the filtered items, so the legend does not follow later changes to
        // the plot.
        LegendItemSource source = new LegendItemSource() {
            LegendItemCollection ds = new LegendItemCollection();

            {
                this.ds.addAll(filteredLegendItems);
            }

            @Override
            public LegendItemCollection getLegendItems() {
                return this.ds;
            }
        };

        LegendTitle legend;
        legend = new LegendTitle(source);
        legend.setItemFont(ReportFonts.LEGEND_ITEM_FONT);
        legend.setFrame(BlockBorder.NONE);
        legend.setPosition(RectangleEdge.BOTTOM);

        plotPanel.getChart().addLegend(legend);
    }

    private void collectSamplesAndBins(ClusterFinderProject project, Collection<IROAFeatureBin> bins) {
        serialDilutionSamples = new ArrayList<>();
        mstusBins = new ArrayList<>();

        // Both factors are looked up by name. If either is missing, the method returns with both
        // lists empty, which the caller reports as "Serial dilution samples not found".
        ExperimentDesignFactor dilutionFactor = project.getExperimentDesign().getFactorByName(TruQuantSampleType.DILUTION.getName());
        ExperimentDesignFactor sampleTypeFactor = project.getExperimentDesign().getFactorByName(StandardFactors.SAMPLE_CONTROL_TYPE.getName());

        if (dilutionFactor == null || sampleTypeFactor == null) {
            return;
        }

        // Sorting by ID only sets the order in which MSTUS bins are collected.
        List<IROAFeatureBin> sortedBins = bins.stream().sorted(new IROAFeatureBinComparator(SortProperty.ID)).collect(Collectors.toList());

        List<ExperimentalSample> enabledSamples = project.getExperimentDesign().getSamples().stream().filter(s -> s.isEnabled()).collect(Collectors.toList());

        for (ExperimentalSample sample : enabledSamples) {
            ExperimentDesignLevel sampleTypeLevel = sample.getDesignCell().get(sampleTypeFactor);
            // Only samples whose sample-type level is named as TruQuantSampleType.SAMPLE are kept;
            // disabled samples were already dropped above.
            if (!sampleTypeLevel.getName().equals(TruQuantSampleType.SAMPLE.getName())) {
                continue;
            }

            ExperimentDesignLevel dilutionLevel = sample.getDesignCell().get(dilutionFactor);

            // isNumeric accepts only digits, so a level like "10" qualifies, while "1.5", "-2" or
            // an empty name does not.
            if (StringUtils.isNumeric(dilutionLevel.getName())) {
                serialDilutionSamples.add(sample);
            }
        }

        //here we detect MSTUS bins, i.e. those with features in all serial dilution samples
        for (IROAFeatureBin bin : sortedBins) {
            if (bin.getIroaPatternClass().equals(IROAPatternClass.COMPLETE_PATTERN)) {
                //the num of distinct dilution samples here should be equal to the num of serial dilution samples
                Set<ExperimentalSample> dilutionSamplesFound = new HashSet<>();
                for (IROAFeature f : bin.getFeatures()) {
                    // The feature's data file leads to its parent sample, and the set counts each
                    // dilution sample once, even when it has several files in the bin.
                    if (serialDilutionSamples.contains(f.getDataFile().getParentSample())) {
                        dilutionSamplesFound.add(f.getDataFile().getParentSample());
                    }
                }
                // Equal sizes mean every dilution sample was found. With four dilution samples, a
                // bin covering only three of them is not MSTUS.
                if (dilutionSamplesFound.size() == serialDilutionSamples.size()) {
                    mstusBins.add(bin);
                }
            }
        }
    }

    private Map<ExperimentalSample, Map<IroaNumericDataType, Double>> buildSampleDataMap() {
        // TreeMap keys use natural ordering, so ExperimentalSample must be Comparable or the first
        // put throws ClassCastException.
        Map<ExperimentalSample, Map<IroaNumericDataType, Double>> sampleDataMap = new TreeMap<>();
        for (ExperimentalSample ds : serialDilutionSamples) {
            Map<IroaNumericDataType, Double> dataMap = new TreeMap<>();

            // Starting every type at 0.0 lets the sums below add without null checks. Types that
            // are never summed stay at 0.0.
            for (IroaNumericDataType dt : IroaNumericDataType.values()) {
                dataMap.put(dt, 0.0);
            }

            for (IROAFeatureBin bin : mstusBins) {
                // The bin's largest C13 area or height is added once for each data file of the
                // sample that has a feature in the bin. A sample with two such files adds it
                // twice.
                double parentC13BinHeight = bin.getMaxC13Height();
                double parentC13BinArea = bin.getMaxC13Area();
                // Sums run over every MSTUS bin and every data file the sample has for that bin's
                // assay method. Files where the bin has no feature are skipped.
                for (DataFile df : ds.getDataFilesForMethod(bin.getAssayMethod())) {
                    IROAFeature feature = bin.getFeatureForDataFile(df);

                    if (feature == null) {
                        continue;
                    }

                    double c12RawIntensity = feature.getQuantitativeMeasure(IroaNumericDataType.C12_RAW, intensityMeasure);
                    dataMap.put(IroaNumericDataType.C12_RAW, dataMap.get(IroaNumericDataType.C12_RAW) + c12RawIntensity);

                    double c13RawIntensity = feature.getQuantitativeMeasure(IroaNumericDataType.C13_RAW, intensityMeasure);
                    dataMap.put(IroaNumericDataType.C13_RAW, dataMap.get(IroaNumericDataType.C13_RAW) + c13RawIntensity);

                    double c12SupCorrIntensity = feature.getQuantitativeMeasure(IroaNumericDataType.C12_SUP_CORR, intensityMeasure);
                    dataMap.put(IroaNumericDataType.C12_SUP_CORR, dataMap.get(IroaNumericDataType.C12_SUP_CORR) + c12SupCorrIntensity);

                    // Only an Area or Height measure adds to C13_SUP_CORR; any other measure
                    // leaves it at 0.0.
                    if (intensityMeasure.equals(PeakIntensityMeasure.Area)) {
                        dataMap.put(IroaNumericDataType.C13_SUP_CORR, dataMap.get(IroaNumericDataType.C13_SUP_CORR) + parentC13BinArea); //for C13 use the largest area
                    }
                    if (intensityMeasure.equals(PeakIntensityMeasure.Height)) {
                        dataMap.put(IroaNumericDataType.C13_SUP_CORR, dataMap.get(IroaNumericDataType.C13_SUP_CORR) + parentC13BinHeight);   //for C13 use the largest height
                    }

                    double c12NormalizedIntensity = feature.getQuantitativeMeasure(IroaNumericDataType.C12_NORMALIZED, intensityMeasure);
                    dataMap.put(IroaNumericDataType.C12_NORMALIZED, dataMap.get(IroaNumericDataType.C12_NORMALIZED) + c12NormalizedIntensity);
                }

                // The same dataMap object is put on each pass, so the entry ends up holding the
                // totals from all bins.
                sampleDataMap.put(ds, dataMap);
            }
        }

        return sampleDataMap;
    }

    /**
     * Groups each sample's totals by its dilution level name, giving one value per sample in each
     * type's list. Example: samples S1 and S2 at "10" and S3 at "20" give "10" two values per type
     * and "20" one.
     */
    private Map<String, Map<IroaNumericDataType, Collection<Double>>> groupByDilution(Map<ExperimentalSample, Map<IroaNumericDataType, Double>> sampleDataMap) {
        Map<String, Map<IroaNumericDataType, Collection<Double>>> groupedData = new TreeMap<>();

        ExperimentDesignFactor dilutionFactor = ClusterFinderCore.getCurrentProject().getExperimentDesign().getFactorByName(TruQuantSampleType.DILUTION.getName());
        if (dilutionFactor == null) {
            return groupedData;
        }

        for (Map.Entry<ExperimentalSample, Map<IroaNumericDataType, Double>> sdEntry : sampleDataMap.entrySet()) {
            ExperimentalSample sample = sdEntry.getKey();
            ExperimentDesignLevel dilutionLevel = sample.getDesignCell().get(dilutionFactor);
            // Samples reaching here already passed the same numeric check in
            // collectSamplesAndBins. The check also guards the Double.parseDouble call the caller
            // makes on each key.
            if (!StringUtils.isNumeric(dilutionLevel.getName())) {
                continue;
            }
            String dilution = dilutionLevel.getName();
            if (!groupedData.containsKey(dilution)) {
                Map<IroaNumericDataType, Collection<Double>> valueMap = newTypeCollections(); //by calling this function we'll have the right number of empty collections already
                groupedData.put(dilution, valueMap);
            }

            Map<IroaNumericDataType, Collection<Double>> valueMap = groupedData.get(dilution);

            for (Map.Entry<IroaNumericDataType, Double> entry : sdEntry.getValue().entrySet()) {
                valueMap.get(entry.getKey()).add(entry.getValue());
            }
        }

        return groupedData;
    }

    /**
     * Creates one empty ArrayList for every IroaNumericDataType value. Because of this, the
     * lookups in groupByDilution and generateCalibrationGraph always find a collection.
     */
    private Map<IroaNumericDataType, Collection<Double>> newTypeCollections() {
        Map<IroaNumericDataType, Collection<Double>> valueMap = new TreeMap<>();

        for (IroaNumericDataType dt : IroaNumericDataType.values()) {
            valueMap.put(dt, new ArrayList<>());
        }
        return valueMap;
    }
}
