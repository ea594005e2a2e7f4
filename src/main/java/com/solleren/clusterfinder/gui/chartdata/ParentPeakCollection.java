/*
 * Builds chart series that mark the C12 and C13 precursor (parent) peaks. Each series holds one
 * item at the precursor m/z and is keyed "C12 parent" or "C13 parent". The constructors that take
 * a composite spectrum set the height to the strongest averaged-spectrum peak within 50 ppm of the
 * precursor, or 250 when no peak qualifies. The fragment-based constructor reads the height from
 * fragment peaks within a 200 ppm window instead.
 */
package com.solleren.clusterfinder.gui.chartdata;

import com.solleren.clusterfinder.data.CompositeTandemMs;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.IROAmsmsFragment;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.util.Collection;

import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class ParentPeakCollection extends XYSeriesCollection {

	private static final long serialVersionUID = -8333724444461755170L;

	/**
	 * A series is added only for the monoisotopic peaks the feature has. maxInt and parentInt move
	 * together, so parentInt keeps its 250 default unless some peak within 50 ppm has an intensity
	 * above 0.
	 */
	public ParentPeakCollection(CompositeTandemMs ms, IROAFeature feature) {
		if (feature.getC12monoisotopicPeak() != null) {
			XYSeries s2 = new XYSeries("C12 parent");
			double mz = feature.getC12monoisotopicPeak().getMz();
			double maxInt = 0;
			double parentInt = 250d;
			for (MsPoint point : ms.getAverageNormalizedSpectrumForPrecursor(50, mz)) {
				if (SpectrumUtils.ppmError(mz, point.getMz()) < 50) {
					if (point.getIntensity() > maxInt) {
						maxInt = point.getIntensity();
						parentInt = point.getIntensity();
					}
				}
			}

			s2.add(mz, parentInt);
			addSeries(s2);
		}

		if (feature.getC13monoisotopicPeak() != null) {
			XYSeries s2 = new XYSeries("C13 parent");
			double mz = feature.getC13monoisotopicPeak().getMz();
			double maxInt = 0;
			double parentInt = 250d;
			for (MsPoint point : ms.getAverageNormalizedSpectrumForPrecursor(50, mz)) {
				if (SpectrumUtils.ppmError(mz, point.getMz()) < 50) {
					if (point.getIntensity() > maxInt) {
						maxInt = point.getIntensity();
						parentInt = point.getIntensity();
					}
				}
			}

			s2.add(mz, parentInt);
			addSeries(s2);
		}

	}

	public ParentPeakCollection(CompositeTandemMs ms, IROAFeatureBin bin) {

		// C12 is skipped only for C13_ORPHAN bins, and C13 only for C12_ORPHAN bins. Every other
		// class gets both series.
		if (!bin.getIroaPatternClass().equals(IROAPatternClass.C13_ORPHAN)) {
			XYSeries s2 = new XYSeries("C12 parent");
			double mz = bin.getMonoisotopicMz();
			double maxInt = 0;
			double parentInt = 250d;
			for (MsPoint point : ms.getAverageNormalizedSpectrumForPrecursor(50, mz)) {
				if (SpectrumUtils.ppmError(mz, point.getMz()) < 50) {
					if (point.getIntensity() > maxInt) {
						maxInt = point.getIntensity();
						parentInt = point.getIntensity();
					}
				}
			}

			s2.add(mz, parentInt);
			addSeries(s2);
		}

		// Same search as the C12 block, centred on the bin's C13 monoisotopic m/z.
		if (!bin.getIroaPatternClass().equals(IROAPatternClass.C12_ORPHAN)) {
			XYSeries s2 = new XYSeries("C13 parent");
			double mz = bin.getC13MonoisotopicMz();
			double maxInt = 0;
			double parentInt = 250d;
			for (MsPoint point : ms.getAverageNormalizedSpectrumForPrecursor(50, mz)) {
				if (SpectrumUtils.ppmError(mz, point.getMz()) < 50) {
					if (point.getIntensity() > maxInt) {
						maxInt = point.getIntensity();
						parentInt = point.getIntensity();
					}
				}
			}

			s2.add(mz, parentInt);
			addSeries(s2);
		}
	}

	/**
	 * The last fragment, in iteration order, whose peak lies in the window sets the intensity; it
	 * is not the strongest one. With no match the height is 0. Both series are always added, even
	 * then.
	 */
	public ParentPeakCollection(Collection<IROAmsmsFragment> allFrags, double c12mono, double c13Mono) {

		Range c12iroaRange = SpectrumUtils.ppmRange(c12mono, 200);
		Range c13iroaRange = SpectrumUtils.ppmRange(c13Mono, 200);

		double c12ParentIntensity = 0;
		double c13ParentIntensity = 0;
		for (IROAmsmsFragment frag : allFrags) {

			if (c12iroaRange.contains(frag.getC12peak().getMz())) {
				c12ParentIntensity = frag.getC12peak().getIntensity();
			}

			if (c13iroaRange.contains(frag.getC13peak().getMz())) {
				c13ParentIntensity = frag.getC13peak().getIntensity();
			}
		}

		XYSeries s2 = new XYSeries("C12 parent");
		s2.add(c12mono, c12ParentIntensity);

		addSeries(s2);

		XYSeries s1 = new XYSeries("C13 parent");
		s1.add(c13Mono, c13ParentIntensity);

		addSeries(s1);
	}

}
