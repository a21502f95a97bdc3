/*
 * Holds the metadata for one field of a persistent class: its name, declared class, type code,
 * null-value setting, persistence and primary-key flags, default-fetch-group and embedding
 * choices, and the element and key types of arrays, collections and maps. The constructor
 * classifies the declared class through getTypeCode, and package-level setters then adjust the
 * settings. finish() runs later, once other class metadata can be looked up. It promotes object
 * types that have their own metadata to TYPE_FCO and fills in every fetch-group or embedding
 * setting still left at DEFAULT. getIndex relies on the owning ClassMetaData having finished.
 */
package com.belridex.kodo.meta;

import javax.jdo.JDOFatalInternalException;

/**
 * This class represents a field name and its associated info.
 *
 * @nojavadoc
 */
public class FieldMetaData
    extends Extensions
    implements Comparable
{
    // field null-value definitions
    public static final int NULL_NONE = 0;
    public static final int NULL_DEFAULT = 1;
    public static final int NULL_EXCEPTION = 2;

    // field type definitions
    public static final int TYPE_BOOLEAN = 0;
    /**
     * Type codes stored for the field itself and for its element and key types; getTypeCode never
     * returns TYPE_FCO, which is assigned only in finish().
     */
    public static final int TYPE_BYTE = 1;
    public static final int TYPE_CHAR = 2;
    public static final int TYPE_DOUBLE = 3;
    public static final int TYPE_FLOAT = 4;
    public static final int TYPE_INT = 5;
    public static final int TYPE_LONG = 6;
    public static final int TYPE_SHORT = 7;
    public static final int TYPE_STRING = 8;
    public static final int TYPE_OBJECT = 9;
    public static final int TYPE_ARRAY = 10;
    public static final int TYPE_COLLECTION = 11;
    public static final int TYPE_MAP = 12;
    public static final int TYPE_DATE = 13;
    public static final int TYPE_FCO = 14;
    public static final int TYPE_BOOLEAN_OBJ = 15;
    public static final int TYPE_BYTE_OBJ = 16;
    public static final int TYPE_CHAR_OBJ = 17;
    public static final int TYPE_DOUBLE_OBJ = 18;
    public static final int TYPE_FLOAT_OBJ = 19;
    public static final int TYPE_INT_OBJ = 20;
    public static final int TYPE_LONG_OBJ = 21;
    public static final int TYPE_SHORT_OBJ = 22;
    public static final int TYPE_BIGDECIMAL = 23;
    public static final int TYPE_BIGINTEGER = 24;
    public static final int TYPE_LOCALE = 25;

    // values used for internal members; note that these are different from the
    // above class constants
    private static final int DEFAULT = 0;
    /**
     * Tri-state values for the fetch-group and embedding fields: DEFAULT means no setter has run,
     * so finish() may replace it, while setters store only FALSE or TRUE.
     */
    private static final int FALSE = 1;
    private static final int TRUE = 2;

    private String _name = null;
    private Class _class = null;
    private int _nullValue = NULL_NONE;
    private boolean _primKey = false;
    private boolean _persistent = true;
    private int _dfg = DEFAULT;
    private int _embedded = DEFAULT;
    private int _index = 0;
    /**
     * A value of -1 marks the field as invalidated; see invalidate() and isInvalid().
     */
    private int _decIndex = 0;
    private int _type = TYPE_OBJECT;

    private boolean _explicit = false;
    /**
     * Element and key classes start as Object with code TYPE_OBJECT, which lets finish() look them
     * up in the metadata even when no setter ran; the Object class is cached in a static field on
     * first use.
     */
    private Class _elementClass = objectClass
        == null ? objectClass = classForName("java.lang.Object") : objectClass;
    private int _elementType = TYPE_OBJECT;
    private int _embeddedElement = DEFAULT;
    private Class _keyClass = objectClass
        == null ? objectClass = classForName("java.lang.Object") : objectClass;
    private int _keyType = TYPE_OBJECT;
    private int _embeddedKey = DEFAULT;

    // containing class
    private ClassMetaData _owner = null;

    /**
     * The type code is computed immediately; for an array type the component type also becomes the
     * element type, so the element code is known before finish() runs.
     */
    FieldMetaData(String name, Class type, boolean explicit, ClassMetaData owner)
    {
        _name = name;
        _class = type;
        _explicit = explicit;
        _owner = owner;
        _type = getTypeCode(_class);

        if (_type == TYPE_ARRAY)
            setElementType(type.getComponentType());
    }

    /**
     * Finish the properties for this field that involve other metadatas.
     */
    void finish()
    {
        // Each flag starts at TRUE and the switch below lowers it per type; these are only
        // candidates, applied at the end to settings still at DEFAULT.
        int dfg = TRUE;
        int embedded = TRUE;
        int embeddedKey = TRUE;
        int embeddedElement = TRUE;

        switch (_type)
        {
            // Plain object fields leave the default fetch group; if their class has metadata they
            // become first-class objects and stop being embedded.
            case TYPE_OBJECT:
            {
                dfg = FALSE;

                // check if there is metadata for the object type
                if (ClassMetaData.getInstance(_class) != null)
                {
                    _type = TYPE_FCO;
                    embedded = FALSE;
                }
                break;
            }
            // There is no break here, so a map also falls into the array/collection case and gets
            // its element type checked after its key type.
            case TYPE_MAP:
            {
                // check if there is metadata for the key type
                if (_keyType == TYPE_OBJECT &&
                    ClassMetaData.getInstance(_keyClass) != null)
                {
                    _keyType = TYPE_FCO;
                    embeddedKey = FALSE;
                }
            }
            case TYPE_ARRAY:
            case TYPE_COLLECTION:
            {
                embedded = FALSE;
                dfg = FALSE;

                // check if there is metadata for the element type
                if (_elementType == TYPE_OBJECT &&
                    ClassMetaData.getInstance(_elementClass) != null)
                {
                    _elementType = TYPE_FCO;
                    embeddedElement = FALSE;
                }
                break;
            }
        }
        // The shared case above set embedded to FALSE, so arrays must be switched back afterwards.
        if (_type == TYPE_ARRAY) // arrays are always embedded
            embedded = TRUE;

        // set extra variables
        if (_dfg == DEFAULT)
            _dfg = dfg;
        if (_embedded == DEFAULT)
            _embedded = embedded;
        if (_embeddedKey == DEFAULT)
            _embeddedKey = embeddedKey;
        if (_embeddedElement == DEFAULT)
            _embeddedElement = embeddedElement;
    }

    /**
     * @return The class that contains this field.
     */
    public ClassMetaData getOwner()
    {
        return _owner;
    }

    /**
     * @return The field name.
     */
    public String getName()
    {
        return _name;
    }

    /**
     * @return The absolute field index.
     */
    public int getIndex()
    {
        // The absolute index is read only after the owner confirms it is finished; the declared
        // index below has no such check.
        _owner.checkFinished();
        return _index;
    }

    /**
     * @return The declared field index.
     */
    public int getDeclaredIndex()
    {
        return _decIndex;
    }

    /**
     * @return The field type.
     */
    public Class getType()
    {
        return _class;
    }

    /**
     * @return The field type code.
     */
    public int getTypeCode()
    {
        return _type;
    }

    public boolean isPersistent()
    {
        return _persistent;
    }

    public boolean isPrimaryKey()
    {
        return _primKey;
    }

    /**
     * @return a byte field flag based on the settings of this field's
     *          meta data.
     */
    public byte getFieldFlag()
    {
        // Bit 16 is set for primitives and Serializable classes, then exactly one of 4, 8, 5 or
        // 0xa is added; e.g. a persistent non-key int in the fetch group gives 16|5 = 21, and a
        // non-key String outside it gives 16|10 = 26.
        int flags = 0;
        if (_class.isPrimitive() || (serializableClass == null
            ? serializableClass = classForName("java.io.Serializable")
            : serializableClass).isAssignableFrom(_class))
            flags |= 16;

        if (!_persistent)
            flags |= 4;
        else if (_primKey)
            flags |= 8;
        else if (_dfg == TRUE)
            flags |= 5;
        else
            flags |= 0xa;

        return (byte) flags;
    }

    /**
     * @return The null value setting. See the NULL_* constants.
     */
    public int getNullValue()
    {
        return _nullValue;
    }

    /**
     * @return Whether this field was set explicitly in the metadata.
     */
    public boolean isExplicit()
    {
        return _explicit;
    }

    public boolean isInDefaultFetchGroup()
    {
        // A primary-key or non-persistent field is never reported as in the fetch group, even when
        // _dfg is TRUE.
        return (_dfg == TRUE && _persistent && !_primKey);
    }

    /**
     * @return Whether this field is embedded.
     */
    public boolean isEmbedded()
    {
        return (_embedded == TRUE);
    }

    /**
     * @return The type of the collection, map or array element. Returns null
     *          if not an array, collection or map.
     */
    public Class getElementType()
    {
        // For other types _elementClass still holds its Object default, so null is returned
        // instead.
        switch (_type)
        {
            case TYPE_ARRAY:
            case TYPE_COLLECTION:
            case TYPE_MAP:
                return _elementClass;
            default:
                return null;
        }
    }

    /**
     * @return The type code of the collection, map or array element.
     *          Returns -1 if not an array, collection or map.
     */
    public int getElementTypeCode()
    {
        switch (_type)
        {
            case TYPE_ARRAY:
            case TYPE_COLLECTION:
            case TYPE_MAP:
                return _elementType;
            default:
                return -1;
        }
    }

    public boolean isEmbeddedElement()
    {
        return (_embeddedElement == TRUE);
    }

    /**
     * @return The type of the map key. Returns null
     *          if not a map.
     */
    public Class getKeyType()
    {
        return (_type == TYPE_MAP) ? _keyClass : null;
    }

    /**
     * @return The type code of the map key. Returns -1
     *          if not a map.
     */
    public int getKeyTypeCode()
    {
        return (_type == TYPE_MAP) ? _keyType : -1;
    }

    public boolean isEmbeddedKey()
    {
        return (_embeddedKey == TRUE);
    }

    /**
     * Compares field names. {@inheritDoc}
     */
    public int compareTo(Object other)
    {
        // Ordering is by String.compareTo on the names; an argument that is not a FieldMetaData
        // fails the cast with ClassCastException.
        return _name.compareTo(((FieldMetaData) other).getName());
    }

    void invalidate()
    {
        // The mark lasts until setDeclaredIndex stores a new index.
        _decIndex = -1;
    }

    boolean isInvalid()
    {
        return _decIndex == -1;
    }

    void setInDefaultFetchGroup(boolean val)
    {
        _dfg = (val) ? TRUE : FALSE;
    }

    void setIndex(int index)
    {
        _index = index;
    }

    void setDeclaredIndex(int index)
    {
        _decIndex = index;
    }

    void setPersistent(boolean isPers)
    {
        _persistent = isPers;
    }

    void setPrimaryKey(boolean isKey)
    {
        _primKey = isKey;
    }

    void setNullValue(int nullValue)
    {
        _nullValue = nullValue;
    }

    void setEmbedded(boolean embedded)
    {
        _embedded = (embedded) ? TRUE : FALSE;
    }

    void setElementType(Class type)
    {
        _elementClass = type;
        // The code is recomputed from the new class; promotion to TYPE_FCO still happens only in
        // finish(), and only from TYPE_OBJECT.
        _elementType = getTypeCode(_elementClass);
    }

    void setEmbeddedElement(boolean embeddedElement)
    {
        _embeddedElement = (embeddedElement) ? TRUE : FALSE;
    }

    void setKeyType(Class keyType)
    {
        _keyClass = keyType;
        // Like setElementType, this resets the key code, so it should run before finish() if
        // promotion is wanted.
        _keyType = getTypeCode(_keyClass);
    }

    void setEmbeddedKey(boolean embeddedKey)
    {
        _embeddedKey = (embeddedKey) ? TRUE : FALSE;
    }

    private static int getTypeCode(Class type)
    {
        // Any class that ClassMetaData does not treat as persistent by default is classified as a
        // plain object before the checks below.
        if (!ClassMetaData.isDefaultPersistent(type))
            return TYPE_OBJECT;

        if (type.isPrimitive())
        {
            // Primitives are told apart by the first letter of their name; 'b' covers both boolean
            // and byte, so an identity test separates them.
            switch (type.getName().charAt(0))
            {
                case 'b':
                    return (type == boolean.class) ? TYPE_BOOLEAN : TYPE_BYTE;
                case 'c':
                    return TYPE_CHAR;
                case 'd':
                    return TYPE_DOUBLE;
                case 'f':
                    return TYPE_FLOAT;
                case 'i':
                    return TYPE_INT;
                case 'l':
                    return TYPE_LONG;
                case 's':
                    return TYPE_SHORT;
            }
        }

        // Arrays are tested first, then Collection before Map, so a class implementing both
        // interfaces is classified as a collection.
        if (type.isArray())
            return TYPE_ARRAY;
        if ((collectionClass == null ? collectionClass =
            classForName("java.util.Collection") : collectionClass)
            .isAssignableFrom(type))
            return TYPE_COLLECTION;
        if ((mapClass == null ? mapClass = classForName("java.util.Map")
            : mapClass).isAssignableFrom(type))
            return TYPE_MAP;
        // These are identity tests, so only the exact classes match, not subclasses.
        if (type == (stringClass == null ? stringClass =
            classForName("java.lang.String") : stringClass))
            return TYPE_STRING;
        if (type == (dateClass == null ? dateClass =
            classForName("java.util.Date") : dateClass))
            return TYPE_DATE;

        if (type == (bigIntegerClass == null ? bigIntegerClass =
            classForName("java.math.BigInteger") : bigIntegerClass))
            return TYPE_BIGINTEGER;
        if (type == (bigDecimalClass == null ? bigDecimalClass =
            classForName("java.math.BigDecimal") : bigDecimalClass))
            return TYPE_BIGDECIMAL;
        if (type == (localeClass == null ? localeClass =
            classForName("java.util.Locale") : localeClass))
            return TYPE_LOCALE;

        // remaining types are the java.lang wrappers; index 10 is the first
        // character after "java.lang."
        switch (type.getName().charAt(10))
        {
            // 'B' covers both Boolean and Byte, resolved by an identity test against the cached
            // Boolean class.
            case 'B':
                return (type == (booleanClass == null ? booleanClass =
                    classForName("java.lang.Boolean") : booleanClass))
                    ? TYPE_BOOLEAN_OBJ : TYPE_BYTE_OBJ;
            case 'C':
                return TYPE_CHAR_OBJ;
            case 'D':
                return TYPE_DOUBLE_OBJ;
            case 'F':
                return TYPE_FLOAT_OBJ;
            case 'I':
                return TYPE_INT_OBJ;
            case 'L':
                return TYPE_LONG_OBJ;
            case 'S':
                return TYPE_SHORT_OBJ;
        }

        // Any class the wrapper switch does not match ends here, with its name as the message.
        throw new JDOFatalInternalException(type.getName());
    }

    static Class classForName(String name)
    {
        try
        {
            // Class.forName's checked ClassNotFoundException is rethrown as the unchecked
            // NoClassDefFoundError, so the initializers and expressions that call this need no try
            // block.
            return Class.forName(name);
        }
        catch (ClassNotFoundException cnfe)
        {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    /**
     * Caches shared by all instances, each filled by the ternary expressions above the first time
     * its class is needed.
     */
    static Class objectClass;
    static Class serializableClass;
    static Class collectionClass;
    static Class mapClass;
    static Class stringClass;
    static Class dateClass;
    static Class bigIntegerClass;
    static Class bigDecimalClass;
    static Class localeClass;
    static Class booleanClass;
}
