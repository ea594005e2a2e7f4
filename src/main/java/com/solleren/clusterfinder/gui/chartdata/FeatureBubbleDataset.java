/*
 * Builds a bubble-chart dataset from IROA feature bins with one series per data file. Each bubble
 * is a feature placed at retention time (x) and monoisotopic m/z (y), sized by the log of its
 * total area. The bins constructor groups features by file name into a sorted map, then numbers
 * the groups 0, 1, 2… in name order. Each series index gets a color taken from the file of its
 * first feature. addOrphanSeries can then append two more series after those indices.
 */
package com.solleren.clusterfinder.gui.chartdata;

import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.jfree.data.xy.AbstractXYZDataset;

public class FeatureBubbleDataset extends AbstractXYZDataset{

	private static final long serialVersionUID = 8165007718674381789L;
	private IROAFeatureBin[] spectrumBins;
	/**
	 * File name to its features; a TreeMap, so groups come out in alphabetical file-name order.
	 */
	private TreeMap<String, ArrayList<IROAFeature>> peakMapInterm;
    /**
     * Series index to that series' features; the x, y and z getters index into these arrays.
     */
    private TreeMap<Integer,IROAFeature[]> peakMap;
    private TreeMap<Integer, String> indexKeyMap;
	private double scalingFactor = 5.0;
	private TreeMap<Integer, Color> colorMap;
	
	public double getScalingFactor() {
		return scalingFactor;
	}

	public void setScalingFactor(double scalingFactor) {
		this.scalingFactor = scalingFactor;
	}
	
	public FeatureBubbleDataset(){		
	}
	
	/**
	 * An empty collection yields zero series.
	 */
	public FeatureBubbleDataset(Collection<IROAFeatureBin> bins) {
		super();
		
		this.spectrumBins = bins.toArray(new IROAFeatureBin[bins.size()]);
		buildSeriesMaps();
		
        int i = 0;
        peakMap = new TreeMap<Integer,IROAFeature[]>();
        indexKeyMap = new TreeMap<Integer,String>();

        for(Map.Entry<String, ArrayList<IROAFeature>> entry : this.peakMapInterm.entrySet())
        {
        	// i follows the TreeMap's sorted key order, the same order buildSeriesMaps used for
        	// color keys, so series i and color i describe one file.
        	peakMap.put(i, entry.getValue().toArray(new IROAFeature[entry.getValue().size()]));
        	indexKeyMap.put(i,entry.getKey());
            i++;
        }
	}

	//add a new series for the remaining bins
	public void addOrphanSeries(Collection<IROAFeatureBin> bins){
		
		// Needs the bins constructor to have filled peakMap; the new series take the next two free
		// indices, so with three file series they become 3 and 4. Calling again appends two
		// further series.
		int c12Index = peakMap.size();
		int c13Index = peakMap.size() + 1;
		
		ArrayList<IROAFeature> c13peaks = new ArrayList<IROAFeature>();
		ArrayList<IROAFeature> c12peaks = new ArrayList<IROAFeature>();
		
        for(IROAFeatureBin bin : bins)
        {
        	for(IROAFeature feature: bin.getFeatures()){
        		// Flux-pattern bins are gathered together with the C12 orphans; bins of any other
        		// pattern class contribute nothing.
        		if(bin.getIroaPatternClass().equals(IROAPatternClass.C12_ORPHAN) || bin.getIroaPatternClass().equals(IROAPatternClass.FLUX_PATTERN)){
        			c12peaks.add(feature);
        		}
        		if(bin.getIroaPatternClass().equals(IROAPatternClass.C13_ORPHAN)){
        			c13peaks.add(feature);
        		}
        	}          
        }
        // The first appended index holds the C13 orphans, keyed C13_ORPHAN, and the second holds
        // the C12 and flux features, keyed C12_ORPHAN; neither gets a color map entry.
        peakMap.put(c12Index, c13peaks.toArray(new IROAFeature[c13peaks.size()]));
    	indexKeyMap.put(c12Index,IROAPatternClass.C13_ORPHAN.toString());
        peakMap.put(c13Index, c12peaks.toArray(new IROAFeature[c12peaks.size()]));
    	indexKeyMap.put(c13Index,IROAPatternClass.C12_ORPHAN.toString());
     
	}
	
	
	private void buildSeriesMaps(){
		this.peakMapInterm = new TreeMap<String, ArrayList<IROAFeature>>();
		this.colorMap = new TreeMap<Integer, Color>();
		int i = 0;
		for(IROAFeatureBin bin: this.spectrumBins){
			
			for(IROAFeature feature : bin.getFeatures()){
				// First pass only creates an empty list per file name; features from files with
				// the same name end up in one list.
				this.peakMapInterm.put(feature.getDataFile().getFileName(),new ArrayList<IROAFeature>());
			}			
		}
		
		for(IROAFeatureBin bin:this.spectrumBins){
			for(IROAFeature feature: bin.getFeatures()){
				// Second pass fills the lists, so every list holds at least one feature and get(0)
				// below always finds one.
				this.peakMapInterm.get(feature.getDataFile().getFileName()).add(feature);
			}
		}
		// Color keys follow the sorted file names, so they line up with series indices.
		for(ArrayList<IROAFeature> features : this.peakMapInterm.values()){
			Integer colValue = features.get(0).getDataFile().getColor();
			// A file without a color maps to null rather than being skipped, so each later index
			// still matches its series.
			this.colorMap.put(i, colValue != null ? new Color(colValue) : null );
			i++;
		}
	}
	
    @Override
    public Number getX(int series, int item) {
        return Double.valueOf(this.peakMap.get(series)[item].getRt());
    }

    @Override
    public Number getY(int series, int item) {
        return Double.valueOf(this.peakMap.get(series)[item].getMonoisotopicMz());
    }

    @Override
    public Number getZ(int series, int item) {
         // Bubble size is log10 of the area times the scaling factor, e.g. area 1000 gives 3 × 5.0
         // = 15; an area of 0 gives negative infinity.
         return Math.log10(Double.valueOf(this.peakMap.get(series)[item].getTotalArea())) * this.scalingFactor;
    }

    @Override
    public int getItemCount(int series) {
        return this.peakMap.get(series).length;
    }
    
    @Override
    public int getSeriesCount() {
        return this.peakMap.size();
    }
    
    @Override
    public Comparable getSeriesKey(int series) {
        return this.indexKeyMap.get(series);
    }

	public IROAFeatureBin getParentBin(int series, int item) {
		return this.peakMap.get(series)[item].getParentBin();
	}
	
	public String getParentIdentityName(int series, int item){
		return this.peakMap.get(series)[item].getParentBin().getPrimaryIdentity().getIdentityName();
	}

	public TreeMap<Integer, Color> getColorMap() {
		return colorMap;
	}

}
