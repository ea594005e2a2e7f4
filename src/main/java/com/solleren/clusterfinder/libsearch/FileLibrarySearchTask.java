/*
 * Searches one data file for a sample's target compounds and turns the hits into LibraryMsFeature
 * objects. run replaces the constructor's compound list with the target list of the first sample
 * that holds the file, loads the file, builds the RT map and then calls groupIntoFeatures. For
 * each compound and each adduct, findXicCollections extracts the base-peak XIC and the correlated
 * isotope XICs within each chromatographic range it finds. groupIntoFeatures packs these
 * collections into RT buckets and makes one feature per bucket. The features collect in
 * libraryFeatures, which getLibraryFeatures exposes once the task is FINISHED.
 */
package com.solleren.clusterfinder.libsearch;

import com.solleren.clusterfinder.data.AdductXicBucket;
import com.solleren.clusterfinder.data.AdductXicCollection;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.gui.dialogs.TaskError;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.parameters.AdductListParameter;
import com.solleren.clusterfinder.main.config.parameters.BooleanParameter;
import com.solleren.clusterfinder.main.config.parameters.DoubleParameter;
import com.solleren.clusterfinder.main.config.parameters.IntegerParameter;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.search.AbstractSearchTask;
import com.solleren.clusterfinder.utils.CorrelationUtils;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * This class is responsible for searching a file for a
 * list of molecules provided by an MLS library.
 *
 */
public class FileLibrarySearchTask extends AbstractSearchTask {

	public static final double MATCH_MASS_TOLERANCE = 0.045;
	/**
	 * Reference m/z at which the ppm tolerance is turned into an absolute width for isotope
	 * spacing.
	 */
	public static final double PPM_SCALE = 200d;
	public static final double MIN_CORRELATION = 0.7;

	protected final int MIN_ISOTOPE_PEAKS = 3;

	// search parameters
	protected int maxHitsPerCompound;
	/**
	 * Used twice: as the RT window when looking for chromatographic ranges, and as the tolerance
	 * each AdductXicBucket uses to accept XICs.
	 */
	protected double rtTolerance;
	protected Range mzRange;
	protected boolean unspecifiedAdductsEnabled;
	protected boolean fragmentLookupEnabled;
	protected int maxFragments;

	// collections for output
	protected Collection<LibraryMsFeature> libraryFeatures;

	// adduct list
	protected Collection<ChemicalModification> adductModifications;

	// target compounds
	protected Collection<? extends CompoundIdentity> compounds;

	/**
	 * Generate a new mls search task
	 *
	 * @param dataFile the {@link DataFile} object representing the file to search
	 * @param compounds a collection of {@link CompoundIdentity} objects
	 *            representing the molecules to screen for
	 * @param parameterSet a {@link ParameterSet} object from which to set the
	 *            task parameters
	 */
	public FileLibrarySearchTask(DataFile dataFile, Collection<? extends CompoundIdentity> compounds,
			ParameterSet parameterSet) {
		// The description below reads this.dataFile, which this constructor does not assign, so
		// the superclass call has to come first.
		super(dataFile, parameterSet);

		this.description = "Detecting MLS library compounds in " + this.dataFile.getFileName();
		// Only a starting value, because run overwrites it with the list from loadTargetCompounds.
		this.compounds = compounds;

		// search parameters
		rtTolerance = ((DoubleParameter) parameterSet.getParameter("RT tolerance for combining adducts/fragments, min")).getDoubleValue();
		// Caps how many chromatographic ranges findChromPeakRanges may return per adduct base
		// peak.
		maxHitsPerCompound = ((IntegerParameter) parameterSet.getParameter("Max. # of hits per compound")).getIntegerValue();
		fragmentLookupEnabled = ((BooleanParameter) parameterSet.getParameter("Look up fragments/unspecified adducts")).getBooleanValue();
		maxFragments = ((IntegerParameter) parameterSet.getParameter("Max number of fragments")).getIntegerValue();
		// Only adducts that match the polarity of the file's assay method are searched.
		adductModifications = ((AdductListParameter) parameterSet.getParameter("Adducts to look up")).
				getModificationsForPolarity(dataFile.getAssayMethod().getPolarity());

		// update the isotope range object based on the ppm tolerance
		double ppmRange = SpectrumUtils.ppmRange(PPM_SCALE, ppmTolerance).getMax() - PPM_SCALE;
		// Accepted isotope spacing is the C13 mass difference plus or minus that absolute width.
		isotopeSpacingRange = new Range(SpectrumUtils.C13_MASS_DIFFERENCE - ppmRange, SpectrumUtils.C13_MASS_DIFFERENCE + ppmRange);

		// A HashSet, so features that are equal under LibraryMsFeature's equality are kept once.
		this.libraryFeatures = new HashSet<>();
	}

	@Override
	public void run() {

		setStatus(TaskState.PROCESSING);

		try {

			// Targets come from the sample that owns this file, not from the constructor argument.
			// An empty result ends the task as FINISHED without loading the file.
			compounds = loadTargetCompounds();
			if(compounds.isEmpty()) {
				setStatus(TaskState.FINISHED);
				return;
			}

			// Order matters: the file data must be loaded before the RT map is built and before
			// XICs are extracted in groupIntoFeatures.
			loadFile(dataFile);
			buildRtMap();
			groupIntoFeatures();

			this.description = "Finished";
			lcmsData.releaseMemory();
			setStatus(TaskState.FINISHED);

		} catch(Exception e) {
			// Memory is released on failure as well, so a failed search does not keep the loaded
			// LC-MS data.
			lcmsData.releaseMemory();
			setStatus(TaskState.ERROR);
			error = new TaskError("MLS library search failed!", e, null);
		}

	}

	/**
	 * Works one compound at a time. It collects the XIC collections for every adduct, places each
	 * in the first bucket that accepts it and creates a new bucket otherwise, then turns each
	 * bucket into a feature.
	 */
	private void groupIntoFeatures() {
		
		Collection<AdductXicBucket> buckets = new ArrayList<>();
		totalSteps = compounds.size();
		finishedSteps = 0;

		for(CompoundIdentity compound : compounds) {

			this.description = "Looking for " + compound.getName();

			// A TreeMap, so adducts are visited in ChemicalModification's natural order. That
			// order decides which XIC opens a bucket and so affects how the buckets form.
			Map<ChemicalModification, Collection<AdductXicCollection>> xics = new TreeMap<>();
			// gather all collections of xics
			for(ChemicalModification modification : adductModifications) {
				Collection<AdductXicCollection> newXics = findXicCollections(compound, modification);
				if(!newXics.isEmpty()) {
					xics.put(modification, newXics);
				}
			}

			// nothing found for this compound
			if(xics.isEmpty()) {
				continue;
			}
			
			// add xics to bins
			buckets.clear();
			for(Map.Entry<ChemicalModification, Collection<AdductXicCollection>> entry : xics.entrySet()) {
				ChemicalModification modification = entry.getKey();
				for(AdductXicCollection axic : entry.getValue()) {
					System.out.println(compound.getName() + " | " + modification.getName() + " ~ " + ClusterFinderConfiguration.getRtFormat().format(getApexRt(axic)));
					boolean added = false;
					// First fit: the XIC goes into the first existing bucket whose addAductXic
					// accepts it and is not offered to later buckets.
					for(AdductXicBucket bucket : buckets) {
						if(bucket.addAductXic(modification, axic)) {
							added = true;
							break;
						}
					}
					if(!added) {
						// A new bucket uses the RT tolerance, the correlation cutoff and the
						// scan-to-RT map to judge later XICs.
						buckets.add(new AdductXicBucket(modification, axic, rtTolerance, peakCorrelationCutoff, rtByScan));
					}
				}
			}

			// merge bins to features
			for(AdductXicBucket bucket : buckets) {
				LibraryMsFeature feature = new LibraryMsFeature(this.dataFile, compound);
				feature.setAssayMethod(this.dataFile.getAssayMethod());
				feature.setRetentionTime(bucket.getApexRt());
				feature.getScanRetentionMap().putAll(bucket.getRetentionMap());
				feature.getAdductXicMap().putAll(bucket.getAdductXicMap());
				feature.setLibrarySpectrum(new MassSpectrum());
				feature.setObservedSpectrum(new MassSpectrum());
				// Each adduct gets two spectra: the library spectrum is the theoretical pattern
				// for the formula plus adduct, and the observed spectrum is the isotopic pattern
				// measured from its XICs.
				for(ChemicalModification adduct : bucket.getAdductXicMap().keySet()) {
					feature.getLibrarySpectrum().addSpectrumForAdduct(adduct, 
							SpectrumUtils.defaultFormulaPattern(compound.getFormula(), adduct));
					feature.getObservedSpectrum().addSpectrumForAdduct(adduct, 
							bucket.getAdductXicMap().get(adduct).getObservedIsotopicPattern());
				}
				
				libraryFeatures.add(feature);
			}
			finishedSteps++;
		}
	}
	
	/**
	 * Returns one AdductXicCollection per chromatographic range of the base peak that has at least
	 * one correlated isotope. It returns an empty list when no range is found.
	 */
	private Collection<AdductXicCollection> findXicCollections(CompoundIdentity compound, ChemicalModification adduct) {
		
		Collection<AdductXicCollection> results = new ArrayList<>();
		
		// get isotope pattern for compound
		MsPoint[] formulaPattern = SpectrumUtils.filterByRelativeIntensity(
				SpectrumUtils.defaultFormulaPattern(compound.getFormula(), adduct), 0.01);
		
		// Index 0 of the filtered pattern is the base peak that the chromatographic search is run
		// on.
		double base = formulaPattern[0].getMz();

		Collection<Range> ranges = findChromPeakRanges(base, ppmTolerance, 1,
				maxHitsPerCompound, rtTolerance);
		if(ranges.isEmpty()) {
			return results;
		}
		
		for(Range range : ranges) {
			
			AdductXicCollection axic = new AdductXicCollection();
			
			// get base xic
			Collection<MsPoint> baseXic = collectMsPointsInRtRange(base, range, ppmTolerance);
			axic.addXic(base, baseXic);
			
			// check for isotopes
			for(int index = 1; index < formulaPattern.length; index++) {
				Collection<MsPoint> isotopeXic = collectMsPointsInRtRange(formulaPattern[index].getMz(), 
						range, ppmTolerance*(index + 1));
				// The loop stops at the first isotope with fewer than two points, so later
				// isotopes are never tried.
				if(isotopeXic.size() < 2) break; //break if poor quality peak
				double correlation = CorrelationUtils.scanCorrelation(baseXic, isotopeXic);
				// The required correlation falls by 0.5 per further isotope. With a cutoff of 0.8:
				// index 1 needs 0.8, index 2 needs 0.3 and index 3 needs −0.2.
				if(correlation < (peakCorrelationCutoff - 0.5*(index-1))) break; //break if no correlation
				axic.addXic(formulaPattern[index].getMz(), isotopeXic);
			}

			// the minimum number of partial information required to start building a match
			if(axic.getXicMap().size() >= 2) {
				results.add(axic);
			}
		}
		
		return results;
	}

	/**
	 * Loads the target compounds of the first sample that contains this
	 * task's data file.
	 *
	 * @return the compound list
	 */
	private Collection<CompoundIdentity> loadTargetCompounds() {

		// A TreeSet, so duplicate compounds collapse and the order follows CompoundIdentity's
		// natural ordering.
		Collection<CompoundIdentity> compounds = new TreeSet<>();

		// get compatible samples
		Optional<ExperimentalSample> optionalSample = currentProject.getExperimentDesign().getSamples().stream().
				filter(s -> s.getDataFilesForMethod(dataFile.getAssayMethod()).contains(dataFile)).findFirst();
		
		if(optionalSample.isPresent()) {
			compounds.addAll(optionalSample.get().getMlsTargetList());
		}

		return compounds;
	}

	@Override
	public Task duplicate() {
		// Passes the current compounds, which after run are the sample's loaded target list.
		return new FileLibrarySearchTask(dataFile, compounds, parameters);
	}

	/**
	 * @return the results of the search as a collection of
	 *         {@link LibraryMsFeature} objects
	 */
	public Collection<LibraryMsFeature> getLibraryFeatures() {
		// Returns the live set. It is complete only after the task reaches FINISHED.
		return libraryFeatures;
	}
	
}
