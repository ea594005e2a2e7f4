package com.solleren.clusterfinder.data;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIdentityReference;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.solleren.clusterfinder.data.compare.IROAFeatureComparator;
import com.solleren.clusterfinder.data.compare.MsFeatureIdentityComparator;
import com.solleren.clusterfinder.data.compare.SortDirection;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.CompoundIdSource;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.data.enums.LTRSReferenceStatus;
import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.data.enums.PropertyLinkage;
import com.solleren.clusterfinder.data.enums.SuppressionCorrectionValueSource;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.ProjectType;
import com.solleren.clusterfinder.utils.SpectrumUtils;
import com.solleren.clusterfinder.utils.PeakIntegrator;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.FormulaUtils2;
import com.solleren.clusterfinder.utils.FragmentMatcher;
import com.solleren.clusterfinder.utils.FeatureBinFilter;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

/**
 * IROA feature bin. Contains a collection of features, at most one per data file, that share the same
 * number of carbons, charge and IROA pattern class.
 */
@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "binIdentifier")
public class IROAFeatureBin implements Serializable, Comparable<IROAFeatureBin> {

    private static final long serialVersionUID = -6039450450835973520L;

    /**
     * unique identifier of this bin
     */
    private String binIdentifier = DataPrefix.IROA_BIN.getName() + UUID.randomUUID().toString();

    private String ltrsBinIdentifier;

    /**
     * IROA pattern class. If all members are the same type that will be set for the bin
     * if not: COMPLETE_PATTERN
     */
    private IROAPatternClass iroaPatternClass;

    /**
     * source of suppression correction value
     */
    private SuppressionCorrectionValueSource suppressionCorrectionValueSource;

    /**
     * minimally suppressed value of this bin
     */
    private double minimallySuppressedValue;

    /**
     * LTRS reference status
     */
    private LTRSReferenceStatus ltrsReferenceStatus;

    /**
     * parent bin of this bin if this is a child bin
     */
    @JsonIdentityReference(alwaysAsId = true)
    private IROAFeatureBin parentBin;

    /**
     * child bins of this bin
     */
    private Collection<IROAFeatureBin> childBins;

    /**
     * putative identifications
     */
    private Collection<MsFeatureIdentity> identifications;

    /**
     * primary identity (only exists if the peak is annotated)
     */
    private MsFeatureIdentity primaryIdentity;

    /**
     * average quality score of features included in this bin
     */
    private double qualityScore;

    /**
     * average retention time of features included in this bin
     */
    private double retentionTime;

    /**
     * monoisotopic m/z of this bin, taken from the consolidated isotopic pattern
     */
    private double monoisotopicMz;

    /**
     * C value of this bin
     */
    private int numberOfCarbons;

    /**
     * charge of this bin
     */
    private int charge;

    /**
     * map of datafile to IROAFeature
     */
    private Map<DataFile, IROAFeature> features = new TreeMap<>();

    /**
     * flag that this has been manually edited
     */
    private boolean manuallyEdited;

    /**
     * approved flag
     */
    private boolean approved;

    /**
     * assay method
     */
    private AssayMethod assayMethod;

    /**
     * normalized, consolidated isotopic pattern
     */
    private MsPoint[] isotopicPattern;

    /**
     * composite tandem ms
     */
    private CompositeTandemMs compositeTandemMs;

    /**
     * flag that this is a split peak
     */
    private boolean splitPeak;

    /**
     * rt where peaks are split
     */
    private double splitValleyRt;

    /**
     * bin validation results
     */
    private BinVerificationResult verificationResult;

    /**
     * Constructor initializes empty {@link IROAFeatureBin} with no {@link IROAFeature}
     * members. The {@code binIdentifier} is generated from a new UUID
     */
    public IROAFeatureBin() {

        this.identifications = new LinkedHashSet<>();
        this.primaryIdentity = null;
        this.childBins = new HashSet<>();
        this.ltrsReferenceStatus = LTRSReferenceStatus.NONE;
        this.suppressionCorrectionValueSource = SuppressionCorrectionValueSource.NONE;

    }

    /**
     * Constructor which initializes object with the first {@link IROAFeature}
     * member and finalizes the bin
     *
     * @param feature to be added
     */
    public IROAFeatureBin(IROAFeature feature) {

        this();
        this.addFirstFeature(feature);
        this.finalizeBin();

    }

    public boolean addFeature(IROAFeature feature) {

        if (feature == null || feature.getDataFile() == null) {

            return false;
        }

        // first member
        if (this.features.isEmpty()) {

            this.addFirstFeature(feature);

        } else {

            // per requirements below, return if feature does not qualify to be added
            // USER REQUIREMENT: number of carbons must match
            if (feature.getNumberOfCarbons() != this.numberOfCarbons) {
                return false;
            }

            // USER REQUIREMENT: charge must match
            if (feature.getAbsoluteCharge() != this.charge) {
                return false;
            }

            // USER REQUIREMENT: IROA pattern class must match
            if (!feature.getIroaPatternClass().equals(this.iroaPatternClass)) {
                return false;
            }

            // if the input feature is already assigned an existing feature in the same
            // data file replace it if the RT is closer

            if (this.features.containsKey(feature.getDataFile())) {


                // An equal RT distance replaces the existing feature; only a strictly closer
                // existing feature is kept.
                if (Math.abs(this.retentionTime - this.features.get(feature.getDataFile()).getRt()) < Math.abs(this.retentionTime - feature.getRt())) {

                    // the existing feature is closer in RT do not replace
                    return false;

                } else {

                    // the new feature is closer in RT - replace
                }

            }

            // REQUIREMENTS MET -ADD FEATURE!

            // add bin to feature
            feature.setParentBin(this);
            this.features.put(feature.getDataFile(), feature);

            // finalize bin
            this.finalizeBin();

        }

        return true;
    }

    public boolean addFeatureBasedOnIdentity(IROAFeature feature) {

        // first member
        if (this.features.isEmpty()) {

            this.addFirstFeature(feature);
            // A feature without a primary identity leaves the bin without one.
            if (feature.getPrimaryIdentity() != null) {
                this.setPrimaryIdentity(feature.getPrimaryIdentity());
            }

        } else {

            //If the bin and the tentative feature have no identification, add the feature
            if (this.primaryIdentity == null && feature.getPrimaryIdentity() == null) {

                // Features added by identity skip the carbon, charge and class checks and do not
                // get their parent bin set until finalizeBin runs.
                this.features.put(feature.getDataFile(), feature);
                finalizeBin();

                //if the primary id for the feature matches the primary id of the bin, add the feature
            } else if (feature.getPrimaryIdentity() != null && this.primaryIdentity != null && feature.getPrimaryIdentity().equals(this.primaryIdentity)) {

                this.features.put(feature.getDataFile(), feature);
                this.finalizeBin();

                // otherwise the feature does not get added
            } else {

                return false;

            }

        }

        return true;

    }

    /**
     * @param feature     feature to be added to this bin
     * @param rtTolerance rt tolerance for alignment
     * @param ppmTolerance ppm mz tolerance for alignment
     * @return boolean - true if added, false if not added
     */
    public boolean addFeature(IROAFeature feature, double rtTolerance, double ppmTolerance) {

        // first member
        if (this.features.isEmpty()) {

            this.addFirstFeature(feature);
            // The first member is accepted without tolerance checks and the bin is not finalized
            // here, unlike the one-argument addFeature path.
            return true;

        } else {

            // per requirements below, return if feature does not qualify to be added
            // USER REQUIREMENT: charge must match
            if (feature.getAbsoluteCharge() != this.charge) {
                return false;
            }

            // USER REQUIREMENT: IROA pattern class must match
            if (!feature.getIroaPatternClass().equals(this.iroaPatternClass)) {
                return false;
            }

            // USER REQUIREMENT: rt must be within tolerance
            Range rtRange = new Range(this.retentionTime - rtTolerance, this.retentionTime + rtTolerance);

            if (!rtRange.contains(feature.getRt())) {
                return false;
            }

            // USER REQUIREMENT: peak ppm mz must be within tolerance
            double mzErrorPpm = 0;

            // if IROA pattern class of bin is orphan, get C13 mz to compare with C13
            // if not, get C12
            if (this.iroaPatternClass.equals(IROAPatternClass.C13_ORPHAN)) {

                try {
                    // A failure while reading the member peak leaves the error at 0, which passes
                    // the ppm check below.
                    mzErrorPpm = (Math.abs(this.getMonoisotopicMz() - feature.getC13monoisotopicPeak().getMz())) / this.getMonoisotopicMz() * 1e6;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } else {

                try {
                    mzErrorPpm = (Math.abs(this.getMonoisotopicMz() - feature.getC12monoisotopicPeak().getMz())) / this.getMonoisotopicMz() * 1e6;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Example: bin m/z 200.0000 and feature m/z 200.0010 give 1 / 200 * 1e6 / 1000 = 5
            // ppm.
            if (mzErrorPpm > ppmTolerance) {

                return false;
            }

            // The one-argument addFeature still applies the carbon-count check and the same-file
            // RT replacement rule after the RT and m/z checks pass.
            return addFeature(feature);

        }
    }

    /**
     * Removes the feature of the given feature's data file from {@link IROAFeatureBin#features}
     * and finalizes the bin if something was removed
     *
     * @param feature to be removed from this bin
     */
    public void removeFeature(IROAFeature feature) {

        if (this.features.remove(feature.getDataFile()) != null) {

            // bin has changed - reset attributes
            this.finalizeBin();
        }

    }

    /**
     * Adds the first member to this bin and sets overall bin values to those of the first member
     *
     * @param feature first feature to be added to bin
     */
    private void addFirstFeature(IROAFeature feature) {

        this.features.put(feature.getDataFile(), feature);
        this.iroaPatternClass = feature.getIroaPatternClass();
        this.retentionTime = feature.getRt();
        this.assayMethod = feature.getAssayMethod();
        this.numberOfCarbons = feature.getNumberOfCarbons();
        this.charge = feature.getAbsoluteCharge();
        this.qualityScore = feature.getQualityScore();
        this.isotopicPattern = feature.getIsotopicPattern();

        // apply bin to child feature
        feature.setParentBin(this);

    }

    /**
     * Resets bin values after adding or deleting a member feature.
     * Assay method, carbon number and charge are taken from the representative feature
     */
    public void finalizeBin() {

        if (this.features.isEmpty()) {

            return;
        }

        // Carbon number, charge and assay method follow the largest-area feature, not the first
        // one added, so they can change as members are added or removed.
        IROAFeature representativeFeature = this.getRepresentativeFeature();

        this.assayMethod = representativeFeature.getAssayMethod();

        this.numberOfCarbons = representativeFeature.getNumberOfCarbons();

        this.charge = representativeFeature.getAbsoluteCharge();

        //Stats object to be updated below
        DescriptiveStatistics stats = new DescriptiveStatistics();

        //Calculate new RT
        this.features.values().stream().forEach(feature -> stats.addValue(feature.getRt()));
        // Retention time is the plain mean over all members; for members at 5.0 and 5.4 min the
        // bin RT becomes 5.2.
        this.retentionTime = stats.getMean();

        //Calculate average quality score
        stats.clear();
        this.features.values().stream().forEach((feature) -> {
            stats.addValue(feature.getQualityScore());
        });

        this.qualityScore = stats.getMean();
        stats.clear();

        Set<MsPoint> aggregateSet = new HashSet<>();
        //Flatten all pattern points from all features in this bin
        this.features.values().stream().forEach(feature -> aggregateSet.addAll(Arrays.asList(SpectrumUtils.normalizeArrayToThousand(feature.getIsotopicPattern()))));

        // Points from all members are merged within 150 mDa buckets, keeping the most intense
        // point per bucket; the result is ordered by m/z so index 0 is the lowest and the last
        // index the highest.
        Collection<MsPoint> bucketedPoints = SpectrumUtils.mostIntensiveBucketPoints(aggregateSet, IROAFeature.PATTERN_BUCKET_WIDTH_MDA, MassErrorType.mDa);
        this.isotopicPattern = bucketedPoints.toArray(new MsPoint[bucketedPoints.size()]);

        // get bin's iroa pattern class
        List<IROAPatternClass> distinctIROApatternClasses = features.values().stream()
                .map(f -> f.getIroaPatternClass())
                .distinct().collect(Collectors.toList());

        //if we only have one class of pattern, then the iroa pattern class is this pattern
        if (distinctIROApatternClasses.size() == 1) {
            iroaPatternClass = distinctIROApatternClasses.get(0);
        }

        //if we have more than one class of IROA pattern then is has to be a complete pattern bin
        if (distinctIROApatternClasses.size() > 1) {
            iroaPatternClass = IROAPatternClass.COMPLETE_PATTERN;
        }

        // M/Z calculation
        // if the bin is a C13 orphan use the max M/Z
        // if the bin is a C12 orphan use the lowest M/Z
        // if the bin is a complete pattern and it has no C12 points use the max M/Z
        // if the bin is a complete pattern and it has C12 points use the lowest M/Z

        if (this.iroaPatternClass.equals(IROAPatternClass.C13_ORPHAN)
                || (this.iroaPatternClass.equals(IROAPatternClass.COMPLETE_PATTERN) && this.getRepresentativeFeature().getC12points().isEmpty())) {

            // For C13 orphans, or complete patterns whose representative has no C12 points, the
            // highest m/z point is taken as monoisotopic; an empty merged pattern would throw
            // here.
            this.monoisotopicMz = this.isotopicPattern[isotopicPattern.length - 1].getMz();

        } else {
            this.monoisotopicMz = this.isotopicPattern[0].getMz();
        }

        // set the bin parents on the new features
        features.values().forEach(f -> f.setParentBin(this));
    }

    /**
     * Returns the feature that is representative of the bin. Choose the feature with the largest area
     *
     * @return representative feature
     */
    public IROAFeature getRepresentativeFeature() {

        // The comparator sorts by area descending, so the first element is the largest-area
        // feature; null is returned only for an empty bin.
        return this.features.values().stream()
                .sorted(new IROAFeatureComparator(SortProperty.Area, SortDirection.DESC))
                .findFirst().orElse(null);
    }

    public IROAFeatureBin getParentBin() {
        return parentBin;
    }

    public void setParentBin(IROAFeatureBin parentBin) {
        this.parentBin = parentBin;
    }

    /**
     * Adds a child bin.
     *
     * @param bin to be added
     */
    public void addChildBin(IROAFeatureBin bin) {

        this.childBins.add(bin);
    }

    /**
     * Removes a child bin.
     *
     * @param bin to be removed
     */
    public void removeChildBin(IROAFeatureBin bin) {

        this.childBins.remove(bin);
    }

    /**
     * Returns all features contained in the feature bin
     *
     * @return collection of IROAFeature
     */
    public Collection<IROAFeature> getFeatures() {
        return this.features.values();
    }

    public IROAFeature getFeatureForDataFile(DataFile dataFile) {

        return this.features.get(dataFile);
    }

    public double getMonoisotopicMz() {

        // if the bin is a C13 orphan use the max M/Z
        // if the bin is a C12 orphan use the lowest M/Z
        // if the bin is a complete pattern and it has no C12 points use the max M/Z
        // if the bin is a complete pattern and it has C12 points use the lowest M/Z

        if (this.monoisotopicMz == 0) {

            if (this.iroaPatternClass.equals(IROAPatternClass.C13_ORPHAN)
                    || (this.iroaPatternClass.equals(IROAPatternClass.COMPLETE_PATTERN) && this.getRepresentativeFeature().getC12points().isEmpty())) {

                this.monoisotopicMz = this.isotopicPattern[isotopicPattern.length - 1].getMz();

            } else {
                this.monoisotopicMz = this.isotopicPattern[0].getMz();
            }

        }

        return monoisotopicMz;
    }

    public double getC13MonoisotopicMz() {

        if (this.isotopicPattern == null) {

            return 0;
        }

        if (this.isotopicPattern.length == 0) {
            return 0;
        }

        return this.isotopicPattern[isotopicPattern.length - 1].getMz();

    }

    public double getRetentionTime() {
        return retentionTime;
    }

    public double getQualityScore() {
        return qualityScore;
    }

    /**
     * Gets number of carbons of this bin. If it is 0 for a COMPLETE_PATTERN bin, the number of carbons is taken
     * from the feature with the highest area.
     *
     * @return C value
     */
    public int getNumberOfCarbons() {
        // A zero carbon count on a complete-pattern bin is filled from the largest-area feature
        // and cached.
        if (this.numberOfCarbons == 0 && this.iroaPatternClass.equals(IROAPatternClass.COMPLETE_PATTERN)) {
            IROAFeature representativeFeature = getRepresentativeFeature();
            if (representativeFeature != null) {
                this.numberOfCarbons = representativeFeature.getNumberOfCarbons();
            }
        }
        return numberOfCarbons;
    }

    public Collection<IROAFeatureBin> getChildBins() {
        return childBins;
    }

    public boolean manuallyEdited() {
        return manuallyEdited;
    }

    public IROAPatternClass getIroaPatternClass() {
        return iroaPatternClass;
    }

    public void setIroaPatternClass(IROAPatternClass iroaPatternClass) {
        this.iroaPatternClass = iroaPatternClass;
    }

    public MsFeatureIdentity getPrimaryIdentity() {
        return primaryIdentity;
    }

    public ChemicalModification getPrimaryAdduct() {

        if (primaryIdentity == null) {
            // Without an identity the adduct is looked up from the bin charge alone.
            return ChemicalModificationCache.getModificationByCharge(charge);
        }

        return primaryIdentity.getPrimaryAdduct();
    }

    /**
     * sets the primary id and the adds it to the collection of identities to ensure that the primary id is always in the collection.
     * It then iterates through the features and sets the same primary id for each feature.
     *
     * @param primaryIdentity primary identity
     */
    public void setPrimaryIdentity(MsFeatureIdentity primaryIdentity) {
        this.primaryIdentity = primaryIdentity;

        // make sure the primary is in the identity collection
        identifications.add(primaryIdentity);

        // An approved bin always confirms; otherwise the status is CONFIRMED only when no other
        // identity carries an LTRS reference, and TENTATIVE when one does.
        if (this.primaryIdentity.getLtrsReferenceId() != null) {

            if (approved) {
                // if approved - primary id confirms
                ltrsReferenceStatus = LTRSReferenceStatus.CONFIRMED;
            } else {

                // is there another identity with an LTRS reference?
                MsFeatureIdentity otherId = identifications.stream()
                        .filter(id -> !id.equals(primaryIdentity))
                        .filter(id -> id.getLtrsReferenceId() != null)
                        .findFirst().orElse(null);

                if (otherId == null) {
                    ltrsReferenceStatus = LTRSReferenceStatus.CONFIRMED;
                } else {
                    ltrsReferenceStatus = LTRSReferenceStatus.TENTATIVE;
                }
            }
        } else {
            ltrsReferenceStatus = LTRSReferenceStatus.NONE;
        }

        // set primary identity all features
        for (IROAFeature f : features.values()) {
            f.setPrimaryIdentity(primaryIdentity);
        }
    }

    /**
     * Our best guess for the observed molecular formula is the neutral formula of the primary identity's compound
     * plus the primary adduct, or the neutral formula if there is no primary adduct.
     *
     * @return molecular formula
     */
    public IMolecularFormula getPrimaryObservedFormula() {

        IMolecularFormula m = null;

        if (this.getPrimaryIdentity() != null && this.getPrimaryIdentity().getCompoundIdentity() != null) {

            String formulaString = this.getPrimaryIdentity().getCompoundIdentity().getFormula();

            if (formulaString != null && !formulaString.isEmpty()) {

                if (this.getPrimaryIdentity().getPrimaryAdduct() != null) {
                    // The adduct formula is combined with the neutral compound formula; without an
                    // adduct the neutral formula is returned as is.
                    m = FormulaUtils2.applyModification(formulaString, this.getPrimaryIdentity().getPrimaryAdduct());
                } else {

                    m = MolecularFormulaManipulator.getMolecularFormula(formulaString, SilentChemObjectBuilder.getInstance());

                }

            }
        }

        return m;
    }

    public String getName() {

        if (this.primaryIdentity != null) {
            return primaryIdentity.getIdentityName();
        } else {

            String name = DataPrefix.MS_LIBRARY_UNKNOWN_TARGET.getName();
            name = name + "C" + Integer.toString(numberOfCarbons);
            // Unknown names join the carbon count, m/z and RT, formatted by the configured
            // formats.
            name = name + "_" + ClusterFinderConfiguration.getMzFormat().format(getMonoisotopicMz());
            name = name + "@" + ClusterFinderConfiguration.getRtFormat().format(getRetentionTime());
            return name;
        }
    }

    @Override
    public String toString() {

        // primary id
        if (primaryIdentity != null) {
            return primaryIdentity.getIdentityName();
        } else {

            String html = "<HTML><B>Unknown M/Z " + ClusterFinderConfiguration.getMzFormat().format(getMonoisotopicMz()) + " @ " + ClusterFinderConfiguration.getRtFormat().format(retentionTime) + "</B><BR>";

            if (numberOfCarbons > 0) {
                html += "<font color=\"blue\">C" + numberOfCarbons + "</font> | <font color=\"red\">N=" + features.size() + "</font>";
            }

            return html;
        }

    }

    public Range getRtRange() {

        if (features.isEmpty()) {
            return null;
        }

        // The first member's range object is extended in place, so it may be that feature's own
        // range instance that grows.
        Range range = features.values().stream().findFirst().get().getRtRange();

        features.values().stream().forEach(feature -> range.extendRange(feature.getRtRange()));

        return range;
    }

    public AssayMethod getAssayMethod() {
        return assayMethod;
    }

    public MsPoint[] getIsotopicPattern() {

        return isotopicPattern;
    }

    public int getCharge() {
        return charge;
    }

    /**
     * Calculates minimally suppressed value for this bin
     *
     * @param experiment for bin
     */
    public void calculateSupressionCorrectionCoefficients(ClusterFinderProject experiment) {


        //Isotope correction to be used for getTotalC13IntensityAboveCutoff() call
        final double truQuantIsotopeIntensityCutoff = PeakIntegrator.getApexFraction();

        double lowDilutionIntensity = 0;


        // A positive stored value is reused, so the calculation runs once per bin until the value
        // is reset to zero or below.
        if (minimallySuppressedValue > 0) {
            //Previously calculated, skip over the calculation
            lowDilutionIntensity = minimallySuppressedValue;
        } else {
            //Get list of files that are part of the lowest dilution TruQuant standard
            // List of files either could be null or could be empty.
            Collection<DataFile> files = experiment.getDataFilesForLowestDilutionTruQuantStandard(assayMethod);

            if (experiment.getProjectType().equals(ProjectType.TRU_QUANT_CALIBRATION) && files != null && !files.isEmpty()) {

                // Method selector for calibration correction value
                // 0 files: 0, 1 file return value, 2 files: mean, 3+ files: median
                List<IROAFeature> mainFeatures = features.values().stream().filter(feature -> files.contains(feature.getDataFile())).collect(Collectors.toList());

                if (mainFeatures.size() == 0) {
                    lowDilutionIntensity = 0;

                } else if (mainFeatures.size() == 1) {
                    lowDilutionIntensity = mainFeatures.get(0).getTotalC13IntensityAboveCutoff(truQuantIsotopeIntensityCutoff);

                } else if (mainFeatures.size() == 2) {
                    lowDilutionIntensity = (mainFeatures.get(0).getTotalC13IntensityAboveCutoff(truQuantIsotopeIntensityCutoff) + mainFeatures.get(1).getTotalC13IntensityAboveCutoff(truQuantIsotopeIntensityCutoff))
                            / 2;

                } else {

                    // 3+ file median code
                    DoubleStream sortedIntensity = mainFeatures.stream().mapToDouble(modFeature -> modFeature.getTotalC13IntensityAboveCutoff(truQuantIsotopeIntensityCutoff)).sorted();

                    //if even number of files
                    if (mainFeatures.size() % 2 == 0) {
                        // Even count example: sorted 10, 20, 30, 40 skips 1 and averages 20 and 30
                        // for 25.
                        lowDilutionIntensity = sortedIntensity.skip((mainFeatures.size() / 2) - 1).limit(2).average().getAsDouble();
                    } else {
                        // Odd count example: sorted 10, 20, 30 skips 1 and takes 20.
                        lowDilutionIntensity = sortedIntensity.skip(mainFeatures.size() / 2).findFirst().getAsDouble();
                    }
                }


            } else {

                // Use standard method if not a TruQuant calibration project or no standard files: max C13 intensity
                lowDilutionIntensity = features.values().stream()
                        .mapToDouble(feature -> feature.getTotalC13IntensityAboveCutoff(truQuantIsotopeIntensityCutoff)).max().getAsDouble();
            }

        }

        // only a positive value is stored
        if (lowDilutionIntensity > 0) {
            this.minimallySuppressedValue = lowDilutionIntensity;
        }

    }

    public String getBinIdentifier() {
        return binIdentifier;
    }

    public void setBinIdentifier(String binIdentifier) {
        this.binIdentifier = binIdentifier;
    }

    public Collection<MsFeatureIdentity> getIdentifications() {
        return identifications;
    }

    /**
     * @return median area for this bin
     */
    public double getMedianArea() {

        // use stats to find median area
        DescriptiveStatistics stats = new DescriptiveStatistics();
        features.values().stream().forEach(feature -> stats.addValue(feature.getTotalArea()));
        // The 50th percentile of member areas; an empty bin yields NaN.
        return stats.getPercentile(50);

    }

    /**
     * @return median base peak intensity of the features in this bin
     */
    public double getMedianBasePeakIntensity() {

        // use stats to find median intensity
        DescriptiveStatistics stats = new DescriptiveStatistics();
        features.values().stream().forEach(feature -> stats.addValue(feature.getBasePeak().getIntensity()));
        return stats.getPercentile(50);

    }

    /**
     * Adds an identity to this bin and its features. Throws if the identity has no compound name
     */
    public boolean addIdentity(MsFeatureIdentity identification, boolean setTopScore) {

        // must contain accurate stuff
        if (identification == null
                || identification.getCompoundIdentity() == null
                || identification.getCompoundIdentity().getName() == null
                || identification.getCompoundIdentity().getName().trim().isEmpty()) {

            throw new IllegalArgumentException("Invalid Compound identity");

        }

        // a known identity replaces an unknown one
        if (!identification.getIdentityName().startsWith(DataPrefix.MS_LIBRARY_UNKNOWN_TARGET.getName())) {

            // remove unknown identity if it exists
            removeUnknownIdentity();
        }

        // do not add if already there
        if (identifications.contains(identification)) {

            // A duplicate still counts as success, but returns before propagation to features.
            return true;
        }

        identifications.add(identification);

        // set top score - used where we are not choosing on addition
        if (setTopScore) {

            setTopScoreIdAsDefault();

        }

        // propagate to features
        for (IROAFeature f : features.values()) {

            f.addIdentity(identification);
        }

        // reapply the bin's primary identity to the features
        for (IROAFeature f : features.values()) {
            f.setPrimaryIdentity(this.primaryIdentity);
        }

        return true;
    }

    /**
     * Removes unknown identity
     */
    private void removeUnknownIdentity() {

        // check if unknown is primary id
        if (primaryIdentity != null && primaryIdentity.getIdentityName().startsWith(DataPrefix.MS_LIBRARY_UNKNOWN_TARGET.getName())) {

            // Only an unknown primary is removed from the bin; other unknown identities stay in
            // the bin's collection.
            identifications.remove(primaryIdentity);
            primaryIdentity = null;

            // set to null on all features as well
            for (IROAFeature f : features.values()) {
                f.setPrimaryIdentity(primaryIdentity);
            }
        }

        // remove unknown identities from the bin's features
        for (IROAFeature f : features.values()) {
            // Only unknown identities are dropped from the feature identity lists; others stay.
            f.getIdentifications().removeIf(id -> id.getIdentityName().startsWith(DataPrefix.MS_LIBRARY_UNKNOWN_TARGET.getName()));
        }

    }

    /**
     * Removes {@link MsFeatureIdentity} and updates features and primaryIdentity if necessary
     *
     * @param identification to be removed
     */
    public void removeIdentity(MsFeatureIdentity identification) {
        // decouple if coupled
        this.identifications.remove(identification);
        // The identity is marked standalone even when it was not in this bin.
        identification.setLinkage(PropertyLinkage.STANDALONE);

        this.features.values().stream().forEach(f -> f.removeIdentity(identification));

        // remove if primary
        if (identification.equals(this.primaryIdentity)) {
            this.primaryIdentity = null;
            // When the primary is removed the best-quality remaining identity is promoted; if none
            // remain the primary stays null and features keep their old primary.
            setTopScoreIdAsDefault();

            // update features
            if (this.primaryIdentity != null) {
                this.features.values().stream().forEach(f -> f.setPrimaryIdentity(this.primaryIdentity));
            }
        }
    }

    /**
     * clears identification list from bin and all features and sets a default primary identity
     */
    public void clearIdentification() {

        identifications.clear();
        features.values().stream().forEach(f -> f.clearIdentification());

        // set a default identity for this bin
        this.setPrimaryIdentity(FeatureBinFilter.createDefaultIdentity(this));
    }

    public MsFeatureIdentity[] getQualitySortedidentifications() {

        if (identifications.isEmpty()) {

            return new MsFeatureIdentity[0];
        }

        Comparator<MsFeatureIdentity> comparator = new MsFeatureIdentityComparator(SortProperty.Quality);

        Collection<MsFeatureIdentity> sortedIds = identifications.stream().sorted(comparator).collect(Collectors.toList());

        return sortedIds.stream().toArray(MsFeatureIdentity[]::new);
    }

    /**
     * sets the identification with the best quality as primary for the bin and each feature
     */
    public void setTopScoreIdAsDefault() {

        if (identifications.isEmpty()) {

            return;
        }

        // quality sort all ids in new array
        MsFeatureIdentity[] sortedIds = getQualitySortedidentifications();

        // update bin collection
        Collection<MsFeatureIdentity> newIdCollection = Arrays.asList(sortedIds);
        // The collection is refilled in quality order, so a LinkedHashSet then iterates best
        // first.
        identifications.clear();
        identifications.addAll(newIdCollection);

        // update bin
        primaryIdentity = sortedIds[0];

        // update features
        this.features.values().stream().forEach(f -> {
            f.getIdentifications().clear();
            f.getIdentifications().addAll(newIdCollection);
            f.setPrimaryIdentity(primaryIdentity);
        });

        // if the primary is not unknown, drop the unknown identities
        if (primaryIdentity != null && !primaryIdentity.getIdSource().equals(CompoundIdSource.UNKNOWN)) {

            for (MsFeatureIdentity id : sortedIds) {

                if (id.getIdSource().equals(CompoundIdSource.UNKNOWN)) {
                    identifications.remove(id);
                    features.values().stream().forEach(f -> f.removeIdentity(id));
                }
            }
        }
    }

    /**
     * Counts the number of common fragments to determine which identity is the best id for the bin.
     */
    public void rankIdentitiesByMsmsEvidence() {

        if (identifications.isEmpty() || compositeTandemMs == null) {
            return;
        }

        Collection<?> fragments = compositeTandemMs.getIroaFragments();

        if (fragments == null || fragments.isEmpty()) {
            return;
        }

        MsFeatureIdentity betterIdentity = null;
        int maxMatchedFragments = 0;

        for (MsFeatureIdentity id : identifications) {

            int matchedFragments = FragmentMatcher.countMatchedFragments(this, id);

            // Strictly greater keeps the first identity among ties, and zero matches never promote
            // one.
            if (matchedFragments > maxMatchedFragments) {
                betterIdentity = id;
                maxMatchedFragments = matchedFragments;
            }

        }

        if (betterIdentity == null || betterIdentity.equals(primaryIdentity)) {
            return;
        }

        // sets the primary identity on the bin and all its features
        setPrimaryIdentity(betterIdentity);
    }

    public boolean isManuallyEdited() {
        return manuallyEdited;
    }

    public void setManuallyEdited(boolean manuallyEdited) {
        this.manuallyEdited = manuallyEdited;
    }

    public boolean isApproved() {
        return approved;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;

        if (approved) {
            // Approval only raises the status to CONFIRMED; withdrawing approval does not lower
            // it.
            if (this.primaryIdentity != null && primaryIdentity.getLtrsReferenceId() != null) {
                ltrsReferenceStatus = LTRSReferenceStatus.CONFIRMED;
            }
        }
    }

    public CompositeTandemMs getCompositeTandemMs() {
        return compositeTandemMs;
    }

    public void setCompositeTandemMs(CompositeTandemMs compositeTandemMs) {
        this.compositeTandemMs = compositeTandemMs;
    }

    public boolean isSplitPeak() {
        return splitPeak;
    }

    public void setSplitPeak(boolean splitPeak) {
        this.splitPeak = splitPeak;
    }

    public double getSplitValleyRt() {
        return splitValleyRt;
    }

    public void setSplitValleyRt(double splitValleyRt) {
        this.splitValleyRt = splitValleyRt;
    }

    public BinVerificationResult getVerificationResult() {
        return verificationResult;
    }

    public void setVerificationResult(BinVerificationResult verificationResult) {
        this.verificationResult = verificationResult;
    }

    public String getVerifiedParentBinIdentifier() {
        return (verificationResult == null) ? null : verificationResult.getTrueParentBinIdentifier();
    }

    public double getMaxC13Height() {
        double maxHeight = 0;

        for (IROAFeature feature : features.values()) {

            if (feature.getC13basePeak() != null && feature.getC13basePeak().getIntensity() > maxHeight) {
                maxHeight = feature.getC13basePeak().getIntensity();
            }

        }

        return maxHeight;
    }

    public double getMaxC13Area() {
        double maxArea = 0;

        for (IROAFeature feature : features.values()) {

            double featureC13Area = feature.getTotalC13Intensity();

            if (featureC13Area > maxArea) {
                maxArea = featureC13Area;
            }

        }

        return maxArea;
    }

    public double getMaxArea() {
        double maxArea = 0;

        for (IROAFeature feature : features.values()) {

            if (feature.getTotalArea() > maxArea) {
                maxArea = feature.getTotalArea();
            }

        }

        return maxArea;
    }

    public double getTotalArea() {

        return features.values().stream()
                .mapToDouble(feature -> feature.getTotalArea())
                .sum();
    }

    /**
     * @return Collection of datafiles represented in bin
     */
    public Collection<DataFile> getDistinctDataFiles() {
        return features.keySet();
    }

    public double getMinimallySuppressedValue() {
        return minimallySuppressedValue;
    }

    public void setMinimallySuppressedValue(double minimallySuppressedValue, SuppressionCorrectionValueSource suppressionCorrectionValueSource) {
        this.minimallySuppressedValue = minimallySuppressedValue;
        this.suppressionCorrectionValueSource = suppressionCorrectionValueSource;
    }

    public String getLtrsBinIdentifier() {
        return ltrsBinIdentifier;
    }

    public void setLtrsBinIdentifier(String ltrsBinIdentifier) {
        this.ltrsBinIdentifier = ltrsBinIdentifier;
    }

    public double getMedianC13Area() {

        // use stats to find median area
        DescriptiveStatistics stats = new DescriptiveStatistics();
        for (IROAFeature feature : features.values()) {
            stats.addValue(feature.getTotalC13Intensity());
        }

        return stats.getPercentile(50);
    }

    public double getMedianC12Area() {

        // use stats to find median area
        DescriptiveStatistics stats = new DescriptiveStatistics();
        for (IROAFeature feature : features.values()) {
            stats.addValue(feature.getTotalC12Intensity());
        }

        return stats.getPercentile(50);
    }

    public LTRSReferenceStatus getLtrsReferenceStatus() {
        return ltrsReferenceStatus;
    }

    public void setLtrsReferenceStatus(LTRSReferenceStatus ltrsReferenceStatus) {
        this.ltrsReferenceStatus = ltrsReferenceStatus;
    }

    @Override
    public int compareTo(IROAFeatureBin o) {

        // compare directly on identifier - should be unique
        return binIdentifier.compareTo(o.binIdentifier);
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == this) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // Subclass instances compare equal to a bin with the same identifier.
        if (!IROAFeatureBin.class.isAssignableFrom(obj.getClass())) {
            return false;
        }

        IROAFeatureBin test = (IROAFeatureBin) obj;

        if (binIdentifier == null ? test.getBinIdentifier() != null : !binIdentifier.equals(test.getBinIdentifier())) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Rebuilding a missing identifier here keeps hashCode consistent with equals afterwards,
        // but it changes the bin's identity, so a bin hashed before and after this point lands in
        // different buckets.
        if (binIdentifier == null) {
            binIdentifier = DataPrefix.IROA_BIN.getName() + UUID.randomUUID().toString();

        }
        return binIdentifier.hashCode();
    }

    public SuppressionCorrectionValueSource getSuppressionCorrectionValueSource() {
        return suppressionCorrectionValueSource;
    }

    public Map<Integer, Double> getTotalAreaByScan() {

        Map<Integer, Double> mergedMap = new TreeMap<>();

        for (IROAFeature iroaFeature : features.values()) {

            for (Map.Entry<Integer, Double> mapEntry : iroaFeature.getAreaByScan().entrySet()) {

                if (!mergedMap.containsKey(mapEntry.getKey())) {
                    mergedMap.put(mapEntry.getKey(), mapEntry.getValue());
                } else {
                    // Areas from different features at the same scan number are summed; keys stay
                    // sorted by scan.
                    Double newSum = mergedMap.get(mapEntry.getKey()) + mapEntry.getValue();
                    mergedMap.put(mapEntry.getKey(), newSum);
                }

            }
        }

        return mergedMap;
    }

    public Collection<MsFeatureIdentity> getLibraryBasedIdentifications() {

        return identifications.stream()
                .filter(id -> CompoundIdSource.getLibraryIdSources().contains(id.getIdSource()))
                .collect(Collectors.toList());
    }

}
