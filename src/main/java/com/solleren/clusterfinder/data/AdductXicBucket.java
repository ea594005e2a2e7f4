/*
 * Groups adduct XICs whose monoisotopic apexes lie near a running bucket RT and that correlate
 * with an existing member. The constructor seeds the bucket with one adduct and takes its apex RT
 * from retentionMap. addAductXic admits later adducts and moves the bucket RT toward each
 * newcomer.
 */
package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.compare.MsPointComparator;
import com.solleren.clusterfinder.data.compare.SortDirection;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.utils.CorrelationUtils;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 *  A bucket of correlated adduct XICs whose apex retention times lie within
 *  an RT window.
 */
public class AdductXicBucket implements Serializable {

    private static final long serialVersionUID = 4307748039519764685L;

    protected Map<ChemicalModification, AdductXicCollection> adductXicMap;
    private double rtWindow;
    private double correlationCutoff;
    private Map<Integer, Double> retentionMap;

    /**
     * Sorts by intensity, highest first, so the first sorted point is the apex.
     */
    private static final MsPointComparator pSorter = new MsPointComparator(SortProperty.Intensity, SortDirection.DESC);
    private double apexRt;

    protected AdductXicBucket() {
    }

    public AdductXicBucket(ChemicalModification adduct, AdductXicCollection adductXcic,
            double rtWindow, double correlationCutoff, Map<Integer, Double> retentionMap) {
        this.adductXicMap = new TreeMap<>();
        adductXicMap.put(adduct, adductXcic);
        this.rtWindow = rtWindow;
        this.correlationCutoff = correlationCutoff;
        this.retentionMap = retentionMap;
        this.apexRt = getApexRt(adductXcic);
    }

    /**
     * Rejects, in order: an adduct already present, an apex more than rtWindow from the bucket RT,
     * and an XIC whose monoisotopic trace correlates below correlationCutoff with every member.
     * One member at or above the cutoff is enough to admit it.
     */
    public boolean addAductXic(ChemicalModification adduct, AdductXicCollection adductXcic) {

        if (adductXicMap.containsKey(adduct)) {
            return false;
        }

        double newBucketRt = getApexRt(adductXcic);

        if (Math.abs(apexRt - newBucketRt) > rtWindow) {
            return false;
        }

        boolean correlated = false;

        for (AdductXicCollection existingAddXic : adductXicMap.values()) {
            double correlation = CorrelationUtils.scanCorrelation(adductXcic.getMonoisotopicXic(), existingAddXic.getMonoisotopicXic());
            if (correlation >= correlationCutoff) {
                correlated = true;
                break;
            }
        }

        if (!correlated) {
            return false;
        }

        adductXicMap.put(adduct, adductXcic);
        // Moves halfway toward the newcomer instead of averaging all members. A bucket at 5.0 plus
        // a new apex at 5.2 gives 5.1, and a third at 5.3 then gives 5.2, so later additions weigh
        // more.
        this.apexRt = (this.apexRt + newBucketRt) / 2d;

        return true;
    }

    private double getApexRt(AdductXicCollection adductXcic) {
        // Uses the apex point's scan number to look up its RT in retentionMap; an empty
        // monoisotopic XIC makes get() throw NoSuchElementException.
        MsPoint p = adductXcic.getMonoisotopicXic().stream().sorted(pSorter).findFirst().get();
        return retentionMap.get(p.getScan());
    }

    public Map<ChemicalModification, AdductXicCollection> getAdductXicMap() {
        return adductXicMap;
    }

    public Map<Integer, Double> getRetentionMap() {
        return retentionMap;
    }

    public double getApexRt() {
        return apexRt;
    }
}
