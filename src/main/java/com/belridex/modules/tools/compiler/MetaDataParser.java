package com.belridex.modules.tools.compiler;

import com.belridex.util.xml.XMLFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the names of the classes that a JDO metadata file describes,
 * without loading them, for the tools. The names of each file are kept
 * until {@link #dropCache}.
 */
public class MetaDataParser
    extends DefaultHandler
{
    // metadata file URL -> class names
    private static final Map _cache = new HashMap();

    private final Collection _names = new LinkedList();
    private String _package = "";

    private MetaDataParser()
    {
    }

    /**
     * Return the fully qualified names of the classes described in the
     * given metadata file.
     */
    public static Collection parseClassNames(URL url)
        throws IOException
    {
        synchronized (_cache) {
            Collection names = (Collection) _cache.get(url.toString());
            if (names != null)
                return names;
        }

        MetaDataParser parser = new MetaDataParser();
        InputStream in = url.openStream();
        try {
            XMLFactory.getSAXParser(false, false).parse(in, parser,
                url.toString());
        } catch (SAXException se) {
            throw new IOException(url + ": " + se.getMessage(), se);
        } finally {
            in.close();
        }

        synchronized (_cache) {
            _cache.put(url.toString(), parser._names);
        }
        return parser._names;
    }

    /**
     * Forget the names read so far.
     */
    public static void dropCache()
    {
        synchronized (_cache) {
            _cache.clear();
        }
    }

    public void startElement(String uri, String localName, String name,
        Attributes attrs)
    {
        if ("package".equals(name)) {
            String pkg = attrs.getValue("name");
            _package = (pkg == null || pkg.length() == 0) ? "" : pkg + ".";
        } else if ("class".equals(name))
            _names.add(_package + attrs.getValue("name"));
    }

    /**
     * The DTD is not needed for the names, and is never fetched.
     */
    public InputSource resolveEntity(String publicId, String systemId)
    {
        return new InputSource(new ByteArrayInputStream(new byte[0]));
    }
}
