/*
 * Writes a feature-to-modifications map as a JSON array with one object per entry. Each object
 * holds the feature under "feature" and its set under "modifications", both written by the
 * provider's default serializers. This is the array layout that the matching deserializer reads
 * back with full features rather than stubs.
 */
package com.solleren.clusterfinder.persistence.io.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.LCMSFeature;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
 * Serializes {@code Map<LCMSFeature, Set<ChemicalModification>>} as an array of
 * {@code {"feature": {...}, "modifications": [...]}} objects.
 */
public final class AnnotationMapSerializer
        extends JsonSerializer<Map<LCMSFeature, Set<ChemicalModification>>> {

    @Override
    public void serialize(Map<LCMSFeature, Set<ChemicalModification>> data,
            JsonGenerator g, SerializerProvider serializerProvider) throws IOException {
        g.writeStartArray();
        // Element order follows the map's own iteration order.
        for (Map.Entry<LCMSFeature, Set<ChemicalModification>> entry : data.entrySet()) {
            g.writeStartObject();
            serializerProvider.defaultSerializeField("feature", entry.getKey(), g);
            serializerProvider.defaultSerializeField("modifications", entry.getValue(), g);
            g.writeEndObject();
        }
        g.writeEndArray();
    }
}
