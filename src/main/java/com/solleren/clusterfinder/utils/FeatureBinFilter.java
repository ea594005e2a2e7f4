package com.solleren.clusterfinder.utils;

import com.solleren.clusterfinder.data.AdductMatch;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.enums.CompoundIdSource;
import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.IROABinExportCategory;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Selection, merging and splitting of IROA feature bins.
 */
public final class FeatureBinFilter {

	private FeatureBinFilter() {
	}

	/**
	 * Bins of the export category. The QC score cutoff applies to complete-pattern bins (orphan
	 * scores are not labeling scores); orphan bins are kept for the IROA categories only when
	 * includeOrphans is set, and the orphan categories select C12 orphans.
	 */
	public static Collection<IROAFeatureBin> filterBins(Collection<IROAFeatureBin> bins, double qcScoreCutoff,
			boolean includeOrphans, IROABinExportCategory category) {
		List<IROAFeatureBin> result = new ArrayList<>();
		if (bins == null) {
			return result;
		}
		for (IROAFeatureBin bin : bins) {
			boolean complete = IROAPatternClass.COMPLETE_PATTERN.equals(bin.getIroaPatternClass());
			boolean c12Orphan = IROAPatternClass.C12_ORPHAN.equals(bin.getIroaPatternClass());
			// Only complete patterns face the cutoff; orphan bins pass it whatever their score.
			if (complete && bin.getQualityScore() < qcScoreCutoff) {
				continue;
			}
			boolean selected;
			switch (category) {
				case C12_ORPHANS_ONLY:
					selected = c12Orphan;
					break;
				case C12_ORPHANS_APPROVED_ONLY:
					selected = c12Orphan && bin.isApproved();
					break;
				case ALL_BINS_AND_C12_ORPHANS:
					// With includeOrphans, C13 orphans and any other pattern class are selected
					// here as well.
					selected = complete || c12Orphan || includeOrphans;
					break;
				default:
					selected = (complete || includeOrphans) && inIroaCategory(bin, category);
			}
			if (selected) {
				result.add(bin);
			}
		}
		return result;
	}

	private static boolean inIroaCategory(IROAFeatureBin bin, IROABinExportCategory category) {
		MsFeatureIdentity primary = bin.getPrimaryIdentity();
		// A bin without a primary identity counts as UNKNOWN and so fails both identified
		// categories.
		CompoundIdSource source = primary == null ? CompoundIdSource.UNKNOWN : primary.getIdSource();
		// A null identifier becomes empty so the prefix checks fail instead of throwing.
		String id = bin.getBinIdentifier() == null ? "" : bin.getBinIdentifier();
		switch (category) {
			case IDENTIFIED_BINS:
				// FORMULA_GENERATOR identities count only as possible bins.
				return !CompoundIdSource.UNKNOWN.equals(source) && !CompoundIdSource.FORMULA_GENERATOR.equals(source);
			case IDENTIFIED_AND_POSSIBLE_BINS:
				return !CompoundIdSource.UNKNOWN.equals(source);
			case MANUAL_BINS:
				return bin.isManuallyEdited();
			case APPROVED_BINS:
				return bin.isApproved();
			case LTRS_IROA_BINS:
				return id.startsWith(DataPrefix.IROA_LTRS_BIN.getName());
			case LTRS_REFERENCE_IROA_BINS:
				return id.startsWith(DataPrefix.IROA_LTRS_BIN.getName()) && primary != null
						&& primary.getLtrsReferenceId() != null;
			case IS_IROA_BINS:
				return id.startsWith(DataPrefix.IROA_IS_BIN.getName());
			default:
				return true;
		}
	}

	/**
	 * Merges the bins into one new bin: the features of one data file are appended into a single
	 * feature (so a C12 and a C13 orphan of the same file become one complete pattern), the bin
	 * takes the identifier, LTRS identifier, tandem spectra and primary identity of the bin with the
	 * largest total area, and the identities of all bins.
	 */
	public static IROAFeatureBin mergeBins(Collection<IROAFeatureBin> bins) {
		// bins must not be empty. Largest area first: its features are the ones kept per file, and
		// the smaller bins' features are appended into them.
		List<IROAFeatureBin> byArea = bins.stream()
				.sorted(Comparator.comparingDouble(IROAFeatureBin::getTotalArea).reversed())
				.collect(Collectors.toList());
		IROAFeatureBin mostIntensive = byArea.get(0);

		Map<DataFile, IROAFeature> featuresByFile = new LinkedHashMap<>();
		for (IROAFeatureBin bin : byArea) {
			for (IROAFeature feature : bin.getFeatures()) {
				IROAFeature existing = featuresByFile.get(feature.getDataFile());
				if (existing == null) {
					featuresByFile.put(feature.getDataFile(), feature);
				} else {
					// The kept feature object itself receives the appended data; it is not copied.
					existing.appendFeature(feature);
				}
			}
		}

		IROAFeatureBin merged = buildBin(featuresByFile.values());
		for (IROAFeatureBin bin : byArea) {
			for (MsFeatureIdentity identity : bin.getIdentifications()) {
				merged.addIdentity(identity, false);
			}
		}
		// Set after all identities were added, so the largest bin's primary identity is the one
		// the merged bin ends with.
		if (mostIntensive.getPrimaryIdentity() != null) {
			merged.setPrimaryIdentity(mostIntensive.getPrimaryIdentity());
		}
		merged.setBinIdentifier(mostIntensive.getBinIdentifier());
		merged.setLtrsBinIdentifier(mostIntensive.getLtrsBinIdentifier());
		merged.setCompositeTandemMs(mostIntensive.getCompositeTandemMs());
		return merged;
	}

	/**
	 * Builds a bin that holds every given feature (at most one per data file) whatever their
	 * pattern class or carbon count; the features lose their primary identity.
	 */
	private static IROAFeatureBin buildBin(Collection<IROAFeature> features) {
		// The first feature seeds the bin; an empty collection returns null, which is why
		// addOrphanBin returns early on empty lists.
		IROAFeatureBin bin = null;
		for (IROAFeature feature : features) {
			feature.setPrimaryIdentity(null);
			if (bin == null) {
				bin = new IROAFeatureBin(feature);
			} else {
				bin.addFeatureBasedOnIdentity(feature);
			}
		}
		return bin;
	}

	/**
	 * The merge problems of the bins, empty when they can be merged: at least two bins of the same
	 * charge and carbon count whose retention times lie within rtWindow and whose monoisotopic m/z
	 * lie within massTolerancePpm of the largest bin.
	 */
	public static Collection<String> validateBinMerge(Collection<IROAFeatureBin> bins, double rtWindow,
			double massTolerancePpm) {
		List<String> messages = new ArrayList<>();
		// Returning here means the later checks only ever see two or more bins.
		if (bins.size() < 2) {
			messages.add("Select at least two bins to merge");
			return messages;
		}
		// All problems are collected rather than stopping at the first.
		if (bins.stream().map(IROAFeatureBin::getCharge).distinct().count() > 1) {
			messages.add("Bins have different charges");
		}
		if (bins.stream().map(IROAFeatureBin::getNumberOfCarbons).distinct().count() > 1) {
			messages.add("Bins have different numbers of carbons");
		}
		checkRtAndMass(bins, rtWindow, massTolerancePpm, messages);
		return messages;
	}

	/**
	 * The merge problems of two orphan bins, empty when they can be merged: one C12 and one C13
	 * orphan of the same charge, retention times within rtWindow, and the C13 monoisotopic m/z a
	 * whole number (at least one) of 13C steps above the C12 one within massTolerancePpm.
	 */
	public static Collection<String> validateOrphanMerge(Collection<IROAFeatureBin> bins, double rtWindow,
			double massTolerancePpm) {
		List<String> messages = new ArrayList<>();
		IROAFeatureBin c12 = bins.stream().filter(b -> IROAPatternClass.C12_ORPHAN.equals(b.getIroaPatternClass()))
				.findFirst().orElse(null);
		IROAFeatureBin c13 = bins.stream().filter(b -> IROAPatternClass.C13_ORPHAN.equals(b.getIroaPatternClass()))
				.findFirst().orElse(null);
		// Exactly two bins are required, one of each orphan class; a single bin cannot be both.
		if (bins.size() != 2 || c12 == null || c13 == null) {
			messages.add("Select one C12 orphan bin and one C13 orphan bin");
			return messages;
		}
		if (c12.getCharge() != c13.getCharge()) {
			messages.add("Orphan bins have different charges");
		}
		if (Math.abs(c12.getRetentionTime() - c13.getRetentionTime()) > rtWindow) {
			messages.add("Retention time difference exceeds " + rtWindow);
		}
		// A charge below 1 is treated as 1, so the shift is neither zeroed nor divided by zero.
		int charge = Math.max(1, c12.getCharge());
		double shift = (c13.getMonoisotopicMz() - c12.getMonoisotopicMz()) * charge;
		// For charge 2 and an m/z gap of three 13C steps, the mass shift is six steps and carbons
		// is 6.
		long carbons = Math.round(shift / SpectrumUtils.C13_MASS_DIFFERENCE);
		double expectedC13Mz = c12.getMonoisotopicMz() + carbons * SpectrumUtils.C13_MASS_DIFFERENCE / charge;
		// The rounded count is checked again in ppm, so a gap between whole steps fails; carbons
		// below 1 rejects a C13 orphan at or below the C12 m/z.
		if (carbons < 1 || SpectrumUtils.ppmError(expectedC13Mz, c13.getMonoisotopicMz()) > massTolerancePpm) {
			messages.add("C13 orphan M/Z is not a whole number of 13C shifts above the C12 orphan M/Z");
		}
		return messages;
	}

	private static void checkRtAndMass(Collection<IROAFeatureBin> bins, double rtWindow, double massTolerancePpm,
			List<String> messages) {
		// bins holds at least two entries here, so min and max always exist.
		double minRt = bins.stream().mapToDouble(IROAFeatureBin::getRetentionTime).min().getAsDouble();
		double maxRt = bins.stream().mapToDouble(IROAFeatureBin::getRetentionTime).max().getAsDouble();
		if (maxRt - minRt > rtWindow) {
			messages.add("Retention time difference exceeds " + rtWindow);
		}
		// The reference is the largest-area bin, the same bin whose identifier mergeBins keeps.
		IROAFeatureBin reference = bins.stream().max(Comparator.comparingDouble(IROAFeatureBin::getTotalArea)).get();
		for (IROAFeatureBin bin : bins) {
			if (SpectrumUtils.ppmError(reference.getMonoisotopicMz(), bin.getMonoisotopicMz()) > massTolerancePpm) {
				messages.add(bin.getBinIdentifier() + ": M/Z differs by more than " + massTolerancePpm + " ppm");
			}
		}
	}

	/**
	 * Splits a bin into a C12 orphan bin (the C12 points of every feature) and a C13 orphan bin
	 * (the C13 points); each gets an unknown identity and the bin identifier with _C12 or _C13.
	 */
	public static Collection<IROAFeatureBin> splitIntoOrphans(IROAFeatureBin bin) {
		List<IROAFeature> c12Features = new ArrayList<>();
		List<IROAFeature> c13Features = new ArrayList<>();
		for (IROAFeature feature : bin.getFeatures()) {
			Map<Integer, Double> rtByScan = feature.getScanRetentionMap();
			if (!feature.getC12points().isEmpty()) {
				IROAFeature c12 = new IROAFeature(feature.getDataFile(), feature.getRt());
				c12.setCharge(feature.getAbsoluteCharge());
				for (MsPoint point : feature.getC12points()) {
					c12.addC12MsPoint(point, rtByScan.get(point.getScan()));
				}
				// The peak is finalized only after all its points are added.
				c12.finalizePeak();
				c12Features.add(c12);
			}
			if (!feature.getC13points().isEmpty()) {
				IROAFeature c13 = new IROAFeature(feature.getDataFile(), feature.getRt());
				c13.setCharge(feature.getAbsoluteCharge());
				for (MsPoint point : feature.getC13points()) {
					c13.addC13MsPoint(point, rtByScan.get(point.getScan()));
				}
				c13.finalizePeak();
				c13Features.add(c13);
			}
		}
		List<IROAFeatureBin> orphans = new ArrayList<>();
		// The C12 bin comes first; a side without points yields no bin, so the result may hold one
		// bin or none.
		addOrphanBin(orphans, c12Features, bin.getBinIdentifier() + "_C12");
		addOrphanBin(orphans, c13Features, bin.getBinIdentifier() + "_C13");
		return orphans;
	}

	private static void addOrphanBin(List<IROAFeatureBin> orphans, List<IROAFeature> features, String identifier) {
		if (features.isEmpty()) {
			return;
		}
		IROAFeatureBin orphan = buildBin(features);
		orphan.setBinIdentifier(identifier);
		// buildBin clears the primary identities, so each orphan is given a fresh unknown one.
		orphan.addIdentity(createDefaultIdentity(orphan), false);
		orphans.add(orphan);
	}

	/**
	 * The unknown identity of a bin, named like unidentified bins everywhere else:
	 * UNK_C{carbons}_{m/z}@{RT}.
	 */
	public static MsFeatureIdentity createDefaultIdentity(IROAFeatureBin bin) {
		String name = DataPrefix.MS_LIBRARY_UNKNOWN_TARGET.getName() + "C" + bin.getNumberOfCarbons() + "_"
				+ ClusterFinderConfiguration.getMzFormat().format(bin.getMonoisotopicMz()) + "@"
				+ ClusterFinderConfiguration.getRtFormat().format(bin.getRetentionTime());
		MsFeatureIdentity identity = new MsFeatureIdentity(new CompoundIdentity(name),
				CompoundIdentificationConfidence.UNKNOWN_ACCURATE_MASS_RT, null, name);
		identity.setIdSource(CompoundIdSource.UNKNOWN);
		// keeps the adduct the bin has without an identity (the one of its charge)
		ChemicalModification adduct = ChemicalModificationCache.getModificationByCharge(bin.getCharge());
		// With no adduct for the charge the identity carries no adduct match.
		if (adduct != null)
			identity.getAdductScoreMap().add(new AdductMatch(adduct, adduct, 100.0));
		return identity;
	}
}
