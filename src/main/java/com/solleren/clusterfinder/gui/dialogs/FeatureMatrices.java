package com.solleren.clusterfinder.gui.dialogs;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExperimentDesignFactor;
import com.solleren.clusterfinder.data.ExperimentDesignLevel;
import com.solleren.clusterfinder.data.ExperimentDesignSubset;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.LCMSFeature;
import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.MsFeatureSet;
import com.solleren.clusterfinder.data.compare.DataFileTimeStampComparator;
import com.solleren.clusterfinder.data.compare.ExperimentalSampleComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.DataScale;
import com.solleren.clusterfinder.data.enums.FileSortingOrder;
import com.solleren.clusterfinder.data.enums.GlobalDefaults;
import com.solleren.clusterfinder.data.enums.PlotDataGrouping;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.ControlLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.ujmp.core.Matrix;
import org.ujmp.core.calculation.Calculation;

/**
 * Helper class to chop out features and files we want to interact with
 */
public class FeatureMatrices {
	
	/**
	 * Builds a feature-by-file matrix for the given feature set and the enabled files of the
	 * design subset, sorted by name; returns null when there is no project or method.
	 */
	public static Matrix selectMatrix(
			ClusterFinderProject clusterFinderProject,
			AssayMethod activePanelMethod, 
			ExperimentDesignSubset activeDesignSubset,
			MsFeatureSet fs)
	{
		if(clusterFinderProject==null)
			return null;
		if(activePanelMethod ==null)
			return null;
		Matrix featureMatrix = null;
		// Row metadata is indexed by feature columns and column metadata by file rows, so each is
		// trimmed to match the selection below.
		Matrix rowMeta = featureMatrix.getMetaDataDimensionMatrix(0);
		Matrix columnMeta = featureMatrix.getMetaDataDimensionMatrix(1);
		
		//sorted list of ints
		// determine what features were requested
		List<Long> neededCols = fs.
				getFeatures().
				stream().
				map(g -> featureMatrix.getColumnForLabel(g)).
				sorted().
				collect(Collectors.toList());

		rowMeta = rowMeta.selectColumns(Calculation.Ret.NEW, neededCols);

		// Files are taken from the current core project, not the project passed in, and in name
		// order.
		List<Long> neededRows = Arrays.asList(getSortedFiles(
						activePanelMethod, 
						FileSortingOrder.NAME,
						activeDesignSubset)).
				stream().
				map(g -> featureMatrix.getRowForLabel(g)).
				collect(Collectors.toList());

		columnMeta = columnMeta.selectRows(Calculation.Ret.NEW, neededRows);



		// the column selection is a view, the row selection copies it into a new matrix
		Matrix ret = featureMatrix
				.selectColumns(Calculation.Ret.LINK,neededCols)
				.selectRows(Calculation.Ret.NEW,neededRows);

		ret.setMetaDataDimensionMatrix(0, rowMeta);
		ret.setMetaDataDimensionMatrix(1, columnMeta);
		return ret;
	}
    
	/**
	 * Keeps only the columns for the given features, in their order in the full matrix; row
	 * metadata is carried over unchanged.
	 */
	public static Matrix selectFeatures( Matrix full, Collection<MsFeature> simpleFilter)
	{
		Matrix rowMeta = full.getMetaDataDimensionMatrix(0);
				
		//sorted list of ints
		// determine what features were requested
		List<Long> neededCols = simpleFilter.
				stream().
				map(g -> full.getColumnForLabel(g)).
				sorted().
				collect(Collectors.toList());

		// Feature metadata is cut to the same columns so it stays aligned with the returned data.
		rowMeta = rowMeta.selectColumns(Calculation.Ret.NEW,neededCols);

		Matrix ret = full.selectColumns(Calculation.Ret.NEW,neededCols);
		ret.setMetaDataDimensionMatrix(0, rowMeta);
		ret.setMetaDataDimensionMatrix(1, full.getMetaDataDimensionMatrix(1));
		return ret;
	}
    
    /**
     * Subset holding only the sample level; null when the project has no experiment design.
     */
    public static ExperimentDesignSubset defaultSubset(ClusterFinderProject project)
    {
    	if(project.getExperimentDesign() == null)
    		return null;
    	
    	ExperimentDesignSubset designSubset = new ExperimentDesignSubset(GlobalDefaults.SAMPLES_ONLY.getName());
        designSubset.addLevel(ControlLevel.SAMPLE);
    	return designSubset;
    }
    
    /**
     * Enabled data files of the subset's samples for one method, in the requested order. Null with
     * no project or design, empty with no samples or an unknown order.
     */
    public static DataFile[] getSortedFiles(AssayMethod assayMethod, FileSortingOrder sortingOrder, ExperimentDesignSubset experimentDesignSubset)
    {
		if(ClusterFinderCore.getCurrentProject() == null)
			return null;
		if(ClusterFinderCore.getCurrentProject().getExperimentDesign() == null)
			return null;
		if(ClusterFinderCore.getCurrentProject().getExperimentDesign().getSamples().isEmpty())
		{
			return new DataFile[0];
		}
		Collection<ExperimentalSample> experimentSelection = ClusterFinderCore.getCurrentProject().getExperimentDesign().getSamplesForDesignSubset(experimentDesignSubset);

    	// Name and timestamp orders sort the files themselves; the sample orders sort samples and
    	// keep each sample's files in their given order.
    	if(sortingOrder.equals(FileSortingOrder.NAME))
    	{
			return 
			experimentSelection.
			stream().
			flatMap(s ->s.getDataFilesForMethod(assayMethod).stream()).
			filter(fa ->fa.isEnabled()).
			sorted().
			toArray(size ->new DataFile[size]);

			
    	}else if(sortingOrder.equals(FileSortingOrder.TIMESTAMP))
    	{
			return 
					experimentSelection.
					stream().
					flatMap(s ->s.getDataFilesForMethod(assayMethod).stream()).
					filter(fa ->fa.isEnabled()).
					sorted(new DataFileTimeStampComparator()).
					toArray(size ->new DataFile[size]);
			
    	}else if(sortingOrder.equals(FileSortingOrder.SAMPLE_ID))
    	{
			return 
					experimentSelection.
					stream().
					sorted(new ExperimentalSampleComparator(SortProperty.ID)).
					flatMap(s ->s.getDataFilesForMethod(assayMethod).stream()).
					filter(fa ->fa.isEnabled()).
					toArray(size ->new DataFile[size]);
			
    	}else if(sortingOrder.equals(FileSortingOrder.SAMPLE_NAME))
    	{
			return 
					experimentSelection.
					stream().
					sorted(new ExperimentalSampleComparator(SortProperty.Name)).
					flatMap(s ->s.getDataFilesForMethod(assayMethod).stream()).
					filter(fa ->fa.isEnabled()).
					toArray(size ->new DataFile[size]);
			
    	}else
    	{
    		List<DataFile> dataFiles = new ArrayList<DataFile>();
    		return dataFiles.toArray(new DataFile[dataFiles.size()]);
    	}
    }

	/**
	 * The value of the feature in each of the files: for an IROA feature the total area of its
	 * bin's feature in that file, for another LC-MS feature its own total area in its own file.
	 * Files without a value are left out. The scale is passed on for the callers' scale choice;
	 * DataScale defines no scale yet, so the areas are returned as measured.
	 */
	public static Map<DataFile, Double> getFeatureValues(ClusterFinderProject project, MsFeature feature,
			Collection<DataFile> files, DataScale dataScale) {
		Map<DataFile, Double> values = new LinkedHashMap<>();
		for (DataFile file : files) {
			LCMSFeature inFile = null;
			if (feature instanceof IROAFeature && ((IROAFeature) feature).getParentBin() != null) {
				inFile = ((IROAFeature) feature).getParentBin().getFeatureForDataFile(file);
			} else if (feature instanceof LCMSFeature && file.equals(((LCMSFeature) feature).getDataFile())) {
				inFile = (LCMSFeature) feature;
			}
			if (inFile != null) {
				values.put(file, inFile.getTotalArea());
			}
		}
		return values;
	}

	/**
	 * The files of the design subset among the given ones, in the sorting order, grouped into plot
	 * categories: by the level of the main factor (and of the sub factor, as "main / sub") of each
	 * file's sample when factors are given, otherwise by sample when replicates are averaged, and
	 * one category per file otherwise. Categories keep the order of their first file.
	 */
	public static Map<Comparable, DataFile[]> groupFiles(AssayMethod assayMethod, Collection<DataFile> files,
			FileSortingOrder sortingOrder, ExperimentDesignSubset subset, PlotDataGrouping grouping,
			ExperimentDesignFactor mainFactor, ExperimentDesignFactor subFactor, boolean averageReplicates) {
		Map<Comparable, List<DataFile>> groups = new LinkedHashMap<>();
		DataFile[] sorted = getSortedFiles(assayMethod, sortingOrder, subset);
		for (DataFile file : sorted == null ? new DataFile[0] : sorted) {
			if (!files.contains(file)) {
				continue;
			}
			ExperimentalSample sample = file.getParentSample();
			String category;
			if (mainFactor != null && sample != null) {
				category = levelName(sample, mainFactor);
				if (subFactor != null) {
					category += " / " + levelName(sample, subFactor);
				}
			} else if (averageReplicates && sample != null) {
				category = sample.getName();
			} else {
				category = file.getFileName();
			}
			groups.computeIfAbsent(category, c -> new ArrayList<>()).add(file);
		}
		Map<Comparable, DataFile[]> categories = new LinkedHashMap<>();
		groups.forEach((category, list) -> categories.put(category, list.toArray(new DataFile[0])));
		return categories;
	}

	private static String levelName(ExperimentalSample sample, ExperimentDesignFactor factor) {
		ExperimentDesignLevel level = sample.getLevel(factor);
		return level == null ? "-" : level.getName();
	}
}
