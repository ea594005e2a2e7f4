/*
 * Rebuilds IROA features for a fixed set of library features in one raw data file by summing
 * intensities at each library pattern m/z inside the feature's retention time window. run reads
 * the file, sends each library feature through a C12-first or a C13-first pass chosen by
 * allowMissingC12, and then hands the collected results to addResults. Each pass walks the isotope
 * pattern peak by peak, checks each apex ratio against the library ratio, and adds accepted points
 * to a shared chromatogram. Those points are then split at the library C12/C13 border and the
 * finished feature is scored. Per-feature failures go into search log objects that can be supplied
 * before run and read back afterwards.
 */
package com.solleren.clusterfinder.iroa.targeted;

import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExtractedIROAPeakChromatogram;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROALibraryFeature;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.SearchLogObject;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.gui.dialogs.TaskError;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.SettingsClassMap;
import com.solleren.clusterfinder.main.config.parameters.DoubleParameter;
import com.solleren.clusterfinder.main.config.parameters.ParameterSet;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.utils.CorrelationUtils;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.props.Polarity;

public class TargetedIroaReintegrator extends IroaTargetedSearch {

	/**
	 * Per-feature logs, matched by library unique id. They may be set through setSearchLogObjects
	 * before run, so earlier entries are reused; otherwise run creates an empty list.
	 */
	protected Collection<SearchLogObject> searchLogObjects;

	/**
	 * Upper bound on the absolute retention time shift between the C12 and C13 base peaks,
	 * compared against getAbsC12toC13basePeakRtShift. It comes from the untargeted IROA assay
	 * preferences, not from this task's own parameters.
	 */
	private double maxEnvelopeShift;

	public TargetedIroaReintegrator(final DataFile dataFile, ParameterSet params,
			final Collection<IROALibraryFeature> libraryFeatures) {
		super(dataFile, params, libraryFeatures);

		statusText = dataFile.getFileName() + " - Running targeted IROA peak reintegration";

		// Defaults to positive scans; only the project's Negative polarity switches the scan
		// filter to negative scans.
		this.ionPolarity = Polarity.POSITIVE;

		if (this.polarity.equals(com.solleren.clusterfinder.data.enums.Polarity.Negative))
			this.ionPolarity = Polarity.NEGATIVE;

		// The settings are looked up by the data file's assay method, and the parameter below is
		// fetched by its exact display label, so that label must match the untargeted settings for
		// the cast and lookup to work.
		ParameterSet untargetedParams = currentProject.getAssayPreferences(dataFile.getAssayMethod())
				.getParametersMap().get(SettingsClassMap.UNTARGETED_IROA);

		this.maxEnvelopeShift = ((DoubleParameter) untargetedParams
				.getParameter("Max. shift between C12 and C13 envelopes, min")).getDoubleValue();

	}

	@Override
	public void run() {

		setState(TaskState.PROCESSING);

		try {
			// A read failure sets ERROR but does not return. Feature processing still runs
			// afterwards, and the ERROR state is kept at the end.
			readDataFile(dataFile);

			// Cancelling right after the read releases scan data and returns before any feature is
			// processed.
			if (isCancelled()) {
				dataReader.releaseMemory();
				return;
			}

		} catch (Exception e) {
			setState(TaskState.ERROR);
			taskError = new TaskError("Failed to read raw data file!", e, null);
		}

		try {
			// Progress counts library features and advances once per feature, whether that feature
			// succeeds or fails.
			progressTotal = libraryFeatures.size();
			progressCount = 0;

			// An injected collection is kept, so reintegration adds to logs that already hold
			// entries for the same features.
			if (searchLogObjects == null)
				this.searchLogObjects = new ArrayList<SearchLogObject>();

			// Loop through features
			for (IROALibraryFeature feature : libraryFeatures) {

				if (isCancelled()) {
					return;
				}

				try {

					// The C13-first pass can still produce a result without any C12 peak, while
					// the C12-first pass drops the feature when the C12 monoisotope is missing.
					if (allowMissingC12)
						reintegrateC13First(feature);
					else
						reintegrateC12First(feature);

				} catch (Exception e1) {
					// A failure in one feature is printed and skipped, so the rest of the library
					// is still processed and progress still advances.
					e1.printStackTrace();
				}

				progressCount++;

			}

			// Results are published only when no error state was set, so after a read failure the
			// reintegrated features are computed but not added.
			if (isSuccessful() && !isCancelled() && !results.isEmpty())
				addResults(results.values());

		} catch (Exception e) {
			setState(TaskState.ERROR);
			taskError = new TaskError("Targeted result reintegration failed!", e, null);
		}

		try {
			// Runs after both the normal and the failed path, so scan data is released once
			// feature processing ends.
			dataReader.releaseMemory();

		} catch (Exception e) {
			e.printStackTrace();
		}

		statusText = dataFile.getFileName() + " - Finished targeted reintegration";

		// FINISHED is set only if no ERROR state was set above.
		if (isSuccessful())
			setState(TaskState.FINISHED);

	}

	/**
	 * Needs both envelopes. A missing C12 or C13 monoisotope, a missing second isotope when it is
	 * required, or a failed second-isotope ratio returns with a logged error. Envelope-shift or
	 * correlation failures return without a log entry. Only a feature that passes every check is
	 * stored in results.
	 */
	private void reintegrateC12First(IROALibraryFeature feature) {

		// Reuses the log entry for this library feature if one exists, so repeated runs add errors
		// to the same object instead of creating a duplicate.
		SearchLogObject searchLogObject = searchLogObjects.stream()
				.filter(s -> s.getLibFeature().getUniqueId().equals(feature.getUniqueId())).findFirst().orElse(null);

		if (searchLogObject == null) {
			searchLogObject = new SearchLogObject(feature, dataFile);
			searchLogObjects.add(searchLogObject);
		}

		IROAFeature targetFeature = new IROAFeature(dataFile, feature.getRtRange());
		ExtractedIROAPeakChromatogram eic = new ExtractedIROAPeakChromatogram(targetFeature);

		// get search region
		Range featureRtRange = feature.getRtRange();

		double featureRtRangeSize = featureRtRange.getSize();
		// Candidate scans come from a box one window width wider on each side; for example, a
		// feature at 5.0–5.4 min gives 4.6–5.8 min. Extraction below still uses featureRtRange.
		Range rtRangeLargeBox = new Range(featureRtRange.getMin() - featureRtRangeSize,
				featureRtRange.getMax() + featureRtRangeSize);

		// Keeps only scans of this task's ion polarity; the TreeMap below orders them by scan
		// number for extraction.
		Map<Integer, IScan> scanMap = msRun.getNum2scan().entrySet().stream()
				.filter(e -> e.getValue().getPolarity().equals(ionPolarity))
				.filter(e -> rtRangeLargeBox.contains(e.getValue().getRt()))
				.collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));

		TreeMap<Integer, IScan> searchWindowScanMap = new TreeMap<Integer, IScan>(scanMap);

		MsPoint[] c12CandidatePeaks = feature.getMassSortedC12PatternShoulder();
		Range[] c12MzRanges = buildPatternRanges(c12CandidatePeaks);

		double[] c12Ms0ExtractedIntensities = new double[c12MzRanges.length];
		double[] c12ExtractedIntensities = new double[c12MzRanges.length];

		for (int i = 0; i < c12MzRanges.length; i++) {

			// The returned points are keyed by a Double that travels with each point into the
			// chromatogram when the point is accepted.
			Map<Double, MsPoint> extractedData = extractPeakPoints(c12MzRanges[i], featureRtRange, searchWindowScanMap);

			double sumIntensity = extractedData.values().stream().mapToDouble(p -> p.getIntensity()).sum();

			c12ExtractedIntensities[i] = sumIntensity;

			c12Ms0ExtractedIntensities[i] = 0;

			// The ratio test below uses the apex intensity, not the sum; the apex stays 0 when
			// nothing was found.
			if (sumIntensity > 0)
				c12Ms0ExtractedIntensities[i] = extractedData.values().stream().mapToDouble(p -> p.getIntensity()).max()
						.getAsDouble();

			// If C12 monoisotope is not detected - no quant is possible
			if (i == 0 && sumIntensity == 0) {

				String message = "Could not find C12 monoisotopic peak at "
						+ ClusterFinderConfiguration.getMzFormat().format(c12CandidatePeaks[0].getMz());

				logFeatureMessage(feature, message);
				searchLogObject.addReintegrationError(message);

				searchLogObject.setC12ShoulderFound(false);
				return;

			}

			// If C12+1 is not detected - no quant is possible - depending on parameters
			if (i == 1 && sumIntensity == 0 && requireTwoC12Isotopes) {

				String message = "Could not find C12+1 peak at "
						+ ClusterFinderConfiguration.getMzFormat().format(c12CandidatePeaks[1].getMz());

				logFeatureMessage(feature, message);
				searchLogObject.addReintegrationError(message);

				searchLogObject.setC12ShoulderFound(false);
				return;

			}

			// Compare isotope ratios from the second peak on
			if (i > 0) {

				// Example: library intensities 1000 and 500 give a ratio of 0.5, and extracted
				// apexes 800 and 320 give 0.4. The relative deviation is |0.5-0.4|/0.5 = 0.2,
				// which is then compared with maxRatioError.
				double ratio = c12CandidatePeaks[i].getIntensity() / c12CandidatePeaks[i - 1].getIntensity();

				double extractedRatio = c12Ms0ExtractedIntensities[i] / c12Ms0ExtractedIntensities[i - 1];

				double ratioDeviation = Math.abs(ratio - extractedRatio) / ratio;

				// Except for the first extra isotope when requireTwoC12Isotopes is set, a mismatch
				// only ends the pattern at this peak. Earlier peaks stay, and this peak's points
				// are not added because the break comes before addMsPoint.
				if (ratioDeviation > maxRatioError) {

					// If missing shoulder is C12+1 it is possible to quantify if require Two isotopes
					// is unchecked
					if (!(i == 1 && requireTwoC12Isotopes))
						break;

					else {

						String message = "Error in IROA peak ratio between "
								+ ClusterFinderConfiguration.getMzFormat().format(c12CandidatePeaks[i - 1].getMz())
								+ " and "
								+ ClusterFinderConfiguration.getMzFormat().format(c12CandidatePeaks[i].getMz())
								+ " above set limit of "
								+ ClusterFinderConfiguration.getPpmFormat().format(this.maxRatioError);

						logFeatureMessage(feature, message);
						searchLogObject.addReintegrationError(message);

						searchLogObject.setC12ShoulderFound(false);
						return;

					}
				}

			}

			// skip further missing peaks if C12 present
			if (sumIntensity == 0)
				break;

			// Only peaks with signal that passed the ratio test get here, so the chromatogram
			// holds an unbroken run of pattern peaks starting at the monoisotope.
			extractedData.entrySet().stream().forEach(e -> eic.addMsPoint(e.getValue(), e.getKey()));

		}

		// C13
		MsPoint[] c13CandidatePeaks = feature.getReverseMassSortedC13PatternShoulder();
		// The C13 pattern is ordered by descending m/z, so index 0 is the peak reported as the C13
		// monoisotope and index 1 as C13-1. The loop mirrors the C12 one but uses the C13
		// requirement flag.
		Range[] c13MzRanges = buildPatternRanges(c13CandidatePeaks);

		double[] c13Ms0ExtractedIntensities = new double[c13MzRanges.length];
		double[] c13ExtractedIntensities = new double[c13MzRanges.length];

		for (int i = 0; i < c13MzRanges.length; i++) {

			Map<Double, MsPoint> extractedData = extractPeakPoints(c13MzRanges[i], featureRtRange, searchWindowScanMap);

			double sumIntensity = extractedData.values().stream().mapToDouble(p -> p.getIntensity()).sum();

			c13ExtractedIntensities[i] = sumIntensity;
			c13Ms0ExtractedIntensities[i] = 0;

			if (sumIntensity > 0)
				c13Ms0ExtractedIntensities[i] = extractedData.values().stream().mapToDouble(p -> p.getIntensity()).max()
						.getAsDouble();

			// If C13 monoisotope is not detected - no quant is possible
			if (i == 0 && sumIntensity == 0) {

				String message = "Could not find C13 monoisotopic peak at "
						+ ClusterFinderConfiguration.getMzFormat().format(c13CandidatePeaks[0].getMz());

				logFeatureMessage(feature, message);
				searchLogObject.addReintegrationError(message);

				searchLogObject.setC13ShoulderFound(false);
				return;
			}

			// If C13-1 is not detected - no quant is possible
			if (i == 1 && sumIntensity == 0 && requireTwoC13Isotopes) {

				String message = "Could not find C13-1 peak at "
						+ ClusterFinderConfiguration.getMzFormat().format(c13CandidatePeaks[1].getMz());

				logFeatureMessage(feature, message);
				searchLogObject.addReintegrationError(message);

				searchLogObject.setC13ShoulderFound(false);
				return;

			}

			// Compare isotope ratios from the second peak on
			if (i > 0) {

				double ratio = c13CandidatePeaks[i].getIntensity() / c13CandidatePeaks[i - 1].getIntensity();

				double extractedRatio = c13Ms0ExtractedIntensities[i] / c13Ms0ExtractedIntensities[i - 1];

				double ratioDeviation = Math.abs(ratio - extractedRatio) / ratio;

				if (ratioDeviation > maxRatioError) {

					// Don't quantify if C13-1 is missing
					if (!(i == 1 && requireTwoC13Isotopes))
						break;
					else {

						String message = "Error in IROA peak ratio between "
								+ ClusterFinderConfiguration.getMzFormat().format(c13CandidatePeaks[i - 1].getMz())
								+ " and "
								+ ClusterFinderConfiguration.getMzFormat().format(c13CandidatePeaks[i].getMz())
								+ " above set limit of "
								+ ClusterFinderConfiguration.getPpmFormat().format(this.maxRatioError);

						logFeatureMessage(feature, message);
						searchLogObject.addReintegrationError(message);

						searchLogObject.setC13ShoulderFound(false);
						return;

					}

				}
			}

			// skip further missing peaks if Ms0 is present
			if (sumIntensity == 0)
				break;

			else

				extractedData.entrySet().stream().forEach(e -> eic.addMsPoint(e.getValue(), e.getKey()));

		}

		// Each accepted point is assigned by m/z alone, whichever loop extracted it: at or below
		// the library border goes to C12, above it goes to C13.
		double c12c13border = feature.getC12C13border();

		for (Map.Entry<MsPoint, Double> e : eic.getPointRtMap().entrySet()) {

			if (e.getKey().getMz() <= c12c13border)
				targetFeature.addC12MsPoint(e.getKey(), e.getValue());
			else
				targetFeature.addC13MsPoint(e.getKey(), e.getValue());
		}

		// Charge is set before finalizePeak, and finalizePeak produces the base-peak shift,
		// monoisotopic peaks and XICs used below.
		targetFeature.setCharge(feature.getCharge());
		targetFeature.finalizePeak();
		targetFeature.setCharge(feature.getCharge());
		targetFeature.finalizePeak();

		// A shift above maxEnvelopeShift drops the feature without a log entry.
		double c12toC13baseRtDiff = targetFeature.getAbsC12toC13basePeakRtShift();

		if (c12toC13baseRtDiff > maxEnvelopeShift)
			return;

		// Both XICs are taken at the monoisotopic m/z found in the reintegrated feature itself.
		Collection<MsPoint> c12MonoisotopeXic = targetFeature.getXicForMz(targetFeature.getC12monoisotopicPeak().getMz());
		Collection<MsPoint> c13MonoisotopeXic = targetFeature.getXicForMz(targetFeature.getC13monoisotopicPeak().getMz());

		double correlation = CorrelationUtils.scanCorrelation(c12MonoisotopeXic, c13MonoisotopeXic);

		// Envelopes whose monoisotope traces correlate below peakCorrelationCutoff are dropped
		// without a log entry.
		if (correlation < peakCorrelationCutoff)
			return;

		// The score is computed from the sample and control label percentages and becomes the
		// feature's quality score.
		double labelingScore = SpectrumUtils.computeLabelingScore(targetFeature, labelPercentSample,
				labelPercentControl);

		targetFeature.setQualityScore(labelingScore);

		targetFeature.setPrimaryIdentity(feature.getIdentity());

		// Results are keyed by library feature, so a later result for the same feature replaces an
		// earlier one.
		results.put(feature, targetFeature);

	}

	/**
	 * Tolerates missing C12. C13 failures return as in the C12-first pass. C12 failures are logged
	 * but only break out of the C12 loop, so the feature continues with the C12 points already
	 * kept, or with placeholders when there are none.
	 */
	private void reintegrateC13First(IROALibraryFeature feature) {

		SearchLogObject searchLogObject = searchLogObjects.stream()
				.filter(s -> s.getLibFeature().getUniqueId().equals(feature.getUniqueId())).findFirst().orElse(null);

		if (searchLogObject == null) {
			searchLogObject = new SearchLogObject(feature, dataFile);
			searchLogObjects.add(searchLogObject);
		}

		IROAFeature targetFeature = new IROAFeature(dataFile, feature.getRtRange());
		ExtractedIROAPeakChromatogram eic = new ExtractedIROAPeakChromatogram(targetFeature);

		Range featureRtRange = feature.getRtRange();

		double featureRtRangeSize = featureRtRange.getSize();
		Range rtRangeLargeBox = new Range(featureRtRange.getMin() - featureRtRangeSize,
				featureRtRange.getMax() + featureRtRangeSize);

		Map<Integer, IScan> scanMap = msRun.getNum2scan().entrySet().stream()
				.filter(e -> e.getValue().getPolarity().equals(ionPolarity))
				.filter(e -> rtRangeLargeBox.contains(e.getValue().getRt()))
				.collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));

		TreeMap<Integer, IScan> searchWindowScanMap = new TreeMap<Integer, IScan>(scanMap);

		// C13
		MsPoint[] c13CandidatePeaks = feature.getReverseMassSortedC13PatternShoulder();
		Range[] c13MzRanges = buildPatternRanges(c13CandidatePeaks);

		double[] c13Ms0ExtractedIntensities = new double[c13MzRanges.length];
		double[] c13ExtractedIntensities = new double[c13MzRanges.length];

		for (int i = 0; i < c13MzRanges.length; i++) {

			Map<Double, MsPoint> extractedData = extractPeakPoints(c13MzRanges[i], featureRtRange, searchWindowScanMap);

			double sumIntensity = extractedData.values().stream().mapToDouble(p -> p.getIntensity()).sum();

			c13ExtractedIntensities[i] = sumIntensity;
			c13Ms0ExtractedIntensities[i] = 0;

			if (sumIntensity > 0)
				c13Ms0ExtractedIntensities[i] = extractedData.values().stream().mapToDouble(p -> p.getIntensity()).max()
						.getAsDouble();

			// If C13 monoisotope is not detected - no quant is possible
			if (i == 0 && sumIntensity == 0) {

				String message = "Could not find C13 monoisotopic peak at "
						+ ClusterFinderConfiguration.getMzFormat().format(c13CandidatePeaks[0].getMz());

				logFeatureMessage(feature, message);
				searchLogObject.addReintegrationError(message);

				searchLogObject.setC13ShoulderFound(false);
				return;
			}

			// If C13-1 is not detected - no quant is possible
			if (i == 1 && sumIntensity == 0 && requireTwoC13Isotopes) {

				String message = "Could not find C13-1 peak at "
						+ ClusterFinderConfiguration.getMzFormat().format(c13CandidatePeaks[1].getMz());

				logFeatureMessage(feature, message);
				searchLogObject.addReintegrationError(message);

				searchLogObject.setC13ShoulderFound(false);
				return;
			}

			// Compare isotope ratios from the second peak on
			if (i > 0) {

				double ratio = c13CandidatePeaks[i].getIntensity() / c13CandidatePeaks[i - 1].getIntensity();

				double extractedRatio = c13Ms0ExtractedIntensities[i] / c13Ms0ExtractedIntensities[i - 1];

				double ratioDeviation = Math.abs(ratio - extractedRatio) / ratio;

				if (ratioDeviation > maxRatioError) {

					// Don't quantify if C13-1 is missing
					if (!(i == 1 && requireTwoC13Isotopes))
						break;
					else {

						String message = "Error in IROA peak ratio between "
								+ ClusterFinderConfiguration.getMzFormat().format(c13CandidatePeaks[i - 1].getMz())
								+ " and "
								+ ClusterFinderConfiguration.getMzFormat().format(c13CandidatePeaks[i].getMz())
								+ " above set limit of "
								+ ClusterFinderConfiguration.getPpmFormat().format(this.maxRatioError);

						logFeatureMessage(feature, message);
						searchLogObject.addReintegrationError(message);

						searchLogObject.setC13ShoulderFound(false);
						return;

					}

				}
			}

			// skip further missing peaks if Ms0 is present
			if (sumIntensity == 0)
				break;

			else

				extractedData.entrySet().stream().forEach(e -> eic.addMsPoint(e.getValue(), e.getKey()));

		}

		// Extract data

		MsPoint[] c12CandidatePeaks = feature.getMassSortedC12PatternShoulder();
		Range[] c12MzRanges = buildPatternRanges(c12CandidatePeaks);

		double[] c12Ms0ExtractedIntensities = new double[c12MzRanges.length];
		double[] c12ExtractedIntensities = new double[c12MzRanges.length];

		// Failures in this loop break instead of returning, so the C13 data already gathered is
		// kept and the feature is still scored.
		for (int i = 0; i < c12MzRanges.length; i++) {

			Map<Double, MsPoint> extractedData = extractPeakPoints(c12MzRanges[i], featureRtRange, searchWindowScanMap);

			double sumIntensity = extractedData.values().stream().mapToDouble(p -> p.getIntensity()).sum();

			c12ExtractedIntensities[i] = sumIntensity;

			c12Ms0ExtractedIntensities[i] = 0;

			if (sumIntensity > 0)
				c12Ms0ExtractedIntensities[i] = extractedData.values().stream().mapToDouble(p -> p.getIntensity()).max()
						.getAsDouble();

			// If C12 monoisotope is not detected - no quant is possible
			if (i == 0 && sumIntensity == 0) {

				String message = "Could not find C12 monoisotopic peak at "
						+ ClusterFinderConfiguration.getMzFormat().format(c12CandidatePeaks[0].getMz());

				logFeatureMessage(feature, message);
				searchLogObject.addReintegrationError(message);

				searchLogObject.setC12ShoulderFound(false);
				break;

			}

			// If C12+1 is not detected - no quant is possible - depending on parameters
			if (i == 1 && sumIntensity == 0 && requireTwoC12Isotopes) {

				String message = "Could not find C12+1 peak at "
						+ ClusterFinderConfiguration.getMzFormat().format(c12CandidatePeaks[1].getMz());

				logFeatureMessage(feature, message);
				searchLogObject.addReintegrationError(message);

				searchLogObject.setC12ShoulderFound(false);
				break;

			}

			// Compare isotope ratios from the second peak on
			if (i > 0 && c12Ms0ExtractedIntensities[i - 1] > 0) {

				double ratio = c12CandidatePeaks[i].getIntensity() / c12CandidatePeaks[i - 1].getIntensity();

				double extractedRatio = c12Ms0ExtractedIntensities[i] / c12Ms0ExtractedIntensities[i - 1];

				double ratioDeviation = Math.abs(ratio - extractedRatio) / ratio;

				if (ratioDeviation > maxRatioError) {

					// If missing shoulder is C12+1 it is possible to quantify if require Two isotopes
					// is unchecked
					if (!(i == 1 && requireTwoC12Isotopes))
						break;

					else {

						String message = "Error in IROA peak ratio between "
								+ ClusterFinderConfiguration.getMzFormat().format(c12CandidatePeaks[i - 1].getMz())
								+ " and "
								+ ClusterFinderConfiguration.getMzFormat().format(c12CandidatePeaks[i].getMz())
								+ " above set limit of "
								+ ClusterFinderConfiguration.getPpmFormat().format(this.maxRatioError);

						logFeatureMessage(feature, message);
						searchLogObject.addReintegrationError(message);

						searchLogObject.setC12ShoulderFound(false);
						break;

					}
				}

			}

			// skip further missing peaks if C12 present
			if (sumIntensity == 0)
				break;

			extractedData.entrySet().stream().forEach(e -> eic.addMsPoint(e.getValue(), e.getKey()));

		}

		double c12c13border = feature.getC12C13border();

		// Same m/z split at the library border as in the C12-first pass, applied to whatever
		// points both loops accepted.
		for (Map.Entry<MsPoint, Double> e : eic.getPointRtMap().entrySet()) {

			if (e.getKey().getMz() <= c12c13border)
				targetFeature.addC12MsPoint(e.getKey(), e.getValue());
			else
				targetFeature.addC13MsPoint(e.getKey(), e.getValue());
		}

		// Add C12 placeholder points if no C12 data was extracted
		if (targetFeature.getC12points().isEmpty()) {

			// Placeholders follow the library C12 pattern, so the C12 envelope has one entry per
			// pattern peak even though no C12 signal was extracted.
			MsPoint[] c12pattern = feature.getMassSortedC12PatternShoulder();

			// All placeholders share the feature's representative scan number.
			int scanPlaceholder = targetFeature.getRepresentativeScanNumber();

			// Placeholder intensities fall tenfold per peak (0.01, 0.001, 0.0001 and so on),
			// giving a descending envelope with negligible signal.
			double intensityPlaceholder = 0.01;
			for (MsPoint point : c12pattern) {
				// Placeholders are new points at the library pattern m/z, so the library
				// feature's own pattern points keep their scan and intensity.
				targetFeature.getC12points().add(new MsPoint(point.getMz(), intensityPlaceholder, scanPlaceholder));

				intensityPlaceholder /= 10;
			}

			targetFeature.setCharge(feature.getCharge());
			targetFeature.finalizePeak();

			// If finalizing derived a carbon count that disagrees with the library, the library
			// count is imposed and the pattern class is set to complete. This also keeps the
			// mismatch check further down from rejecting the feature.
			if (targetFeature.getNumberOfCarbons() > 0 && targetFeature.getNumberOfCarbons() != feature.getNumCarbons()) {
				targetFeature.setNumberOfCarbons(feature.getNumCarbons());
				targetFeature.setIroaPatternClass(IROAPatternClass.COMPLETE_PATTERN);
			}

		}

		else {

			// Only this branch, where real C12 points exist, applies the envelope-shift and
			// correlation checks; the placeholder branch skips both.
			targetFeature.setCharge(feature.getCharge());
			targetFeature.finalizePeak();

			double c12toC13baseRtDiff = targetFeature.getAbsC12toC13basePeakRtShift();

			if (c12toC13baseRtDiff > maxEnvelopeShift)
				return;

			// Unlike the C12-first pass, the XICs are taken at the first m/z of each library
			// pattern, not at the monoisotopic peaks found in the data.
			Collection<MsPoint> c12MonoisotopeXic = targetFeature
					.getXicForMz(feature.getMassSortedC12PatternShoulder()[0].getMz());
			Collection<MsPoint> c13MonoisotopeXic = targetFeature
					.getXicForMz(feature.getReverseMassSortedC13PatternShoulder()[0].getMz());

			double correlation = CorrelationUtils.scanCorrelation(c12MonoisotopeXic, c13MonoisotopeXic);

			if (correlation < peakCorrelationCutoff)
				return;
		}

		double labelingScore = SpectrumUtils.computeLabelingScore(targetFeature, labelPercentSample,
				labelPercentControl);

		targetFeature.setQualityScore(labelingScore);

		targetFeature.setPrimaryIdentity(feature.getIdentity());

		// A derived carbon count that differs from the library rejects the feature with only a
		// console message. A count of 0 is treated as not derived and is filled in from the
		// library.
		if (targetFeature.getNumberOfCarbons() > 0 && targetFeature.getNumberOfCarbons() != feature.getNumCarbons()) {
			System.err.println("Carbon # mismatch for " + feature.toString());
			return;
		} else if (targetFeature.getNumberOfCarbons() == 0) // Set carbon number for feature with missing peaks
			targetFeature.setNumberOfCarbons(feature.getNumCarbons());

		results.put(feature, targetFeature);

	}

	@Override
	public Task copyTask() {
		// The copy starts with no search logs; pass them in again through setSearchLogObjects if
		// the copy should add to them.
		return new TargetedIroaReintegrator(dataFile, parameterSet, libraryFeatures);
	}

	@Override
	public Collection<SearchLogObject> getSearchLogs() {
		// Returns the collection run filled, or null if none was set and run has not yet created
		// one.
		return this.searchLogObjects;
	}

	public void setSearchLogObjects(Collection<SearchLogObject> searchLogObjects) {
		this.searchLogObjects = searchLogObjects;
	}

}
