package com.belridex.util.app;

import com.belridex.util.parse.ParseException;
import com.belridex.util.parse.StringConverter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;

import org.xml.sax.SAXException;

/**
 * Represents the system or user preferences. Preferences are cached per
 * context class loader. When looking up preference information, the
 * system will follow these rules:<br>
 * <ol>
 * <li>A system property whose name equals the requested path takes
 *     precedence over any preference file.
 * <li>System preferences are loaded from the resource named by the
 *     belridex.system.prefs system property (system.prefs by default).
 * <li>For each class C there may be an associated resource C.prefs, and
 *     for its package a resource package.prefs. Keys in these files are
 *     prefixed with the class or package name respectively.
 * <li>A lookup in the context of a class searches C/path and then
 *     the package of C followed by /path, for C and each of its
 *     superclasses, and finally path itself.
 * </ol>
 * Example:
 * <BR>Package com.belridex contains class App.
 * <BR>A call to getString(App.class,"print") results in a search for:<br>
 *     com.belridex.App/print, com.belridex/print, print.<br>
 */
public class Prefs
{
    private static Map _prefs = new HashMap ();
    private Configurator _cache = new Configurator ();
    private Set _loaded = new HashSet ();
    private boolean _sysLoaded = false;

    private Prefs ()
    {
	loadSystem ();
    }

    public static boolean hasSystem ()
    {
	return getContextPrefs ()._sysLoaded;
    }

    /**
     * Clear all cached preferences.
     */
    public static void clear ()
    {
	_prefs.clear ();
    }

    private static boolean isStopPoint (Class type)
    {
	return (type == null || type.getName ().startsWith ("java."));
    }

    private static Prefs getContextPrefs ()
    {
	ClassLoader cl = Thread.currentThread ().getContextClassLoader ();
	Prefs p = (Prefs) _prefs.get (cl);
	if (p == null)
	{
	    p = new Prefs ();
	    _prefs.put (cl, p);
	}
	return p;
    }

    /**
     * Return the number of elements in an array.
     * @param obj The object to return the array for. The class of
     * the object will be used as the root of the search tree for
     * locating the resource, but more specific paths are also examined.
     * @param path The name of the resource, using a slash to separate
     * path info, such as "debug/level"
     */
    public static int count (Object obj, String path)
    {
	return getContextPrefs ()._count (obj, path);
    }

    /**
     * Return a string preference.
     * @param obj The object to return the resource for. The class of
     * the object will be used as the root of the search tree for
     * locating the resource, but more specific paths are also examined.
     * E.g., a property set at the class or package level
     * will be returned in favor of the base preference.
     * @param path The name of the resource, using a slash to separate
     * path info, such as "debug/level"
     * @param def The default value to return if the resource is
     * not defined.
     */
    public static String getString (Object obj, String path, String def)
    {
	return getContextPrefs ()._getString (obj, path, def);
    }

    /**
     * Return a required string preference. If the preference
     * is not defined, an exception will be thrown.
     * @param obj The object to return the resource for. The class of
     * the object will be used as the root of the search tree for
     * locating the resource, but more specific paths are also examined.
     * E.g., a property set at the class or package level
     * will be returned in favor of the base preference.
     * @param path The name of the resource, using a slash to separate
     * path info, such as "debug/level"
     */
    public static String getRequiredString (Object obj, String path)
    {
	return getContextPrefs ()._getRequiredString (obj, path);
    }

    /**
     * Return a boolean preference.
     * @param obj The object to return the resource for. The class of 
     * the object will be used as the root of the search tree for 
     * locating the resource, but more specific paths are also examined.
     * E.g., a property set at the class or package level
     * will be returned in favor of the base preference.
     * @param path The name of the resource, using a slash to separate
     * path info, such as "debug/level"
     * @param def The default value to return if the resource is 
     * not defined.
     */
    public static boolean getBoolean (Object obj, String path, boolean def)
    {
	return getContextPrefs ()._getBoolean (obj, path, def);
    }

    /**
     * Return a required boolean preference.
     * If the preference is not defined, an exception will be thrown.
     * @param obj The object to return the resource for. The class of 
     * the object will be used as the root of the search tree for 
     * locating the resource, but more specific paths are also examined.
     * E.g., a property set at the class or package level
     * will be returned in favor of the base preference.
     * @param path The name of the resource, using a slash to separate
     * path info, such as "debug/level"
     */
    public static boolean getRequiredBoolean (Object obj, String path)
    {
	return getContextPrefs ()._getRequiredBoolean (obj, path);
    }

    /**
     * Return an integer preference.
     * @param obj The object to return the resource for. The class of
     * the object will be used as the root of the search tree for
     * locating the resource, but more specific paths are also examined.
     * E.g., a property set at the class or package level
     * will be returned in favor of the base preference.
     * @param path The name of the resource, using a slash to separate
     * path info, such as "debug/level"
     * @param def The default value to return if the resource is
     * not defined.
     */
    public static int getInt (Object obj, String path, int def)
    {
	return getContextPrefs ()._getInt (obj, path, def);
    }

    /**
     * Return a required integer preference. If the preference is not
     * defined, an exception will be thrown.
     * @param obj The object to return the resource for. The class of
     * the object will be used as the root of the search tree for
     * locating the resource, but more specific paths are also examined.
     * E.g., a property set at the class or package level
     * will be returned in favor of the base preference.
     * @param path The name of the resource, using a slash to separate
     * path info, such as "debug/level"
     */
    public static int getRequiredInt (Object obj, String path)
    {
	return getContextPrefs ()._getRequiredInt (obj, path);
    }

    /**
     * Return a double preference.
     * @param obj The object to return the resource for. The class of
     * the object will be used as the root of the search tree for
     * locating the resource, but more specific paths are also examined.
     * E.g., a property set at the class or package level
     * will be returned in favor of the base preference.
     * @param path The name of the resource, using a slash to separate
     * path info, such as "debug/level"
     * @param def The default value to return if the resource is
     * not defined.
     */
    public static double getDouble (Object obj, String path, double def)
    {
	return getContextPrefs ()._getDouble (obj, path, def);
    }

    /**
     * Return a required double preference.  If the preference is not
     * defined, an exception will be thrown.
     * @param obj The object to return the resource for. The class of
     * the object will be used as the root of the search tree for
     * locating the resource, but more specific paths are also examined.
     * E.g., a property set at the class or package level
     * will be returned in favor of the base preference.
     * @param path The name of the resource, using a slash to separate
     * path info, such as "debug/level"
     */
    public static double getRequiredDouble (Object obj, String path)
    {
	return getContextPrefs ()._getRequiredDouble (obj, path);
    }

    /**
     * Return an preference.
     * @param obj The object to return the resource for. The class of
     * the object will be used as the root of the search tree for
     * locating the resource, but more specific paths are also examined.
     * E.g., a property set at the class or package level
     * will be returned in favor of the base preference.
     * @param path The name of the resource, using a slash to separate
     * path info, such as "debug/level"
     * @param type The class of the returned object.
     * @param def The default value to return if the resource is
     * not defined.
     * @exception ParseException if the preference object cannot be created
     * from the string supplied in the preference settings.
     */
    public static Object getObject (Object obj, 
	String path, Class type, Object def)
    {
	return getContextPrefs ()._getObject (obj, path, type, def);
    }

    /**
     * Return a required preference.
     * If the preference is not defined, an exception will be thrown.
     * @param obj The object to return the resource for. The class of 
     * the object will be used as the root of the search tree for 
     * locating the resource, but more specific paths are also examined.
     * E.g., a property set at the class or package level
     * will be returned in favor of the base preference.
     * @param path The name of the resource, using a slash to separate
     * path info, such as "debug/level"
     * @param type The class of the returned object.
     * @exception ParseException if the preference object cannot be created 
     * from the string supplied in the preference settings.
     * */
    public static Object getRequiredObject (Object obj, 
	String path, Class type)
    {
	return getContextPrefs ()._getRequiredObject (obj, path, type);
    }

    /**
     * Return an array of objects preference.
     * @param obj The object to return the resource for. The class of 
     * the object will be used as the root of the search tree for 
     * locating the resource, but more specific paths are also examined.
     * E.g., a property set at the class or package level
     * will be returned in favor of the base preference.
     * @param path The name of the resource, using a slash to separate
     * path info, such as "debug/level"
     * @param type The class of the returned object.
     * @param def The default value to return if the resource is not defined.
     * @exception ParseException if the preference object cannot be created from 
     * the string supplied in the preference settings.
     */
    public static Object getArray (Object obj, 
	String path, Class type, Object def)
    {
	return getContextPrefs ()._getArray (obj, path, type, def);
    }

    /**
     * Return a required preference.
     * If the preference is not defined, an exception will be thrown.
     * @param obj The object to return the resource for. The class of 
     * the object will be used as the root of the search tree for 
     * locating the resource, but more specific paths are also examined.
     * E.g., a property set at the class or package level 
     * will be returned in favor of the base preference.
     * @param path The name of the resource, using a slash to separate
     * path info, such as "debug/level"
     * @param type The class of the returned object.
     * @exception ParseException if the preference object cannot be created 
     * from the string supplied in the preference settings.
     */
    public static Object getRequiredArray (Object obj, String path, Class type)
    {
	return getContextPrefs ()._getRequiredArray (obj, path, type);
    }

    private int _count (Object obj, String path)
    {
	path = getPath (obj, path);
	if (path == null)
	    return 0;
	return _cache.count (path);
    }

    private String _getString (Object obj, String path, String def)
    {
	String sysVal = System.getProperty (path);
	if (sysVal != null)
		return sysVal;

	String usePath = getPath (obj, path);
	if (usePath == null)
	    return def;
	return _cache.getString (usePath);
    }

    private String _getRequiredString (Object obj, String path)
    {
	String sysVal = System.getProperty (path);
	if (sysVal != null)
		return sysVal;

	String usePath = getPath (obj, path);
	if (usePath == null)
	    throw new MissingResourceException (path, obj.toString (), path);
	return _cache.getString (usePath);
    }

    private boolean _getBoolean (Object obj, String path, boolean def)
    {
	String sysVal = System.getProperty (path);
	if (sysVal != null)
		return StringConverter.getBooleanInstance (sysVal);

	String usePath = getPath (obj, path);
	if (usePath == null)
	    return def;
	return _cache.getBoolean (usePath);
    }

    private boolean _getRequiredBoolean (Object obj, String path)
    {
	String sysVal = System.getProperty (path);
	if (sysVal != null)
		return StringConverter.getBooleanInstance (sysVal);

	String usePath = getPath (obj, path);
	if (usePath == null)
	    throw new MissingResourceException (path, obj.toString (), path);
	return _cache.getBoolean (usePath);
    }

    private int _getInt (Object obj, String path, int def)
    {
	String sysVal = System.getProperty (path);
	if (sysVal != null)
		return StringConverter.getIntInstance (sysVal);

	String usePath = getPath (obj, path);
	if (usePath == null)
	    return def;
	return _cache.getInt (usePath);
    }

    private int _getRequiredInt (Object obj, String path)
    {
	String sysVal = System.getProperty (path);
	if (sysVal != null)
		return StringConverter.getIntInstance (sysVal);

	String usePath = getPath (obj, path);
	if (usePath == null)
	    throw new MissingResourceException (path, obj.toString (), path);
	return _cache.getInt (usePath);
    }

    private double _getDouble (Object obj, String path, double def)
    {
	String sysVal = System.getProperty (path);
	if (sysVal != null)
		return StringConverter.getDoubleInstance (sysVal);

	String usePath = getPath (obj, path);
	if (usePath == null)
	    return def;
	return _cache.getDouble (usePath);
    }

    private double _getRequiredDouble (Object obj, String path)
    {
	String sysVal = System.getProperty (path);
	if (sysVal != null)
		return StringConverter.getDoubleInstance (sysVal);

	String usePath = getPath (obj, path);
	if (usePath == null)
	    throw new MissingResourceException (path, obj.toString (), path);
	return _cache.getDouble (usePath);
    }

    private Object _getObject (Object obj, String path, Class type, Object def)
    {
	String sysVal = System.getProperty (path);
	if (sysVal != null)
		return StringConverter.getInstance (sysVal, type);

	String usePath = getPath (obj, path);
	if (usePath == null)
	    return def;
	return _cache.getObject (usePath, type);
    }

    private Object _getRequiredObject (Object obj, String path, Class type)
    {
	String sysVal = System.getProperty (path);
	if (sysVal != null)
		return StringConverter.getInstance (sysVal, type);

	String usePath = getPath (obj, path);
	if (usePath == null)
	    throw new MissingResourceException (path, obj.toString (), path);
	return _cache.getObject (usePath, type);
    }

    private Object _getArray (Object obj, String path, Class type, Object def)
    {
	String sysVal = System.getProperty (path);
	if (sysVal != null)
		return StringConverter.getInstanceArray (sysVal, type);

	String usePath = getPath (obj, path);
	if (usePath == null)
	    return def;
	return _cache.getArray (usePath, type);
    }

    private Object _getRequiredArray (Object obj, String path, Class type)
    {
	String sysVal = System.getProperty (path);
	if (sysVal != null)
		return StringConverter.getInstanceArray (sysVal, type);

	String usePath = getPath (obj, path);
	if (usePath == null)
	    throw new MissingResourceException (path, obj.toString (), path);
	return _cache.getArray (usePath, type);
    }

    private String getPath (Object obj, String path)
    {
	Class type = null;
	if (obj instanceof Class)
	    type = (Class) obj;
	else if (obj != null)
	    type = obj.getClass ();
	if (type != null)
	    load (type);

	Class curType = type;
	String curKey;

	while (!isStopPoint (curType))
	{
	    curKey = curType.getName () + '/' + path;
	    if (_cache.nodeExists (curKey))
		return curKey;

	    int dot = curType.getName ().lastIndexOf ('.');
	    if (dot != -1)
		curKey = curType.getName ().substring (0, dot) + '/' + path;
	    else
		curKey = path;
	    if (_cache.nodeExists (curKey))
		return curKey;

	    curType = curType.getSuperclass ();
	}
	if (_cache.nodeExists (path))
	    return path;
	return null;
    }

    private synchronized void load (Class type)
    {
	if (isStopPoint (type))
	    return;
	if (_loaded.contains (type.getName ()))
	    return;

	String className = type.getName ();
	String packageName = "";
	int dotIndex = className.lastIndexOf ('.');
	if (dotIndex != -1)
	{
	    packageName = className.substring (0, dotIndex);
	    className = className.substring (dotIndex+1);
	}


	try
	{
	    URL url;
	    InputStream is;

	    // look for 'class.prefs'
	    url = type.getResource (className + ".prefs");
	    if (url != null)
	    {
		is = url.openStream ();
		_cache.parse (is, url.toString (), 
		    type.getName () + "/");
		is.close ();
	    }

	    if (!_loaded.contains (packageName))
	    {
		// load package.prefs
		url = type.getResource ("package.prefs");
		if (url != null)
		{
		    is = url.openStream ();
		    _cache.parse (is, url.toString (), 
			packageName + "/");
		    is.close ();
		}

		_loaded.add (packageName);
	    }
	}
	catch (Exception e)
	{
	    throw new ParseException (e);
	}

	load (type.getSuperclass ());
	_loaded.add (type.getName ());
    }

    private synchronized void loadSystem ()
    {
	String systemPrefsName = System.getProperty (
	    "belridex.system.prefs", "system.prefs");

	try
	{
	    URL url;
	    InputStream is;
	    ClassLoader cl = Thread.currentThread ().getContextClassLoader ();

	    Enumeration resources = cl.getResources (systemPrefsName);
	    if (resources.hasMoreElements ())
	    {
		url = null;
		is = null;
		while (resources.hasMoreElements ())
		{
		    url = (URL) resources.nextElement ();
		    is = url.openStream ();
		    _cache.parse (is, url.toString (), "");
		    is.close ();
		}
		_sysLoaded = true;
	    }
	    else
	    {
		url = cl.getResource (systemPrefsName);
		if (url != null)
		{
		    _cache.parse (url.openStream (), url.toString (), "");
		    _sysLoaded = true;
		}
	    }
	}
	catch (SAXException se)
	{
	    throw new ParseException (Localized.get (this, "system-prefs-error", 
		systemPrefsName), se);
	}
	catch (IOException ioe)
	{
	    throw new ParseException (Localized.get (this, "system-prefs-error", 
		systemPrefsName), ioe);
	}
	catch (Exception e) // other failures leave the system prefs unloaded
	{

	}
    }
}
