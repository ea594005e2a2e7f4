/*
 * Groups LC-MS features into one cluster and keeps its derived state current. That state is the RT
 * range and a primary feature, the member with the largest area, recomputed whenever membership
 * changes through addFeature, removeFeature, removeDataFile or removeIdentity. The feature map is
 * the source for almost every query: by identity, by data file, by m/z and RT matching, and by
 * tandem-spectrum similarity. A correlation matrix between features of the same file is built
 * lazily and cached. When files or identities are removed it is rebuilt from the remaining
 * features, with earlier values carried over. Per-feature identity locks live in a separate map,
 * and the members' spectra can be merged into one averaged MS/MS feature.
 */
package com.solleren.clusterfinder.data;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.solleren.clusterfinder.similarity.SpectrumSimilarity;
import com.solleren.clusterfinder.data.compare.LCMSFeatureComparator;
import com.solleren.clusterfinder.data.compare.MsFeatureComparator;
import com.solleren.clusterfinder.data.compare.MsFeatureIdentityComparator;
import com.solleren.clusterfinder.data.compare.SortDirection;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.CompoundIdSource;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.gui.corr.vis.table.CorrelationDataObject;
import com.solleren.clusterfinder.gui.corr.vis.table.CorrelationMatrix;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.persistence.io.jackson.AnnotationMapDeserializer;
import com.solleren.clusterfinder.persistence.io.jackson.AnnotationMapSerializer;
import com.solleren.clusterfinder.persistence.io.jackson.ClusterFeatureMapDeserializer;
import com.solleren.clusterfinder.persistence.io.jackson.ClusterFeatureMapSerializer;
import com.solleren.clusterfinder.utils.MapSorter;
import com.solleren.clusterfinder.utils.SpectrumUtils;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.CorrelationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math3.util.Precision;
import org.ujmp.core.Matrix;
import org.ujmp.core.calculation.Calculation;

/**
 * An interconnected network of similar {@link MsFeature}'s. Mass spectra for this type of features
 * consists of a structure(fingerprint) of related but different ions present in the sample
 * (adducts, insource fragments or isobaric compounds).
 *
 * @see MsFeature
 * @see LCMSFeature
 */
public class MsFeatureCluster implements Serializable, Comparable<MsFeatureCluster> {

    private static final long serialVersionUID = -7729378067795562470L;

    /**
     * Tolerance used by matchesOnCollisionEnergy when comparing CID levels, so 35.0 and 35.000004
     * count as the same level while 35.0 and 35.001 do not.
     */
    public final static double eps = 1e-5;

    /**
     * Member features mapped to an enabled flag; the key set defines membership for every query in
     * this class, while the value is only changed by setFeatureEnabled, enableAllFeatures and
     * setPrimaryFeature.
     */
    @JsonSerialize(using = ClusterFeatureMapSerializer.class)
    @JsonDeserialize(using = ClusterFeatureMapDeserializer.class)
    private Map<LCMSFeature, Boolean> clusterFeatures = new HashMap<>();

    /**
     * Set by create() to a prefix plus a random UUID; equals, hashCode and compareTo look only at
     * this id, so two clusters with identical members but different ids are unequal.
     */
    private String clusterId;

    /**
     * Spans the RTs of the members; it stays null until the first feature is added, and keeps its
     * last value if the cluster is emptied because recalculateClusterParameters skips the empty
     * case. getNameForXicMethod, toString and matchesByIdentityRt read its average, so they need
     * at least one feature added first.
     */
    private Range rtRange;

    private transient Matrix peakAreasCorrMatrix;

    /**
     * Holds the modification links between pairs of members; despite the name it is a set, filled
     * only through addModificationBlock.
     */
    private Collection<ModificationBlock> chemicalModificationsMap = new HashSet<>();

    /**
     * Null until setAnnotationMap is called; getAnnotationMap can therefore return null.
     */
    @JsonSerialize(using = AnnotationMapSerializer.class)
    @JsonDeserialize(using = AnnotationMapDeserializer.class)
    private Map<LCMSFeature, Set<ChemicalModification>>
            annotationMap;

    /**
     * Cluster-level lock flag, false after create(); independent of the per-feature identity locks
     * kept in lockedIdMap.
     */
    private boolean locked;

    /**
     * Cached representative feature, refilled by recalculatePrimaryFeature on membership changes
     * or lazily by getPrimaryFeature, and overridable through setPrimaryFeature.
     */
    private LCMSFeature primaryFeature;

    /**
     * Transient, so it is absent after deserialization and rebuilt on first use by
     * getClusterCorrelationMatrix.
     */
    private transient CorrelationMatrix clusterCorrelationMatrix;

    /**
     * Per-feature identity lock flag; addFeature inserts false for each new member, and
     * setFeatureIdLocked only updates features already present here.
     */
    @JsonSerialize(using = ClusterFeatureMapSerializer.class)
    @JsonDeserialize(using = ClusterFeatureMapDeserializer.class)
    private Map<LCMSFeature, Boolean> lockedIdMap = new HashMap<>();

    /**
     * Main point of entry to create new instances of clusters.
     *
     * @return
     */
    public static MsFeatureCluster create() {

        MsFeatureCluster cluster = new MsFeatureCluster();

        // The random UUID makes ids unique, so compareTo sorts clusters in an effectively random
        // but stable string order, not by mass or RT.
        cluster.clusterId = DataPrefix.MS_FEATURE_CLUSTER.getName() + UUID.randomUUID().toString();
        cluster.locked = false;

        return cluster;
    }

    @Override
    public int compareTo(MsFeatureCluster cluster) {

        // Orders purely by id string, which keeps ordering consistent with equals.
        return this.clusterId.compareTo(cluster.clusterId);
    }

    @Override
    public boolean equals(Object other) {

        if (other == this) {
            return true;
        }
        if (other == null) {
            return false;
        }
        // Accepts subclasses as well; the only property compared is the id.
        if (!MsFeatureCluster.class.isAssignableFrom(other.getClass())) {
            return false;
        }

        final MsFeatureCluster otherCluster = (MsFeatureCluster) other;
        // Two clusters whose ids are both null are treated as equal, which hashCode matches by
        // hashing a null id as 0.
        if (this.clusterId == null) {
            return (otherCluster.getClusterId() == null);
        }
        if (!this.clusterId.equals(otherCluster.getClusterId())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hash is 159 plus the id hash, giving equal hashes for equal ids as equals requires.
        return 53 * 3 + (this.clusterId != null ? this.clusterId.hashCode() : 0);
    }

    public void addFeature(LCMSFeature feature) {

        // A duplicate add is ignored, so an existing member keeps its enabled flag and identity
        // lock.
        if (clusterFeatures.keySet().contains(feature)) {
            return;
        }
        clusterFeatures.put(feature, true);
        lockedIdMap.put(feature, false);
        // Refreshes the RT range and primary feature so they include the new member.
        recalculateClusterParameters();
    }

    /**
     * Checks each unordered pair once, so n features give n(n-1)/2 differences; fewer than two
     * features give an empty result.
     */
    public Collection<Double> getMassDifferencesWithinRange(Range range) {

        Collection<Double> differences = new ArrayList<>();

        LCMSFeature[] features = clusterFeatures.keySet().toArray(new LCMSFeature[clusterFeatures.size()]);

        for (int i = 0; i < features.length - 1; i++) {

            for (int j = (i + 1); j < features.length; j++) {

                // For base peaks 100.0, 117.0 and 122.0 with a range of 15 to 25, the differences
                // are 17, 22 and 5, so 17 and 22 are kept; order follows map iteration, and
                // repeated values are kept.
                double difference = Math.abs((features[i].getBasePeakMz() - features[j].getBasePeakMz()));

                if (range.contains(difference)) {
                    differences.add(difference);
                }
            }
        }
        return differences;
    }

    public void addModificationBlock(ModificationBlock block) {

        // A block is only stored when both of its features are already members.
        if (clusterFeatures.containsKey(block.getFeatureOne()) && clusterFeatures.containsKey(block.getFeatureTwo())) {
            chemicalModificationsMap.add(block);
        }
    }

    public boolean containsFeature(LCMSFeature feature) {
        return clusterFeatures.containsKey(feature);
    }

    public boolean containsNamedFeatures() {
        return clusterFeatures.keySet().stream()
                .filter(f -> f.isIdentified()).findFirst().isPresent();
    }

    /**
     * An empty cluster counts as single-assay; otherwise the distinct assay methods are collected
     * in a set and exactly one must remain.
     */
    public boolean isSingleAssay() {

        if (clusterFeatures.isEmpty()) {
            return true;
        }
        HashSet<AssayMethod> assays = new HashSet<>();
        clusterFeatures.keySet().stream().forEach(feature -> assays.add(feature.getAssayMethod()));

        return (assays.size() == 1);
    }

    /**
     * Axes are the distinct data files and distinct primary identities sorted by m/z; each ordered
     * pair of same-file features, a feature with itself included, gets a correlation entry. For n
     * features in one file, that is n squared entries. Every member must be an IROAFeature at
     * runtime, or the cast throws ClassCastException.
     */
    public CorrelationMatrix createClusterCorrelationMatrix(boolean includeAll) {

        // prepare sorted arrays of features, files and identities
        LCMSFeature[] correlationFeatures = getFeatures()
                .stream().sorted(new MsFeatureComparator(SortProperty.MZ)).<LCMSFeature>toArray(LCMSFeature[]::new);

        // DataFile values are sorted by their natural ordering, so DataFile must be Comparable.
        DataFile[] dataFiles = getFeatures().stream()
                .map(feature -> feature.getDataFile())
                .distinct()
                .sorted().<DataFile>toArray(DataFile[]::new);

        MsFeatureIdentity[] identitys = getFeatures()
                .stream().map(feature -> feature.getPrimaryIdentity()).distinct()
                .sorted(new MsFeatureIdentityComparator(SortProperty.MZ)).<MsFeatureIdentity>toArray(MsFeatureIdentity[]::new);

        CorrelationMatrix matrix = new CorrelationMatrix(dataFiles, identitys);

        // put correlation values to the prepared output table
        for (int row = 0; row < correlationFeatures.length; ++row) {

            for (int col = 0; col < correlationFeatures.length; ++col) {

                // Only compute correlation between features if they are in the same file
                if (!correlationFeatures[row].getDataFile().equals(correlationFeatures[col].getDataFile())) {
                    continue;
                }
                CorrelationDataObject dataObject = new CorrelationDataObject(
                        (IROAFeature) correlationFeatures[row], (IROAFeature) correlationFeatures[col]);
                matrix.putCorrelation(dataObject);
            }
        }
        return matrix;
    }

    /**
     * @return : active features sorted by feature names
     */
    public Collection<LCMSFeature> getActiveFeatures() {

        // Active here means the feature's own isActive, not the enabled flag stored in
        // clusterFeatures.
        return clusterFeatures.keySet().stream()
                .sorted(new MsFeatureComparator(SortProperty.Name))
                .filter(f -> f.isActive())
                .collect(Collectors.toList());
    }

    public Map<LCMSFeature, Set<ChemicalModification>> getAnnotationMap() {
        return annotationMap;
    }

    public Collection<ModificationBlock> getChemicalModificationsMap() {
        return chemicalModificationsMap;
    }

    public String getClusterId() {
        return clusterId;
    }

    /**
     * Return the correlation between 2 features in this cluster.
     *
     * @param feature
     * @param otherFeature
     * @return
     */
    public double getCorrelation(LCMSFeature feature, LCMSFeature otherFeature) {

        // The matrix is built on demand through getClusterCorrelationMatrix when not yet set.
        final CorrelationDataObject corrData = getClusterCorrelationMatrix().getCorrelationForFeatures(feature, otherFeature);

        // No entry exists for features in different files or absent from the matrix, and 0.0 is
        // returned instead of failing.
        if (corrData == null) {
            return 0.0;
        }
        return corrData.getCorrelation();
    }

    /**
     * return : all features sorted by feature names
     */
    public Collection<LCMSFeature> getFeatures() {

        // Returns a new list on each call, ordered by feature name.
        return clusterFeatures.keySet().stream()
                .sorted(new MsFeatureComparator(SortProperty.Name))
                .collect(Collectors.toList());
    }

    public Map<LCMSFeature, Boolean> getFeatureMap() {
        // Returns the internal map itself; putting or removing through it bypasses
        // recalculateClusterParameters, and enableAllFeatures later replaces the map object.
        return clusterFeatures;
    }

    public HashSet<ChemicalModification> getModificationsForFeaturePair(LCMSFeature featureOne, LCMSFeature featureTwo) {

        HashSet<ChemicalModification> outModSet = new HashSet<>();

        // Only the exact ordered pair matches: a block stored as (B, A) is not returned when
        // asking for (A, B).
        chemicalModificationsMap.stream().forEach(block
                -> {
                    if (block.getFeatureOne().equals(featureOne) && block.getFeatureTwo().equals(featureTwo)) {
                        outModSet.add(block.getModification());
                    }
                });
        return outModSet;
    }

    /**
     * Return a String Id including the top mass of this cluster and the RT.
     *
     * @return String Id
     */
    public String getNameForXicMethod() {

        final StringBuilder builder = new StringBuilder();

        // Produces "Cluster_" plus the formatted top mass, "@" and the formatted average RT; it
        // needs rtRange to be set.
        builder.append("Cluster")
                .append("_")
                .append(ClusterFinderConfiguration.getMzFormat().format(getTopMass()))
                .append("@")
                .append(ClusterFinderConfiguration.getRtFormat().format(rtRange.getAverage()));

        return builder.toString();
    }

    public int getNumberOfNamed() {

        int namedFeaturesCounter = 0;

        namedFeaturesCounter = (int) clusterFeatures.keySet().stream()
                .filter(f -> f.isIdentified()).count();

        return namedFeaturesCounter;
    }

    public LCMSFeature getPrimaryFeature() {

        // The emptiness check comes first so a stale cached pick is not returned after all members
        // are removed.
        if (clusterFeatures.isEmpty()) {
            return null;
        }
        if (primaryFeature == null) {
            recalculatePrimaryFeature();
        }
        return primaryFeature;
    }

    public void recalculatePrimaryFeature() {

        // All keys are typed as LCMSFeature, so this filter passes every non-null key.
        List<LCMSFeature> lcmsFeatures = clusterFeatures.keySet().stream()
                .filter(LCMSFeature.class::isInstance).map(LCMSFeature.class::cast).collect(Collectors.toList());

        if (!lcmsFeatures.isEmpty()) {

            // Largest total area wins; with areas 5e6, 2e7 and 8e5 the 2e7 feature becomes
            // primary.
            primaryFeature = lcmsFeatures.stream()
                    .sorted(new LCMSFeatureComparator(SortProperty.Area, SortDirection.DESC))
                    .findFirst()
                    .orElse(null);
        }
        // The later fallbacks run only if the area-based pick left primaryFeature null; they take
        // the first feature with an identity, then any member, in map iteration order.
        if (primaryFeature == null) {

            primaryFeature = clusterFeatures.keySet().stream()
                    .filter(f -> f.getPrimaryIdentity() != null)
                    .findFirst().orElse(null);
        }
        if (primaryFeature == null) {
            primaryFeature = clusterFeatures.keySet().iterator().next();
        }
    }

    /**
     * Picks the largest-area member from the given file, or null when the cluster has none in that
     * file.
     */
    public LCMSFeature getFilePrimaryFeature(DataFile file) {

        if (clusterFeatures.isEmpty()) {
            return null;
        }

        return clusterFeatures.keySet().stream()
                .filter(LCMSFeature.class::isInstance).map(LCMSFeature.class::cast)
                .filter(f -> f.getDataFile().equals(file))
                .sorted(new LCMSFeatureComparator(SortProperty.Area, SortDirection.DESC))
                .findFirst().orElse(null);
    }

    public Range getRtRange() {
        return rtRange;
    }

    public double getMedianRt() {

        final DescriptiveStatistics stats = new DescriptiveStatistics();
        for (LCMSFeature f : clusterFeatures.keySet()) {
            stats.addValue(f.getRt());
        }
        // The 50th percentile of member RTs: for RTs 1, 2, 4 and 10 the commons-math default
        // estimate gives 3.0; an empty cluster gives NaN.
        return stats.getPercentile(50.0);
    }

    public double getTopArea() {

        // Calling getPrimaryFeature also fills the cached field read below.
        if (getPrimaryFeature() == null) {
            return 0.0;
        }

        // primaryFeature is declared as LCMSFeature, so any non-null value takes the total-area
        // branch.
        if (primaryFeature instanceof LCMSFeature) {
            return primaryFeature.getTotalArea();
        }
        return primaryFeature.getSpectrum().getBasePeak().getIntensity();
    }

    public double getTopMass() {

        // Returns 0.0 for an empty cluster instead of failing.
        if (getPrimaryFeature() == null) {
            return 0.0;
        }
        return primaryFeature.getMonoisotopicMz();
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean matchesByMzRt(LCMSFeature feature, double mzTolerance, double rtTolerance) {

        // True as soon as any member matches the given feature within both tolerances according to
        // SpectrumUtils.featuresMatch.
        return clusterFeatures.keySet().stream()
                .filter(f -> SpectrumUtils.featuresMatch(f, feature, mzTolerance, rtTolerance, true))
                .findFirst().isPresent();
    }

    public boolean matchesByIdentityRt(LCMSFeature feature, double rtTolerance) {

        // The window is centred on the middle of the cluster RT range, not on the range itself:
        // for a range of 5.0 to 6.0 and a tolerance of 0.2 it is 5.3 to 5.7, so a feature at 5.8
        // is rejected.
        Range inputMassRtRange = new Range(rtRange.getAverage() - rtTolerance, rtRange.getAverage() + rtTolerance);

        if (!inputMassRtRange.contains(feature.getRt())) {
            return false;
        }
        if (feature.getPrimaryIdentity() == null) {
            return false;
        }
        // Matching is on compound identity, so different feature identities that resolve to the
        // same compound still match.
        final CompoundIdentity matchId = feature.getPrimaryIdentity().getCompoundIdentity();

        final List<CompoundIdentity> clusterIds = clusterFeatures.keySet().stream()
                .filter(f -> f.getPrimaryIdentity() != null)
                .map(f -> f.getPrimaryIdentity().getCompoundIdentity())
                .distinct().collect(Collectors.toList());

        for (CompoundIdentity id : clusterIds) {

            if (matchId.equals(id)) {
                return true;
            }
        }
        if (clusterIds.stream()
                .filter(id -> id.equals(matchId)).findFirst().isPresent()) {
            return true;
        }
        return false;
    }

    private void recalculateClusterParameters() {

        if (!clusterFeatures.isEmpty()) {

            // Seeds the range with one member's RT and then extends it with every RT; the seed
            // member is visited again, which leaves the range unchanged.
            rtRange = new Range(clusterFeatures.keySet().iterator().next().getRt());

            clusterFeatures.keySet().stream()
                    .forEach(f -> rtRange.extendRange(f.getRt()));

            // Recomputing here keeps the primary feature consistent with the members after every
            // add or remove.
            recalculatePrimaryFeature();
        }
    }

    public void removeFeature(LCMSFeature feature) {

        // Removing a non-member leaves the map unchanged; the cluster parameters are still
        // recomputed.
        clusterFeatures.remove(feature);
        recalculateClusterParameters();
    }

    public void removeDataFile(DataFile file) {

        // The list is collected before removal so the key set is not modified while it is being
        // streamed.
        final List<LCMSFeature> targetFeatures = clusterFeatures.keySet().stream()
                .filter(f -> f.getDataFile().equals(file))
                .collect(Collectors.toList());

        // The old matrix must exist before features are removed, because it is the source of the
        // values carried over below.
        if (clusterCorrelationMatrix == null) {
            clusterCorrelationMatrix = createClusterCorrelationMatrix(false);
        }

        clusterFeatures.keySet().removeAll(targetFeatures);

        // Builds a fresh matrix over the remaining features, whose axes no longer include the
        // removed file.
        final CorrelationMatrix clusterMatrix = createClusterCorrelationMatrix(false);

        // Carries existing correlation values from the old matrix into the new one for every
        // remaining file and identity pair.
        for (DataFile withFile : clusterMatrix.getFiles()) {

            for (MsFeatureIdentity ofIdentity : clusterMatrix.getIdentities()) {

                for (MsFeatureIdentity withIdentity : clusterMatrix.getIdentities()) {

                    CorrelationDataObject corrData
                            = clusterCorrelationMatrix.getCorrelation(ofIdentity, withIdentity, withFile);

                    // Combinations with no stored value in the old matrix keep the value the fresh
                    // matrix computed.
                    if (corrData == null) {
                        continue;
                    }
                    clusterMatrix.putCorrelation(corrData);
                }
            }
        }
        this.clusterCorrelationMatrix = clusterMatrix;
        // The RT range and primary feature may have changed with the removed features.
        recalculateClusterParameters();
    }

    public void removeIdentity(MsFeatureIdentity identity) {

        // The current matrix is captured before removal, as in removeDataFile.
        if (clusterCorrelationMatrix == null) {
            clusterCorrelationMatrix = createClusterCorrelationMatrix(false);
        }

        // Uses Objects.equals, so passing null removes all members that have no primary identity.
        List<LCMSFeature> targetFeatures = clusterFeatures.keySet().stream()
                .filter(f -> Objects.equals(f.getPrimaryIdentity(), identity))
                .collect(Collectors.toList());

        //then remove the list
        targetFeatures.stream()
                .forEach(f -> clusterFeatures.remove(f));

        final CorrelationMatrix clusterMatrix = createClusterCorrelationMatrix(false);

        // Same carry-over as in removeDataFile: old values overwrite the freshly computed ones
        // wherever the old matrix has them.
        for (DataFile withFile : clusterMatrix.getFiles()) {

            for (MsFeatureIdentity ofIdentity : clusterMatrix.getIdentities()) {

                for (MsFeatureIdentity withIdentity : clusterMatrix.getIdentities()) {

                    CorrelationDataObject corrData
                            = clusterCorrelationMatrix.getCorrelation(ofIdentity, withIdentity, withFile);

                    if (corrData == null) {
                        continue;
                    }
                    clusterMatrix.putCorrelation(corrData);
                }
            }
        }
        this.clusterCorrelationMatrix = clusterMatrix;
        recalculateClusterParameters();
    }

    public void setAnnotationMap(Map<LCMSFeature, Set<ChemicalModification>> annotationMap) {
        this.annotationMap = annotationMap;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setPrimaryFeature(LCMSFeature primaryFeature) {

        if (!clusterFeatures.containsKey(primaryFeature)) {
        }
        // Puts the feature with enabled true, which also re-enables an existing member; the RT
        // range and lockedIdMap are not updated here.
        clusterFeatures.put(primaryFeature, true);
        this.primaryFeature = primaryFeature;
    }

    /**
     * Build a summary representation of this cluster
     *
     * @return String representation
     */
    @Override
    public String toString() {

        String identityString = "";

        // The identity name is prepended only when a primary identity exists; the result reads
        // like "name RT x | n IDs | top M/Z y", and it needs rtRange to be set.
        if (getPrimaryIdentity() != null) {

            identityString += getPrimaryIdentity().getIdentityName() + " ";
        }

        StringBuilder clusterBuilder = new StringBuilder()
                .append(identityString)
                .append("RT ")
                .append(ClusterFinderConfiguration.getRtFormat().format(rtRange.getAverage()))
                .append(" | ")
                .append(getIdentities().size())
                .append(" IDs | top M/Z ")
                .append(ClusterFinderConfiguration.getMzFormat().format(getTopMass()));

        return clusterBuilder.toString();
    }

    public MsFeatureIdentity getPrimaryIdentity() {

        if (getPrimaryFeature() != null) {
            return primaryFeature.getPrimaryIdentity();
        }
        return null;
    }

    /**
     * Return file where the most features in this cluster belong to
     *
     * @return
     */
    public DataFile getPrimaryDataFile() {

        // Counts members per file and takes the file with the most; with three features in A and
        // one in B, A is returned. An empty cluster makes iterator().next() throw, and tie order
        // depends on MapSorter.
        return MapSorter.sortByValueDescending(
                clusterFeatures.keySet().stream()
                .collect(Collectors.groupingBy(LCMSFeature::getDataFile, Collectors.counting()))
        )
                .keySet().iterator().next();
    }

    public void enableAllFeatures() {

        // Builds a new map with every flag set to true and swaps it in, so a map previously
        // obtained through getFeatureMap no longer reflects the cluster.
        clusterFeatures = clusterFeatures.entrySet().stream()
                .collect(Collectors.toMap(
                                entry -> entry.getKey(),
                                entry -> true
                        )
                );
    }

    /**
     * Set whether a feature of this cluster is enabled
     *
     * @param feature feature to enable/disable
     * @param enables
     */
    public void setFeatureEnabled(LCMSFeature feature, boolean enables) {

        // Non-members are ignored rather than added.
        if (clusterFeatures.containsKey(feature)) {
            clusterFeatures.put(feature, enables);
        }
    }

    public Map<MsFeatureIdentity, List<LCMSFeature>> getIdentityFeatureMap() {

        try {
            // Groups only members that have a primary identity; a new map is built on each call,
            // and any exception yields null after printing the stack trace.
            return clusterFeatures.keySet().stream()
                    .filter(f -> Objects.nonNull(f.getPrimaryIdentity()))
                    .collect(
                            Collectors.groupingBy(
                                    MsFeature::getPrimaryIdentity
                            )
                    );

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public LCMSFeature getFeatureByFileAndIdentity(DataFile file, MsFeatureIdentity identity) {

        // Each of these calls regroups all members; an identity with no members yields null,
        // otherwise the first member from the given file is returned.
        if (getIdentityFeatureMap().get(identity) == null) {
            return null;
        }
        if (getIdentityFeatureMap().get(identity).isEmpty()) {
            return null;
        }
        return getIdentityFeatureMap().get(identity)
                .stream()
                .filter(lcmsFeat -> lcmsFeat.getDataFile().equals(file))
                .findFirst()
                .orElse(null);
    }

    public Map<MsFeatureIdentity, Double> getRepresentativeIdentityMzMap() {

        Map<MsFeatureIdentity, Double> repIdentityMzMap = new HashMap<>();
        for (Map.Entry<MsFeatureIdentity, List<LCMSFeature>> entry : getIdentityFeatureMap().entrySet()) {

            // get() cannot fail here because groupingBy only creates lists with at least one
            // feature; the largest-area feature represents the identity.
            LCMSFeature identityRepFeature = entry.getValue().stream()
                    .sorted(new LCMSFeatureComparator(SortProperty.Area, SortDirection.DESC))
                    .findFirst()
                    .get();

            repIdentityMzMap.put(entry.getKey(), identityRepFeature.getMonoisotopicMz());
        }

        return repIdentityMzMap;
    }

    public Map<MsFeatureIdentity, LCMSFeature> getRepresentativeFeatureMap() {

        Map<MsFeatureIdentity, LCMSFeature> repIdentityFeatureMap = new HashMap<>();
        for (Map.Entry<MsFeatureIdentity, List<LCMSFeature>> entry : getIdentityFeatureMap().entrySet()) {

            // Same selection as getRepresentativeIdentityMzMap, returning the feature instead of
            // its monoisotopic m/z.
            LCMSFeature identityRepFeature = entry.getValue().stream()
                    .sorted(new LCMSFeatureComparator(SortProperty.Area, SortDirection.DESC))
                    .findFirst()
                    .get();

            repIdentityFeatureMap.put(entry.getKey(), identityRepFeature);
        }
        return repIdentityFeatureMap;
    }

    public Map<DataFile, List<MsFeatureIdentity>> getIdentityDataFileMap() {

        // Yields one identity per feature, so a file's list can repeat an identity or contain null
        // for unidentified features.
        return clusterFeatures.keySet().stream()
                .filter(LCMSFeature.class::isInstance).map(LCMSFeature.class::cast)
                .collect(Collectors.groupingBy(
                        LCMSFeature::getDataFile,
                        Collectors.mapping(
                                MsFeature::getPrimaryIdentity, Collectors.toList())
                ));
    }

    public Set<MsFeatureIdentity> getIdentities() {

        // Unidentified features contribute a null element, which toString counts as one of the
        // IDs.
        return clusterFeatures.keySet().stream()
                .map(f -> f.getPrimaryIdentity())
                .collect(Collectors.toSet());
    }

    public Set<DataFile> getDataFiles() {

        return clusterFeatures.keySet().stream()
                .filter(LCMSFeature.class::isInstance).map(LCMSFeature.class::cast)
                .map(f -> f.getDataFile())
                .sorted()
                .collect(Collectors.toSet());
    }

    public Map<DataFile, List<LCMSFeature>> getFileFeatureMap() {

        // Groups members by data file; files without members do not appear as keys.
        return clusterFeatures.keySet().stream()
                .filter(LCMSFeature.class::isInstance).map(LCMSFeature.class::cast)
                .collect(Collectors.groupingBy(LCMSFeature::getDataFile));
    }

    public Matrix calculateChromatogramCorrelationMatrix(DataFile dataFile) {

        // Rows use the file's features in ascending m/z; the copy below is sorted descending for
        // the columns.
        LCMSFeature[] chromFeatures = clusterFeatures.keySet().stream()
                .filter(LCMSFeature.class::isInstance).map(LCMSFeature.class::cast)
                .filter(lcmsFeat -> lcmsFeat.getDataFile().equals(dataFile))
                .sorted(new MsFeatureComparator(SortProperty.MZ))
                .<LCMSFeature>toArray(LCMSFeature[]::new);

        LCMSFeature[] givedAxisOrderedFeatures = Arrays.copyOf(chromFeatures, chromFeatures.length);
        Arrays.sort(givedAxisOrderedFeatures, new MsFeatureComparator(SortProperty.MZ, SortDirection.DESC));

        double[][] chromatogramMatrixArray = new double[chromFeatures.length][chromFeatures.length];

        for (int i = 0; i < givedAxisOrderedFeatures.length; ++i) {

            for (int j = 0; j < chromFeatures.length; ++j) {

                // Cell [j][i] correlates column feature i with row feature j; for m/z 100, 200 and
                // 300, cell [0][2] is feature 100 against itself, so self-correlations run along
                // the anti-diagonal.
                chromatogramMatrixArray[j][i]
                        = CorrelationUtils.scanCorrelation(givedAxisOrderedFeatures[i].getBasePeakXic(), chromFeatures[j].getBasePeakXic());
            }
        }
        Matrix chromatogramMatrix = Matrix.Factory.linkToArray(chromatogramMatrixArray);
        // Row metadata holds the ascending features; column metadata holds the descending ones
        // transposed to lie along dimension 1.
        chromatogramMatrix.setMetaDataDimensionMatrix(0, Matrix.Factory.linkToArray((Object[]) chromFeatures));
        chromatogramMatrix.setMetaDataDimensionMatrix(1, Matrix.Factory.linkToArray((Object[]) givedAxisOrderedFeatures).transpose(Calculation.Ret.NEW));

        return chromatogramMatrix;
    }

    public LCMSFeature getMostIntensiveFeature() {

        // Requires a non-empty cluster, because get() throws when no feature exists.
        return clusterFeatures.keySet().stream()
                .sorted(new LCMSFeatureComparator(SortProperty.Area, SortDirection.DESC))
                .findFirst().get();
    }

    /**
     * Return correlation data for this cluster
     *
     * @return
     */
    public CorrelationMatrix getClusterCorrelationMatrix() {

        // Built once and cached; only setClusterCorrelationMatrix, removeDataFile and
        // removeIdentity replace it afterwards.
        if (clusterCorrelationMatrix == null) {
            clusterCorrelationMatrix = createClusterCorrelationMatrix(false);
        }
        return clusterCorrelationMatrix;
    }

    public void setClusterCorrelationMatrix(CorrelationMatrix clusterCorrelationMatrix) {
        this.clusterCorrelationMatrix = clusterCorrelationMatrix;
    }

    public Collection<IROAFeatureBin> getParentBins() {

        // Only IROAFeature members contribute, and each parent bin is listed once.
        return clusterFeatures.keySet().stream()
                .filter(IROAFeature.class::isInstance)
                .map(IROAFeature.class::cast)
                .map(ifeat -> ifeat.getParentBin())
                .distinct().collect(Collectors.toList());
    }

    public void setFeatureIdLocked(LCMSFeature feature, boolean locked) {

        // Features unknown to lockedIdMap are ignored rather than added.
        if (lockedIdMap.containsKey(feature)) {
            lockedIdMap.put(feature, locked);
        }
    }

    public void setIdLock(MsFeatureIdentity identity, boolean locked) {

        if (identity == null) {
            return;
        }
        // Locks or unlocks every member whose primary identity equals the given one; a null
        // identity or one without members is a no-op.
        final List<LCMSFeature> idFeatures = getIdentityFeatureMap().get(identity);

        if (idFeatures == null) {
            return;
        }
        if (idFeatures.isEmpty()) {
            return;
        }
        idFeatures.stream().forEach(feature -> lockedIdMap.put(feature, locked));
    }

    public boolean isFeatureIdLocked(LCMSFeature feature) {

        // Recreates the map if it is null, so later lock calls have a map to write to.
        if (lockedIdMap == null) {
            lockedIdMap = new HashMap<>();
        }

        // Unknown features count as unlocked.
        if (lockedIdMap.containsKey(feature)) {
            return lockedIdMap.get(feature);
        }
        return false;
    }

    public Collection<MsFeatureIdentity> getLockedIdentities() {

        // Maps each locked feature to its primary identity, so several locked features with one
        // identity give one entry.
        return lockedIdMap.entrySet().stream()
                .filter(f -> f.getValue().equals(Boolean.TRUE))
                .map(f -> f.getKey())
                .map(f -> f.getPrimaryIdentity())
                .distinct().collect(Collectors.toSet());
    }

    /**
     * Lock the primary identity and all library identities of this cluster
     */
    public void lockPrimaryAndLibraryIdentities() {

        final MsFeatureIdentity primaryIdentity = getPrimaryIdentity();

        // The primary identity is locked first, whatever its source; library-sourced identities
        // are then locked as well.
        if (primaryIdentity != null) {
            setIdLock(primaryIdentity, true);
        }
        for (MsFeatureIdentity identity : getIdentities()) {

            if (identity.getIdSource().equals(CompoundIdSource.LIBRARY) || identity.getIdSource().equals(CompoundIdSource.LIBRARY_MS2)) {

                setIdLock(identity, true);
            }
        }
    }

    public boolean matchesPrimaryFeatureOnMSMSParentIonMzRt(MsFeature feature, double mzTolerance, MassErrorType errorType, double rtTolerance) {

        // Reads the cached field without triggering lazy computation, and returns false while no
        // primary feature is set.
        if (primaryFeature != null) {

            return SpectrumUtils.sameParentMass(primaryFeature, feature, mzTolerance, errorType, rtTolerance, true);
        }
        return false;
    }

    public boolean matchesOnCollisionEnergy(MsFeature feature) {

        // A feature without a tandem spectrum never matches.
        if (feature.getSpectrum().getTandemSpectrum() == null) {
            return false;
        }

        Set<Double> collisionEnergies = clusterFeatures.keySet().stream()
                .filter(f -> Objects.nonNull(f.getSpectrum().getTandemSpectrum()))
                .map(f -> f.getSpectrum().getTandemSpectrum().getCidLevel()).collect(Collectors.toSet());

        double targetCollisionLevel = feature.getSpectrum().getTandemSpectrum().getCidLevel();

        for (Double CollisionLevel : collisionEnergies) {

            // equalsIncludingNaN treats two NaN levels as equal as well as levels within eps.
            if (Precision.equalsIncludingNaN(CollisionLevel, targetCollisionLevel, eps)) {
                return true;
            }
        }
        return false;
    }

    public double getMaxMS2Similarity(MsFeature feature, double tolerance, MassErrorType toleranceType) {

        if (feature.getSpectrum().getTandemSpectrum() == null) {
            return 0.0;
        }
        // Only members that have a tandem spectrum are compared; with none, the result stays 0.0.
        List<Collection<MsPoint>> msmsSpectraList = clusterFeatures.keySet().stream()
                .filter(f -> Objects.nonNull(f.getSpectrum().getTandemSpectrum()))
                .map(f -> f.getSpectrum().getTandemSpectrum().getSpectrum()).collect(Collectors.toList());

        double maxMsMs = 0.0;
        Collection<MsPoint> testMsmsSpectra = feature.getSpectrum().getTandemSpectrum().getSpectrum();

        for (Collection<MsPoint> spectra : msmsSpectraList) {

            double similarity = SpectrumSimilarity.entropySimilarity(spectra, testMsmsSpectra, tolerance, toleranceType, 0.0);

            // Starting at 0.0 with a strict comparison means the result is never below 0.0.
            if (similarity > maxMsMs) {
                maxMsMs = similarity;
            }
        }
        return maxMsMs;
    }

    public MsFeature getAveragedMSMSFeature(Double ms2Tolerance, MassErrorType mzErrorType) {

        // Returns null without a primary feature or its spectrum, and again below when no member
        // has a tandem spectrum.
        if (primaryFeature != null && primaryFeature.getSpectrum() != null) {

            Polarity polarity = primaryFeature.getPolarity();

            MassSpectrum averagedSpectrum = new MassSpectrum();

            //average MS1
            List<MsPoint> msPoints = getFeatures().stream()
                    .filter(feat -> Objects.nonNull(feat.getSpectrum()))
                    .flatMap(featMs -> featMs.getSpectrum().getAllPoints().stream())
                    .collect(Collectors.toList());

            // ms2Tolerance also sets the MS1 merge width, so both levels use the same tolerance.
            Collection<MsPoint> averageMs1Points = SpectrumUtils.bucketAveragePoints(msPoints, ms2Tolerance, mzErrorType);
            averagedSpectrum.replaceDataPoints(averageMs1Points);

            //average MSMS
            List<TandemMassSpectrum> allTandemMsList = getFeatures().stream()
                    .filter(feat -> Objects.nonNull(feat.getSpectrum()))
                    .filter(msFeat -> Objects.nonNull(msFeat.getSpectrum().getTandemSpectrum()))
                    .map(msFeat -> msFeat.getSpectrum().getTandemSpectrum())
                    .collect(Collectors.toList());

            // Without any tandem spectrum in the cluster there is no MS2 to average.
            if (allTandemMsList.isEmpty()) {
                return null;
            }
            // The isolation window starts from the first tandem spectrum's window and is extended
            // by each further window.
            Range isolationWindowRange = allTandemMsList.get(0).getIsolationWindow();

            for (int i = 1; i < allTandemMsList.size(); ++i) {
                isolationWindowRange.extendRange(allTandemMsList.get(i).getIsolationWindow());
            }

            Collection<MsPoint> parentMsPoints = allTandemMsList.stream()
                    .map(tms -> tms.getParent()).collect(Collectors.toList());

            // The averaged parent ion is a weighted centroid of all precursor points.
            MsPoint parentIon = SpectrumUtils.weightedAverageCentroid(parentMsPoints);

            Collection<MsPoint> secondaryIonsPoints = allTandemMsList.stream()
                    .flatMap(tms -> tms.getSpectrum().stream()).collect(Collectors.toList());

            Collection<MsPoint> averagedSecondaryPoints = SpectrumUtils.bucketAveragePoints(
                    secondaryIonsPoints, ms2Tolerance, mzErrorType);

            //creating an averaged MS2 from the averaged secondary ions
            TandemMassSpectrum averagedMs2 = new TandemMassSpectrum(2, parentIon, averagedSecondaryPoints, polarity);
            // The merged isolation window later limits which MS1 points become minor parent ions.
            averagedMs2.setIsolationWindow(isolationWindowRange);

            //Configure the parameters such as scan number and etc
            TandemMassSpectrum averagedMs2ToCopyFrom = primaryFeature.getSpectrum().getTandemSpectrum();
            // If the primary feature has no tandem spectrum, the metadata comes from the first
            // tandem spectrum in name order.
            if (averagedMs2ToCopyFrom == null) {
                averagedMs2ToCopyFrom = allTandemMsList.get(0);
            }
            final TandemMassSpectrum copySource = averagedMs2ToCopyFrom;

            averagedMs2.setCidLevel(copySource.getCidLevel());
            averagedMs2.setScanNumber(copySource.getScanNumber());
            averagedMs2.setParentScanNumber(copySource.getParentScanNumber());

            // Records the scan and parent scan number of every contributing spectrum.
            allTandemMsList.stream().forEach(scannedMs2
                    -> averagedMs2.addAveragedScanNumbers(scannedMs2.getScanNumber(), scannedMs2.getParentScanNumber()));

            allTandemMsList.stream().forEach(scannedMs2
                    -> {
                // Merges every spectrum's scan-to-RT map; a scan key seen again keeps the later
                // value.
                scannedMs2.getScanRtMap().entrySet().stream()
                        .forEach(entry -> averagedMs2.getScanRtMap().put(entry.getKey(), entry.getValue()));
            });

            // Entropy is computed from the averaged fragments, not copied from a source spectrum.
            averagedMs2.setEntropy(SpectrumUtils.configuredSpectrumEntropy(averagedMs2.getSpectrum()));

            // Window around the averaged parent m/z that is treated as the parent ion itself.
            final Range parentSubtractionRange = SpectrumUtils.toleranceRange(
                    parentIon.getMz(),
                    ms2Tolerance,
                    mzErrorType
            );
            final Range averagedMs2IsolationRange = averagedMs2.getIsolationWindow();

            // Minor parent ions are averaged MS1 points inside the isolation window but outside
            // the parent window: with parent window 181.06 to 181.08, isolation window 180.5 to
            // 182.0 and points 181.07, 181.50 and 183.0, only 181.50 remains.
            Collection<MsPoint> filteredMinorParentIons = averagedSpectrum.getAllPoints().stream()
                    .filter(p -> !parentSubtractionRange.contains(p.getMz()))
                    .filter(p -> averagedMs2IsolationRange.contains(p.getMz()))
                    .sorted(SpectrumUtils.BY_MZ)
                    .collect(Collectors.toList());

            if (!filteredMinorParentIons.isEmpty()) {

                // The reference is the most intense averaged MS1 point inside the parent window,
                // with the averaged parent ion as fallback when none lies there.
                MsPoint mostIntenseNonMonoIsoParentPeak = averageMs1Points.stream()
                        .filter(p -> parentSubtractionRange.contains(p.getMz()))
                        .sorted(SpectrumUtils.BY_INTENSITY_DESC)
                        .findFirst().orElse(null);

                if (mostIntenseNonMonoIsoParentPeak == null) {
                    mostIntenseNonMonoIsoParentPeak = parentIon;
                }
                averagedMs2.setMinorParentIons(filteredMinorParentIons, mostIntenseNonMonoIsoParentPeak);
            }
            averagedSpectrum.addTandemMs(averagedMs2);

            // The result sits at the primary feature's RT with the cluster RT range, and is named
            // from a prefix, the parent m/z and the RT.
            MsFeature result = new MsFeature(primaryFeature.getRt(), polarity);
            result.setRtRange(getRtRange());
            result.setName(
                    DataPrefix.MS_LIBRARY_UNKNOWN_TARGET.getName()
                    + SpectrumUtils.FORMAT_4_DECIMALS.format(parentIon.getMz())
                    + "_" + ClusterFinderConfiguration.exportRtFormat.format(result.getRt())
            );
            result.setObservedSpectrum(averagedSpectrum);
            return result;
        }
        return null;
    }

}
