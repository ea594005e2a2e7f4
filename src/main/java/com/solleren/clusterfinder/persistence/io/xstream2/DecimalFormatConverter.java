/*
 * Converts java.text.DecimalFormat to and from XML laid out as a java.text.NumberFormat section
 * and a java.text.DecimalFormat section, each wrapping a default element of named property values,
 * with the symbols nested three levels deep inside the DecimalFormat section. marshal writes the
 * two sections through writeNumberFormat and writeDecimalFormat. unmarshal collects each section's
 * children into name-to-text maps and builds the symbols separately, then buildDecimalFormat
 * applies every property to a new DecimalFormat, using a fixed default for any absent name. Values
 * travel as text: String.valueOf on write, parseInt, parseBoolean or charAt(0) on read.
 */
package com.solleren.clusterfinder.persistence.io.xstream2;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * XStream converter for {@link DecimalFormat}.
 *
 * <p>Writes the format in the layout of XStream's custom serialization
 * ({@code java.text.NumberFormat} and {@code java.text.DecimalFormat} sections)
 * and rebuilds it from the stored properties, using defaults for missing ones.</p>
 */
@Deprecated
public class DecimalFormatConverter implements Converter {

    /**
     * Fixed version numbers written into the serialVersionOnStream element of the NumberFormat,
     * DecimalFormat and symbols sections; they do not depend on the format being written.
     */
    private static final int CURRENT_SERIAL_VERSION_NUMBER = 1;
    private static final int CURRENT_DECIMAL_FORMAT_VERSION = 4;
    private static final int CURRENT_SYMBOL_SERIAL_VERSION = 3;

    @Override
    @SuppressWarnings("rawtypes")
    public boolean canConvert(Class type) {
        // Matches by class identity, so only DecimalFormat itself is claimed and subclasses are
        // not.
        return type == DecimalFormat.class;
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer,
                        MarshallingContext context) {
        DecimalFormat format = (DecimalFormat) source;

        // The attribute has to be added before the first child node is started, because XStream
        // writers accept attributes only on a node that has no children yet.
        writer.addAttribute("serialization", "custom");
        writeNumberFormat(format, writer);
        writeDecimalFormat(format, writer);
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader,
                            UnmarshallingContext context) {
        // Both maps start empty, so a missing section leaves all of its properties at
        // buildDecimalFormat's defaults; symbols stays null unless a symbols element is read.
        Map<String, String> numberFormatProperties = new LinkedHashMap<>();
        Map<String, String> decimalFormatProperties = new LinkedHashMap<>();
        DecimalFormatSymbols symbols = null;

        // Top-level elements with other names are entered and left without being read, which skips
        // them.
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();

            if ("java.text.NumberFormat".equals(nodeName)) {
                reader.moveDown(); // default section
                // moveDown enters only the first child, taken to be the default element. Its
                // children become a fresh map that replaces the previous one, so if the section
                // appeared twice only the last occurrence counts.
                numberFormatProperties = readStringMap(reader);
                reader.moveUp();
            } else if ("java.text.DecimalFormat".equals(nodeName)) {
                reader.moveDown(); // default section
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    // symbols contains nested elements rather than text, so it is parsed
                    // separately; any other child is stored as name to text, and a later duplicate
                    // overwrites an earlier one.
                    if ("symbols".equals(reader.getNodeName())) {
                        symbols = readDecimalFormatSymbols(reader);
                    } else {
                        decimalFormatProperties.put(reader.getNodeName(), reader.getValue());
                    }
                    reader.moveUp();
                }
                reader.moveUp();
            }
            // Every moveDown is paired with a moveUp, so the reader is back on the format's own
            // node before hasMoreChildren is checked again; an unpaired call would read the next
            // section at the wrong depth.
            reader.moveUp();
        }

        return buildDecimalFormat(numberFormatProperties, decimalFormatProperties, symbols);
    }

    /**
     * The element names written here are the keys buildDecimalFormat looks up when reading, so
     * renaming one on either side makes that property fall back to its default.
     */
    private void writeNumberFormat(DecimalFormat format, HierarchicalStreamWriter writer) {
        writer.startNode("java.text.NumberFormat");
        writer.startNode("default");

        writeElement(writer, "groupingUsed", format.isGroupingUsed());
        writeElement(writer, "maxFractionDigits", format.getMaximumFractionDigits());
        writeElement(writer, "maximumIntegerDigits", format.getMaximumIntegerDigits());
        writeElement(writer, "minFractionDigits", format.getMinimumFractionDigits());
        writeElement(writer, "minimumIntegerDigits", format.getMinimumIntegerDigits());
        writeElement(writer, "parseIntegerOnly", format.isParseIntegerOnly());
        writeElement(writer, "serialVersionOnStream", CURRENT_SERIAL_VERSION_NUMBER);

        writer.endNode(); // default
        writer.endNode(); // java.text.NumberFormat
    }

    private void writeDecimalFormat(DecimalFormat format, HierarchicalStreamWriter writer) {
        writer.startNode("java.text.DecimalFormat");
        writer.startNode("default");

        writeElement(writer, "decimalSeparatorAlwaysShown", format.isDecimalSeparatorAlwaysShown());
        writeElement(writer, "groupingSize", format.getGroupingSize());
        writeElement(writer, "multiplier", format.getMultiplier());
        writeElement(writer, "negativePrefix", format.getNegativePrefix());
        writeElement(writer, "negativeSuffix", format.getNegativeSuffix());
        writeElement(writer, "parseBigDecimal", format.isParseBigDecimal());
        writeElement(writer, "positivePrefix", format.getPositivePrefix());
        writeElement(writer, "positiveSuffix", format.getPositiveSuffix());
        writeElement(writer, "serialVersionOnStream", CURRENT_DECIMAL_FORMAT_VERSION);

        // The symbols element is nested inside the default section, which is where unmarshal looks
        // for it.
        writer.startNode("symbols");
        writeDecimalFormatSymbols(format.getDecimalFormatSymbols(), writer);
        writer.endNode(); // symbols

        writer.endNode(); // default
        writer.endNode(); // java.text.DecimalFormat
    }

    private void writeDecimalFormatSymbols(DecimalFormatSymbols symbols,
                                           HierarchicalStreamWriter writer) {
        writer.startNode("java.text.DecimalFormatSymbols");
        writer.addAttribute("serialization", "custom");
        writer.startNode("java.text.DecimalFormatSymbols");
        writer.startNode("default");

        writeElement(writer, "currencySymbol", symbols.getCurrencySymbol());
        writeElement(writer, "decimalSeparator", symbols.getDecimalSeparator());
        writeElement(writer, "digit", symbols.getDigit());
        String exponentSeparator = symbols.getExponentSeparator();
        // exponential is the first character of the exponent separator, or 'E' when the separator
        // is empty; for example, a separator of "E" gives 'E' and "x10^" gives 'x'.
        char exponential = exponentSeparator.isEmpty() ? 'E' : exponentSeparator.charAt(0);
        writeElement(writer, "exponential", exponential);
        writeElement(writer, "exponentialSeparator", exponentSeparator);
        writeElement(writer, "groupingSeparator", symbols.getGroupingSeparator());
        writeElement(writer, "infinity", symbols.getInfinity());
        writeElement(writer, "intlCurrencySymbol", symbols.getInternationalCurrencySymbol());
        writeElement(writer, "minusSign", symbols.getMinusSign());
        writeElement(writer, "monetaryDecimalSeparator", symbols.getMonetaryDecimalSeparator());
        writeElement(writer, "naN", symbols.getNaN());
        writeElement(writer, "patternSeparator", symbols.getPatternSeparator());
        writeElement(writer, "perMill", symbols.getPerMill());
        writeElement(writer, "percent", symbols.getPercent());
        writeElement(writer, "serialVersionOnStream", CURRENT_SYMBOL_SERIAL_VERSION);
        writeElement(writer, "zeroDigit", symbols.getZeroDigit());

        writer.endNode(); // default
        writer.endNode(); // java.text.DecimalFormatSymbols
        writer.endNode(); // java.text.DecimalFormatSymbols (marker)
    }

    /**
     * Expects the reader on the symbols element and descends three levels, matching the two nested
     * DecimalFormatSymbols nodes and the default node written by writeDecimalFormatSymbols. The
     * three moveUp calls return it to symbols, so the caller's own moveUp then leaves that
     * element.
     */
    private DecimalFormatSymbols readDecimalFormatSymbols(HierarchicalStreamReader reader) {
        reader.moveDown(); // java.text.DecimalFormatSymbols marker
        reader.moveDown(); // java.text.DecimalFormatSymbols
        reader.moveDown(); // default
        Map<String, String> symbolProperties = readStringMap(reader);
        reader.moveUp();
        reader.moveUp();
        reader.moveUp();

        return buildDecimalFormatSymbols(symbolProperties);
    }

    private DecimalFormatSymbols buildDecimalFormatSymbols(Map<String, String> props) {
        // Starts from the default-locale symbols and overrides only the names that are present, so
        // a name missing from the file takes its symbol from the running machine's locale.
        // Single-character symbols use only the first character of the stored text;
        // exponentialSeparator is restored as a whole string.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();

        if (props.containsKey("currencySymbol"))
            symbols.setCurrencySymbol(props.get("currencySymbol"));
        if (props.containsKey("decimalSeparator"))
            symbols.setDecimalSeparator(props.get("decimalSeparator").charAt(0));
        if (props.containsKey("digit"))
            symbols.setDigit(props.get("digit").charAt(0));
        if (props.containsKey("exponentialSeparator"))
            symbols.setExponentSeparator(props.get("exponentialSeparator"));
        if (props.containsKey("groupingSeparator"))
            symbols.setGroupingSeparator(props.get("groupingSeparator").charAt(0));
        if (props.containsKey("infinity"))
            symbols.setInfinity(props.get("infinity"));
        if (props.containsKey("intlCurrencySymbol"))
            symbols.setInternationalCurrencySymbol(props.get("intlCurrencySymbol"));
        if (props.containsKey("minusSign"))
            symbols.setMinusSign(props.get("minusSign").charAt(0));
        if (props.containsKey("monetaryDecimalSeparator"))
            symbols.setMonetaryDecimalSeparator(props.get("monetaryDecimalSeparator").charAt(0));
        if (props.containsKey("naN"))
            symbols.setNaN(props.get("naN"));
        if (props.containsKey("patternSeparator"))
            symbols.setPatternSeparator(props.get("patternSeparator").charAt(0));
        if (props.containsKey("perMill"))
            symbols.setPerMill(props.get("perMill").charAt(0));
        if (props.containsKey("percent"))
            symbols.setPercent(props.get("percent").charAt(0));
        if (props.containsKey("zeroDigit"))
            symbols.setZeroDigit(props.get("zeroDigit").charAt(0));

        return symbols;
    }

    private DecimalFormat buildDecimalFormat(Map<String, String> numberFormatProps,
                                             Map<String, String> decimalFormatProps,
                                             DecimalFormatSymbols symbols) {
        // Without a symbols element, the current default-locale symbols are used.
        if (symbols == null) {
            symbols = new DecimalFormatSymbols();
        }

        DecimalFormat format = new DecimalFormat();
        format.setDecimalFormatSymbols(symbols);

        // Each maximum is set before its minimum; NumberFormat adjusts the other bound to keep
        // minimum ≤ maximum, so a consistent stored pair such as max 2, min 2 ends up exactly as
        // stored.
        format.setGroupingUsed(getBooleanOrDefault(numberFormatProps, "groupingUsed", true));
        format.setMaximumFractionDigits(getIntOrDefault(numberFormatProps, "maxFractionDigits", 3));
        format.setMaximumIntegerDigits(getIntOrDefault(numberFormatProps, "maximumIntegerDigits", 309));
        format.setMinimumFractionDigits(getIntOrDefault(numberFormatProps, "minFractionDigits", 0));
        format.setMinimumIntegerDigits(getIntOrDefault(numberFormatProps, "minimumIntegerDigits", 1));
        format.setParseIntegerOnly(getBooleanOrDefault(numberFormatProps, "parseIntegerOnly", false));

        format.setDecimalSeparatorAlwaysShown(getBooleanOrDefault(decimalFormatProps, "decimalSeparatorAlwaysShown", false));
        format.setGroupingSize(getIntOrDefault(decimalFormatProps, "groupingSize", 3));
        format.setMultiplier(getIntOrDefault(decimalFormatProps, "multiplier", 1));
        // Prefixes and suffixes come from the stored text or from these literal defaults, not from
        // the symbols; for example, a stored minusSign of '−' with no negativePrefix element still
        // gives the prefix "-".
        format.setNegativePrefix(decimalFormatProps.getOrDefault("negativePrefix", "-"));
        format.setNegativeSuffix(decimalFormatProps.getOrDefault("negativeSuffix", ""));
        format.setParseBigDecimal(getBooleanOrDefault(decimalFormatProps, "parseBigDecimal", false));
        format.setPositivePrefix(decimalFormatProps.getOrDefault("positivePrefix", ""));
        format.setPositiveSuffix(decimalFormatProps.getOrDefault("positiveSuffix", ""));

        return format;
    }

    /**
     * Reads every child of the current node as name to text, in document order, with a repeated
     * name keeping its last value, and leaves the reader on the node where it started.
     */
    private Map<String, String> readStringMap(HierarchicalStreamReader reader) {
        Map<String, String> map = new LinkedHashMap<>();
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            map.put(reader.getNodeName(), reader.getValue());
            reader.moveUp();
        }
        return map;
    }

    private void writeElement(HierarchicalStreamWriter writer, String name, String value) {
        writer.startNode(name);
        // A null value produces an element with no text rather than omitting the element.
        if (value != null) {
            writer.setValue(value);
        }
        writer.endNode();
    }

    private void writeElement(HierarchicalStreamWriter writer, String name, boolean value) {
        writeElement(writer, name, String.valueOf(value));
    }

    private void writeElement(HierarchicalStreamWriter writer, String name, int value) {
        writeElement(writer, name, String.valueOf(value));
    }

    private void writeElement(HierarchicalStreamWriter writer, String name, char value) {
        writeElement(writer, name, String.valueOf(value));
    }

    private static boolean getBooleanOrDefault(Map<String, String> map, String key, boolean defaultValue) {
        String value = map.get(key);
        // Any text other than a case-insensitive "true" parses as false; only an absent key yields
        // the default.
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    private static int getIntOrDefault(Map<String, String> map, String key, int defaultValue) {
        String value = map.get(key);
        // Non-numeric text throws NumberFormatException, which aborts unmarshal; only an absent
        // key yields the default.
        return value != null ? Integer.parseInt(value) : defaultValue;
    }
}
