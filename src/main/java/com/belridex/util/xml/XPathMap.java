package com.belridex.util.xml;

import com.belridex.util.parse.StringConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that stores the text of each element of the parsed
 * documents under its xpath: the element names from the root down,
 * joined with <code>/</code>. The text of an element is a value at its
 * path; an element without text still makes its path exist. Documents
 * parsed one after the other add to the same map.
 *
 */
public class XPathMap
    extends DefaultHandler
{
    private static final String VALUE = "value";

    // path -> list of string values
    private Map _values = new HashMap();
    private boolean _allowValueElements = false;
    private boolean _allowArrayElements = false;

    // parse state: the paths and text buffers of the open elements
    private LinkedList _paths = new LinkedList();
    private LinkedList _texts = new LinkedList();

    /**
     * Whether <code>value</code> elements add their text as array
     * entries to the path of their parent element.
     */
    public void setAllowValueElements(boolean allow) {
        _allowValueElements = allow;
    }

    /**
     * Whether repeated elements at the same path add to its array of
     * values, rather than replacing its value.
     */
    public void setAllowArrayElements(boolean allow) {
        _allowArrayElements = allow;
    }

    /**
     * Clear the parse state. The stored values are kept.
     */
    public void reset() {
        _paths.clear();
        _texts.clear();
    }

    /**
     * Normalize the given xpath: trims it and removes leading slashes.
     * Returns null for a null or empty path.
     */
    public static String strip(String path) {
        if (path == null)
            return null;
        path = path.trim();
        while (path.startsWith("/"))
            path = path.substring(1);
        if (path.length() == 0)
            return null;
        return path;
    }

    /**
     * Number of values at the given path.
     */
    public int count(String path) {
        List vals = getValues(path);
        return (vals == null) ? 0 : vals.size();
    }

    /**
     * Whether the given path was found in a parsed document.
     */
    public boolean nodeExists(String path) {
        return getValues(path) != null;
    }

    /**
     * Gets the string at the given path: the last value parsed for it.
     * Returns null if there is none.
     */
    public String getString(String path) {
        return getLast(path);
    }

    private String getLast(String path) {
        List vals = getValues(path);
        if (vals == null || vals.isEmpty())
            return null;
        return (String) vals.get(vals.size() - 1);
    }

    /**
     * Gets a boolean at the given path. Returns false if there is none.
     */
    public boolean getBoolean(String path) {
        return StringConverter.getBooleanInstance(getLast(path));
    }

    /**
     * Gets an integer at the given path. Returns zero if there is none.
     */
    public int getInt(String path) {
        String val = getLast(path);
        return (val == null) ? 0 : StringConverter.getIntInstance(val);
    }

    /**
     * Gets a double at the given path. Returns zero if there is none.
     */
    public double getDouble(String path) {
        String val = getLast(path);
        return (val == null) ? 0 : StringConverter.getDoubleInstance(val);
    }

    /**
     * Gets the value at the given path converted to the given type.
     * Returns null if there is none.
     */
    public Object getObject(String path, Class type) {
        String val = getLast(path);
        return (val == null) ? null : StringConverter.getInstance(val, type);
    }

    /**
     * Gets all values at the given path as an array of the given type.
     * Returns null if the path does not exist.
     */
    public Object getArray(String path, Class type) {
        List vals = getValues(path);
        return (vals == null) ? null
            : StringConverter.getInstanceArray(vals, type);
    }

    public void startElement(String uri, String name, String qName,
        Attributes attrs) {
        String parent = (_paths.isEmpty()) ? null : (String) _paths.getLast();
        String path;
        if (parent == null)
            path = name;
        else if (_allowValueElements && VALUE.equals(name))
            path = parent;
        else
            path = parent + "/" + name;
        _paths.addLast(path);
        _texts.addLast(new StringBuffer());
    }

    public void endElement(String uri, String name, String qName)
        throws SAXException {
        String path = strip((String) _paths.removeLast());
        String text = _texts.removeLast().toString().trim();

        List vals = (List) _values.get(path);
        if (vals == null) {
            vals = new ArrayList();
            _values.put(path, vals);
        }
        if (text.length() == 0)
            return;
        if (!_allowArrayElements
            && !(_allowValueElements && VALUE.equals(name)))
            vals.clear();
        vals.add(text);
    }

    public void characters(char[] ch, int start, int length) {
        if (!_texts.isEmpty())
            ((StringBuffer) _texts.getLast()).append(ch, start, length);
    }

    private List getValues(String path) {
        return (List) _values.get(strip(path));
    }
}
