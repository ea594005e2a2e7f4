package com.solleren.clusterfinder.persistence.io.xstream2;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serialize "java.util.concurrent.ConcurrentHashMap$KeySetView" correctly.
 * This is potentially not necessary, as it would be easier to use a regular {@link java.util.Set}
 */
@Deprecated
public class KeySetViewConverter implements Converter {

    private static final String keySetViewClassName = "java.util.concurrent.ConcurrentHashMap$KeySetView";

    @Override
    public boolean canConvert(Class type) {
        // Matched by name because the inner class has no public type to compare against; null
        // types are rejected.
        return type != null && keySetViewClassName.equals(type.getName());
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer,
                        MarshallingContext context) {

        // Keys are wrapped in a map node with one entry per element, each paired with a boolean
        // true value.
        writer.startNode("map");

        Set values = (Set) source;

        for (Object value : values) {
            writer.startNode("entry");

            writer.startNode("key");
            // Null elements produce an empty key node.
            marshalKey(value, context, writer);
            writer.endNode();

            // the value always has to be true
            writer.startNode("value");
            writer.addAttribute("class", "boolean");
            writer.setValue(String.valueOf(true));
            writer.endNode();

            writer.endNode();
        }

        writer.endNode();

        // the value always has to be true
        writer.startNode("value");
        writer.addAttribute("class", "boolean");
        writer.setValue(String.valueOf(true));
        writer.endNode();

    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader,
                            UnmarshallingContext context) {

        // currently, it seems impossible to instantiate a KeySetView, so we just return a new instance from another implementation
        // this is probably acceptable, because the KeySetView itself is not needed (just a fitting Set datatype)
        // the elements are read back from the key nodes of the map node; the trailing value is skipped
        Set<Object> values = ConcurrentHashMap.newKeySet();

        while (reader.hasMoreChildren()) {

            reader.moveDown();
            while ("map".equals(reader.getNodeName()) && reader.hasMoreChildren()) {
                reader.moveDown(); // entry
                reader.moveDown(); // key
                values.add(((Object[]) context.convertAnother(values, Object[].class))[0]);
                reader.moveUp();
                reader.moveUp();
            }
            reader.moveUp();
        }

        return values;
    }

    private void marshalKey(Object key, MarshallingContext context,
                            HierarchicalStreamWriter writer) {

        // Wrapped in an array so the element is written with its type and can be read back.
        if (key != null) {
            context.convertAnother(new Object[] {key});
        }
    }
}
