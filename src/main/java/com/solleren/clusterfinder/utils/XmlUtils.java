/*
 * Loads XML into DOM documents and counts matching elements by streaming. Both parsers turn off
 * external general and parameter entities and external DTD loading before they parse. On failure
 * the file parser throws an IOException, while the stream parser prints the error and returns
 * null.
 */
package com.solleren.clusterfinder.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stax.StAXSource;

import org.w3c.dom.Document;

public class XmlUtils {

    public static Document parseXmlFile(File f) throws IOException {

        Document doc = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(f);
        } catch (Exception ex) {
            throw new IOException(ex);
        }

        return doc;
    }

    public static Document parseXmlStream(InputStream s) {

        Document doc = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(s);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return doc;
    }

    public static int countElements(File f, String name) {
        // Streams the document and counts the children of the root element with the given name
        int count = 0;
        try {
            XMLInputFactory xif = XMLInputFactory.newInstance();
            // External entities are switched off here too, as in the DOM parsers.
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader sr = xif.createXMLStreamReader(new FileInputStream(f));
            // Moves the reader onto the root start tag, so the loop begins at the root's first
            // child.
            sr.nextTag();
            Transformer t = TransformerFactory.newInstance().newTransformer();
            // Each transform copies one child subtree and leaves the reader on that child's end
            // tag, so the next nextTag reaches the following sibling; the root's end tag stops the
            // loop.
            while (sr.nextTag() == XMLStreamConstants.START_ELEMENT) {
                DOMResult dm = new DOMResult();
                t.transform(new StAXSource(sr), dm);
                // The result node is a new document whose first child is the copied element.
                if (dm.getNode().getFirstChild().getNodeName().equals(name)) {
                    count++;
                }
            }
        } catch (Exception ex) {
            // On any error the count so far is returned, for example 0 if the file cannot be
            // opened.
            ex.printStackTrace();
        }
        return count;
    }
}
