/*
 * Groups IROA features into bins greedily: each feature joins the first existing bin whose
 * addFeature accepts it under the m/z and RT tolerances, or else seeds a new bin. Each bin's
 * member features then have their tandem spectra pooled into a CompositeTandemMs, and the bin list
 * is replaced by an RT-sorted copy. The bins field is never cleared, so repeated binning calls add
 * to earlier bins.
 */
package com.solleren.clusterfinder.utils;

import com.solleren.clusterfinder.data.CompositeTandemMs;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.data.compare.IROAFeatureBinComparator;
import com.solleren.clusterfinder.data.compare.SortProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

public class IroaBinner {
	private Collection<IROAFeature> features;
	
	private double mzTolerance;
	private	double rtTolerance;
	
	private Collection<IROAFeatureBin> bins;
	
	public IroaBinner(Collection<IROAFeature> features, double mzTolerance, double rtTolerance){
		this.features = features;
		this.mzTolerance = mzTolerance;
		this.rtTolerance = rtTolerance;
		bins = new ArrayList<IROAFeatureBin>();
	}
	
	

	/**
	 * The result depends on feature iteration order, because a feature goes to the first bin that
	 * accepts it, not the closest one.
	 */
	public void binFeatures(){
		if (features.isEmpty())
			return;
		
		for (IROAFeature feature: features){
			boolean fits = false;
			for (IROAFeatureBin bin: bins){
				fits = bin.addFeature(feature, mzTolerance, rtTolerance);
				if (fits)	
					break;
			}
			if (!fits)
				bins.add(new IROAFeatureBin(feature));
		}
		
		for (IROAFeatureBin bin: bins){
			// Bins whose features carry no tandem spectra get no composite, which getFragments in
			// FragmentMatcher treats as having no fragments.
			List<TandemMassSpectrum> massSpectra = bin.getFeatures().stream()
					.map(feature -> feature.getObservedSpectrum())
					.flatMap(massSpectrum -> massSpectrum.getTandemSpectra().stream())
					.collect(Collectors.toList());
			if (! massSpectra.isEmpty())
				bin.setCompositeTandemMs(new CompositeTandemMs(massSpectra));
		}
		
		// Reassigning replaces the working list with a new RT-ordered list, which is what getBins
		// later returns.
		bins = bins.stream().sorted(new IROAFeatureBinComparator(SortProperty.RT)).collect(Collectors.toList());
	}
	
	/**
	 * 
	 * This takes the first entry as a seed and only adds unique features
	 * 
	 */

	public void binFeaturesDistinct() {

		if (features.isEmpty())
			return;

		// Tracks features already placed, so the seed and any feature equal to one already binned
		// are skipped rather than binned twice.
		Collection<IROAFeature> featureSet = new HashSet<IROAFeature>();

		// The first feature seeds the first bin before the loop; featureSet makes the loop skip it
		// when it comes up again.
		IROAFeature firstFeature = features.iterator().next();
		featureSet.add(firstFeature);
		bins.add(new IROAFeatureBin(firstFeature));

		for (IROAFeature feature : features) {

			boolean fits = false;

			if (featureSet.contains(feature)) {
				continue;
			}

			for (IROAFeatureBin bin : bins) {
				fits = bin.addFeature(feature, mzTolerance, rtTolerance);

				if (fits == true) {
					featureSet.add(feature);
					break;
				}

			} // end on bins

			if (!fits) {

				bins.add(new IROAFeatureBin(feature));
				featureSet.add(feature);

			}

		} // end on features

		for (IROAFeatureBin bin : bins) {
			List<TandemMassSpectrum> massSpectra = bin.getFeatures().stream()
					.map(feature -> feature.getObservedSpectrum())
					.flatMap(
							massSpectrum -> massSpectrum.getTandemSpectra()
									.stream()).collect(Collectors.toList());
			if (!massSpectra.isEmpty())
				bin.setCompositeTandemMs(new CompositeTandemMs(massSpectra));
		}

		bins = bins
				.stream()
				.sorted(new IROAFeatureBinComparator(SortProperty.RT))
				.collect(Collectors.toList());
	}

	
	public Collection<IROAFeatureBin> getBins() {
		return bins;
	}
	

}
