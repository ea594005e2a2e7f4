/*
 * Reintegrates every library target in one LC-MS data file and keeps the targets whose isotope
 * peaks are found. run() loads the file, sets up the MS level 1 scan index and the scan polarity,
 * then calls extractFeature once per target, and finally releases the parsed data. extractFeature
 * reads the scan index that run() sets, so it only works inside run(). For each target it follows
 * the isotope pattern from the highest m/z peak downwards and checks each peak's intensity ratio
 * against the library pattern. Each target that passes becomes a scored C13_ORPHAN feature in
 * results, keyed by its library feature, and processResults receives the collected features.
 */
package com.solleren.clusterfinder.internalstandard;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExtractedIROAPeakChromatogram;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROALibraryFeature;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.gui.dialogs.MessageType;
import com.solleren.clusterfinder.gui.dialogs.TaskError;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.iroa.targeted.IroaTargetedSearch;
import com.solleren.clusterfinder.utils.RawDataReader;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.stream.Collectors;

import umich.ms.datatypes.LCMSData;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.StorageStrategy;
import umich.ms.datatypes.scan.props.Polarity;
import umich.ms.datatypes.scancollection.IScanCollection;
import umich.ms.datatypes.scancollection.ScanIndex;

public class IsOnlyReintegration extends IroaTargetedSearch {
	
	private IScanCollection scanCollection;
	/**
	 * Index of MS level 1 scans, taken from key 1 of the level-to-index map in run();
	 * extractFeature filters its scans from here.
	 */
	private ScanIndex ms2Index;
	private Polarity scanPolarity;
	private boolean labelOverride;
	
	public IsOnlyReintegration(DataFile dataFile, 
			ParameterSet parameters,
			Collection<IROALibraryFeature>libraryFeatures) {
		
		super(dataFile, parameters, libraryFeatures);
		// When true, a missing second isotope peak or a bad first ratio rejects the whole target
		// instead of just ending the pattern early.
		requireTwoC13Isotopes = true;
		// Converts the project's polarity enum to the scan library's Polarity; any value other
		// than Negative keeps POSITIVE.
		scanPolarity = Polarity.POSITIVE;
		if (polarity.equals(com.solleren.clusterfinder.data.enums.Polarity.Negative))
			scanPolarity = Polarity.NEGATIVE; 
	}
	
	@Override
	public void run() {
		
	    statusMessage = dataFile.getFileName() + " - Reintegrating IS-only peaks";
		setState(TaskState.PROCESSING);
		
		// setLabelOverride must be called before run() for this to take effect, because
		// labelPercentSample is replaced here before any target is extracted.
		if(labelOverride)
			labelPercentSample = 1.07d;
		
		//	Read data
		Map<DataFile, LCMSData> parsedData = null;
		try {
			parsedData = RawDataReader.loadLcmsData(Collections.singleton(dataFile), 1, this);
		} catch (Exception e) {
			setState(TaskState.ERROR);
			taskError = new TaskError("Failed to read raw data file!", e, null);
		}		
		if (parsedData == null || !parsedData.containsKey(dataFile)) {
			setState(TaskState.ERROR);
			taskError = new TaskError("Failed to read raw data file!", 
					"Failed to read raw data file!", MessageType.ERROR, null);
		}
		try {
			lcmsData = parsedData.get(dataFile);
			scanCollection = lcmsData.getScans();
			// Spectra are loaded when scans are accessed during extraction, and SOFT storage lets
			// the loaded spectra be reclaimed under memory pressure.
			scanCollection.isAutoloadSpectra(true);
			scanCollection.setDefaultStorageStrategy(StorageStrategy.SOFT);
			ms2Index = scanCollection.getMapMsLevel2index().get(1);

			// Progress advances one step per library target, including targets that throw during
			// extraction.
			progressMax = libraryFeatures.size();
			progressValue = 0;
			
			//	Process features
			for(IROALibraryFeature f : libraryFeatures) {
	
				if (isCancelled())
					return;
					
				// An exception for one target is printed and skipped, so the remaining targets are
				// still processed.
				try {
					extractFeature(f);
				} catch (Exception e) {
					e.printStackTrace();
				}
				progressValue++;
			}
			//	Process results
			if (shouldProcessResults() && !isCancelled() && !results.isEmpty())
				processResults(results.values());
			
		} catch (Exception e) {
			setState(TaskState.ERROR);
			taskError = new TaskError("Targeted result reintegration failed!", e, null);
		}

		//	release memory
		try {
			// Runs after both success and failure, so parsed spectra are released in every case.
			if (parsedData != null) {
				LCMSData ld;
				for (Entry<DataFile, LCMSData> ent : parsedData.entrySet()) {
					ld = ent.getValue();
					ld.releaseMemory();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//	Finish up
		statusMessage = dataFile.getFileName() + " - Finished reintegrating IS-only peaks";
		// When an error was recorded, the state stays ERROR instead of becoming FINISHED.
		if (taskError == null)
			setState(TaskState.FINISHED);
	}
	
	private void extractFeature(IROALibraryFeature libraryFeature) {
		
		IROAFeature feature = new IROAFeature(dataFile, libraryFeature.getRtRange());
		feature.setIroaPatternClass(IROAPatternClass.C13_ORPHAN);
		feature.setCharge(libraryFeature.getCharge());
		ExtractedIROAPeakChromatogram chromat = new ExtractedIROAPeakChromatogram(feature);
		
		// The scan window is the target's RT range widened by its own width on each side. For
		// example, 5.0–5.4 min has width 0.4, which gives a window of 4.6–5.8 min.
		Range fRange = libraryFeature.getRtRange();
		double r = fRange.getSize();
		Range searchRange = new Range(fRange.getMin() - r, fRange.getMax() + r);
		
		// Keeps only scans that match the file's polarity and fall in the widened window. The
		// TreeMap then orders them by scan number.
		Map<Integer, IScan> scanMap = ms2Index.getNum2scan().entrySet().stream(
				).filter(e -> e.getValue().getPolarity().equals(scanPolarity)
				).filter(e -> searchRange.contains(e.getValue().getRt())
				).collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
		
		TreeMap<Integer, IScan>scans = new TreeMap<Integer, IScan>(scanMap);
		
		// Find reasonable targets for integration
		MsPoint[] spectrumPeaks = libraryFeature.getPeakPattern();
		// Descending m/z puts the monoisotopic C13 peak at index 0. Each ranges entry i is paired
		// with spectrumPeaks[i] below.
		Arrays.sort(spectrumPeaks, SpectrumUtils.BY_MZ_DESC);
		Range[]mzRanges = buildPatternRanges(spectrumPeaks);
		
		double [] maxInt = new double[mzRanges.length];
		double [] sumInt = new double[mzRanges.length];
	
		for(int i=0; i<mzRanges.length; i++) {
			
			// Points are taken only inside the target's own RT range, and each point's double key
			// is passed to the chromatogram with it.
			Map<Double, MsPoint>dataPeak = extractPeakPoints(mzRanges[i], fRange, scans);
			
			double summedIntensity = dataPeak.values().stream().mapToDouble(p -> p.getIntensity()).sum();
			sumInt[i] = summedIntensity;
			maxInt[i] = 0.0d;
			if(summedIntensity > 0.0d)
				maxInt[i] = dataPeak.values().stream().mapToDouble(p -> p.getIntensity()).max().getAsDouble();
			
			if(i == 0 && summedIntensity == 0.0d) {
				logFeatureMessage(libraryFeature, 
						"Could not find C13 monoisotopic peak at " + ClusterFinderConfiguration.getMzFormat().format(spectrumPeaks[0].getMz()));
				return;
			}
			if(i == 1 && summedIntensity == 0.0d && requireTwoC13Isotopes){
				logFeatureMessage(libraryFeature, 
						"Could not find C13-1 peak at " + ClusterFinderConfiguration.getMzFormat().format(spectrumPeaks[1].getMz()));
				return;
			}
			
			if(i > 0) {
				// Compares the library intensity ratio of peak i to peak i-1 with the observed
				// ratio of their apex intensities. For example, expected 0.5 and observed 0.4 give
				// an error of 0.2, which fails if maxRatioError is below 0.2. An error on peak 1
				// rejects the target; a later error keeps only the peaks before i.
				double expected = spectrumPeaks[i].getIntensity() / spectrumPeaks[i-1].getIntensity();
				double observed =  maxInt[i] / maxInt[i-1];
				double error = Math.abs(expected- observed)/expected;
				if(error > maxRatioError) {
					if(i == 1 && requireTwoC13Isotopes) {
						logFeatureMessage(libraryFeature,
								"Error in IROA peak ratio between " + 
								ClusterFinderConfiguration.getMzFormat().format(spectrumPeaks[i-1].getMz()) + " and " +
								ClusterFinderConfiguration.getMzFormat().format(spectrumPeaks[i].getMz()) +
								" above set limit of " + ClusterFinderConfiguration.getPpmFormat().format(maxRatioError));
						return;
					}
					else
						break;
				}
			}
			// A peak with no signal ends the pattern, so only peaks that passed every check
			// contribute points.
			if(summedIntensity == 0.0d)
				break;
			
			dataPeak.entrySet().stream().forEach(p -> chromat.addMsPoint(p.getValue(), p.getKey()));
		}
		for(Entry<MsPoint, Double>cp : chromat.getPointRtMap().entrySet())
			feature.addC13MsPoint(cp.getKey(), cp.getValue());
		
		// The feature is finalized before scoring. The score uses the control label percentage and
		// the target's carbon count.
		feature.finalizePeak();
		feature.setQualityScore(SpectrumUtils.computeOrphanScore(
				feature, labelPercentControl, libraryFeature.getNumCarbons()));
		
		feature.setPrimaryIdentity(libraryFeature.getIdentity());
		results.put(libraryFeature, feature);
	}
	
	@Override
	public Task copyTask() {
		// Only the constructor arguments are copied; labelOverride must be set again on the copy.
		return new IsOnlyReintegration(dataFile, searchParameters, libraryFeatures);
	}

	public void setLabelOverride(boolean labelOverride) {
		this.labelOverride = labelOverride;
	}
}
