package com.solleren.clusterfinder.persistence.io.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.solleren.clusterfinder.data.LCMSFeature;

import java.io.IOException;
import java.util.Map;

/**
 * Serializes {@code Map<LCMSFeature, Boolean>} as an array of
 * {@code {"feature": {...}, "active": true/false}} objects, making the structure
 * self-explanatory for anyone inspecting the JSON file.
 */
public final class ClusterFeatureMapSerializer
        extends JsonSerializer<Map<LCMSFeature, Boolean>> {

    @Override
    public void serialize(Map<LCMSFeature, Boolean> map, JsonGenerator g,
            SerializerProvider serializerProvider) throws IOException {
        // A null map is written as JSON null, so the deserializer, which handles only arrays and
        // objects, reads it back as an empty map.
        if (map == null) {
            g.writeNull();
            return;
        }
        g.writeStartArray();
        for (Map.Entry<LCMSFeature, Boolean> entry : map.entrySet()) {
            g.writeStartObject();
            serializerProvider.defaultSerializeField("feature", entry.getKey(), g);
            // A null value is written as false.
            g.writeBooleanField("active", Boolean.TRUE.equals(entry.getValue()));
            g.writeEndObject();
        }
        g.writeEndArray();
    }
}
