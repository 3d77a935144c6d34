/** Stand-in for the maker's banking library: reads the root element of an EBICS document into the given data object. */
package de.businesslogics.ebics.schema;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class EbicsRootParser {

    /** A data object that takes its values from a document's root element. */
    public interface Root {
        void read(Element root) throws SAXException;
    }

    private final String namespace;
    private final Root root;

    /**
     * @param namespace the namespace the root element must have, null for any
     * @param root the data object to fill
     */
    public EbicsRootParser(String namespace, Root root) {
        this.namespace = namespace;
        this.root = root;
    }

    void read(Element element) throws SAXException {
        if (namespace != null && !namespace.equals(element.getNamespaceURI())) {
            throw new SAXException("Unexpected namespace " + element.getNamespaceURI() + ", expected " + namespace);
        }
        root.read(element);
    }
}
