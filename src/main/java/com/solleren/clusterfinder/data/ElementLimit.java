package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.enums.DefaultElementLimits;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A lower and upper limit for a single chemical element symbol that can
 * be independently enabled. The enabled flag and the limits can be changed
 * through the setters, and {@link #equals(Object)} / {@link #hashCode()}
 * are based on value so instances can be compared or placed in a collection.
 */
public class ElementLimit implements Serializable {

    /**
     * Setters change fields that equals and hashCode read, so an instance must not be changed
     * while it sits in a hash-based collection.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Field and entry separators used by {@link #encode(List)} /
     * {@link #decode(String)}. Chemical symbols contain neither.
     */
    private static final String FIELD_SEPARATOR = ":";
    private static final String ELEMENT_SEPARATOR = ";";

    private String symbol;
    private boolean enabled;
    private int min;
    private int max;

    protected ElementLimit() {
        // hidden
    }

    /**
     *
     * @param symbol the chemical element symbol, for example "C"
     * @param enabled whether this element should be included
     * @param min the lower limit
     * @param max the upper limit
     */
    public ElementLimit(String symbol, boolean enabled, int min, int max) {
        this.symbol = symbol;
        this.enabled = enabled;
        this.min = min;
        this.max = max;
    }

    public String getSymbol() {
        return symbol;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public void setMax(int max) {
        this.max = max;
    }

    /**
     * Builds the default element table from the {@link DefaultElementLimits}
     * enum.
     *
     * @return the default element limits
     */
    public static List<ElementLimit> defaults() {
        List<ElementLimit> list = new ArrayList<>();
        for (DefaultElementLimits d : DefaultElementLimits.values()) {
            list.add(new ElementLimit(d.name(), d.isEnabled(), d.getMin(), d.getMax()));
        }
        return list;
    }

    /**
     * Encodes the given limits to a single compact string. The value
     * round-trips through {@link #decode(String)}.
     *
     * @param limits the limits to encode
     * @return the encoded string
     */
    public static String encode(List<ElementLimit> limits) {
        StringBuilder sb = new StringBuilder();
        for (ElementLimit limit : limits) {
            // Puts a separator only between entries, so a single limit encodes as "C:true:0:10"
            // with nothing trailing.
            if (sb.length() > 0) {
                sb.append(ELEMENT_SEPARATOR);
            }
            // The fields are written in the order symbol, enabled, min, max, and decode reads them
            // back by these positions, so the two methods must change together.
            sb.append(limit.symbol)
                    .append(FIELD_SEPARATOR).append(limit.enabled)
                    .append(FIELD_SEPARATOR).append(limit.min)
                    .append(FIELD_SEPARATOR).append(limit.max);
        }
        return sb.toString();
    }

    /**
     * Parses the string produced by {@link #encode(List)} back into the
     * element limits. Returns the defaults when the value is missing or
     * yields no parsable entries.
     *
     * @param value the encoded string, or null
     * @return the parsed element limits
     */
    public static List<ElementLimit> decode(String value) {
        // A null or whitespace-only value gives the defaults, not an empty list.
        if (value == null || value.isBlank()) {
            return defaults();
        }
        List<ElementLimit> list = new ArrayList<>();
        for (String entry : value.split(ELEMENT_SEPARATOR)) {
            String[] parts = entry.split(FIELD_SEPARATOR);
            // Drops entries without exactly four fields, such as one with a colon inside its
            // symbol, and keeps going with the rest.
            if (parts.length != 4) {
                continue;
            }
            try {
                // Boolean.parseBoolean gives false for any text except "true" in any letter case,
                // so only the two numbers can raise an exception.
                list.add(new ElementLimit(parts[0],
                        Boolean.parseBoolean(parts[1]),
                        Integer.parseInt(parts[2]),
                        Integer.parseInt(parts[3])));
            } catch (NumberFormatException ex) {
                // skip malformed entries, fall back to defaults at the end
            }
        }
        // When every entry is dropped the result is the full default table, so decode never
        // returns an empty list.
        return list.isEmpty() ? defaults() : list;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ElementLimit other)) {
            return false;
        }
        return enabled == other.enabled && min == other.min && max == other.max
                && Objects.equals(symbol, other.symbol);
    }

    @Override
    public int hashCode() {
        return Objects.hash(symbol, enabled, min, max);
    }

    @Override
    public String toString() {
        // Disabled limits carry the " (off)" suffix, for example "C 0-10 (off)".
        return symbol + " " + min + "-" + max + (enabled ? "" : " (off)");
    }

}
