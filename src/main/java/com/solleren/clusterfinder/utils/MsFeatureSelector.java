/*
 * Picks a representative feature, either the one with the largest area from any collection or, for
 * MS/MS, the one whose tandem spectrum is most intense. Both sort a stream with
 * MsFeatureComparator in descending order and take the first element, giving null when nothing is
 * left.
 */
package com.solleren.clusterfinder.utils;

import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.MsFeatureCluster;
import com.solleren.clusterfinder.data.compare.MsFeatureComparator;
import com.solleren.clusterfinder.data.compare.SortDirection;
import com.solleren.clusterfinder.data.compare.SortProperty;

import java.util.Collection;
import java.util.Objects;

public class MsFeatureSelector {

    public static MsFeature findLargestByArea(Collection<? extends MsFeature> features){

        return features.stream()
                .sorted(new MsFeatureComparator(SortProperty.Area, SortDirection.DESC))
                .findFirst().orElse(null);
    }

    public static MsFeature findLargestInCluster(MsFeatureCluster msFeatureCluster) {

        return findLargestByArea(msFeatureCluster.getFeatures());

    }

    public static MsFeature findBestMsmsFeature(MsFeatureCluster msFeatureCluster) {

        // A one-feature cluster returns that feature even if it has no spectrum or tandem
        // spectrum. Larger clusters consider only features that have both.
        if (msFeatureCluster.getFeatures().size() == 1){
            return msFeatureCluster.getFeatures().iterator().next();
        }

        return msFeatureCluster.getFeatures().stream()
                .filter(f -> Objects.nonNull(f.getSpectrum()))
                .filter(f -> Objects.nonNull(f.getSpectrum().getTandemSpectrum()))
                .sorted(new MsFeatureComparator(SortProperty.msmsIntensity, SortDirection.DESC))
                .findFirst().orElse(null);
    }

}
