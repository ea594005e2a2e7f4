/*
 * Turns a set of MS features into box-and-whisker statistics for a chart. For each feature it
 * gathers the enabled data files that the design subset's samples hold for that feature's assay
 * method. It then looks up the feature's value in each file at the chosen scale. FeatureMatrices
 * splits those files into categories by sort order, grouping and factors, and each category's
 * values become one box. The chart type decides whether the category or the feature name is the
 * row key.
 */
package com.solleren.clusterfinder.gui.chartdata;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExperimentDesignFactor;
import com.solleren.clusterfinder.data.ExperimentDesignSubset;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.enums.DataScale;
import com.solleren.clusterfinder.data.enums.FileSortingOrder;
import com.solleren.clusterfinder.data.enums.PlotDataGrouping;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.FeatureMatrices;
import com.solleren.clusterfinder.gui.scatterBox.ChartType;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Collectors;

import org.jfree.data.statistics.DefaultBoxAndWhiskerCategoryDataset;

public class FeatureBoxPlotDataset extends DefaultBoxAndWhiskerCategoryDataset{

	private static final long serialVersionUID = 7334649551613689395L;
	/**
	 * Read from the core when the object is created; the constructor uses it for the sample list
	 * and for every value lookup.
	 */
	private ClusterFinderProject project = ClusterFinderCore.getCurrentProject();
	private MsFeature[] featuresToPlot;
	
	public FeatureBoxPlotDataset(Collection<MsFeature> featuresToPlot, ChartType chartType,FileSortingOrder orderType,DataScale dataScale,
			ExperimentDesignSubset subset,PlotDataGrouping plotGrouping, ExperimentDesignFactor mainFactor,
			ExperimentDesignFactor subFactor, boolean averageReplicates)
	{
		 super();
		 this.featuresToPlot = featuresToPlot.toArray(new MsFeature[featuresToPlot.size()]);
		 // One sample list serves every feature; only the file selection differs, by each
		 // feature's assay method.
		 Collection<ExperimentalSample> sampleList = project.getExperimentDesign().getSamplesForDesignSubset(subset);
		 for(MsFeature feature : featuresToPlot){
	        	
	   	     // Get all injections for the samples
				HashSet<DataFile> fileList = sampleList.stream()
						.flatMap(sample -> sample.getDataFilesForMethod(feature.getAssayMethod()).stream())
						.filter(file -> file.isEnabled()).collect(Collectors.toCollection(HashSet::new));

			   	// Keyed by data file; a file this map lacks adds null to the value list below,
			   	// since Map.get returns null for an absent key.
			   	Map<DataFile,Double> filePeakHeightMap = FeatureMatrices.getFeatureValues(this.project, feature, fileList, dataScale);
			   	// Each entry is one category, drawn as one box, with the files that fall into it.
			   	Map<Comparable,DataFile[]> categoryFileMap = FeatureMatrices.groupFiles(feature.getAssayMethod(),fileList, orderType,subset,plotGrouping,
			   			mainFactor, subFactor,averageReplicates);
			   	for(Map.Entry<Comparable,DataFile[]> entry : categoryFileMap.entrySet()){
			   		int column = 1;
			   		ArrayList<Double> valueList = new ArrayList<Double>();
			   		for(DataFile key: entry.getValue()){
			   			valueList.add(filePeakHeightMap.get(key));
			   		}
			   		if(chartType.equals(ChartType.BOXPLOT_BY_FEATURE)){
			   			// Row key is the category and column key the feature name; the superclass
			   			// add computes mean, median, quartiles and whiskers from the list.
			   			add(valueList, entry.getKey(), feature.getName());
			   		}
			   		if(chartType.equals(ChartType.BOXPLOT_BY_GROUP)){
			   			// Keys are swapped here, so features become rows and categories columns;
			   			// any other chart type adds nothing.
			   			add(valueList, feature.getName(), entry.getKey());
			   		}
			   		column++;
			   	}
	        }
	}
}
