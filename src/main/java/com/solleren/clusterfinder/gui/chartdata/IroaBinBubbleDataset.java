/*
 * Builds a bubble-chart dataset of IROA bins in four fixed series: 0 holds the highlighted bins, 1
 * the complete-pattern bins, 2 the C12 orphans and 3 the C13 orphans. Each bubble sits at the
 * bin's retention time and monoisotopic m/z, sized by the log of its median area. The constructors
 * differ only in which bins are kept and whether the orphan series are filled. setHighlightedBins
 * later refills series 0 in place and notifies listeners so the chart redraws.
 */
package com.solleren.clusterfinder.gui.chartdata;

import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.enums.IROABinSubset;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;

import java.awt.Color;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.jfree.data.xy.AbstractXYZDataset;

public class IroaBinBubbleDataset extends AbstractXYZDataset {

  private static final long serialVersionUID = 2277532632490373116L;

  private List<IROAFeatureBin> allBins;
  
  /**
   * Series 0 holds this very list object, so setHighlightedBins changes this field too.
   */
  private List<IROAFeatureBin> binsToHighlight;
  
  public static final String SERIES_IROA_BINS = "IROA bins";
  public static final String SERIES_C12_ORPHANS = "C12 orphans";
  public static final String SERIES_C13_ORPHANS = "C13 orphans";
  public static final String SERIES_SELECTED = "Selected";

  private Map<Integer, List<IROAFeatureBin>> binSeriesMap;
  private Map<Integer, String> seriesNameMap;

  private double scalingFactor = 5.0;

  public IroaBinBubbleDataset(Collection<IROAFeatureBin> allBins, Collection<IROAFeatureBin> binsToHighlight, boolean includeOrphans) {
    super();
    // Collected into a list so bins can be fetched by item position.
    this.allBins = allBins.stream().collect(Collectors.toList());
    this.binsToHighlight = binsToHighlight.stream().collect(Collectors.toList());
    buildSeries(includeOrphans);
  }

  public IroaBinBubbleDataset(Collection<IROAFeatureBin> allBins, boolean includeOrphans) {
    super();
    this.allBins = allBins.stream().collect(Collectors.toList());
    this.binsToHighlight = new ArrayList<IROAFeatureBin>();
    buildSeries(includeOrphans);
  }

  public IroaBinBubbleDataset(Collection<IROAFeatureBin> allBins) {
    this(allBins, true);
  }

  /**
   * ALL_BINS fills the orphan series, and COMPLETE_BINS_ONLY leaves series 2 and 3 empty.
   * ORPHANS_ONLY first drops every non-orphan bin, so series 1 ends up empty. A subset matching
   * none of these leaves the maps unbuilt, and the dataset then reports zero series.
   */
  public IroaBinBubbleDataset(Collection<IROAFeatureBin> allBins, IROABinSubset subset) {
    super();
    this.allBins = allBins.stream().collect(Collectors.toList());
    this.binsToHighlight = new ArrayList<IROAFeatureBin>();
    if(subset.equals(IROABinSubset.ALL_BINS)) buildSeries(true);
    if(subset.equals(IROABinSubset.COMPLETE_BINS_ONLY)) buildSeries(false);
    if(subset.equals(IROABinSubset.ORPHANS_ONLY)) {
      this.allBins = this.allBins.stream().filter(bin -> bin.getIroaPatternClass().equals(IROAPatternClass.C12_ORPHAN) || bin.getIroaPatternClass().equals(IROAPatternClass.C13_ORPHAN)).collect(Collectors.toList());
      buildSeries(true);
    }
  }

  private void buildSeries(boolean includeOrphans) {
    // Series indices are fixed keys; a bin whose class is none of the three filtered below, such
    // as a flux pattern, appears in no series.
    binSeriesMap = new TreeMap<Integer, List<IROAFeatureBin>>();
    seriesNameMap = new TreeMap<Integer, String>();

    seriesNameMap.put(0, SERIES_SELECTED);
    binSeriesMap.put(0, this.binsToHighlight);
    
    seriesNameMap.put(1, SERIES_IROA_BINS);
    binSeriesMap.put(1, this.allBins.stream()
        .filter(bin -> bin.getIroaPatternClass().equals(IROAPatternClass.COMPLETE_PATTERN))
        .collect(Collectors.toList()));

    // Orphan names are set even when orphans are excluded, and the else branch gives them empty
    // lists, so all four series exist and each index keeps its meaning.
    seriesNameMap.put(2, SERIES_C12_ORPHANS);
    seriesNameMap.put(3, SERIES_C13_ORPHANS);
    if(includeOrphans) {
      binSeriesMap.put(2, this.allBins.stream()
          .filter(bin -> bin.getIroaPatternClass().equals(IROAPatternClass.C12_ORPHAN))
          .collect(Collectors.toList()));  
      binSeriesMap.put(3, this.allBins.stream()
          .filter(bin -> bin.getIroaPatternClass().equals(IROAPatternClass.C13_ORPHAN))
          .collect(Collectors.toList()));  
    }else {
      binSeriesMap.put(2, new ArrayList<IROAFeatureBin>());
      binSeriesMap.put(3, new ArrayList<IROAFeatureBin>());
    }
  }

  public void setHighlightedBins(Collection<IROAFeatureBin> binsToHighlight) {
	  // Does nothing before buildSeries has run.
	  if(this.binSeriesMap == null || this.binSeriesMap.isEmpty()) return;
	  // Clearing and refilling keeps the same list object instead of replacing the map entry.
	  this.binSeriesMap.get(0).clear();
	  this.binSeriesMap.get(0).addAll(binsToHighlight);
	  // Lets listeners such as the plot know the data changed so they redraw.
	  this.fireDatasetChanged();
  }

  /**
   * Colors are fixed per series index; any index above 3 gets light gray.
   */
  public Paint getSeriesColor(int series) {
    if (series == 0)
      return new Color(254, 196, 79);
    if (series == 1)
        return new Color(44, 162, 95);
    if (series == 2)
        return new Color(43, 140, 190);
    if (series == 3)
        return new Color(227, 74, 51);
    return Color.LIGHT_GRAY;
  }

  public IROAFeatureBin getBinAt(int series, int item) {
    return this.binSeriesMap.get(series).get(item);
  }

  @Override
  public Number getZ(int series, int item) {
    // log10 of the median area times the scaling factor, e.g. 10000 gives 4 × 5.0 = 20; a median
    // area of 0 gives negative infinity.
    return Math.log10(Double.valueOf(this.binSeriesMap.get(series).get(item).getMedianArea())) * this.scalingFactor;
  }

  @Override
  public int getItemCount(int series) {
    return this.binSeriesMap.get(series).size();
  }

  @Override
  public Number getX(int series, int item) {
    return Double.valueOf(this.binSeriesMap.get(series).get(item).getRetentionTime());
  }

  @Override
  public Number getY(int series, int item) {
    return Double.valueOf(this.binSeriesMap.get(series).get(item).getMonoisotopicMz());
  }

  @Override
  public int getSeriesCount() {
    // Covers calls made before any series were built, such as after a subset that matched no
    // branch.
    if(this.binSeriesMap == null) return 0;
    return this.binSeriesMap.size();
  }

  @Override
  public Comparable getSeriesKey(int series) {
    return seriesNameMap.get(series);
  }

  public void setScalingFactor(double scalingFactor) {
    this.scalingFactor = scalingFactor;
  }
}
