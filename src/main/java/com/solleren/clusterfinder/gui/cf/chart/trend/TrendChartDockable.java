/*
 * Plots quality-control values from many data files as points over injection time in a dockable
 * chart panel. Each public plot method clears the chart and both statistics accumulators, fills
 * one or two labeled time series from per-file data, feeds every plotted value into descStats
 * (first, blue series) or qcStats (second, red series), installs them as dataset 0 with a
 * points-only renderer, and calls refreshChart. refreshChart sizes the value axis from those
 * statistics and draws mean and standard-deviation markers. The featureType fixed at construction
 * picks the axis label and number format, the field plotFeatureValues reads, and whether the axis
 * lower bound is pinned at zero.
 */
package com.solleren.clusterfinder.gui.cf.chart.trend;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.LTRSQCDataObject;
import com.solleren.clusterfinder.data.LibraryFeatureRatioPair;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.compare.DataFileTimeStampComparator;
import com.solleren.clusterfinder.gui.cf.dockables.QcDataType;
import com.solleren.clusterfinder.gui.chartdata.LabeledTimeSeries;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.plot.ClusterChartPanel;
import com.solleren.clusterfinder.gui.plot.tooltip.ChartTooltipGenerator;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.awt.BorderLayout;
import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Icon;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.data.Range;
import org.jfree.data.time.TimeSeriesCollection;

public class TrendChartDockable extends DefaultSingleCDockable {
   
    /**
     * Shared by every instance and loaded once at class initialisation as a 16-pixel icon.
     */
    private static final Icon correlationIcon = SwingComponents.loadSizedIcon("correlation", 16);
    private ClusterChartPanel chartPanel;
    /**
     * Last feature passed to plotFeatureAreas or plotFeatureValues; the other plot methods leave
     * it unchanged.
     */
    private LibraryMsFeature feature;
    private Map<DataFile, LTRSQCDataObject> dataByFile;
    private ChartTooltipGenerator tooltipGenerator;
   
    
    /**
     * Values of the first (blue) series since the last clearChart; always used for the axis range
     * and the first set of markers.
     */
    private DescriptiveStatistics descStats;
    /**
     * Values of the second (red) series; when empty, the range uses the single-series rule and no
     * second set of markers is drawn.
     */
    private DescriptiveStatistics qcStats;
    /**
     * Fixed for the life of the dockable, so one instance always charts one kind of value.
     */
    private QcDataType featureType;
    
    /**
     * The enum constant name becomes the dockable's identifier and getName() its visible title;
     * the dockable cannot be closed, only minimized, maximized or stacked.
     */
    public TrendChartDockable(QcDataType featureType, boolean plotLegend) {
        super(featureType.name(), correlationIcon, featureType.getName(), null, DefaultCDockable.Permissions.MIN_MAX_STACK);
        this.featureType = featureType;
        setCloseable(false);
        setLayout(new BorderLayout(0, 0));
        
        chartPanel = new ClusterChartPanel(plotLegend);
       
        XYPlot plot = (XYPlot) chartPanel.getChart().getPlot();
       
        DateAxis domainAxis = new DateAxis("Timestamp");
        // Ticks show month/day and hour:minute, with no year.
        domainAxis.setDateFormatOverride(new SimpleDateFormat("MM/dd HH:mm"));
        plot.setDomainAxis(domainAxis);
        plot.getRangeAxis().setLabel(featureType.getName());
        
        chartPanel.setLegendPosition(RectangleEdge.BOTTOM, true);
        chartPanel.applySettings();
        
        tooltipGenerator = new ChartTooltipGenerator();
        
        descStats = new DescriptiveStatistics();
        qcStats = new DescriptiveStatistics();
        // configureAxis casts the range axis to NumberAxis, so the panel's chart must already have
        // a numeric value axis by this point.
        configureAxis();
        add(chartPanel, BorderLayout.CENTER);

    }
    
    public XYPlot getPlot() {
        return chartPanel.getXYPlot();
    }
    
    /**
     * Every plot method calls this first, so statistics from an earlier plot never leak into the
     * new range or markers.
     */
    public void clearChart() {
        chartPanel.clearDatasets();
        chartPanel.clearMarkers();
        chartPanel.setDomainRange((Range) null);
        chartPanel.setRangeAxisRange(null);
        // clear stats
        descStats.clear();
        qcStats.clear();
    }
    
    public JFreeChart getChart() {
        return chartPanel.getChart();
    }
    
    public void setLegendPosition(RectangleEdge pos, boolean visible) {
        chartPanel.setLegendPosition(pos, visible);        
    }

    /**
     * For each file, plots how many objects it has (blue) and how many of them report isQc()
     * (red), both at the file's injection time.
     */
    public void plotFeatureCounts(Map<DataFile, Collection<LTRSQCDataObject>> data) {
        clearChart();
        
        XYPlot cPlot = chartPanel.getXYPlot();
        if (data == null || data == null) {
            return;
        }
        
        TimeSeriesCollection dataset2 = new TimeSeriesCollection();
        
        LabeledTimeSeries series = new LabeledTimeSeries("Total number of LTRS features detected");
        LabeledTimeSeries qcseries = new LabeledTimeSeries("Number of LTRS QC standards detected");

        for (Map.Entry<DataFile, Collection<LTRSQCDataObject>> set : data.entrySet()) {
            // A null collection adds nothing; a file whose count is zero adds no point and no
            // value to the statistics, so a red point appears only for files with at least one QC
            // object.
            if (set.getValue() != null) {
                // all features
                int count = set.getValue().size();
                if (count > 0) {
                    series.addWithLabel(set.getKey().getInjectionTime(), count, set.getKey().getFileName());
                    descStats.addValue(count);
                }
                
                // qc
                long qcCount = set.getValue().stream().filter(f -> f.isQc()).count();
                if (qcCount > 0) {
                    qcseries.addWithLabel(set.getKey().getInjectionTime(), qcCount, set.getKey().getFileName());
                    qcStats.addValue(qcCount);
                }
            }
        }
        
        // Reuses the chart's current renderer, which must be an XYLineAndShapeRenderer or the cast
        // throws; shapes on and lines off show each file as an unconnected point.
        XYLineAndShapeRenderer renderer2 = (XYLineAndShapeRenderer) cPlot.getRenderer();
        renderer2.setDefaultShapesVisible(true);
        renderer2.setDefaultLinesVisible(false);
        renderer2.setDefaultToolTipGenerator(tooltipGenerator);
        cPlot.setDataset(0, dataset2);
        cPlot.setRenderer(0, renderer2);
        
        // Series paints are set by index, so the order of addSeries decides colour: the first
        // series added is blue, the second red.
        renderer2.setSeriesPaint(0, Color.BLUE);
        dataset2.addSeries(series);
        
        renderer2.setSeriesPaint(1, Color.RED);
        dataset2.addSeries(qcseries);
        
        cPlot.setDataset(0, dataset2);
        cPlot.setRenderer(0, renderer2);

        refreshChart();
    }
        
    /**
     * Plots the feature's C12 area per file in blue (into descStats) and its C13 area in red (into
     * qcStats); the feature and map are stored before the null check, so a null argument still
     * replaces the stored ones.
     */
    public void plotFeatureAreas(LibraryMsFeature feature, Map<DataFile, LTRSQCDataObject> data) {
        this.feature = feature;
        this.dataByFile = data;
        clearChart();
        
        XYPlot cPlot = chartPanel.getXYPlot();
        if (this.feature == null || this.dataByFile == null) {
            return;
        }
        
        TimeSeriesCollection dataset2 = new TimeSeriesCollection();
        
        LabeledTimeSeries series = new LabeledTimeSeries(QcDataType.C12_AREA.getName() + " for " + feature.getName() + " (" + feature.getPrimaryAdduct().getName() + ")");
        LabeledTimeSeries qcseries = new LabeledTimeSeries(QcDataType.C13_AREA.getName() + " for " + feature.getName() + " (" + feature.getPrimaryAdduct().getName() + ")");
        for (Map.Entry<DataFile, LTRSQCDataObject> set : data.entrySet()) {
            if (set.getValue() != null) {
                // c12 area
                double val = set.getValue().getC12area();
              
                // Zero or negative areas are treated as absent: no point and no statistics value.
                if (val > 0) {
                    series.addWithLabel(set.getKey().getInjectionTime(), val, set.getKey().getFileName());
                    descStats.addValue(val);
                }
                
                // c13 area
                double qcVal = set.getValue().getC13area();               
                if (qcVal > 0) {
                    qcseries.addWithLabel(set.getKey().getInjectionTime(), qcVal, set.getKey().getFileName());
                    qcStats.addValue(qcVal);
                }
            }
        }
        
        XYLineAndShapeRenderer renderer2 = (XYLineAndShapeRenderer) cPlot.getRenderer();
        renderer2.setDefaultShapesVisible(true);
        renderer2.setDefaultLinesVisible(false);
        renderer2.setDefaultToolTipGenerator(tooltipGenerator);
        cPlot.setDataset(0, dataset2);
        cPlot.setRenderer(0, renderer2);
        
        renderer2.setSeriesPaint(0, Color.BLUE);
        dataset2.addSeries(series);
        
        renderer2.setSeriesPaint(1, Color.RED);
        dataset2.addSeries(qcseries);
        
        cPlot.setDataset(0, dataset2);
        cPlot.setRenderer(0, renderer2);

        refreshChart();
    }
    
    /**
     * Plots the C13 area of the pair's numerator feature in blue and of its denominator feature in
     * red, each from its own map, so a file may appear in one series but not the other.
     */
    public void plotPairAreas(LibraryFeatureRatioPair pair, 
            Map<DataFile, LTRSQCDataObject> numerator,
            Map<DataFile, LTRSQCDataObject> denominator) {
         
        clearChart();
        
        XYPlot cPlot = chartPanel.getXYPlot();

        TimeSeriesCollection dataset2 = new TimeSeriesCollection();
        
        LabeledTimeSeries series = new LabeledTimeSeries(QcDataType.C13_AREA.getName() + " for " + pair.getNumerator().getName() + " (" + pair.getNumerator().getPrimaryAdduct().getName() + ")");
        LabeledTimeSeries qcseries = new LabeledTimeSeries(QcDataType.C13_AREA.getName() + " for " + pair.getDenominator().getName() + " (" + pair.getDenominator().getPrimaryAdduct().getName() + ")");

        // numerator
        for (Map.Entry<DataFile, LTRSQCDataObject> set : numerator.entrySet()) {
            if (set.getValue() != null) {
                double val = set.getValue().getC13area();
                if (val > 0) {
                    series.addWithLabel(set.getKey().getInjectionTime(), val, set.getKey().getFileName());
                    descStats.addValue(val);
                }
            }
        }
        // denominator
        for (Map.Entry<DataFile, LTRSQCDataObject> set : denominator.entrySet()) {
            if (set.getValue() != null) {
                double qcVal = set.getValue().getC13area();               
                if (qcVal > 0) {
                    qcseries.addWithLabel(set.getKey().getInjectionTime(), qcVal, set.getKey().getFileName());
                    qcStats.addValue(qcVal);
                }
            }
        }
        
        XYLineAndShapeRenderer renderer2 = (XYLineAndShapeRenderer) cPlot.getRenderer();
        renderer2.setDefaultShapesVisible(true);
        renderer2.setDefaultLinesVisible(false);
        renderer2.setDefaultToolTipGenerator(tooltipGenerator);
        cPlot.setDataset(0, dataset2);
        cPlot.setRenderer(0, renderer2);
        
        renderer2.setSeriesPaint(0, Color.BLUE);
        dataset2.addSeries(series);
        
        renderer2.setSeriesPaint(1, Color.RED);
        dataset2.addSeries(qcseries);
        
        cPlot.setDataset(0, dataset2);
        cPlot.setRenderer(0, renderer2);

        refreshChart();
    }
    
    /**
     * Plots one series, numerator C13 area divided by denominator C13 area per file; qcStats stays
     * empty, so only one set of markers is drawn and the single-series range rule applies.
     */
    public void plotRatios(LibraryFeatureRatioPair pair, 
            Map<DataFile, LTRSQCDataObject> numerator,
            Map<DataFile, LTRSQCDataObject> denominator) {
        clearChart();
        
        XYPlot cPlot = chartPanel.getXYPlot();
     
        // Files from both maps are merged into one set ordered by DataFileTimeStampComparator;
        // files the comparator ranks as equal are kept only once.
        Set<DataFile> allFiles = new TreeSet<>(new DataFileTimeStampComparator());
        allFiles.addAll(numerator.keySet());
        allFiles.addAll(denominator.keySet());
        
        TimeSeriesCollection dataset2 = new TimeSeriesCollection();
        LabeledTimeSeries series = new LabeledTimeSeries(pair.toString());
        

        for (DataFile file : allFiles) {
            LTRSQCDataObject num = numerator.get(file);
            LTRSQCDataObject den = denominator.get(file);
            // A ratio is plotted only for files present in both maps; files with a zero
            // denominator area are skipped as missing.
            if (num != null && den != null && den.getC13area() != 0) {
                // Unlike the other plot methods, the ratio is not filtered by sign, so zero and
                // negative ratios are plotted and counted.
                double ratio = num.getC13area()/den.getC13area();
                series.addWithLabel(file.getInjectionTime(), ratio, file.getFileName());
                descStats.addValue(ratio);
            }
        }
        
        XYLineAndShapeRenderer renderer2 = (XYLineAndShapeRenderer) cPlot.getRenderer();
        renderer2.setDefaultShapesVisible(true);
        renderer2.setDefaultLinesVisible(false);
        renderer2.setDefaultToolTipGenerator(tooltipGenerator);
        cPlot.setDataset(0, dataset2);
        cPlot.setRenderer(0, renderer2);
        
        renderer2.setSeriesPaint(0, Color.BLUE);
        dataset2.addSeries(series);
                
        cPlot.setDataset(0, dataset2);
        cPlot.setRenderer(0, renderer2);

        refreshChart();
    }
    
    /**
     * Plots one series whose values come from selectValue for this dockable's featureType; only
     * values above zero are kept, so a type that selectValue maps to 0 yields an empty series.
     */
    public void plotFeatureValues(LibraryMsFeature feature, Map<DataFile, LTRSQCDataObject> data) {
        this.feature = feature;
        this.dataByFile = data;
        clearChart();
        
        XYPlot cPlot = chartPanel.getXYPlot();
        if (this.feature == null || this.dataByFile == null) {
            return;
        }
        
        TimeSeriesCollection dataset2 = new TimeSeriesCollection();
        
        LabeledTimeSeries series = new LabeledTimeSeries(featureType.getName() + " for " + feature.getName() + " (" + feature.getPrimaryAdduct().getName() + ")");
        for (Map.Entry<DataFile, LTRSQCDataObject> set : data.entrySet()) {
            if (set.getValue() != null) {
                double val = selectValue(set.getValue());              
                if (val > 0) {
                    series.addWithLabel(set.getKey().getInjectionTime(), val, set.getKey().getFileName());
                    descStats.addValue(val);
                }
            }
        }
        
        XYLineAndShapeRenderer renderer2 = (XYLineAndShapeRenderer) cPlot.getRenderer();
        renderer2.setDefaultShapesVisible(true);
        renderer2.setDefaultLinesVisible(false);
        renderer2.setDefaultToolTipGenerator(tooltipGenerator);
        cPlot.setDataset(0, dataset2);
        cPlot.setRenderer(0, renderer2);        
        renderer2.setSeriesPaint(0, Color.BLUE);
        dataset2.addSeries(series);
        
        cPlot.setDataset(0, dataset2);
        cPlot.setRenderer(0, renderer2);

        refreshChart();
    }
   
    /**
     * Must run after the series are filled, since both the range and the markers come from
     * descStats and qcStats.
     */
    private void refreshChart() {
        XYPlot cPlot = chartPanel.getXYPlot();
                   
        // refresh the range
        Range range = computeRange();
                
        // The computed range goes both to the plot's axis directly and to the panel, while the
        // panel's domain range is set back to null as in clearChart.
        cPlot.getRangeAxis().setRange(range);
        chartPanel.setDomainRange((Range) null);
        chartPanel.setRangeAxisRange(range);
        
        // add markers for mean and standard deviations
        addMarkers(cPlot, descStats);
        
        // Single-series plots leave qcStats empty, so they show five markers; two-series plots
        // show ten.
        if (qcStats.getN() > 0) {
            addMarkers(cPlot, qcStats);
        }
    }
    
    // pads the value range so that the 2 SD markers stay visible; area types start at zero
    private Range computeRange() {
        // Padding is one tenth of each series' spread; for descStats values 10, 12, 14 it is (14 -
        // 10) / 10 = 0.4.
        double padding = (descStats.getMax() - descStats.getMin())/10;
        double padding2 = 0d;
        if (qcStats.getN() > 0) {
            padding2 =  (qcStats.getMax() - qcStats.getMin())/10;            
        }
        
        double maxPad = Math.max(padding, padding2);
        
        // All values in both series equal (including a single value, whose standard deviation is
        // 0) gives zero spread, so a padding of 1 keeps the range from collapsing; one value 5
        // alone yields the range 4 to 6.
        if (maxPad == 0) {
            maxPad = padding = padding2 = 1;
        }
        
        if (qcStats.getN() > 0) {
            // Each series extends from its min minus two standard deviations minus its own padding
            // to its max plus two standard deviations plus that padding, and the range spans both
            // series.
            double lower = Math.min(descStats.getMin()-2*descStats.getStandardDeviation() - padding, qcStats.getMin()-2*qcStats.getStandardDeviation() - padding2);
            double upper = Math.max(descStats.getMax()+2*descStats.getStandardDeviation() + padding, qcStats.getMax()+2*qcStats.getStandardDeviation() + padding2);
            
            // The lower bound becomes zero whenever it comes out negative, and always for the area
            // types, even when that cuts off the lower 2 SD marker.
            if (lower < 0 || featureType.equals(QcDataType.C12_AREA) || featureType.equals(QcDataType.C13_AREA) || 
                    featureType.equals(QcDataType.C12_AND_C13_AREA) || featureType.equals(QcDataType.ADDUCT_FRAGMENT_AREAS)) {
                lower = 0;
            }
            
            return new Range(lower, upper);
        } else {
                        
            // Traced with 10, 12, 14 (mean 12, sample SD 2, maxPad 0.4): lower starts at 9.6,
            // which is above 12 - 4 = 8, so it becomes 8 - 0.4 = 7.6.
            double lower = descStats.getMin() - maxPad;
            if (lower > descStats.getMean() - 2*descStats.getStandardDeviation()) {
                lower = descStats.getMean()-2*descStats.getStandardDeviation() - maxPad;
            }
            if (lower < 0 || featureType.equals(QcDataType.C12_AREA) || featureType.equals(QcDataType.C13_AREA) || 
                    featureType.equals(QcDataType.C12_AND_C13_AREA) || featureType.equals(QcDataType.ADDUCT_FRAGMENT_AREAS)) {
                lower = 0;
            }
            
            // Same trace: upper starts at 14.4, below 12 + 4 = 16, so it becomes 16.4, giving a
            // non-area range of 7.6 to 16.4 that keeps every marker visible.
            double upper = descStats.getMax() + maxPad;
            if (upper < descStats.getMean() + 2*descStats.getStandardDeviation()) {
                upper = descStats.getMean() + 2*descStats.getStandardDeviation() + maxPad;
            }
            return new Range(lower, upper);
        }
    }
    
    /**
     * Adds five horizontal lines in front of the data: green at the mean, blue at one and red at
     * two standard deviations either side; mean 12 and SD 2 give lines at 8, 10, 12, 14 and 16.
     */
    private void addMarkers(XYPlot cPlot, DescriptiveStatistics stats) {
        // mean
        ValueMarker marker = new ValueMarker(stats.getMean());
        marker.setPaint(Color.GREEN);
        cPlot.addRangeMarker(marker, Layer.FOREGROUND);
        
        // mean + 1 SD
        marker = new ValueMarker(stats.getMean()+stats.getStandardDeviation());
        marker.setPaint(Color.BLUE);
        cPlot.addRangeMarker(marker, Layer.FOREGROUND);
        
        // mean - 1 SD
        marker = new ValueMarker(stats.getMean()-stats.getStandardDeviation());
        marker.setPaint(Color.BLUE);
        cPlot.addRangeMarker(marker, Layer.FOREGROUND);
        
        // mean + 2 SD
        marker = new ValueMarker(stats.getMean()+2*stats.getStandardDeviation());
        marker.setPaint(Color.RED);
        cPlot.addRangeMarker(marker, Layer.FOREGROUND);
        
        // mean - 2 SD
        marker = new ValueMarker(stats.getMean()-2*stats.getStandardDeviation());
        marker.setPaint(Color.RED);
        cPlot.addRangeMarker(marker, Layer.FOREGROUND);
    }

    /**
     * Maps the featureType to one field of the data object; any type not listed returns 0, which
     * plotFeatureValues then drops by its check for values above zero.
     */
    private double selectValue(LTRSQCDataObject d) {
        switch (featureType) {
            case RT:
                return d.getRt();
            case C12_MONOISOTOPIC_MZ: 
                return d.getC12monoisotopicMz();
            case C13_MONOISOTOPIC_MZ: 
                return d.getC13monoisotopicMz();
            case C12_PLUS_ONE_RATIO: 
                return d.getC12plusOneRatio();
            case C13_MINUS_ONE_RATIO: 
                return d.getC13minusOneRatio();
            case C12_AREA: 
                return d.getC12area();
            case C13_AREA:
                return d.getC13area();
            case C13_C12_AREA_RATIO:
                return d.getC13C12AreaRatio();
            default:
                return 0;                
        }       
    }
    
    /**
     * Sets the value axis label and picks its number format from ClusterFinderConfiguration by
     * featureType; types without a case keep the axis's existing format.
     */
    private void configureAxis() {
        XYPlot p = (XYPlot) chartPanel.getChart().getPlot();
        NumberAxis axis = (NumberAxis) p.getRangeAxis();
        axis.setLabel(featureType.getName());
        
        switch (featureType) {
            case RT:
                axis.setNumberFormatOverride(ClusterFinderConfiguration.getRtFormat());
                break;
            case C12_MONOISOTOPIC_MZ:
                axis.setNumberFormatOverride(ClusterFinderConfiguration.getMzFormat());
                break;
            case C13_MONOISOTOPIC_MZ: 
                axis.setNumberFormatOverride(ClusterFinderConfiguration.getMzFormat());
                break;
            case C12_PLUS_ONE_RATIO: 
                // The ratio types read the static ratioFormat field directly, whereas the other
                // formats come from getters.
                axis.setNumberFormatOverride(ClusterFinderConfiguration.ratioFormat);
                break;
            case C13_MINUS_ONE_RATIO: 
                axis.setNumberFormatOverride(ClusterFinderConfiguration.ratioFormat);
                break;
            case C12_AREA: 
                axis.setNumberFormatOverride(ClusterFinderConfiguration.getIntensityFormat());
                break;
            case C13_AREA:
                axis.setNumberFormatOverride(ClusterFinderConfiguration.getIntensityFormat());
                break;
            case C13_C12_AREA_RATIO:
                axis.setNumberFormatOverride(ClusterFinderConfiguration.ratioFormat);
                break;
            default:
                break;
        }
    }

}
