package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.ParameterSetStatus;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.gui.events.MsFeatureChangeListener;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * An MS feature: a compound signal at a retention time with its observed spectrum, the compound
 * identities assigned to it (one of them primary) and text annotations. Features are identified
 * by their unique id.
 */
public class MsFeature implements Serializable, AnnotatedFeature {

    private static final long serialVersionUID = -6504950282612530463L;

    protected String uniqueId;
    protected String name;
    protected double retentionTime;
    protected Range rtRange;
    /**
     * The m/z the feature was defined for, when it was given one.
     */
    protected double precursorMz;
    /**
     * Neutral mass set from the identified compound; 0 when not set.
     */
    protected double neutralMass;
    protected Polarity polarity;
    protected AssayMethod assayMethod;
    protected boolean active;
    protected double qualityScore;
    protected MassSpectrum observedSpectrum;
    protected CompositeTandemMs compositeTandemMs;
    protected MsFeatureIdentity primaryIdentity;
    protected Collection<MsFeatureIdentity> identifications;
    protected Collection<FeatureTextAnnotation> annotations;
    /**
     * The adduct the user or an annotation run chose for this feature, and the one suggested by
     * the last annotation run.
     */
    protected ChemicalModification defaultChemicalModification;
    protected ChemicalModification suggestedModification;
    protected ParameterSetStatus status;
    /**
     * Listeners are not written to project files (XStreamFactory omits this field by name).
     */
    private transient Set<MsFeatureChangeListener> eventListeners;

    /**
     * Leaves every field unset, including the identity and annotation collections.
     */
    protected MsFeature() {
    }

    public MsFeature(String name, double retentionTime) {
        // A fresh random id, so two features built from the same values are never equal.
        this.uniqueId = DataPrefix.MS_FEATURE.getName() + UUID.randomUUID().toString();
        this.name = name;
        this.retentionTime = retentionTime;
        this.active = true;
        this.identifications = new LinkedHashSet<>();
        this.annotations = new ArrayList<>();
        this.status = ParameterSetStatus.CREATED;
    }

    public MsFeature(String name, double precursorMz, double retentionTime) {
        this(name, retentionTime);
        this.precursorMz = precursorMz;
    }

    /**
     * An unnamed feature of the given polarity, e.g. one averaged from a cluster.
     */
    public MsFeature(double retentionTime, Polarity polarity) {
        // The name stays null, and toString returns null.
        this(null, retentionTime);
        this.polarity = polarity;
    }

    /**
     * Copy with the same unique id and its own identity and annotation collections (the identities,
     * annotations and spectra themselves are shared).
     */
    public MsFeature(MsFeature source) {
        // The copy keeps the same id, so it equals the source and takes its place in sets and
        // maps.
        this.uniqueId = source.uniqueId;
        this.name = source.name;
        this.retentionTime = source.retentionTime;
        // Only the retention time range gets its own object; the listeners are not copied and stay
        // null.
        this.rtRange = source.rtRange == null ? null : new Range(source.rtRange);
        this.precursorMz = source.precursorMz;
        this.neutralMass = source.neutralMass;
        this.polarity = source.polarity;
        this.assayMethod = source.assayMethod;
        this.active = source.active;
        this.qualityScore = source.qualityScore;
        this.observedSpectrum = source.observedSpectrum;
        this.compositeTandemMs = source.compositeTandemMs;
        this.primaryIdentity = source.primaryIdentity;
        this.identifications = new LinkedHashSet<>(source.identifications);
        this.annotations = new ArrayList<>(source.annotations);
        this.defaultChemicalModification = source.defaultChemicalModification;
        this.suggestedModification = source.suggestedModification;
        this.status = source.status;
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public void setUniqueId(String uniqueId) {
        // equals and hashCode use the id, so changing it while the feature sits in a hash set or
        // serves as a map key strands the feature there.
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        // In this class only the name, retention time and primary identity setters mark the
        // feature CHANGED; the other setters leave the status alone.
        this.status = ParameterSetStatus.CHANGED;
    }

    public double getRt() {
        return retentionTime;
    }

    public void setRetentionTime(double retentionTime) {
        this.retentionTime = retentionTime;
        this.status = ParameterSetStatus.CHANGED;
    }

    public Range getRtRange() {
        return rtRange;
    }

    public void setRtRange(Range rtRange) {
        this.rtRange = rtRange;
    }

    public AssayMethod getAssayMethod() {
        return assayMethod;
    }

    public void setAssayMethod(AssayMethod assayMethod) {
        this.assayMethod = assayMethod;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public double getQualityScore() {
        return qualityScore;
    }

    public void setQualityScore(double qualityScore) {
        this.qualityScore = qualityScore;
    }

    public ParameterSetStatus getStatus() {
        return status;
    }

    // ---- spectra ----

    /**
     * The spectrum that describes the feature; for a plain feature its observed spectrum.
     */
    public MassSpectrum getSpectrum() {
        return observedSpectrum;
    }

    public MassSpectrum getObservedSpectrum() {
        return observedSpectrum;
    }

    public void setObservedSpectrum(MassSpectrum observedSpectrum) {
        this.observedSpectrum = observedSpectrum;
    }

    public CompositeTandemMs getCompositeTandemMs() {
        return compositeTandemMs;
    }

    public void setCompositeTandemMs(CompositeTandemMs compositeTandemMs) {
        this.compositeTandemMs = compositeTandemMs;
    }

    /**
     * The lowest m/z of the spectrum's primary adduct pattern; without a spectrum the m/z the
     * feature was defined for.
     */
    public double getMonoisotopicMz() {
        MassSpectrum spectrum = getSpectrum();
        // A spectrum that exists but is empty gives 0 here, not precursorMz.
        return spectrum != null ? spectrum.getMonoisotopicMz() : precursorMz;
    }

    /**
     * The m/z of the spectrum's most intense point; without a spectrum the m/z the feature was
     * defined for.
     */
    public double getBasePeakMz() {
        MassSpectrum spectrum = getSpectrum();
        return spectrum != null ? spectrum.getBasePeakMz() : precursorMz;
    }

    // ---- adducts, charge, polarity, mass ----

    /**
     * The adduct of the primary identity, else the chosen default adduct, else the primary adduct
     * of the spectrum; null when none is known.
     */
    public ChemicalModification getPrimaryAdduct() {
        ChemicalModification adduct = null;
        if (primaryIdentity != null) {
            // An identity that has no adduct falls through to the default adduct rather than
            // stopping here.
            adduct = primaryIdentity.getPrimaryAdduct();
        }
        if (adduct == null) {
            adduct = defaultChemicalModification;
        }
        if (adduct == null && getSpectrum() != null) {
            adduct = getSpectrum().getPrimaryAdduct();
        }
        return adduct;
    }

    public ChemicalModification getDefaultChemicalModification() {
        return defaultChemicalModification;
    }

    public void setDefaultChemicalModification(ChemicalModification defaultChemicalModification) {
        this.defaultChemicalModification = defaultChemicalModification;
    }

    public ChemicalModification getSuggestedModification() {
        return suggestedModification;
    }

    public void setSuggestedModification(ChemicalModification suggestedModification) {
        this.suggestedModification = suggestedModification;
    }

    /**
     * The size of the primary adduct's charge; 1 when no adduct is known.
     */
    public int getAbsoluteCharge() {
        ChemicalModification adduct = getPrimaryAdduct();
        // Example: an adduct with charge -2 gives 2.
        return adduct != null ? Math.abs(adduct.getCharge()) : 1;
    }

    /**
     * The polarity the feature was created with, else that of its assay method, else the sign of
     * its primary adduct's charge (Neutral when nothing tells).
     */
    public Polarity getPolarity() {
        // A polarity that is set explicitly wins even when the adduct's charge has the other sign.
        if (polarity != null) {
            return polarity;
        }
        if (assayMethod != null && assayMethod.getPolarity() != null) {
            return assayMethod.getPolarity();
        }
        ChemicalModification adduct = getPrimaryAdduct();
        if (adduct != null && adduct.getCharge() > 0) {
            return Polarity.Positive;
        }
        if (adduct != null && adduct.getCharge() < 0) {
            return Polarity.Negative;
        }
        return Polarity.Neutral;
    }

    public void setNeutralMass(double neutralMass) {
        this.neutralMass = neutralMass;
    }

    /**
     * The neutral mass set on the feature, else the exact mass of the primary identity's compound
     * when known, else the monoisotopic m/z neutralized with the primary adduct (0 without an
     * adduct).
     */
    public double getNeutralMass() {
        // Zero or a negative value counts as not set.
        if (neutralMass > 0) {
            return neutralMass;
        }
        if (primaryIdentity != null && primaryIdentity.getCompoundIdentity() != null
                && primaryIdentity.getCompoundIdentity().getExactMass() > 0) {
            return primaryIdentity.getCompoundIdentity().getExactMass();
        }
        ChemicalModification adduct = getPrimaryAdduct();
        if (adduct == null) {
            return 0d;
        }
        // The m/z comes from the spectrum's primary adduct pattern, while the adduct may come from
        // the identity or the default, so the two can name different adducts.
        return SpectrumUtils.toNeutralMass(getMonoisotopicMz(), adduct);
    }

    // ---- identities ----

    public MsFeatureIdentity getPrimaryIdentity() {
        return primaryIdentity;
    }

    /**
     * Sets the primary identity and makes sure it is among the feature's identities; null clears
     * the primary identity only.
     */
    public void setPrimaryIdentity(MsFeatureIdentity primaryIdentity) {
        this.primaryIdentity = primaryIdentity;
        // Adding an identity that is already present is harmless; the set keeps it once.
        if (primaryIdentity != null) {
            addIdentity(primaryIdentity);
        }
        this.status = ParameterSetStatus.CHANGED;
    }

    /**
     * The live collection of identities.
     */
    public Collection<MsFeatureIdentity> getIdentifications() {
        return identifications;
    }

    /**
     * @return false when the identity was already there
     */
    public boolean addIdentity(MsFeatureIdentity identity) {
        // Duplicates are detected through the identity's equals.
        return identifications.add(identity);
    }

    /**
     * Removing the primary identity leaves the feature without one.
     */
    public void removeIdentity(MsFeatureIdentity identity) {
        identifications.remove(identity);
        // The identity must not be null, because equals is called on it.
        if (identity.equals(primaryIdentity)) {
            primaryIdentity = null;
        }
    }

    public void clearIdentification() {
        identifications.clear();
        primaryIdentity = null;
    }

    public boolean isIdentified() {
        return primaryIdentity != null;
    }

    public boolean isQcStandard() {
        return primaryIdentity != null && primaryIdentity.isQcStandard();
    }

    // ---- annotations ----

    @Override
    public Collection<FeatureTextAnnotation> getAnnotations() {
        return annotations;
    }

    @Override
    public void addAnnotation(FeatureTextAnnotation annotation) {
        annotations.add(annotation);
    }

    @Override
    public void removeAnnotation(FeatureTextAnnotation annotation) {
        annotations.remove(annotation);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MsFeature)) {
            return false;
        }
        // A feature with a null id equals only itself; all such features hash to 0.
        return uniqueId != null && uniqueId.equals(((MsFeature) obj).getUniqueId());
    }

    @Override
    public int hashCode() {
        return uniqueId != null ? uniqueId.hashCode() : 0;
    }

    @Override
    public String toString() {
        return name;
    }
}
