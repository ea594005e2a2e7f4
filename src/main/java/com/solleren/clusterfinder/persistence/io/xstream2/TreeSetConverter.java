/*
 * Lets XStream write and read TreeSet instances while keeping any comparator. marshal emits an
 * optional comparator node ahead of the elements, which CollectionConverter writes. unmarshal
 * inspects the first child to decide how the set is built, and populateCollection then reads the
 * remaining elements.
 */
package com.solleren.clusterfinder.persistence.io.xstream2;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.collections.CollectionConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import java.util.Comparator;
import java.util.TreeSet;

/**
 * custom converter needed for xstream, to deserialize java collections
 * solve the problem that the TreeSet does not have a no parameter constructor
 */
@Deprecated
public class TreeSetConverter extends CollectionConverter
{
    public TreeSetConverter(Mapper mapper)
    {
        super(mapper);
    }

    @Override
    public boolean canConvert(Class type)
    {
        // Matches TreeSet itself only, not subclasses.
        return type == TreeSet.class;
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer,
            MarshallingContext context)
    {
        Comparator comparator = ((TreeSet) source).comparator();
        // A natural-order set writes no comparator node, so its first child is an element.
        if(comparator != null)
        {
            writer.startNode("comparator");
            // The class attribute lets unmarshal resolve the comparator's type.
            writer.addAttribute("class",
                    mapper().serializedClass(comparator.getClass()));
            context.convertAnother(comparator);
            writer.endNode();
        }
        super.marshal(source, writer, context);
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader,
            UnmarshallingContext context)
    {
        TreeSet collection;
        if(reader.hasMoreChildren())
        {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            if("comparator".equals(nodeName))
            {
                String className = reader.getAttribute("class");
                // Without a class attribute, the comparator type is resolved from the node name
                // instead.
                Comparator comparator = (Comparator) context.convertAnother(
                        null, className != null
                        ? mapper().realClass(className)
                        : mapper().realClass(nodeName));
                reader.moveUp();
                // Elements added later are ordered and deduplicated by this comparator.
                collection = new TreeSet(comparator);
            }
            else if("no-comparator".equals(nodeName))
            {
                // extension for empty TreeSet
                reader.moveUp();
                collection = new TreeSet();
            }
            else
            {
                // a bare TreeSet without comparator but with elements
                collection = new TreeSet();
                // The reader already entered the first child to read its name, so that child is
                // read in place as an item and left afterwards. Example: natural-order {"a","b"}
                // yields children a and b; a is added here and b by populateCollection.
                Object item = readBareItem(reader, context, collection);
                collection.add(item);
                reader.moveUp();
            }
        }
        else
        {
            // bare TreeSet without children: start with an empty TreeSet
            collection = new TreeSet();
        }
        // Without a comparator, elements must be mutually comparable, or TreeSet.add throws
        // ClassCastException.
        populateCollection(reader, context, collection);
        return collection;
    }
}
