package com.belridex.util.app;

import com.belridex.util.xml.HandlerBaseDefaultHandlerWrapper;
import com.belridex.util.xml.XMLFactory;
import com.belridex.util.xml.XPathMap;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A configurator loads configuration data from an XML
 * document using the following format:
 *
 * <font face="courier" size="-1?">
 * &lt;configuration&gt;<br>
 * &nbsp;&nbsp;&lt;package name="com.belridex.util" base="/"&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&lt;option name="Option1"&gt;value&lt;/option&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&lt;option name="Option2"&gt;value&lt;/option&gt;<br>
 * &nbsp;&nbsp;&lt;/package&gt;<br>
 * &lt;/configuration&gt;
 * </font>
 * <P>
 * The <u><code>name</code></u> attribute of each element is used
 * to group together configuration properties into logical categories,
 * can be any arbitrary identifier, and needs not be unique. Their
 * primary purpose is to create a layer of abstraction between the
 * actual option names and the data required to access that information.
 * In essence, if an option was moved to another configuration document,
 * only the code needs to know this and not the clients.
 *
 */
public class Configurator
    extends XPathMap
{
    private int _depth = 0;
    private String _lookupPrefix = "";

    private String _sourceName = null;
    private String _prefix = null;

    /**
     * Constructor. Setups flat array and value structure flags.
     */
    public Configurator() {
        setAllowValueElements(true);
        setAllowArrayElements(true);
    }

    /**
     * Parses all XML resources on the classpath
     * at the given name. This handles classpaths that use JAR files.
     *
     * @param resource the resource to autoload
     * @param prefix the (optional) prefix to prepend to all root level nodes
     * @exception IOException if there is a problem opening a resource
     * @return the number of resources parsed
     */
    public int parse(String resource, String prefix)
        throws SAXException, IOException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (resource.startsWith("/"))
            resource = resource.substring(1);
        Enumeration resources = cl.getResources(resource);
        int count = 0;
        while (resources.hasMoreElements()) {
            URL url = (URL) resources.nextElement();
            InputStream in = url.openStream();
            parse(in, url.toString(), prefix);
            in.close();
            count++;
        }
        return count;
    }
            
    /**
     * Parses stream contents.
     *
     * @param stream the input stream to parse
     * @param sourceName the name of the source, used in error messages
     * @param prefix the (optional) prefix to prepend to all root level nodes
     * @exception IOException if there is a problem reading the stream
     */
    public synchronized void parse(InputStream stream, String sourceName, String prefix)
        throws SAXException, IOException {
        _depth = 0;
        _sourceName = sourceName;
        _prefix = prefix;
        if (_prefix == null)
            _prefix = "";
        SAXParser parser = XMLFactory.getSAXParser(false, false);
        try {
            parser.parse(stream,
                new HandlerBaseDefaultHandlerWrapper(this));
        }
        finally {
            reset();
        }
    }

    /**
     * Set user-specified xpath lookup prefix.
     */
    public void setLookupPrefix(String prefix) {
        _lookupPrefix = XPathMap.strip(prefix);
        if (_lookupPrefix == null)
            _lookupPrefix = "";
    }

    /**
     * Get user-specified xpath lookup prefix.
     */
    public String getLookupPrefix() {
        return _lookupPrefix;
    }

    /**
     * Number of elements for a path.
     *
     * @param path the xpath to test
     * @return the number of elements for the xpath
     */
    public int count(String path) {
        return super.count(_lookupPrefix + path);
    }

    /**
     * Whether the given path has any data.
     */
    public boolean nodeExists(String path) {
        return super.nodeExists(_lookupPrefix + path);
    }

    /**
     * Gets a string property at the given path. Returns null
     * if no property was found.
     */
    public String getString(String path) {
        return super.getString(_lookupPrefix + path);
    }

    /**
     * Gets a boolean property at the given path. Returns false
     * if no property was found.
     */
    public boolean getBoolean(String path) {
        return super.getBoolean(_lookupPrefix + path);
    }

    /**
     * Gets a integer property at the given path. Returns zero
     * if no property was found.
     */
    public int getInt(String path) {
        return super.getInt(_lookupPrefix + path);
    }

    /**
     * Gets a double property at the given path. Returns zero
     * if no property was found.
     */
    public double getDouble(String path) {
        return super.getDouble(_lookupPrefix + path);
    }

    /**
     * Gets a object property at the given path. Returns null if no
     * property was found. If the property contained is not of the
     * given type, will throw {@link ClassCastException}. 
     */
    public Object getObject(String path, Class type) {
        return super.getObject(_lookupPrefix + path, type);
    }

    /**
     * Gets the given property, which represents a array of
     * objects with common xpaths. Returns null if no property
     * was found. If the objects contained are not of the given
     * type, will throw {@link ClassCastException}. 
     */
    public Object getArray(String path, Class type) {
        return super.getArray(_lookupPrefix + path, type);
    }

    public void error(SAXParseException se)
        throws SAXException {
        throw new SAXException(_sourceName + ": " + se.getMessage());
    }

    public void fatalError(SAXParseException se)
        throws SAXException {
        throw new SAXException(_sourceName + ": " + se.getMessage());
    }

    public void startElement(String uri, String name, String qName, Attributes attrs) {
        if (++_depth == 1)
            return;
        if (_depth == 2)
            name = _prefix + name;
        super.startElement(uri, name, qName, attrs);
    }

    public void endElement(String uri, String name, String qName)
        throws SAXException {
        if (--_depth == 0)
            return;
        if (_depth == 1)
            name = _prefix + name;
        super.endElement(uri, name, qName);
    }
}
