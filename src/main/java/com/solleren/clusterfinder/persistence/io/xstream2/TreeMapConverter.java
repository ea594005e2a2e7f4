/*
 * Extends XStream's map conversion so that a TreeMap keeps its comparator. marshal writes an
 * optional comparator element, whose class attribute carries the comparator's serialized class
 * name, ahead of the entries the parent class writes. unmarshal inspects the first child to decide
 * which TreeMap to construct, then lets the parent's populateMap read the remaining entries into
 * it.
 */
package com.solleren.clusterfinder.persistence.io.xstream2;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.collections.MapConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import java.util.Comparator;
import java.util.TreeMap;

/**
 * XStream converter for {@link TreeMap}.
 *
 * <p>Writes the comparator, if any, as a {@code comparator} element before the
 * entries and restores it when reading.</p>
 */
@Deprecated
@SuppressWarnings({ "rawtypes", "unchecked" })
public class TreeMapConverter extends MapConverter {

    public TreeMapConverter(final Mapper mapper) {
        super(mapper);
    }

    @Override
    public boolean canConvert(final Class type) {
        return type == TreeMap.class;
    }

    @Override
    public void marshal(final Object source, final HierarchicalStreamWriter writer,
                        final MarshallingContext context) {
        final TreeMap treeMap = (TreeMap)source;
        final Comparator comparator = treeMap.comparator();
        // A natural-order map writes no marker, so when it is read back its first child is already
        // an entry.
        if (comparator != null) {
            writer.startNode("comparator");
            writer.addAttribute("class", mapper().serializedClass(comparator.getClass()));
            context.convertAnother(comparator);
            writer.endNode();
        }
        super.marshal(source, writer, context);
    }

    @Override
    public Object unmarshal(final HierarchicalStreamReader reader,
                            final UnmarshallingContext context) {
        final TreeMap tree;
        if (reader.hasMoreChildren()) {
            reader.moveDown();
            final String nodeName = reader.getNodeName();
            if ("comparator".equals(nodeName)) {
                final String attribute = reader.getAttribute("class");
                // Falls back to the node name when the class attribute is missing.
                final Class comparatorType = attribute != null
                        ? mapper().realClass(attribute) : mapper().realClass(nodeName);
                final Comparator comparator = (Comparator)context.convertAnother(null, comparatorType);
                reader.moveUp();
                // The comparator has to be in place before any entry is inserted, because TreeMap
                // orders keys at insertion time.
                tree = new TreeMap(comparator);
            } else if ("no-comparator".equals(nodeName)) {
                reader.moveUp();
                tree = new TreeMap();
            } else {
                // The first child was an entry that moveDown has already entered, so it is put
                // into the map here before populateMap reads the children that follow.
                tree = new TreeMap();
                putCurrentEntryIntoMap(reader, context, tree, tree);
                reader.moveUp();
            }
        } else {
            // With no children the result is an empty natural-order map.
            tree = new TreeMap();
        }
        populateMap(reader, context, tree);
        return tree;
    }
}
