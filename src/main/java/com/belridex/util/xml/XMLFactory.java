package com.belridex.util.xml;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Factory for the XML parsers used by the utilities.
 *
 */
public class XMLFactory
{
    /**
     * Return a new SAX parser.
     *
     * @param validating whether the parser validates its documents
     * @param namespaceAware whether the parser supports namespaces
     * @exception SAXException if no parser can be configured this way
     */
    public static SAXParser getSAXParser(boolean validating,
        boolean namespaceAware)
        throws SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setValidating(validating);
        factory.setNamespaceAware(namespaceAware);
        try {
            return factory.newSAXParser();
        }
        catch (ParserConfigurationException pce) {
            throw new SAXException(pce);
        }
    }
}
