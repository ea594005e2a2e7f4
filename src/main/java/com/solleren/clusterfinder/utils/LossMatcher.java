package com.solleren.clusterfinder.utils;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.enums.Polarity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Explains a bin by another bin of the same sample: as an in-source fragment (the parent's m/z
 * minus a neutral loss) or as another adduct of the parent's compound.
 */
public final class LossMatcher {

	private LossMatcher() {
	}

	/**
	 * One explanation of a bin by a parent bin.
	 */
	public static class LossMatch {

		private final IROAFeatureBin parentBin;
		private final ChemicalModification matchedLoss;
		private final String lostFormula;
		private final ChemicalModification adduct;
		private final double ppmError;

		public LossMatch(IROAFeatureBin parentBin, ChemicalModification matchedLoss, String lostFormula,
				ChemicalModification adduct, double ppmError) {
			this.parentBin = parentBin;
			this.matchedLoss = matchedLoss;
			this.lostFormula = lostFormula;
			this.adduct = adduct;
			this.ppmError = ppmError;
		}

		public IROAFeatureBin getParentBin() {
			return parentBin;
		}

		/**
		 * The adduct the parent was observed with, from which the formula was lost or which was
		 * exchanged.
		 */
		public ChemicalModification getMatchedLoss() {
			return matchedLoss;
		}

		/**
		 * The neutral loss formula; null for an adduct match.
		 */
		public String getLostFormula() {
			return lostFormula;
		}

		/**
		 * The adduct the bin carries instead of the parent's; null for a loss match.
		 */
		public ChemicalModification getAdduct() {
			return adduct;
		}

		public boolean isAdduct() {
			return adduct != null;
		}

		public double getPpmError() {
			return ppmError;
		}
	}

	/**
	 * All explanations of the bin, closest m/z first. observedPoints holds the peak each bin of the
	 * sample was found at. A loss matches when the bin lies the loss mass (divided by the charge)
	 * below a parent of the same charge, within ppmTolerance; losses of the other polarity are
	 * skipped. An adduct matches when the parent's neutral mass (from its primary adduct) carries
	 * another adduct of the list to the bin's m/z.
	 */
	public static List<LossMatch> matchLosses(IROAFeatureBin bin, Map<IROAFeatureBin, MsPoint> observedPoints,
			Polarity polarity, Collection<ChemicalModification> losses, List<ChemicalModification> adducts,
			double ppmTolerance) {
		List<LossMatch> matches = new ArrayList<>();
		// A bin with no observed peak cannot be compared with anything, so it gets an empty list.
		MsPoint binPoint = observedPoints.get(bin);
		if (binPoint == null) {
			return matches;
		}
		for (Map.Entry<IROAFeatureBin, MsPoint> entry : observedPoints.entrySet()) {
			IROAFeatureBin parent = entry.getKey();
			// Only parents of the same charge state can explain the bin, and a bin never explains
			// itself.
			if (parent.equals(bin) || parent.getCharge() != bin.getCharge()) {
				continue;
			}
			double parentMz = entry.getValue().getMz();
			// A charge of 0 counts as 1, so the division below never divides by zero, and a
			// negative charge uses its magnitude. For example, a loss of 18.0106 at charge 2 puts
			// the fragment 9.0053 below the parent.
			int charge = Math.max(1, Math.abs(bin.getCharge()));
			ChemicalModification parentAdduct = parent.getPrimaryAdduct();

			for (ChemicalModification loss : losses) {
				// A loss with null or Neutral polarity applies in both polarities.
				if (loss.getPolarity() != null && loss.getPolarity() != Polarity.Neutral && loss.getPolarity() != polarity) {
					continue;
				}
				// The magnitude is used, so a loss always lies below the parent whatever the sign
				// of its stored mass correction.
				double expectedMz = parentMz - Math.abs(loss.getMassCorrection()) / charge;
				double error = SpectrumUtils.ppmError(expectedMz, binPoint.getMz());
				if (error <= ppmTolerance) {
					matches.add(new LossMatch(parent, parentAdduct, loss.getRemovedGroup(), null, error));
				}
			}

			// Without a primary adduct the parent has no neutral mass. Its loss matches above are
			// still kept.
			if (parentAdduct == null) {
				continue;
			}
			double neutralMass = SpectrumUtils.toNeutralMass(parentMz, parentAdduct);
			for (ChemicalModification adduct : adducts) {
				// Adducts are compared by name. The parent's own adduct would only give back the
				// parent's m/z.
				if (adduct.getName().equals(parentAdduct.getName())) {
					continue;
				}
				double error = SpectrumUtils.ppmError(SpectrumUtils.toMz(neutralMass, adduct), binPoint.getMz());
				if (error <= ppmTolerance) {
					matches.add(new LossMatch(parent, parentAdduct, null, adduct, error));
				}
			}
		}
		// One parent can add several entries. Sorting by ascending ppm error puts the closest
		// explanation first.
		matches.sort(Comparator.comparingDouble(LossMatch::getPpmError));
		return matches;
	}
}
