package com.belridex.kodo.meta;

import com.belridex.kodo.util.ImplHelper;
import com.belridex.kodo.util.ObjectIds;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.jdo.JDOException;
import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOUserException;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;

import org.xml.sax.SAXException;

import serp.util.Localizer;

/**
 * Holds metadata about a persistent type. Instances are obtained through
 * {@link #getInstance}, which parses and caches the metadata.
 *
 * <P>
 * Fields whose types are primitives, arrays, the primitive wrappers,
 * String, BigInteger, BigDecimal, Locale, Date, or one of the standard
 * collection and map types are treated as persistent by default.
 * </P>
 */
public class ClassMetaData 
    extends Extensions
{
    /**
     * No identity.
     */
    public static final int ID_NONE = 0;

    /**
     * Identity based on a datastore identity.
     */
    public static final int ID_DATASTORE = 1;

    /**
     * Identity based on an application (user) identity.
     */
    public static final int ID_APPLICATION = 2;

    ////////////////////////////////////////
    // Class caches filled by classForName //
    ////////////////////////////////////////

    static Class classMetaDataType;
    static Class booleanType;
    static Class byteType;
    static Class charType;
    static Class doubleType;
    static Class floatType;
    static Class intType;
    static Class longType;
    static Class shortType;
    static Class stringType;
    static Class bigIntegerType;
    static Class bigDecimalType;
    static Class localeType;
    static Class dateType;
    static Class collectionType;
    static Class listType;
    static Class setType;
    static Class sortedSetType;
    static Class arrayListType;
    static Class linkedListType;
    static Class hashSetType;
    static Class treeSetType;
    static Class vectorType;
    static Class mapType;
    static Class sortedMapType;
    static Class hashMapType;
    static Class hashtableType;
    static Class propertiesType;
    static Class treeMapType;
    static Class persistenceCapableType;

    private static Localizer _loc =
        Localizer.forPackage (classMetaDataType == null 
            ? (classMetaDataType = classForName (
            "com.belridex.kodo.meta.ClassMetaData")) : classMetaDataType);
    private static Map _cache = new HashMap ();
    private static Set _persistentTypes = new HashSet (28, (float) 1);

    private Class _type = null;
    private Class _super = null;
    private int _identity = ID_DATASTORE;
    private Class _objectId = null;
    private boolean _extent = true;
    private boolean _finished = false;
    private boolean _enhanced = true;
    private Collection _fieldSet = null;
    private FieldMetaData[] _allFields = null;
    private FieldMetaData[] _fields = null;

    static {
        _persistentTypes.add (booleanType == null 
            ? (booleanType = classForName ("java.lang.Boolean")) 
            : booleanType);
        _persistentTypes.add (byteType == null 
            ? (byteType = classForName ("java.lang.Byte")) : byteType);
        _persistentTypes.add (charType == null 
            ? (charType = classForName ("java.lang.Character")) : charType);
        _persistentTypes.add (doubleType == null 
            ? (doubleType = classForName ("java.lang.Double")) : doubleType);
        _persistentTypes.add (floatType == null 
            ? (floatType = classForName ("java.lang.Float")) : floatType);
        _persistentTypes.add (intType == null 
            ? (intType = classForName ("java.lang.Integer")) : intType);
        _persistentTypes.add (longType == null 
            ? (longType = classForName ("java.lang.Long")) : longType);
        _persistentTypes.add (shortType == null 
            ? (shortType = classForName ("java.lang.Short")) : shortType);
        _persistentTypes.add (stringType == null 
            ? (stringType = classForName ("java.lang.String")) : stringType);
        _persistentTypes.add (bigIntegerType == null 
            ? (bigIntegerType = classForName ("java.math.BigInteger")) 
            : bigIntegerType);
        _persistentTypes.add (bigDecimalType == null 
            ? (bigDecimalType = classForName ("java.math.BigDecimal")) 
            : bigDecimalType);
        _persistentTypes.add (localeType == null 
            ? (localeType = classForName ("java.util.Locale")) : localeType);
        _persistentTypes.add (dateType == null 
            ? (dateType = classForName ("java.util.Date")) : dateType);
        _persistentTypes.add (collectionType == null 
            ? (collectionType = classForName ("java.util.Collection"))
            : collectionType);
        _persistentTypes.add (listType == null 
            ? (listType = classForName ("java.util.List")) : listType);
        _persistentTypes.add (setType == null 
            ? (setType = classForName ("java.util.Set")) : setType);
        _persistentTypes.add (sortedSetType == null 
            ? (sortedSetType = classForName ("java.util.SortedSet")) 
            : sortedSetType);
        _persistentTypes.add (arrayListType == null 
            ? (arrayListType = classForName ("java.util.ArrayList")) 
            : arrayListType);
        _persistentTypes.add (linkedListType == null 
            ? (linkedListType = classForName ("java.util.LinkedList")) 
            : linkedListType);
        _persistentTypes.add (hashSetType == null 
            ? (hashSetType = classForName ("java.util.HashSet")) 
            : hashSetType);
        _persistentTypes.add (treeSetType == null 
            ? (treeSetType = classForName ("java.util.TreeSet")) 
            : treeSetType);
        _persistentTypes.add (vectorType == null 
            ? (vectorType = classForName ("java.util.Vector")) : vectorType);
        _persistentTypes.add (mapType == null 
            ? (mapType = classForName ("java.util.Map")) : mapType);
        _persistentTypes.add (sortedMapType == null 
            ? (sortedMapType = classForName ("java.util.SortedMap")) 
            : sortedMapType);
        _persistentTypes.add (hashMapType == null 
            ? (hashMapType = classForName ("java.util.HashMap")) : hashMapType);
        _persistentTypes.add (hashtableType == null 
            ? (hashtableType = classForName ("java.util.Hashtable")) 
            : hashtableType);
        _persistentTypes.add (propertiesType == null 
            ? (propertiesType = classForName ("java.util.Properties")) 
            : propertiesType);
        _persistentTypes.add (treeMapType == null 
            ? (treeMapType = classForName ("java.util.TreeMap")) 
            : treeMapType);
    }

    /**
     * @exclude
     */
    public static void dropCache ()
    {
        _cache = new HashMap ();
    }

    /**
     * Retrieve a metadata instance.
     *
     * @param type the type whose metadata to retrieve
     * @return the metadata, or null if the type is null; if not cached
     * already, it is parsed with a new {@link JDOMetaDataParser} using the
     * type's class loader, validating unless the type is already
     * persistence-capable
     * @see #getInstance(Class,JDOMetaDataParser,boolean)
     * @see JDOMetaDataParser
     */
    public static synchronized ClassMetaData getInstance (Class type)
    {
        if (type == null)
            return null;

        ClassMetaData meta = (ClassMetaData) _cache.get (type.getName ());
        if (meta != null)
            return meta;

        boolean validate = !(persistenceCapableType == null
            ? (persistenceCapableType = classForName (
            "javax.jdo.spi.PersistenceCapable")) : persistenceCapableType).
            isAssignableFrom (type);
        return newInstance (type, new JDOMetaDataParser (
            type.getClassLoader ()), validate);
    }

    /**
     * Retrieve a metadata instance.
     *
     * @param type the type whose metadata to retrieve
     * @param parser the parser to use if the metadata is not cached
     * @param validate whether to validate the parsed metadata
     * @return the metadata, or null if the type is null
     * @see JDOMetaDataParser
     */
    public static synchronized ClassMetaData getInstance (Class type, 
        JDOMetaDataParser parser, boolean validate)
    {
        if (type == null)
            return null;

        ClassMetaData meta = (ClassMetaData) _cache.get (type.getName ());
        if (meta != null)
            return meta;

        return newInstance (type, parser, validate);
    }

    private static ClassMetaData newInstance (Class type, 
        JDOMetaDataParser parser, boolean validate)
    {
        Collection metas = null;
        try
        {
            metas = parser.parseMetaData (type, validate);
        }
        catch (SAXException se)
        {
            throw new JDOException (se.toString (), se);
        }
        finally
        {
            parser.reset ();
        }

        // cache all parsed metas before finishing any of them, since
        // finishing may look up the other metas parsed at the same time
        ClassMetaData meta;
        Iterator itr = metas.iterator ();
        while (itr.hasNext ())
        {
            meta = (ClassMetaData) itr.next ();
            _cache.put (meta.getDescribedType ().getName (), meta);
        }

        // finish the metas
        itr = metas.iterator ();
        while (itr.hasNext ())
            ((ClassMetaData) itr.next ()).finish (validate);

        // the requested type's metadata is now in the cache
        return (ClassMetaData) _cache.get (type.getName ()); 
    }

    ////////////////////
    // Instance Stuff //
    ////////////////////

    /**
     * Construct a metadata instance for a persistent type. If the type is
     * enhanced, its superclass and fields are read from the enhanced type;
     * otherwise the instance is marked as not enhanced and its fields are
     * added during parsing and resolved when finished.
     *
     * @param type the class to collect the metadata for
     * @see #getInstance
     */
    ClassMetaData (Class type)
    {
        if (type.isInterface ())
            throw new JDOFatalUserException (_loc.get ("interface", type));

        _type = type;

        // test to see whether fields can be got from the enhanced type;
        // if it can't, can't get other data as well
        try
        {
            // an enhanced class registers itself when it is initialized
            if (PersistenceCapable.class.isAssignableFrom (_type))
                Class.forName (_type.getName (), true, _type.getClassLoader ());

            JDOImplHelper helper = ImplHelper.getInstance ();
            _super = helper.getPersistenceCapableSuperclass (_type);

            String[] fieldNames = helper.getFieldNames (_type);
            Class[] fieldTypes = helper.getFieldTypes (_type);
            _fieldSet = new ArrayList (fieldNames.length);
            for (int i = 0; i < fieldNames.length; i++)
                _fieldSet.add (new FieldMetaData (fieldNames[i], 
                    fieldTypes[i], true, this));
        }
        catch (JDOFatalUserException jfue)
        {
            _enhanced = false;
            _fieldSet = new TreeSet ();
        }
        catch (ClassNotFoundException cnfe)
        {
            throw new NoClassDefFoundError (cnfe.getMessage ());
        }
    }

    /**
     * Complete initialization of metadata. Resolves the persistent fields
     * of a non-enhanced type, optionally validates the metadata, assigns
     * field indexes, and registers the class.
     *
     * @param validate whether to validate the superclass and identity
     * @exception JDOUserException if a declared persistent field is final
     * or static
     */
    private void finish (boolean validate)
    {
        if (_finished)
            return;

        // if the class has not been enhanced, then we have to locate
        // its persistent fields from the class definition
        if (!_enhanced)
            resolvePersistentFields ();

        if (validate)
        {
            // validate the superclass if there is one
            if (_super != null)
                validateSuperclass ();

            // identity validation;
            if (_identity == ID_APPLICATION)
                validateAppIdClass ();
            else
                validateNoPKFields ();
        }

        // order the persistent fields
        _fields = new FieldMetaData[_fieldSet.size ()];
        int index = 0;
        for (Iterator itr = _fieldSet.iterator (); itr.hasNext (); index++)
        {
            _fields[index] = (FieldMetaData) itr.next ();
            _fields[index].setDeclaredIndex (index);
            _fields[index].setIndex (index);
            _fields[index].finish ();
        }

        // if this class has a superclass, add our fields after the
        // superclass fields
        if (_super != null)
        {
            ClassMetaData superMeta = getInstance (_super);
            superMeta.finish (validate);
            _objectId = superMeta.getObjectIdClass ();
            FieldMetaData[] superFields = superMeta.getFields ();
            _allFields = new FieldMetaData[superFields.length + _fields.length];
            for (int i = 0; i < superFields.length; i++)
                _allFields[i] = superFields[i];
            for (int i = 0; i < _fields.length; i++)
            {
                _fields[i].setIndex (superFields.length + i);
                _allFields[superFields.length + i] = _fields[i];
            }
        }
        else
            _allFields = _fields;

        // register for use as class id
        ObjectIds.register (this);
        _finished = true;
    }

    /**
     * Retrieve all metadata for the fields of a metadata-only type.
     */
    private void resolvePersistentFields ()
    {
        Field[] fields = _type.getDeclaredFields ();
        FieldMetaData fmd;
        Class fieldType;
        int mods;
        for (int i = 0; i < fields.length; i++)
        {
            fmd = getDeclaredField (fields[i].getName ());
            mods = fields[i].getModifiers ();

            // if in allowed metadata, make sure it doesn't conflict with
            // access modifiers
            if (fmd != null)
            {
                if (fmd.isInvalid ())
                {
                    _fieldSet.remove (fmd);
                    continue;
                }

                if (Modifier.isFinal (mods))
                    throw new JDOUserException (_loc.get ("final-fmd",
                        new Object[]{ fmd.getName (), getDescribedType () }));
                if (Modifier.isStatic (mods))
                    throw new JDOUserException (_loc.get ("static-fmd",
                        new Object[]{ fmd.getName (), getDescribedType () }));

                continue;
            }

            // is this field a valid persistent field or not?
            if (Modifier.isStatic (mods) || Modifier.isTransient (mods) ||
                Modifier.isFinal (mods))
                continue;

            // arrays are judged by their component type
            fieldType = fields[i].getType ();
            if (fieldType.isArray ())
                fieldType = fieldType.getComponentType ();

            // built-in persistent types or types with metadata
            if (isDefaultPersistent (fieldType) || getInstance (fieldType) != null)
            {
                fmd = new FieldMetaData (fields[i].getName (), 
                    fields[i].getType (), false, this);
                _fieldSet.add (fmd);
            }
        }
    }

    /**
     * Does simple validation of the superclass.
     */
    private void validateSuperclass ()
    {
        if (_super == _type || !_super.isAssignableFrom (_type))
            throw new JDOFatalUserException (_loc.get ("invalid-super", _type));
        ClassMetaData superMeta = getInstance (_super);
        superMeta.finish (true);

        if (superMeta.getIdentityType () != _identity)
            throw new JDOFatalUserException (_loc.get ("id-types", _type));
    }

    /**
     * Validates an application identity class.
     */
    private void validateAppIdClass ()
    {
        ClassMetaData superMeta = getInstance (_super);
        if (superMeta == null && _objectId == null)
            throw new JDOFatalUserException (_loc.get ("no-id-class", _type));
        if (_objectId == null)
            return;

        if (superMeta != null)
        {
            if (_objectId != superMeta.getObjectIdClass ())
                throw new JDOFatalUserException (_loc.get ("id-classes", _type));

            validateNoPKFields ();
        }
        else if (superMeta == null)
        {
            validateAppIdClassPKs ();

            // verify ID class has a String constructor
            try
            {
                _objectId.getConstructor ((stringType == null 
                    ? (stringType = classForName ("java.lang.String"))
                    : stringType));
            }
            catch (Exception e)
            {
                throw new JDOFatalUserException (_loc.get ("str-cons",
                    _type), e);
            }
        }
    }

    /**
     * Validate that each declared primary-key field has a matching public
     * field in the application identity class.
     */
    private void validateAppIdClassPKs ()
    {
        try
        {
            FieldMetaData fmd;
            Field f;
            for (Iterator itr = _fieldSet.iterator (); itr.hasNext (); )
            {
                fmd = (FieldMetaData) itr.next ();
                if (!fmd.isPrimaryKey ())
                    continue;

                f = _objectId.getField (fmd.getName ());
                if (!f.getType ().isAssignableFrom (fmd.getType ()))
                    throw new JDOFatalUserException (_loc.get ("invalid-id",
                        _type));
            }
        }
        catch (Throwable t)
        {
            throw new JDOFatalUserException (_loc.get ("invalid-id", _type), t);
        }
    }

    /**
     * Validates no fields in the metadata are declared as primary key.
     */
    private void validateNoPKFields ()
    {
        FieldMetaData fmd;
        for (Iterator itr = _fieldSet.iterator (); itr.hasNext (); )
        {
            fmd = (FieldMetaData) itr.next ();
            if (fmd.isPrimaryKey ())
                throw new JDOFatalUserException (_loc.get ("bad-pk",
                    new Object[]{ fmd.getName (), _type }));
        }
    }

    /**
     * The type represented by this metadata.
     */
    public Class getDescribedType ()
    {
        return _type;
    }

    /**
     * The user-defined persistence-capable superclass of the described type.
     */
    public Class getPersistenceCapableSuperclass ()
    {
        return _super;
    }

    /**
     * The identity type of the class. One of the {@link #ID_NONE},
     * {@link #ID_DATASTORE}, or {@link #ID_APPLICATION} constants.
     */
    public int getIdentityType ()
    {
        return _identity;
    }

    /**
     * The application-identity class, if any.
     */
    public Class getObjectIdClass ()
    {
        return _objectId;
    }

    /**
     * Whether extents should be kept for this class.
     */
    public boolean requiresExtent ()
    {
        return _extent;
    }

    /**
     * All persistent fields for this class.
     */
    public FieldMetaData[] getFields ()
    {
        checkFinished ();
        return _allFields;
    }

    /**
     * All persistent fields for this class declared in this class and not
     * from any superclasses.
     */
    public FieldMetaData[] getDeclaredFields ()
    {
        checkFinished ();
        return _fields;
    }

    /**
     * The persistent field at the given absolute position in this class,
     * where the position is based on the order of fields given by
     * {@link #getFields}.
     */
    public FieldMetaData getField (int index)
    {
        checkFinished ();

        FieldMetaData[] fields = getFields ();
        if (index < 0 || index >= fields.length)
            return null;

        return fields[index];
    }

    /**
     * The persistent field at the given position in this class,
     * where the position is based on the order of fields given by
     * {@link #getDeclaredFields}.
     */
    public FieldMetaData getDeclaredField (int index)
    {
        FieldMetaData[] fields = getDeclaredFields ();
        if (index < 0 || index >= fields.length)
            return null;

        return fields[index];
    }

    /**
     * The persistent field with the given name, searching from this class
     * up to its farthest ancestor.
     *
     * @return the field, or null if none
     */
    public FieldMetaData getField (String name)
    {
        checkFinished ();

        FieldMetaData[] fields = getFields ();
        for (int i = fields.length - 1; i >= 0; i--)
            if (fields[i].getName ().equals (name))
                return fields[i];

        return null;
    }

    /**
     * The persistent field with the given name declared in this class.
     *
     * @return the field, or null if none
     */
    public FieldMetaData getDeclaredField (String name)
    {
        int cmp;
        FieldMetaData fmd;
        for (Iterator itr = _fieldSet.iterator (); itr.hasNext (); )
        {
            fmd = (FieldMetaData) itr.next ();
            cmp = fmd.getName ().compareTo (name);
            if (cmp == 0)
                return fmd;
            else if (cmp > 0)
                break;
        }

        return null;
    }

    /**
     * Whether this class is fully enhanced.
     */
    public boolean isEnhanced ()
    {
        return _enhanced;
    }

    /**
     * @exclude Whether the given type is a default type that we 
     * automatically treat as persistent.
     */
    static boolean isDefaultPersistent (Class type)
    {
        return type.isPrimitive () || type.isArray () 
            || _persistentTypes.contains (type);
    }

    /**
     * Set the parent persistent class.
     *
     * @see #getPersistenceCapableSuperclass
     */
    void setPersistenceCapableSuperclass (Class cls)
    {
        _super = cls;
    }

    /**
     * Set identity type.
     *
     * @see #getIdentityType
     */
    void setIdentityType (int id)
    {
        _identity = id;
    }

    /**
     * Set the identity class.
     *
     * @see #getObjectIdClass
     */
    void setObjectIdClass (Class cls)
    {
        _objectId = cls;
        if (cls != null)
            _identity = ID_APPLICATION;
    }

    /**
     * Set whether extent storage is required.
     *
     * @see #requiresExtent
     */
    void setRequiresExtent (boolean extent)
    {
        _extent = extent;
    }

    /**
     * Add a field metadata; only allowed for non-enhanced types.
     */
    FieldMetaData addField (String name, Class type)
    {
        if (_enhanced)
            throw new JDOFatalUserException (_loc.get ("needs-enhance",
                _type));

        FieldMetaData fmd = new FieldMetaData (name, type, true, this);
        _fieldSet.add (fmd);
        return fmd;
    }

    /**
     * Throw an exception if this metadata has not been finished.
     */
    void checkFinished ()
    {
        if (!_finished)
            throw new IllegalStateException ();
    }

    static Class classForName (String name)
    {
        try
        {
            return Class.forName (name);
        }
        catch (ClassNotFoundException cnfe)
        {
            throw new NoClassDefFoundError (cnfe.getMessage ());
        }
    }

}
