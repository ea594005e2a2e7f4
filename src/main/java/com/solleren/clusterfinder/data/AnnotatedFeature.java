/*
 * Contract for features that carry a settable unique id and a collection of text annotations that
 * can be added to and removed from.
 */
package com.solleren.clusterfinder.data;

import java.util.Collection;

public interface AnnotatedFeature {

    String getUniqueId();

    void setUniqueId(String uniqueId);

    Collection<FeatureTextAnnotation> getAnnotations();

    void addAnnotation(FeatureTextAnnotation annotation);

    void removeAnnotation(FeatureTextAnnotation annotation);
}
