/*
 * Rebuilds a map from features to sets of modifications out of JSON, choosing the layout by the
 * token the parser currently sits on. An array yields one entry per element: the feature and each
 * modification are handed back to the deserialization context. An object yields one entry per
 * field, keyed by a stub feature built from the field name and 0.0.
 */
package com.solleren.clusterfinder.persistence.io.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.LCMSFeature;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Deserializes a {@code Map<LCMSFeature, Set<ChemicalModification>>}. Supports two formats:
 * <ul>
 *   <li><b>Array format:</b> {@code [{"feature": {...}, "modifications": [...]}, ...]}</li>
 *   <li><b>Object format:</b> {@code {"key": [modifications...], ...}} where each key is
 *       turned into a stub feature.</li>
 * </ul>
 */
public final class AnnotationMapDeserializer
        extends JsonDeserializer<Map<LCMSFeature, Set<ChemicalModification>>> {

    @Override
    public Map<LCMSFeature, Set<ChemicalModification>> deserialize(
            JsonParser p, DeserializationContext ctxt) throws IOException {
        Map<LCMSFeature, Set<ChemicalModification>> result = new HashMap<>();
        // Only START_ARRAY and START_OBJECT are handled; any other token, such as a bare string,
        // falls past both branches and returns the empty map created above.
        if (p.currentToken() == JsonToken.START_ARRAY) {
            // Array format: [{feature: {...}, modifications: [...]}, ...]
            ArrayNode array = p.readValueAsTree();
            for (JsonNode entry : array) {
                JsonNode featureNode = entry.get("feature");
                // Elements without a "feature" field are skipped, so [{"modifications": [...]}]
                // adds no entry.
                if (featureNode == null) {
                    continue;
                }
                LCMSFeature feature = ctxt.readTreeAsValue(featureNode, LCMSFeature.class);
                Set<ChemicalModification> mods = new HashSet<>();
                JsonNode modsNode = entry.get("modifications");
                // A missing, null or non-array "modifications" value leaves the set empty, so
                // {"feature": {...}} maps the feature to an empty set.
                if (modsNode != null && modsNode.isArray()) {
                    for (JsonNode mNode : modsNode) {
                        mods.add(ctxt.readTreeAsValue(mNode, ChemicalModification.class));
                    }
                }
                // put replaces an earlier entry whose feature is equal under LCMSFeature's equals,
                // so the last duplicate wins.
                result.put(feature, mods);
            }
        } else if (p.currentToken() == JsonToken.START_OBJECT) {
            // Object format: {"key": [modifications...], ...}
            JsonNode objNode = p.readValueAsTree();
            var fields = objNode.fields();
            while (fields.hasNext()) {
                var entry = fields.next();
                String key = entry.getKey();
                // Create stub LCMSFeature from the key
                LCMSFeature stub = new LCMSFeature(key, 0.0);
                Set<ChemicalModification> mods = new HashSet<>();
                // A non-array field value, such as {"F1": null}, maps the stub to an empty set.
                if (entry.getValue().isArray()) {
                    for (JsonNode mNode : entry.getValue()) {
                        mods.add(ctxt.readTreeAsValue(mNode, ChemicalModification.class));
                    }
                }
                result.put(stub, mods);
            }
        }
        return result;
    }
}
