package com.solleren.clusterfinder.persistence.io.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.awt.Color;
import java.io.IOException;

/**
 * Deserializes a JSON object with {@code r}, {@code g}, {@code b}, and optionally
 * {@code a} fields into a packed RGB int via {@link Color#getRGB()}.
 *
 * <p>If the alpha field is absent, 255 (fully opaque) is assumed.</p>
 */
public final class RgbColorDeserializer extends JsonDeserializer<Integer> {

    @Override
    public Integer deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        JsonNode node = p.readValueAsTree();
        int r = requireInt(node, "r", p);
        int g = requireInt(node, "g", p);
        int b = requireInt(node, "b", p);
        // A present but non-numeric alpha becomes 0 through asInt, giving a fully transparent
        // colour.
        int a = node.has("a") ? node.get("a").asInt() : 255;
        // Color rejects components outside 0 to 255 with IllegalArgumentException; for
        // r=255,g=0,b=0,a=255 the packed value is 0xFFFF0000, which is -65536.
        return new Color(r, g, b, a).getRGB();
    }

    private static int requireInt(JsonNode node, String field, JsonParser p) throws JsonMappingException {
        JsonNode fieldNode = node.get(field);
        if (fieldNode == null) {
            throw JsonMappingException.from(p,
                    "Missing required field '" + field + "' in Color object");
        }
        // Non-numeric text yields 0 rather than an error; only an absent field fails.
        return fieldNode.asInt();
    }
}
