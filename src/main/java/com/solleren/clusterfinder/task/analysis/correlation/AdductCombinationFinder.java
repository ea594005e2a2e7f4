/*
 * Annotates the features of correlation clusters with chemical modifications (adducts, loss
 * combinations and repeats) by matching their m/z against ranges shifted from one primary feature
 * per cluster. The single-cluster constructors take the primary feature and adduct from the
 * caller. The cluster-wide constructors load all correlation results of the active assay for a
 * search type and pick the primary per cluster. For each cluster, run clears old annotations and
 * seeds the primary with its adduct. It then calls annotateWithAdducts, copyAnnotations and
 * addMatchingModifications in that order and stores the resulting map on the cluster. After the
 * loop it sets default modifications when there are several clusters, or only suggested ones for a
 * single cluster. primaryFeature, primaryAdduct, features and modificationRanges are fields
 * rewritten per cluster and read by the helper methods, so the helpers depend on run having set
 * them first.
 */
package com.solleren.clusterfinder.task.analysis.correlation;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.AdductExchange;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.LCMSFeature;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.enums.PrimaryFeatureSelectionType;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.utils.SpectrumUtils;
import com.solleren.clusterfinder.utils.Range;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class AdductCombinationFinder extends BaseTask {

	private LCMSFeature primaryFeature;
	private ChemicalModification primaryAdduct;
	private Collection<LCMSFeature> features;
	private MsFeatureCluster activeCluster;
	private double massAccuracy;
	private Polarity polarity;
	/**
	 * Full adduct list including composites; used for the direct adduct match in
	 * annotateWithAdducts.
	 */
	private List<ChemicalModification> adducts;
	/**
	 * Plain adducts only; these are the base ranges that losses and repeats are shifted from in
	 * findAdductCombinations.
	 */
	private List<ChemicalModification> defaultAdducts;
	/**
	 * Losses: combined in pairs in findAdductCombinations and used as repeat ranges in
	 * addMatchingModifications.
	 */
	private List<ChemicalModification> combinationModifications;
	/**
	 * Repeats: each one is applied once on its own on top of a default adduct range.
	 */
	private List<ChemicalModification> singleModifications;
	private HashSet<MsFeatureCluster> clusters;
	private Map<ChemicalModification, Range> modificationRanges;
	/**
	 * Clusters with more features than this are skipped. The single-cluster constructors set it to
	 * the cluster size plus one, so the given cluster is never skipped for size.
	 */
	private int maxClusterSize = 2000;
	private HashSet<HashMap<MsFeature, ChemicalModification>> annotatedResults;
	private PrimaryFeatureSelectionType primaryFeatureSelection;
	/**
	 * True when the caller supplied the primary feature; false makes run choose one per cluster
	 * according to primaryFeatureSelection.
	 */
	private boolean primaryFeatureFromCluster;
	private ClusterFinderProject currentProject;
	private List<AdductExchange> adductExchanges;

	/**
	 * Single-cluster mode with the caller's primary feature and adduct; the adduct lists are the
	 * cached ones for the active assay's polarity.
	 */
	public AdductCombinationFinder(MsFeatureCluster featureCluster, LCMSFeature primaryFeature, ChemicalModification primaryMod, double massAccuracy) {

		this.statusMessage = "Finding possible adduct combinations ...";
		clusters = new HashSet<>();
		clusters.add(featureCluster);
		this.primaryFeature = primaryFeature;
		this.primaryAdduct = primaryMod;
		maxClusterSize = featureCluster.getFeatures().size() + 1;
		primaryFeatureSelection = PrimaryFeatureSelectionType.AS_MARKED;
		primaryFeatureFromCluster = true;
		annotatedResults = new HashSet<>();
		modificationRanges = new HashMap<>();
		currentProject = ClusterFinderCore.getCurrentProject();
		polarity = currentProject.getActiveAssay().getPolarity();
		this.massAccuracy = massAccuracy;
		adducts = ChemicalModificationCache.getAdductsAndCompositesByPolarity(polarity);
		defaultAdducts = ChemicalModificationCache.getAdductsByPolarity(polarity);
		combinationModifications = ChemicalModificationCache.getLosses();
		singleModifications = ChemicalModificationCache.getRepeats();
		adductExchanges = ChemicalModificationCache.getAdductExchangesByPolarity(polarity);
	}

	/**
	 * With buildChargedAdducts the adducts are built for the charge range and the same list serves
	 * as both the full and the default set. Composites are then not added separately.
	 */
	public AdductCombinationFinder(MsFeatureCluster featureCluster, LCMSFeature primaryFeature, ChemicalModification primaryAdduct, double massAccuracy,
			boolean buildChargedAdducts, int minimumCharge, int maximumCharge) {

		clusters = new HashSet<>();
		clusters.add(featureCluster);
		this.primaryFeature = primaryFeature;
		this.primaryAdduct = primaryAdduct;
		maxClusterSize = featureCluster.getFeatures().size() + 1;
		primaryFeatureSelection = PrimaryFeatureSelectionType.AS_MARKED;
		primaryFeatureFromCluster = true;
		annotatedResults = new HashSet<>();
		modificationRanges = new HashMap<>();
		currentProject = ClusterFinderCore.getCurrentProject();
		polarity = currentProject.getActiveAssay().getPolarity();
		this.massAccuracy = massAccuracy;
		if (buildChargedAdducts) {
			adducts = ChemicalModificationCache.buildAdducts(polarity, minimumCharge, maximumCharge);
			defaultAdducts = adducts;
		} else {
			adducts = ChemicalModificationCache.getAdductsAndCompositesByPolarity(polarity);
			defaultAdducts = ChemicalModificationCache.getAdductsByPolarity(polarity);
		}
		combinationModifications = ChemicalModificationCache.getLosses();
		singleModifications = ChemicalModificationCache.getRepeats();
		adductExchanges = ChemicalModificationCache.getAdductExchangesByPolarity(polarity);
	}

	/**
	 * Cluster-wide mode: every correlation result of the active assay for the search type is
	 * copied into a new set, and the primary feature is chosen per cluster in run.
	 */
	public AdductCombinationFinder(PrimaryFeatureSelectionType selectionType, double massAccuracy, int maxClusterSize, SearchType searchType) {

		this.primaryFeatureSelection = selectionType;
		this.massAccuracy = massAccuracy;
		this.maxClusterSize = maxClusterSize;
		primaryFeatureFromCluster = false;
		primaryFeature = null;
		primaryAdduct = null;
		annotatedResults = new HashSet<>();
		modificationRanges = new HashMap<>();
		currentProject = ClusterFinderCore.getCurrentProject();
		polarity = currentProject.getActiveAssay().getPolarity();
		clusters = new HashSet<>();
		clusters.addAll(currentProject.getCorrelationAnalysisResults(currentProject.getActiveAssay(), searchType));
		adducts = ChemicalModificationCache.getAdductsAndCompositesByPolarity(polarity);
		defaultAdducts = ChemicalModificationCache.getAdductsByPolarity(polarity);
		combinationModifications = ChemicalModificationCache.getLosses();
		singleModifications = ChemicalModificationCache.getRepeats();
		adductExchanges = ChemicalModificationCache.getAdductExchangesByPolarity(polarity);
	}

	public AdductCombinationFinder(PrimaryFeatureSelectionType selectionType, double massAccuracy, int maxClusterSize, boolean buildChargedAdducts, int minimumCharge,
			int maximumCharge, SearchType searchType) {

		this.primaryFeatureSelection = selectionType;
		this.massAccuracy = massAccuracy;
		this.maxClusterSize = maxClusterSize;
		primaryFeatureFromCluster = false;
		primaryFeature = null;
		primaryAdduct = null;
		annotatedResults = new HashSet<>();
		modificationRanges = new HashMap<>();
		currentProject = ClusterFinderCore.getCurrentProject();
		polarity = currentProject.getActiveAssay().getPolarity();
		// The returned collection is cast, so it must actually be a HashSet or construction fails
		// with ClassCastException.
		clusters = (HashSet<MsFeatureCluster>) currentProject.getCorrelationAnalysisResults(currentProject.getActiveAssay(), searchType);
		if (buildChargedAdducts) {
			adducts = ChemicalModificationCache.buildAdducts(polarity, minimumCharge, maximumCharge);
			defaultAdducts = adducts;
		} else {
			adducts = ChemicalModificationCache.getAdductsAndCompositesByPolarity(polarity);
			defaultAdducts = ChemicalModificationCache.getAdductsByPolarity(polarity);
		}
		combinationModifications = ChemicalModificationCache.getLosses();
		singleModifications = ChemicalModificationCache.getRepeats();
		adductExchanges = ChemicalModificationCache.getAdductExchangesByPolarity(polarity);
	}

	/**
	 * Clusters without an annotation map, larger than maxClusterSize or locked are skipped without
	 * counting progress. The default is the charge-based modification when the feature's set
	 * contains it; otherwise it is the first element of the set, which is the smallest for the
	 * TreeSets built in run. The suggested modification is then set equal to the default.
	 */
	private void setDefaultModifications() {
		progress = 0;
		for (MsFeatureCluster cluster : clusters) {
			if (cluster.getAnnotationMap() == null || cluster.getFeatures().size() > maxClusterSize || cluster.isLocked()) {
				continue;
			}
			for (LCMSFeature feat : cluster.getFeatures()) {
				Set<ChemicalModification> modSet = cluster.getAnnotationMap().get(feat);
				if (modSet == null || modSet.isEmpty()) {
					continue;
				}
				ChemicalModification defaultMod = ChemicalModificationCache.getModificationByCharge(feat.getAbsoluteCharge());
				if (modSet.contains(defaultMod)) {
					feat.setDefaultChemicalModification(defaultMod);
				} else {
					feat.setDefaultChemicalModification(cluster.getAnnotationMap().get(feat).iterator().next());
				}
				feat.setSuggestedModification(feat.getDefaultChemicalModification());
			}
			progress++;
		}
	}

	/**
	 * Sets only the suggested modification (the first element of each non-empty set); defaults
	 * stay null, as run cleared them. Progress counts every cluster.
	 */
	private void setSuggestedModifications() {
		progress = 0;
		for (MsFeatureCluster cluster : clusters) {
			if (cluster.getAnnotationMap() != null) {
				for (LCMSFeature feat : cluster.getFeatures()) {
					if (cluster.getAnnotationMap().get(feat) == null || cluster.getAnnotationMap().get(feat).isEmpty()) {
						continue;
					}
					feat.setSuggestedModification(cluster.getAnnotationMap().get(feat).iterator().next());
				}
			}
			progress++;
		}
	}

	@Override
	public Task createSubTask() {
		return null;
	}

	/**
	 * The ranges are built from the primary feature's m/z and primary adduct. unknownMz holds the
	 * unknown feature's m/z, which is tested against those shifted ranges.
	 */
	private HashSet<ChemicalModification> findAdductCombinations(LCMSFeature unknown, LCMSFeature anchor, ChemicalModification anchorAdduct) {

		HashSet<ChemicalModification> matches = new HashSet<>();
		// With bound 3, x runs 1..3 and y runs 0..3-x, giving six (x, y) pairs: (1,0), (1,1),
		// (1,2), (2,0), (2,1), (3,0). For losses with corrections a and b, the pair (2,1) shifts a
		// range by 2a+b.
		int bound = 3;
		double unknownMz = unknown.getMonoisotopicMz();

		// The base ranges come from the plain default adducts around the primary m/z and are
		// rebuilt on every call.
		Map<ChemicalModification, Range> modifiedMassRanges = SpectrumUtils.mapModificationRanges(primaryFeature.getMonoisotopicMz(), primaryAdduct, defaultAdducts, massAccuracy);
		ChemicalModification[] combinationMods = combinationModifications.toArray(new ChemicalModification[combinationModifications.size()]);

		MassSpectrum spectrum = unknown.getSpectrum();

		// A feature without a spectrum gets no combination or repeat matches at all.
		if (spectrum == null) {
			return matches;
		}

		MsPoint[] points = spectrum.getMsForAdduct(spectrum.getPrimaryAdduct());

		boolean hasHalogenPattern = SpectrumUtils.hasBromineLikePattern(points, massAccuracy) || SpectrumUtils.hasChlorineLikePattern(points, massAccuracy);

		for (Map.Entry<ChemicalModification, Range> entry : modifiedMassRanges.entrySet()) {

			// Only adduct ranges whose charge equals the feature's absolute charge are shifted.
			if (entry.getKey().getCharge() != unknown.getAbsoluteCharge()) {
				continue;
			}

			// Pass one - check for combinations
			for (int i = 0; i < combinationMods.length; i++) {
				// Starting j at i+1 tries each unordered pair of losses once and never pairs a
				// loss with itself. With fewer than two losses this pass finds nothing.
				for (int j = i + 1; j < combinationMods.length; j++) {

					if (j == i) {
						continue;
					}
					for (int x = 1; x <= bound; x++) {
						for (int y = 0; y <= bound - x; y++) {

							double combinationShift = combinationMods[i].getMassCorrection() * x + combinationMods[j].getMassCorrection() * y;
							// The range is moved by the shift and keeps its width, so the mass
							// tolerance is unchanged.
							Range searchRange = new Range(entry.getValue().getMin() + combinationShift, entry.getValue().getMax() + combinationShift);
							if (searchRange.contains(unknownMz)) {
								ChemicalModification combo = ChemicalModificationCache.createComposite(entry.getKey(), combinationMods[i], x, combinationMods[j], y);

								// A composite is kept only when its halogenated flag agrees with
								// the bromine- or chlorine-like isotope pattern of the feature's
								// spectrum.
								if (combo.isHalogenated() && hasHalogenPattern) {
									matches.add(combo);
								}
								if (!combo.isHalogenated() && !hasHalogenPattern) {
									matches.add(combo);
								}
							}
						}
					}
				}
			}

			// Pass two check for independent modifications
			for (ChemicalModification mod : singleModifications) {
				// Unlike pass one, repeats are added without the halogen-pattern check.
				Range searchRange = new Range(entry.getValue().getMin() + mod.getMassCorrection(), entry.getValue().getMax() + mod.getMassCorrection());
				if (searchRange.contains(unknownMz)) {
					matches.add(ChemicalModificationCache.createComposite(entry.getKey(), mod, 1, null, 0));
				}
			}
		}
		return matches;
	}

	public HashSet<MsFeatureCluster> getClusters() {
		return clusters;
	}

	public HashSet<HashMap<MsFeature, ChemicalModification>> getAnnotatedResults() {
		return annotatedResults;
	}

	/**
	 * Reads the spectrum, so the primary feature must have one; run checks this before calling.
	 * The spectrum's primary adduct is used when it lists adducts, otherwise the default for the
	 * feature's charge.
	 */
	private void selectPrimaryModification() {
		if (primaryFeature.getSpectrum().getAdducts().size() > 0) {
			primaryAdduct = primaryFeature.getSpectrum().getPrimaryAdduct();
		} else {
			primaryAdduct = ChemicalModificationCache.getModificationByCharge(primaryFeature.getAbsoluteCharge());
		}
	}

	@Override
	public void run() {

		setState(TaskState.PROCESSING);
		// Progress advances once per cluster, skipped ones included.
		maxProgress = clusters.size();
		progress = 0;

		for (MsFeatureCluster cluster : clusters) {

			// Cancelling returns at once, without the FINISHED state and without setting default
			// or suggested modifications.
			if (isCancelled()) return;

			activeCluster = cluster;
			if (activeCluster.getFeatures().size() > maxClusterSize || activeCluster.isLocked()) {
				progress++;
				continue;
			}
			Map<LCMSFeature, Set<ChemicalModification>> clusterAnnotations = new HashMap<>();
			HashMap<LCMSFeature, Set<ChemicalModification>> results = new HashMap<>();
			// Old annotations are cleared first, so a cluster that is skipped below for lacking a
			// primary feature or spectrum ends with a null map and is ignored by
			// setDefaultModifications.
			cluster.setAnnotationMap(null);
			for (LCMSFeature discFeat : activeCluster.getFeatures()) {
				discFeat.setDefaultChemicalModification(null);
				discFeat.setSuggestedModification(null);
			}
			features = activeCluster.getFeatures();
			if (!primaryFeatureFromCluster) {
				if (primaryFeatureSelection.equals(PrimaryFeatureSelectionType.AUTOMATIC)) {
					primaryFeature = cluster.getMostIntensiveFeature();
				}
				if (primaryFeatureSelection.equals(PrimaryFeatureSelectionType.AS_MARKED)) {
					primaryFeature = cluster.getPrimaryFeature();
				}
			}
			// Falls back to the most intense feature when no primary is given or marked; a cluster
			// with neither is skipped.
			if (primaryFeature == null) {
				primaryFeature = cluster.getMostIntensiveFeature();
			}
			if (primaryFeature == null) {
				progress++;
				continue;
			}

			if (primaryFeature.getSpectrum() == null) {
				progress++;
				continue;
			}
			// A given primary adduct is kept; in cluster-wide runs it is chosen for each cluster.
			if (primaryAdduct == null || !primaryFeatureFromCluster || primaryFeatureSelection.equals(PrimaryFeatureSelectionType.AUTOMATIC)) {
				selectPrimaryModification();
			}
			// The primary feature is annotated only with its own adduct, in a TreeSet so that
			// "first element" later means the smallest one.
			TreeSet<ChemicalModification> primaryAnnotation = new TreeSet<>();
			primaryAnnotation.add(primaryAdduct);
			clusterAnnotations.put(primaryFeature, primaryAnnotation);
			// Order matters: annotateWithAdducts creates a set for every non-primary feature, and
			// copyAnnotations and addMatchingModifications then add into those sets via get.
			annotateWithAdducts(clusterAnnotations);
			// results is a scratch map that copyAnnotations fills and merges into
			// clusterAnnotations.
			copyAnnotations(results, clusterAnnotations);
			addMatchingModifications(clusterAnnotations);
			cluster.setAnnotationMap(clusterAnnotations);
			progress++;
		}
		// Several clusters get defaults plus suggestions; a single cluster gets suggestions only.
		if (clusters.size() > 1) {
			setDefaultModifications();
		} else {
			setSuggestedModifications();
		}
		setState(TaskState.FINISHED);
	}

	/**
	 * Matches loss repeat ranges around the primary feature. Features without a spectrum are
	 * checked without spectrum points.
	 */
	private void addMatchingModifications(Map<LCMSFeature, Set<ChemicalModification>> results) {
		// Overwrites the ranges field with loss-repeat ranges around the primary m/z and adduct.
		modificationRanges = SpectrumUtils.mapRepeatModificationRanges(primaryFeature.getMonoisotopicMz(), primaryAdduct, combinationModifications, massAccuracy);
		for (LCMSFeature feat : features) {
			if (isCancelled()) return;
			if (feat.equals(primaryFeature)) {
				continue;
			}
			MsPoint[] points = new MsPoint[0];
			if (feat.getSpectrum() != null) {
				points = feat.getSpectrum().getMsForAdduct(feat.getSpectrum().getPrimaryAdduct());
			}
			boolean hasHalogenPattern = SpectrumUtils.hasBromineLikePattern(points, massAccuracy) || SpectrumUtils.hasChlorineLikePattern(points, massAccuracy);

			for (Map.Entry<ChemicalModification, Range> entry : modificationRanges.entrySet()) {
				// No charge check is made here, unlike the direct adduct match.
				if (entry.getValue().contains(feat.getMonoisotopicMz())) {

					if (entry.getKey().isHalogenated() && hasHalogenPattern) {
						// Relies on the set that annotateWithAdducts created for this feature.
						results.get(feat).add(entry.getKey());
					}
					if (!entry.getKey().isHalogenated() && !hasHalogenPattern) {
						results.get(feat).add(entry.getKey());
					}
				}
			}
		}
	}

	private void copyAnnotations(Map<LCMSFeature, Set<ChemicalModification>> results, Map<LCMSFeature, Set<ChemicalModification>> clusterAnnotations) {
		for (LCMSFeature feat : features) {
			if (feat.equals(primaryFeature)) {
				continue;
			}
			// Each non-primary feature gets a fresh set holding its combination and repeat
			// matches.
			results.put(feat, new TreeSet<>());
			HashSet<ChemicalModification> combos = findAdductCombinations(feat, primaryFeature, primaryAdduct);
			if (!combos.isEmpty()) {
				results.get(feat).addAll(combos);
			}
		}
		// Only non-empty match sets are merged into the sets already present in
		// clusterAnnotations.
		for (Map.Entry<LCMSFeature, Set<ChemicalModification>> entry : results.entrySet()) {
			if (!entry.getValue().isEmpty()) {
				clusterAnnotations.get(entry.getKey()).addAll(entry.getValue());
			}
		}
	}

	private void annotateWithAdducts(Map<LCMSFeature, Set<ChemicalModification>> results) {
		// Ranges for all adducts and composites, shifted from the primary m/z and adduct, are
		// stored in the shared field and replaced again by addMatchingModifications.
		modificationRanges = SpectrumUtils.mapModificationRanges(primaryFeature.getMonoisotopicMz(), primaryAdduct, adducts, massAccuracy);
		for (LCMSFeature feat : features) {
			if (isCancelled()) return;
			if (feat.equals(primaryFeature)) {
				continue;
			}

			double mz = feat.getMonoisotopicMz();
			MsPoint[] points = new MsPoint[0];
			if (feat.getSpectrum() != null) {
				points = feat.getSpectrum().getMsForAdduct(feat.getSpectrum().getPrimaryAdduct());
			}
			boolean hasHalogenPattern = SpectrumUtils.hasBromineLikePattern(points, massAccuracy) || SpectrumUtils.hasChlorineLikePattern(points, massAccuracy);
			// Every non-primary feature gets a set, even an empty one, which the later steps
			// depend on.
			results.put(feat, new TreeSet<>());

			for (Map.Entry<ChemicalModification, Range> entry : modificationRanges.entrySet()) {
				if (entry.getValue().contains(mz)) {
					// An m/z hit alone is not enough: a doubly charged feature lying in a singly
					// charged adduct's range is skipped.
					if (feat.getAbsoluteCharge() != entry.getKey().getCharge()) {
						continue;
					}
					if (entry.getKey().isHalogenated() && hasHalogenPattern) {
						results.get(feat).add(entry.getKey());
					}
					if (!entry.getKey().isHalogenated() && !hasHalogenPattern) {
						results.get(feat).add(entry.getKey());
					}
				}
			}
		}
	}

}
