/*
 * Turns mass-spectral peaks from several sources into a JFreeChart interval XY dataset with one
 * series per spectrum, adduct, isotope pattern or fragment set. Each constructor fills msSeries
 * and labels under the same integer keys, counted up from 0. Along the way it copies every point
 * into allPoints and tracks the highest intensity and the m/z span. The chart getters look points
 * up by series index and item index. Start and end values are the same number, so each peak is a
 * zero-width bar at its m/z. maxIntensityInRange and getMassRange read the collected totals.
 */
package com.solleren.clusterfinder.gui.chartdata;

import com.solleren.clusterfinder.data.AverageMassSpectrum;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompositeTandemMs;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.IROAmsmsFragment;
import com.solleren.clusterfinder.data.LCMSFeature;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.DoubleSummaryStatistics;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jfree.data.xy.AbstractXYDataset;
import org.jfree.data.xy.IntervalXYDataset;
import org.openscience.cdk.formula.IsotopePattern;

public class MsSpectrumDataset extends AbstractXYDataset implements IntervalXYDataset {

	private static final long serialVersionUID = -6645971426428694365L;

	/**
	 * Series index to peaks. Keys run from 0 with no gaps in every constructor, because
	 * getSeriesCount returns the map size and the getters look series up directly by index.
	 */
	private HashMap<Integer, MsPoint[]> msSeries;

	/**
	 * Series key for each index, stored under the same keys as msSeries.
	 */
	private HashMap<Integer, String> labels;

	/**
	 * Highest intensity over all series. It is 0 when no points were loaded.
	 */
	private double topIntensity;

	/**
	 * Every point of every series, in load order. getAllPoints returns this list itself.
	 */
	private ArrayList<MsPoint> allPoints;

	/**
	 * Span of all m/z values. It stays null when the collection constructor or the IROA feature
	 * constructors get no points.
	 */
	private Range massRange;

	/**
	 * Shows an average spectrum unnormalized, using the spectrum's toString as the series key.
	 */
	public MsSpectrumDataset(AverageMassSpectrum avg) {

		this(avg.getMasSpectrum().getAllPoints(), false, avg.toString());

	}

	public MsSpectrumDataset(Collection<MsPoint> collection, boolean normalize, String name) {

		allPoints = new ArrayList<>();
		topIntensity = 0;
		massRange = null;

		// The unnormalized copy is used unless normalize replaces it with the scaled array from
		// SpectrumUtils.
		MsPoint[] points = collection.toArray(new MsPoint[collection.size()]);

		if (normalize) {
			points = SpectrumUtils.normalizeCollectionToThousand(collection);
		}

		msSeries = new HashMap<>();
		msSeries.put(0, points);

		labels = new HashMap<>();
		labels.put(0, name);

		for (MsPoint pt : points) {
			allPoints.add(pt);
			if (pt.getIntensity() > topIntensity) {
				topIntensity = pt.getIntensity();
			}

			// The first point seeds the range, so an empty collection leaves getMassRange
			// returning null.
			if (massRange == null) {
				massRange = new Range(pt.getMz());
			} else {
				massRange.extendRange(pt.getMz());
			}
		}
	}

	public MsSpectrumDataset(TandemMassSpectrum spec) {
		loadSpectrum(spec);
	}

	/**
	 * Only COMPLETE_PATTERN features get series. Any other class returns with empty maps, so
	 * getSeriesCount is 0 and massRange stays null.
	 */
	public MsSpectrumDataset(CompositeTandemMs compo, IROAFeature ir) {

		msSeries = new HashMap<>();
		labels = new HashMap<>();
		allPoints = new ArrayList<>();
		topIntensity = 0;
		massRange = null;

		if (!ir.getIroaPatternClass().equals(IROAPatternClass.COMPLETE_PATTERN)) {
			return;
		}

		double c12precursor = ir.getC12monoisotopicPeak().getMz();
		double c13precursor = ir.getC13monoisotopicPeak().getMz();

		MsPoint[] c12points;
		MsPoint[] c13points;

		if (compo.getSpectraMap().stream().anyMatch(TandemMassSpectrum::isDiaSourced)) {
			// DIA data: split one representative spectrum at the midpoint between both precursors
			double cutoff = (c12precursor + c13precursor) / 2;
			MsPoint[] consSpectrum = SpectrumUtils.normalizeIntensity(//
					compo.getRepresentativeSpectrum(50, 0.3), 999d);
			// Example: precursors 200.0 and 215.0 give a cutoff of 207.5. A fragment at 207.5 goes
			// to C12 and one at 207.6 goes to C13.
			c12points = Arrays.stream(consSpectrum).filter(pt -> pt.getMz() <= cutoff) //
					.toArray(MsPoint[]::new);
			c13points = Arrays.stream(consSpectrum).filter(pt -> pt.getMz() > cutoff) //
					.toArray(MsPoint[]::new);

		} else {
			// Without DIA spectra, each precursor gets its own averaged spectrum, built from
			// spectra selected by that precursor m/z.
			c12points = compo.getAverageNormalizedSpectrumForPrecursor(50, c12precursor);
			c13points = compo.getAverageNormalizedSpectrumForPrecursor(50, c13precursor);
		}

		// Series 0 is always C12 and series 1 always C13, even when one of the arrays is empty.
		msSeries.put(0, c12points);
		labels.put(0, "C12 fragments");
		allPoints.addAll(Arrays.asList(c12points));

		msSeries.put(1, c13points);
		labels.put(1, "C13 fragments");
		allPoints.addAll(Arrays.asList(c13points));

		// One pass of summary statistics over both series gives the min and max m/z. When both
		// series are empty, the range falls back to Range(0) and the intensity to 0.
		if (allPoints.isEmpty()) {
			topIntensity = 0;
			massRange = new Range(0);
		} else {
			topIntensity = allPoints.stream().mapToDouble(pt -> pt.getIntensity()).max().getAsDouble();
			DoubleSummaryStatistics statDouble = allPoints.stream().mapToDouble(pt -> pt.getMz()) //
					.summaryStatistics();
			massRange = new Range(statDouble.getMin(), statDouble.getMax());
		}

	}

	/**
	 * Each fragment contributes one C12 and one C13 peak. Each side is sorted by m/z on its own,
	 * so item i of the C12 series need not belong to the same fragment as item i of the C13
	 * series.
	 */
	public MsSpectrumDataset(Collection<IROAmsmsFragment> allFrags, double c12precursor, double c13precursor) {

		allPoints = new ArrayList<>();
		topIntensity = 0;
		massRange = null;

		MsPoint[] c12points = allFrags.stream().map(pair -> pair.getC12peak()) //
				.sorted(SpectrumUtils.BY_MZ).toArray(MsPoint[]::new);

		msSeries = new HashMap<>();
		msSeries.put(0, c12points);
		labels = new HashMap<>();
		labels.put(0, "C12 fragments");
		allPoints.addAll(Arrays.asList(c12points));

		MsPoint[] c13points = allFrags.stream().map(pair -> pair.getC13peak()) //
				.sorted(SpectrumUtils.BY_MZ).toArray(MsPoint[]::new);

		msSeries.put(1, c13points);
		labels.put(1, "C13 fragments");
		allPoints.addAll(Arrays.asList(c13points));

		if (allPoints.isEmpty()) {
			topIntensity = 0;
			massRange = new Range(0);
		} else {
			topIntensity = allPoints.stream().mapToDouble(pt -> pt.getIntensity()).max().getAsDouble();
			DoubleSummaryStatistics statDouble = allPoints.stream().mapToDouble(pt -> pt.getMz()) //
					.summaryStatistics();
			massRange = new Range(statDouble.getMin(), statDouble.getMax());
		}
	}

	/**
	 * Same flow as the IROAFeature constructor, but the two precursor m/z values come from the
	 * bin.
	 */
	public MsSpectrumDataset(CompositeTandemMs compo, IROAFeatureBin ir) {

		msSeries = new HashMap<>();
		labels = new HashMap<>();
		allPoints = new ArrayList<>();
		topIntensity = 0;
		massRange = null;

		if (!ir.getIroaPatternClass().equals(IROAPatternClass.COMPLETE_PATTERN)) {
			return;
		}

		double c12precursor = ir.getMonoisotopicMz();
		double c13precursor = ir.getC13MonoisotopicMz();

		MsPoint[] c12points;
		MsPoint[] c13points;

		if (compo.getSpectraMap().stream().anyMatch(TandemMassSpectrum::isDiaSourced)) {
			// DIA data: split one representative spectrum at the midpoint between both precursors
			double cutoff = (c12precursor + c13precursor) / 2;
			MsPoint[] consSpectrum = SpectrumUtils.normalizeIntensity(//
					compo.getRepresentativeSpectrum(50, 0.3), 999d);
			c12points = Arrays.stream(consSpectrum).filter(pt -> pt.getMz() <= cutoff) //
					.toArray(MsPoint[]::new);
			c13points = Arrays.stream(consSpectrum).filter(pt -> pt.getMz() > cutoff) //
					.toArray(MsPoint[]::new);

		} else {
			c12points = compo.getAverageNormalizedSpectrumForPrecursor(50, c12precursor);
			c13points = compo.getAverageNormalizedSpectrumForPrecursor(50, c13precursor);
		}

		msSeries.put(0, c12points);
		labels.put(0, "C12 fragments");
		allPoints.addAll(Arrays.asList(c12points));

		msSeries.put(1, c13points);
		labels.put(1, "C13 fragments");
		allPoints.addAll(Arrays.asList(c13points));

		if (allPoints.isEmpty()) {
			topIntensity = 0;
			massRange = new Range(0);
		} else {
			topIntensity = allPoints.stream().mapToDouble(pt -> pt.getIntensity()).max().getAsDouble();
			DoubleSummaryStatistics statDouble = allPoints.stream().mapToDouble(pt -> pt.getMz()) //
					.summaryStatistics();
			massRange = new Range(statDouble.getMin(), statDouble.getMax());
		}

	}

	/**
	 * massRange starts as Range(0), and the getAverage() == 0 test treats a range averaging 0 as
	 * unset. That way the first point replaces the placeholder instead of stretching the range
	 * down to 0.
	 */
	private void loadSpectrum(TandemMassSpectrum spec) {

		allPoints = new ArrayList<>();
		topIntensity = 0;
		massRange = new Range(0);

		// The points arrive already sorted by mass. The series key is the spectrum's user-friendly
		// id.
		MsPoint[] points = spec.getMassSortedSpectrum();

		msSeries = new HashMap<>();
		msSeries.put(0, points);

		labels = new HashMap<>();
		labels.put(0, spec.getUserFriendlyId());

		for (MsPoint pt : points) {
			allPoints.add(pt);
			if (pt.getIntensity() > topIntensity) {
				topIntensity = pt.getIntensity();
			}

			if (massRange.getAverage() == 0) {
				massRange = new Range(pt.getMz());
			} else {
				massRange.extendRange(pt.getMz());
			}
		}
	}

	/**
	 * Isotope intensities are scaled by 100: an isotope with intensity 0.35 plots at 35. Points
	 * keep the pattern's isotope order.
	 */
	public MsSpectrumDataset(IsotopePattern pattern) {

		allPoints = new ArrayList<>();
		topIntensity = 0;
		massRange = new Range(0);

		MsPoint[] points = new MsPoint[pattern.getNumberOfIsotopes()];
		for (int i = 0; i < pattern.getNumberOfIsotopes(); i++) {
			points[i] = new MsPoint(pattern.getIsotope(i).getMass(), //
					100d * pattern.getIsotope(i).getIntensity());
		}

		msSeries = new HashMap<>();
		msSeries.put(0, points);

		labels = new HashMap<>();
		labels.put(0, "Predicted spectrum");

		for (MsPoint pt : points) {
			allPoints.add(pt);
			if (pt.getIntensity() > topIntensity) {
				topIntensity = pt.getIntensity();
			}

			if (massRange.getAverage() == 0) {
				massRange = new Range(pt.getMz());
			} else {
				massRange.extendRange(pt.getMz());
			}
		}
	}

	public MsSpectrumDataset(LibraryMsFeature libFeature, boolean isotopeCorrected) {
		loadLibraryFeature(libFeature, isotopeCorrected);
	}

	private void loadLibraryFeature(LibraryMsFeature libFeature, boolean isotopeCorrected) {
		// A null feature returns before any field is set. getSeriesCount then reports 0 through
		// its null check.
		if (libFeature == null) {
			return;
		}

		msSeries = new HashMap<>();
		labels = new HashMap<>();
		allPoints = new ArrayList<>();
		topIntensity = 0;
		massRange = new Range(0);

		MassSpectrum spec = libFeature.getLibrarySpectrum();
		// Without a library spectrum the dataset is empty, but its maps and Range(0) are in place.
		if (spec == null) {
			return;
		}

		List<Map.Entry<String, MsPoint[]>> adductSeries = new ArrayList<>();

		for (ChemicalModification modif : spec.getAdducts()) {

			MsPoint[] points = spec.getMsForAdduct(modif, isotopeCorrected);

			adductSeries.add(Map.entry(modif.getName(), points));
		}

		// sort by ascending mass
		adductSeries.sort(Comparator.comparingDouble(entry -> entry.getValue()[0].getMz()));

		// counter carries on across both loops, so pattern series take the indices after the last
		// adduct series.
		int counter = 0;
		for (Map.Entry<String, MsPoint[]> entry : adductSeries) {
			MsPoint[] points = entry.getValue();
			String name = entry.getKey();
			msSeries.put(counter, points);
			labels.put(counter, name);

			for (MsPoint pt : points) {
				allPoints.add(pt);
				if (pt.getIntensity() > topIntensity) {
					topIntensity = pt.getIntensity();
				}

				if (massRange.getAverage() == 0) {
					massRange = new Range(pt.getMz());
				} else {
					massRange.extendRange(pt.getMz());
				}
			}
			counter++;
		}

		List<Map.Entry<String, MsPoint[]>> patternSeries = new ArrayList<>();
		for (String name : spec.getPatterns()) {
			MsPoint[] points = spec.getMsForPattern(name, isotopeCorrected);
			patternSeries.add(Map.entry(name, points));
		}

		// Patterns are ordered by their lowest m/z. An empty pattern counts as Double.MAX_VALUE
		// and sorts last. Example: minima of 301.1 and 150.0 put the 150.0 pattern first.
		patternSeries.sort((s1, s2) -> {
			double mz1 = Arrays.stream(s1.getValue())//
					.mapToDouble(MsPoint::getMz) //
					.min().orElse(Double.MAX_VALUE);
			double mz2 = Arrays.stream(s2.getValue())//
					.mapToDouble(MsPoint::getMz) //
					.min().orElse(Double.MAX_VALUE);
			return Double.compare(mz1, mz2);
		});

		for (Map.Entry<String, MsPoint[]> entry : patternSeries) {
			MsPoint[] points = entry.getValue();
			String name = entry.getKey();
			msSeries.put(counter, points);
			labels.put(counter, name);

			for (MsPoint pt : points) {
				allPoints.add(pt);
				if (pt.getIntensity() > topIntensity) {
					topIntensity = pt.getIntensity();
				}

				if (massRange.getAverage() == 0) {
					massRange = new Range(pt.getMz());
				} else {
					massRange.extendRange(pt.getMz());
				}
			}
			counter++;
		}

	}

	/**
	 * Each feature with an observed spectrum becomes one series keyed by its name plus " -
	 * observed".
	 */
	public MsSpectrumDataset(Collection<? extends LCMSFeature> features, boolean isotopeCorrected) {
		loadLcmsFeatures(features, isotopeCorrected);

	}

	public MsSpectrumDataset(Collection<IROAFeatureBin> bins) {

		allPoints = new ArrayList<>();
		topIntensity = 0;
		massRange = new Range(0);

		int counter = 0;

		msSeries = new HashMap<>();
		labels = new HashMap<>();

		for (IROAFeatureBin bin : bins) {

			// counter only advances when a bin adds a series, so bins without a pattern leave no
			// gap in the keys.
			if (bin.getIsotopicPattern() != null) {

				msSeries.put(counter, bin.getIsotopicPattern());
				labels.put(counter, bin.getName());

				for (MsPoint pt : bin.getIsotopicPattern()) {
					allPoints.add(pt);
					if (pt.getIntensity() > topIntensity) {
						topIntensity = pt.getIntensity();
					}

					if (massRange.getAverage() == 0) {
						massRange = new Range(pt.getMz());
					} else {
						massRange.extendRange(pt.getMz());
					}
				}
				counter++;
			}
		}
	}

	private void loadLcmsFeatures(Collection<? extends LCMSFeature> features, boolean isotopeCorrected) {
		allPoints = new ArrayList<>();
		topIntensity = 0;
		massRange = new Range(0);

		int counter = 0;

		msSeries = new HashMap<>();
		labels = new HashMap<>();

		for (MsFeature feature : features) {
			// Features without an observed spectrum are skipped without using up an index.
			if (feature.getObservedSpectrum() != null) {
				MsPoint[] points = feature.getObservedSpectrum().getCompletePattern(isotopeCorrected);
				msSeries.put(counter, points);
				labels.put(counter, feature.getName() + " - observed");

				for (MsPoint pt : points) {
					allPoints.add(pt);
					if (pt.getIntensity() > topIntensity) {
						topIntensity = pt.getIntensity();
					}

					if (massRange.getAverage() == 0) {
						massRange = new Range(pt.getMz());
					} else {
						massRange.extendRange(pt.getMz());
					}
				}
				counter++;
			}
		}
	}

	/**
	 * Start and end X are both the peak m/z, so bars have zero width.
	 */
	@Override
	public Number getEndX(int series, int item) {
		return getX(series, item).doubleValue();
	}

	@Override
	public double getEndXValue(int series, int item) {
		return getX(series, item).doubleValue();
	}

	@Override
	public Number getEndY(int series, int item) {
		return getY(series, item);
	}

	@Override
	public double getEndYValue(int series, int item) {
		return getYValue(series, item);
	}

	/**
	 * The result never drops below 0.1, so a range with no peaks (or only weaker ones) still
	 * yields a positive value. Example: peaks (100, 5) and (200, 50); range 90 to 150 gives 5, and
	 * range 300 to 400 gives 0.1.
	 */
	public double maxIntensityInRange(Range range) {
		double maxIntensityRange = 0.1d;
		for (MsPoint pt : allPoints) {
			if (range.contains(pt.getMz()) && pt.getIntensity() > maxIntensityRange) {
				maxIntensityRange = pt.getIntensity();
			}
		}
		return maxIntensityRange;
	}

	@Override
	public int getItemCount(int series) {
		return msSeries.get(series).length;
	}

	public Range getMassRange() {
		return massRange;
	}

	public Collection<MsPoint> getAllPoints() {
		return allPoints;
	}

	@Override
	public int getSeriesCount() {
		// msSeries is null only after loadLibraryFeature returns early on a null feature.
		if (msSeries == null) {
			return 0;
		}
		return msSeries.size();
	}

	@Override
	public Comparable<?> getSeriesKey(int series) {
		return labels.get(series);
	}

	@Override
	public Number getStartX(int series, int item) {
		return getX(series, item).doubleValue();
	}

	@Override
	public double getStartXValue(int series, int item) {
		return getX(series, item).doubleValue();
	}

	@Override
	public Number getStartY(int series, int item) {
		return getY(series, item);
	}

	@Override
	public double getStartYValue(int series, int item) {
		return getYValue(series, item);
	}

	@Override
	public Number getX(int series, int item) {
		// X is the peak m/z. The series index must be an existing key and the item must be within
		// that array.
		return msSeries.get(series)[item].getMz();
	}

	@Override
	public Number getY(int series, int item) {
		// Y is the peak intensity, in whatever scale the constructor left it.
		return msSeries.get(series)[item].getIntensity();
	}

}
