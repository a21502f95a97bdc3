package com.belridex.kodo.meta;

import com.belridex.util.xml.XMLFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.jdo.JDOHelper;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import serp.util.Localizer;

/**
 * Parser for JDO 1.0 metadata. For a class it reads the metadata files
 * JDO names for it, from the most general to the most specific:
 * <code>package.jdo</code> in each package from the root down to the
 * class's package, then <code>&lt;class&gt;.jdo</code> beside the class,
 * until one describes the class. It creates a {@link ClassMetaData} for
 * every class the files describe and sets the class, field, collection,
 * map and array attributes and the <code>kodo</code> extensions on it.
 * A map's value type is kept as the field's element type. Each file is
 * read only once, until {@link #dropCache}. A DOCTYPE is resolved to the
 * JDO DTD of the JDO jar, never over the network.
 *
 * <P>
 * When validating, a class or field named by the metadata that cannot be
 * found is an error; otherwise it is skipped.
 * </P>
 */
public class JDOMetaDataParser
    extends DefaultHandler
{
    private static Localizer _loc = Localizer.forPackage
        (JDOMetaDataParser.class);

    // the metadata files read already
    private static final Set _parsed = new HashSet ();

    private final ClassLoader _loader;
    private boolean _validate = false;
    private Collection _metas = new ArrayList ();

    // parse state
    private Locator _locator = null;
    private String _package = null;
    private ClassMetaData _meta = null;
    private FieldMetaData _field = null;
    private int _skip = 0;

    /**
     * @param loader the loader of the metadata files and of the classes
     * they name; null for the system class loader
     */
    public JDOMetaDataParser (ClassLoader loader)
    {
        _loader = (loader == null) ? ClassLoader.getSystemClassLoader ()
            : loader;
    }

    /**
     * Forget which metadata files have been read.
     */
    public static void dropCache ()
    {
        synchronized (_parsed)
        {
            _parsed.clear ();
        }
    }

    /**
     * Parse the metadata files for the given type that have not been read
     * yet.
     *
     * @param type the type whose metadata to find
     * @param validate whether classes and fields that cannot be found are
     * errors
     * @return the unfinished metadata of every class described in the files
     * read; empty if there were none
     */
    public Collection parseMetaData (Class type, boolean validate)
        throws SAXException
    {
        _validate = validate;

        String name = type.getName ();
        List rsrcs = new ArrayList ();
        rsrcs.add ("package.jdo");
        for (int dot = name.indexOf ('.'); dot != -1;
            dot = name.indexOf ('.', dot + 1))
            rsrcs.add (name.substring (0, dot).replace ('.', '/')
                + "/package.jdo");
        rsrcs.add (name.replace ('.', '/') + ".jdo");

        List read = new ArrayList ();
        URL url;
        for (Iterator itr = rsrcs.iterator (); itr.hasNext ()
            && !describes (type); )
        {
            url = _loader.getResource ((String) itr.next ());
            if (url == null)
                continue;
            synchronized (_parsed)
            {
                if (_parsed.contains (url.toString ()))
                    continue;
            }
            parse (url);
            read.add (url.toString ());
        }

        synchronized (_parsed)
        {
            _parsed.addAll (read);
        }
        return _metas;
    }

    /**
     * Clear the parse state; the collection returned by the last parse is
     * left as it is.
     */
    public void reset ()
    {
        _metas = new ArrayList ();
        _locator = null;
        _package = null;
        _meta = null;
        _field = null;
        _skip = 0;
    }

    private boolean describes (Class type)
    {
        for (Iterator itr = _metas.iterator (); itr.hasNext (); )
            if (((ClassMetaData) itr.next ()).getDescribedType () == type)
                return true;
        return false;
    }

    private void parse (URL url)
        throws SAXException
    {
        InputStream in = null;
        try
        {
            in = url.openStream ();
            InputSource src = new InputSource (in);
            src.setSystemId (url.toString ());
            XMLFactory.getSAXParser (false, false).parse (src, this);
        }
        catch (IOException ioe)
        {
            throw new SAXException (ioe.toString (), ioe);
        }
        finally
        {
            try
            {
                if (in != null)
                    in.close ();
            }
            catch (IOException ioe)
            {
            }
        }
    }

    public InputSource resolveEntity (String publicId, String systemId)
    {
        InputStream in = null;
        if (systemId != null && systemId.endsWith (".dtd")
            && systemId.indexOf ("jdo") != -1)
            in = JDOHelper.class.getResourceAsStream ("jdo.dtd");
        if (in == null)
            in = new ByteArrayInputStream (new byte[0]);
        return new InputSource (in);
    }

    public void setDocumentLocator (Locator locator)
    {
        _locator = locator;
    }

    public void startElement (String uri, String localName, String name,
        Attributes attrs)
        throws SAXException
    {
        if (_skip > 0)
            _skip++;
        else if ("package".equals (name))
            _package = attrs.getValue ("name");
        else if ("class".equals (name))
            startClass (attrs);
        else if ("field".equals (name))
            startField (attrs);
        else if ("extension".equals (name))
            startExtension (attrs);
        else if (_field != null && ("collection".equals (name)
            || "array".equals (name) || "map".equals (name)))
        {
            String str = attrs.getValue ("element-type");
            if (str != null)
                setElementType (str);
            str = attrs.getValue ("embedded-element");
            if (str != null)
                _field.setEmbeddedElement ("true".equals (str));

            // a map's value is held as the field's element
            str = attrs.getValue ("value-type");
            if (str != null)
                setElementType (str);
            str = attrs.getValue ("embedded-value");
            if (str != null)
                _field.setEmbeddedElement ("true".equals (str));
            str = attrs.getValue ("key-type");
            if (str != null)
            {
                Class cls = classForName (str, false);
                if (cls != null)
                    _field.setKeyType (cls);
            }
            str = attrs.getValue ("embedded-key");
            if (str != null)
                _field.setEmbeddedKey ("true".equals (str));
        }
    }

    public void endElement (String uri, String localName, String name)
    {
        if (_skip > 0)
            _skip--;
        else if ("class".equals (name))
            _meta = null;
        else if ("field".equals (name))
            _field = null;
    }

    private void startClass (Attributes attrs)
        throws SAXException
    {
        Class type = classForName (attrs.getValue ("name"), true);
        if (type == null)
        {
            _skip = 1;
            return;
        }

        _meta = new ClassMetaData (type);
        _metas.add (_meta);

        String str = attrs.getValue ("persistence-capable-superclass");
        Class cls;
        if (str != null && (cls = classForName (str, false)) != null)
            _meta.setPersistenceCapableSuperclass (cls);
        str = attrs.getValue ("objectid-class");
        if (str != null && (cls = classForName (str, false)) != null)
            _meta.setObjectIdClass (cls);

        // an explicit identity type wins over the one an id class implies
        str = attrs.getValue ("identity-type");
        if ("application".equals (str))
            _meta.setIdentityType (ClassMetaData.ID_APPLICATION);
        else if ("datastore".equals (str))
            _meta.setIdentityType (ClassMetaData.ID_DATASTORE);
        else if ("nondurable".equals (str))
            _meta.setIdentityType (ClassMetaData.ID_NONE);
        else if (str != null)
            throw badValue ("identity-type", str);

        str = attrs.getValue ("requires-extent");
        if (str != null)
            _meta.setRequiresExtent ("true".equals (str));
    }

    private void startField (Attributes attrs)
        throws SAXException
    {
        if (_meta == null)
        {
            _skip = 1;
            return;
        }

        String name = attrs.getValue ("name");
        String mod = attrs.getValue ("persistence-modifier");
        FieldMetaData fmd = _meta.getDeclaredField (name);
        if (fmd == null && !_meta.isEnhanced ())
        {
            Field field = null;
            try
            {
                field = _meta.getDescribedType ().getDeclaredField (name);
            }
            catch (NoSuchFieldException nsfe)
            {
            }
            if (field != null)
                fmd = _meta.addField (name, field.getType ());
        }
        if (fmd == null)
        {
            if (_validate && !"none".equals (mod))
                throw new SAXParseException (_loc.get ("no-field",
                    new Object[]{ name, _meta.getDescribedType () }),
                    _locator);
            _skip = 1;
            return;
        }

        if ("none".equals (mod))
            fmd.invalidate ();
        else if ("transactional".equals (mod))
            fmd.setPersistent (false);
        else if (mod != null && !"persistent".equals (mod))
            throw badValue ("persistence-modifier", mod);

        String str = attrs.getValue ("null-value");
        if ("exception".equals (str))
            fmd.setNullValue (FieldMetaData.NULL_EXCEPTION);
        else if ("default".equals (str))
            fmd.setNullValue (FieldMetaData.NULL_DEFAULT);
        else if ("none".equals (str))
            fmd.setNullValue (FieldMetaData.NULL_NONE);
        else if (str != null)
            throw badValue ("null-value", str);

        str = attrs.getValue ("primary-key");
        if (str != null)
            fmd.setPrimaryKey ("true".equals (str));
        str = attrs.getValue ("default-fetch-group");
        if (str != null)
            fmd.setInDefaultFetchGroup ("true".equals (str));
        str = attrs.getValue ("embedded");
        if (str != null)
            fmd.setEmbedded ("true".equals (str));
        _field = fmd;
    }

    private void startExtension (Attributes attrs)
    {
        // nested extensions belong to their enclosing extension
        _skip = 1;
        if (!Extensions.VENDOR_NAME.equals (attrs.getValue ("vendor-name")))
            return;

        Extensions ext = (_field != null) ? (Extensions) _field : _meta;
        if (ext != null)
            ext.addExtension (attrs.getValue ("key"),
                attrs.getValue ("value"));
    }

    private void setElementType (String name)
        throws SAXException
    {
        Class cls = classForName (name, false);
        if (cls != null)
            _field.setElementType (cls);
    }

    /**
     * Load the named class. A class element's name is relative to the
     * package; other names without a package are looked up in the
     * package, then in java.lang.
     *
     * @return the class, or null if it is not found and not validating
     */
    private Class classForName (String name, boolean inPackage)
        throws SAXException
    {
        String pkg = (_package == null || _package.length () == 0) ? ""
            : _package + ".";
        String[] names;
        if (inPackage)
            names = new String[]{ pkg + name };
        else if (name.indexOf ('.') != -1)
            names = new String[]{ name };
        else
            names = new String[]{ pkg + name, "java.lang." + name };

        for (int i = 0; i < names.length; i++)
        {
            try
            {
                return Class.forName (names[i], false, _loader);
            }
            catch (ClassNotFoundException cnfe)
            {
            }
        }

        if (_validate)
            throw new SAXParseException (_loc.get ("no-class", names[0]),
                _locator);
        return null;
    }

    private SAXException badValue (String attr, String value)
    {
        return new SAXParseException (_loc.get ("bad-attr",
            new Object[]{ attr, value }), _locator);
    }
}
