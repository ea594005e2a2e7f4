package com.solleren.clusterfinder.persistence.io.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Serializes a collection as a JSON array with elements sorted in natural order.
 * Lists are written in their existing order; other collections are sorted on a
 * defensive copy to avoid mutating the caller's collection.
 */
public final class SortedCollectionSerializer extends JsonSerializer<Collection<?>> {

    @Override
    public void serialize(Collection<?> value, JsonGenerator gen, SerializerProvider serializers)
            throws IOException {
        if (value == null) {
            gen.writeNull();
            return;
        }

        // Lists pass through unsorted, so their order comes from the caller; only non-list
        // collections such as sets get sorted here.
        List<?> sorted = (value instanceof List<?> list) ? list : sortedCopy(value);

        gen.writeStartArray();
        for (Object element : sorted) {
            serializers.defaultSerializeValue(element, gen);
        }
        gen.writeEndArray();
    }

    /**
     * Returns a sorted copy of the given collection without mutating the input.
     *
     * @throws IllegalArgumentException if elements are not Comparable
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<?> sortedCopy(Collection<?> collection) {
        // The sort runs on a copy, so a caller's collection (which may be unmodifiable) is never
        // reordered.
        List copy = new ArrayList<>(collection);
        if (copy.isEmpty()) {
            return copy;
        }
        // The first non-null element is the only one type-checked; a mix of types can still fail
        // inside the sort with a ClassCastException.
        Object sample = copy.stream().filter(Objects::nonNull).findFirst().orElse(null);
        if (sample == null) {
            // Only null elements: nothing to order
            return copy;
        }
        if (!(sample instanceof Comparable)) {
            throw new IllegalArgumentException(
                    "SortedCollectionSerializer requires Comparable elements for deterministic " +
                    "SHA-256 blob deduplication, but found: " + sample.getClass().getName() +
                    ". Implement Comparable on this type.");
        }
        // Nulls go last, so a set holding {b, null, a} is written as [a, b, null].
        copy.sort(Comparator.nullsLast(Comparator.naturalOrder()));
        return copy;
    }
}
