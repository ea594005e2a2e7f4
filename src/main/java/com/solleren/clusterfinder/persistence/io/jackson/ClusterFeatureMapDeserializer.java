package com.solleren.clusterfinder.persistence.io.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.solleren.clusterfinder.data.LCMSFeature;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Deserializes a {@code Map<LCMSFeature, Boolean>}. Supports two formats:
 * <ul>
 *   <li><b>Array format:</b> {@code [{"feature": {...}, "active": true}, ...]}</li>
 *   <li><b>Object format:</b> {@code {"key": true, ...}} where each key is turned into
 *       a stub feature.</li>
 * </ul>
 */
public final class ClusterFeatureMapDeserializer
        extends JsonDeserializer<Map<LCMSFeature, Boolean>> {

    @Override
    public Map<LCMSFeature, Boolean> deserialize(JsonParser p,
            DeserializationContext ctxt) throws IOException {
        Map<LCMSFeature, Boolean> result = new HashMap<>();
        if (p.currentToken() == JsonToken.START_ARRAY) {
            // Array format: [{feature: {...}, active: true}, ...]
            ArrayNode array = p.readValueAsTree();
            for (JsonNode entry : array) {
                JsonNode featureNode = entry.get("feature");
                if (featureNode == null) {
                    continue;
                }
                LCMSFeature feature = ctxt.readTreeAsValue(featureNode, LCMSFeature.class);
                // A missing active field reads as false.
                boolean active = entry.has("active") && entry.get("active").asBoolean();
                result.put(feature, active);
            }
        } else if (p.currentToken() == JsonToken.START_OBJECT) {
            // Object format: {"key": true, ...}
            JsonNode objNode = p.readValueAsTree();
            var fields = objNode.fields();
            while (fields.hasNext()) {
                var entry = fields.next();
                String key = entry.getKey();
                // Create stub LCMSFeature from the key
                LCMSFeature stub = new LCMSFeature(key, 0.0);
                // Non-boolean values become false through asBoolean, except where Jackson's
                // coercion reads them as true, such as the text "true" or a nonzero number.
                result.put(stub, entry.getValue().asBoolean());
            }
        }
        return result;
    }
}
