package com.solleren.clusterfinder.utils;

import com.solleren.clusterfinder.data.BinIdentityScorecard;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompositeTandemMs;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.IROAmsmsFragment;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.ScorecardElement;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.data.enums.CompoundIdSource;
import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.data.enums.ScorecardCriterion;
import com.solleren.clusterfinder.gui.dialogs.SpectrumMatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Scores how well an identity fits a bin, criterion by criterion (see {@link ScorecardCriterion}):
 * carbon number, identity source, formula, mass accuracy, retention time and MS/MS evidence.
 * Criteria that can not be judged for the identity are marked not applicable.
 */
public class BinIdentityScorer {

	/**
	 * UNKNOWN holds the worst rank and must be above 1, or the source score divides by zero.
	 */
	private static final int WORST_SOURCE_RANK = CompoundIdSource.UNKNOWN.getRank();

	private final double mzTolerancePpm;
	private final double rtTolerance;
	private final boolean checkRt;
	private final FeatureSpectrumResolver spectrumResolver;
	private final IdentityMassResolver massResolver;

	public BinIdentityScorer(double mzTolerancePpm, double rtTolerance, boolean checkRt,
			FeatureSpectrumResolver spectrumResolver, IdentityMassResolver massResolver) {
		this.mzTolerancePpm = mzTolerancePpm;
		this.rtTolerance = rtTolerance;
		this.checkRt = checkRt;
		this.spectrumResolver = spectrumResolver;
		this.massResolver = massResolver;
	}

	public BinIdentityScorecard score(IROAFeatureBin bin, MsFeatureIdentity identity) {
		List<ScorecardElement> elements = new ArrayList<>();
		String formula = identity.getCompoundIdentity() == null ? null : identity.getCompoundIdentity().getFormula();
		// The identity's own adduct wins; the bin's is the fallback.
		ChemicalModification adduct = identity.getPrimaryAdduct() != null ? identity.getPrimaryAdduct()
				: bin.getPrimaryAdduct();
		// A formula whose major isotope mass is not positive counts as no formula for every
		// criterion below.
		boolean hasFormula = formula != null && !formula.isBlank() && FormulaUtils2.getMajorIsotopeMass(formula) > 0;

		// carbon number of the formula under the adduct against the bin's
		if (!hasFormula || adduct == null || bin.getNumberOfCarbons() <= 0) {
			elements.add(ScorecardElement.notApplicable(ScorecardCriterion.C_NUMBER, "no formula or carbon count"));
		} else {
			int carbons = FormulaUtils2.getCarbonCountAfterModification(formula, adduct);
			elements.add(new ScorecardElement(ScorecardCriterion.C_NUMBER, "C" + carbons + " / C" + bin.getNumberOfCarbons(),
					carbons == bin.getNumberOfCarbons() ? ScorecardCriterion.C_NUMBER.getMaxPoints() : 0.0d));
		}

		// best source (rank 1) earns all points, unknown none
		CompoundIdSource source = identity.getIdSource() == null ? CompoundIdSource.UNKNOWN : identity.getIdSource();
		// With a worst rank of 5, rank 1 earns 4/4 of the points, rank 3 earns 2/4 and UNKNOWN
		// none.
		elements.add(new ScorecardElement(ScorecardCriterion.SOURCE, source.getName(),
				ScorecardCriterion.SOURCE.getMaxPoints() * (double) (WORST_SOURCE_RANK - source.getRank())
						/ (WORST_SOURCE_RANK - 1)));

		elements.add(new ScorecardElement(ScorecardCriterion.MOLECULAR_FORMULA, hasFormula ? formula : "none",
				hasFormula ? ScorecardCriterion.MOLECULAR_FORMULA.getMaxPoints() : 0.0d));

		// mass error of the bin against the formula's ion, full points at 0 ppm, none at the tolerance
		if (!hasFormula || adduct == null || adduct.getCharge() == 0) {
			elements.add(ScorecardElement.notApplicable(ScorecardCriterion.MASS_ACCURACY, "no formula or ion"));
		} else {
			double ppm = SpectrumUtils.ppmError(SpectrumUtils.calculateMzForFormula(formula, adduct), bin.getMonoisotopicMz());
			// With a 5 ppm tolerance, a 2 ppm error earns 60% of the points; errors at or beyond
			// the tolerance earn none.
			elements.add(new ScorecardElement(ScorecardCriterion.MASS_ACCURACY, SpectrumUtils.FORMAT_2_DECIMALS.format(ppm),
					ScorecardCriterion.MASS_ACCURACY.getMaxPoints() * Math.max(0.0d, 1.0d - ppm / mzTolerancePpm)));
		}

		// RT against the library RT, full points at no difference, none at the tolerance
		if (!checkRt || identity.getExpectedRetention() <= 0.0d) {
			elements.add(ScorecardElement.notApplicable(ScorecardCriterion.RETENTION_TIME, "no reference RT"));
		} else {
			double difference = Math.abs(bin.getRetentionTime() - identity.getExpectedRetention());
			// With a tolerance of 0.2, a difference of 0.05 earns 75% of the points.
			elements.add(new ScorecardElement(ScorecardCriterion.RETENTION_TIME,
					SpectrumUtils.FORMAT_2_DECIMALS.format(difference),
					ScorecardCriterion.RETENTION_TIME.getMaxPoints() * Math.max(0.0d, 1.0d - difference / rtTolerance)));
		}

		elements.add(scoreMsms(bin, identity));

		return new BinIdentityScorecard(elements, bin.getQualityScore());
	}

	/**
	 * The share of the bin's IROA fragments found among the identity's library masses; without
	 * fragments, the similarity of the bin's MS/MS to the library spectrum; not applicable when
	 * either side has no MS/MS.
	 */
	private ScorecardElement scoreMsms(IROAFeatureBin bin, MsFeatureIdentity identity) {
		CompositeTandemMs composite = bin.getCompositeTandemMs();
		Collection<IROAmsmsFragment> fragments = composite == null ? null : composite.getIroaFragments();
		Collection<Double> libraryMasses = massResolver.resolve(identity);
		// Fragment matching takes precedence; the spectrum similarity is only used when either
		// side lacks fragments or library masses. 3 of 4 matched fragments earn 75%.
		if (fragments != null && !fragments.isEmpty() && libraryMasses != null && !libraryMasses.isEmpty()) {
			long matched = fragments.stream().filter(f -> FragmentMatcher.hasMatchingPeak(f, libraryMasses)).count();
			return new ScorecardElement(ScorecardCriterion.MSMS, matched + " of " + fragments.size() + " fragments",
					ScorecardCriterion.MSMS.getMaxPoints() * (double) matched / fragments.size());
		}
		TandemMassSpectrum librarySpectrum = spectrumResolver.resolve(identity);
		if (composite == null || librarySpectrum == null || librarySpectrum.getSpectrum().isEmpty()) {
			return ScorecardElement.notApplicable(ScorecardCriterion.MSMS, "no MS/MS to compare");
		}
		// The representative spectrum is built with the same ppm tolerance that the similarity
		// uses.
		Collection<MsPoint> observed = composite.getRepresentativeSpectrum(mzTolerancePpm, 0.3d);
		if (observed == null || observed.isEmpty()) {
			return ScorecardElement.notApplicable(ScorecardCriterion.MSMS, "no MS/MS to compare");
		}
		double similarity = SpectrumMatcher.similarityScore(observed.toArray(new MsPoint[0]),
				librarySpectrum.getSpectrum().toArray(new MsPoint[0]), mzTolerancePpm, MassErrorType.ppm, true);
		return new ScorecardElement(ScorecardCriterion.MSMS, SpectrumUtils.FORMAT_2_DECIMALS.format(similarity),
				ScorecardCriterion.MSMS.getMaxPoints() * Math.max(0.0d, Math.min(1.0d, similarity)));
	}
}
