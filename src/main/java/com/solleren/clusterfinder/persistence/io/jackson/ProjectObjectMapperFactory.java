package com.solleren.clusterfinder.persistence.io.jackson;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.solleren.clusterfinder.persistence.io.ManifestInfo;

import java.io.IOException;
import java.time.Instant;

/**
 * Builds the ObjectMapper shared by the project writers, readers and the snapshot store.
 * Objects are read and written through their fields (the data classes mark the fields to skip
 * with {@code @JsonIgnore}); getters and setters are not used. Unknown properties are skipped, so
 * files written by newer versions still load.
 */
public final class ProjectObjectMapperFactory {

    private ProjectObjectMapperFactory() {
    }

    public static ObjectMapper create() {
        ObjectMapper mapper = new ObjectMapper();
        // ALL is cleared first and then fields and creators are opened. In the reverse order the
        // ALL setting would hide the fields again.
        mapper.setVisibility(PropertyAccessor.ALL, Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.FIELD, Visibility.ANY);
        mapper.setVisibility(PropertyAccessor.CREATOR, Visibility.ANY);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // A class with no serialized fields is written as {} instead of failing.
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

        mapper.registerModule(new ProjectJsonModule());
        mapper.registerModule(instantModule());
        // ManifestInfo takes its mapping from the mixin, not from annotations on the class itself.
        mapper.addMixIn(ManifestInfo.class, ManifestInfoMixin.class);
        return mapper;
    }

    /**
     * Snapshot manifests carry an {@link Instant}; it is written as its ISO-8601 text.
     */
    private static SimpleModule instantModule() {
        SimpleModule module = new SimpleModule("ClusterFinderInstantModule");
        // Written as Instant.toString(), ISO-8601 in UTC.
        module.addSerializer(Instant.class, ToStringSerializer.instance);
        module.addDeserializer(Instant.class, new StdDeserializer<Instant>(Instant.class) {
            private static final long serialVersionUID = 1L;

            @Override
            public Instant deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                // Text that is not ISO-8601 fails with DateTimeParseException.
                return Instant.parse(p.getValueAsString());
            }
        });
        return module;
    }
}
