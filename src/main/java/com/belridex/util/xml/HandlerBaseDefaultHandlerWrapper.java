package com.belridex.util.xml;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX1 {@link HandlerBase} that hands the element, text and error
 * events on to a SAX2 {@link DefaultHandler}. The element name is passed
 * as both the local and the qualified name, so that the handler sees it
 * whether or not the parser is namespace aware.
 *
 */
public class HandlerBaseDefaultHandlerWrapper
    extends HandlerBase
{
    private DefaultHandler _handler;

    /**
     * Constructor.
     *
     * @param handler the handler to receive the events
     */
    public HandlerBaseDefaultHandlerWrapper(DefaultHandler handler) {
        _handler = handler;
    }

    public void startElement(String name, AttributeList attrs)
        throws SAXException {
        AttributesImpl atts = new AttributesImpl();
        for (int i = 0; i < attrs.getLength(); i++)
            atts.addAttribute("", attrs.getName(i), attrs.getName(i),
                attrs.getType(i), attrs.getValue(i));
        _handler.startElement("", name, name, atts);
    }

    public void endElement(String name)
        throws SAXException {
        _handler.endElement("", name, name);
    }

    public void characters(char[] ch, int start, int length)
        throws SAXException {
        _handler.characters(ch, start, length);
    }

    public void error(SAXParseException se)
        throws SAXException {
        _handler.error(se);
    }

    public void fatalError(SAXParseException se)
        throws SAXException {
        _handler.fatalError(se);
    }
}
