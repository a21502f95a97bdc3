/*
 * Holds JDBC settings such as the auto-return timeout, the dictionary and sequence factory class
 * names with their property strings, the persistent type list and two flags. Values come from the
 * setters, from preferences through setFromPreferences (keyed under a database-name prefix), or
 * from fixed property keys through setFromProperties; setToProperties writes the same keys back.
 * The dictionary and sequence factory are built lazily on their first get and cached in transient
 * fields. Changing their class or property string after that first get does not rebuild the cached
 * instance.
 */
package com.belridex.kodo.impl.jdbc;

import com.belridex.kodo.conf.Configurations;
import com.belridex.kodo.conf.SimpleConfiguration;
import com.belridex.kodo.impl.jdbc.schema.DBDictionary;
import com.belridex.kodo.impl.jdbc.schema.DBDictionaryFactory;
import com.belridex.kodo.impl.jdbc.schema.DBSequenceFactory;
import com.belridex.util.app.Prefs;

import java.io.IOException;
import java.io.InputStream;
import java.util.MissingResourceException;
import java.util.Properties;

import serp.util.Localizer;
import serp.util.Strings;
import serp.util.TypedProperties;

/**
 * Extends {@link SimpleConfiguration} to add JDBC-specific features.
 */
public class JDBCSimpleConfiguration extends SimpleConfiguration
    implements JDBCConfiguration
{
    private static Localizer _loc = Localizer.forPackage
        (JDBCSimpleConfiguration.class);

    /**
     * Used only by setFromPreferences to pick the key prefix: null or empty gives "db/", and
     * "sales" gives "db/sales/".
     */
    private String dbName;
    /**
     * Transient and built on demand by getDictionary, so it is not serialized and is rebuilt after
     * deserialization.
     */
    private transient DBDictionary dict;
    /**
     * Transient like dict and created on demand by getSequenceFactory.
     */
    private transient SequenceFactory seq;

    private String sequenceFactoryClass = DBSequenceFactory.class.getName();
    private String sequenceFactoryProperties;
    /**
     * Default used when neither preferences nor properties supply a value, because both loaders
     * pass the current field as their fallback.
     */
    private int autoReturnTimeout = 10;
    private String dictionaryClass;
    private String dictionaryProperties;
    private boolean warnOnPersistentTypeFailure = false;
    /**
     * The setter stores the array it is given and the getter returns that same array, so callers
     * share it.
     */
    private String[] persistentTypes;
    private boolean flatInheritanceMapping = true;

    /**
     * Construct a default instance.
     */
    public JDBCSimpleConfiguration() {
        // With no database name, preferences are read under the plain "db/" prefix.
        this(null, true);
    }

    /**
     * Construct an instance configured for a specific database, then
     * load the defaults.
     */
    public JDBCSimpleConfiguration(String dbName) {
        this(dbName, true);
    }

    /**
     * Construct an instance configured for a specific database, loading
     * the defaults only if asked: a subclass loads them itself once its
     * own fields are set.
     */
    protected JDBCSimpleConfiguration(String dbName, boolean loadDefaults) {
        super(false);
        this.dbName = dbName;
        if (loadDefaults)
            loadDefaults();
    }

    /**
     * Construct an instance configured by the properties read from the
     * given stream.
     */
    public JDBCSimpleConfiguration(InputStream propertiesStream)
        throws IOException {
        super(false);
        Properties props = new Properties ();

        // Reads the stream but does not close it, so the caller still owns the stream.
        props.load (propertiesStream);
        fromProperties (props);
    }

    /**
     * Construct an instance configured by the given properties.
     */
    public JDBCSimpleConfiguration(Properties props) {
        super(false);
        fromProperties(props);
    }

    public void setConnectionDriverName(String name) {
        super.setConnectionDriverName(name);

        // Load the driver class, trying the default, this class's and
        // the context class loader in turn; failures are ignored.
        if (name != null) {
            try {
                // The one-argument form uses this class's defining loader and initializes the
                // class, which lets a JDBC driver register itself with DriverManager.
                Class.forName(name);
            } catch (Exception e) {
                try {
                    Class.forName(name, true, getClass().getClassLoader());
                } catch (Exception e1) {
                    try {
                        Class.forName(name, true, Thread.currentThread().
                            getContextClassLoader());
                    } catch (Exception e2) {}
                }
            }
        }
    }
    
    /**
     * Load properties from the given resource.
     */
    public void setProperties(String resourceName) throws IOException {
        Properties props = new Properties ();
        // The context class loader is tried first, then this class's loader; only if both return
        // null is MissingResourceException thrown.
        InputStream in =
                Thread.currentThread().getContextClassLoader().
                    getResourceAsStream(resourceName);
        if (in == null) {
            in = this.getClass().getClassLoader().
                getResourceAsStream(resourceName);
        }
        if (in == null)
            throw new MissingResourceException(resourceName, this.getClass().
                getName(), resourceName);

        props.load(in);
        fromProperties(props);
    }

    public void setAutoReturnTimeout(int autoReturnTimeout) {
        checkFrozen();
        this.autoReturnTimeout = autoReturnTimeout;
    }

    public int getAutoReturnTimeout() {
        return autoReturnTimeout;
    }

    public void setDictionaryClass(String dictionaryClass) {
        checkFrozen();
        this.dictionaryClass = dictionaryClass;
    }

    public String getDictionaryClass() {
        return dictionaryClass;
    }

    public void setDictionaryProperties(String dictionaryProperties) {
        checkFrozen();
        this.dictionaryProperties = dictionaryProperties;
    }

    public String getDictionaryProperties() {
        return dictionaryProperties;
    }

    public void setDictionary(DBDictionary dict) {
        checkFrozen();
        this.dict = dict;
    }

    public DBDictionary getDictionary() {
        // Built once from this configuration's current state; later changes to the dictionary
        // class or properties do not replace this instance.
        if (dict == null)
            dict = DBDictionaryFactory.getDictionary(this);
        return dict;
    }

    public void setSequenceFactoryClass(String sequenceFactoryClass) {
        checkFrozen();
        this.sequenceFactoryClass = sequenceFactoryClass;
    }

    public String getSequenceFactoryClass() {
        return sequenceFactoryClass;
    }

    public void setSequenceFactoryProperties(String sequenceFactoryProperties) {
        checkFrozen();
        this.sequenceFactoryProperties = sequenceFactoryProperties;
    }

    public String getSequenceFactoryProperties() {
        return sequenceFactoryProperties;
    }

    public SequenceFactory getSequenceFactory() {
        if (seq == null) {
            // The factory is instantiated from the class name and property string, then given this
            // configuration, and both steps run only on the first call.
            seq = (SequenceFactory) Configurations.createInstance
                (getSequenceFactoryClass(), getSequenceFactoryProperties());
            // Runs only for an instance created here; a factory passed to setSequenceFactory is
            // stored without this call.
            seq.setConfiguration(this);
        }
        return seq;
    }

    public void setSequenceFactory(SequenceFactory seq) {
        checkFrozen();
        this.seq = seq;
    }

    public void setWarnOnPersistentTypeFailure(boolean warn) {
        checkFrozen();
        this.warnOnPersistentTypeFailure = warn;
    }

    public boolean getWarnOnPersistentTypeFailure() {
        return warnOnPersistentTypeFailure;
    }

    public void setFlatInheritanceMapping(boolean map) {
        checkFrozen();
        this.flatInheritanceMapping = map;
    }
    
    public boolean getFlatInheritanceMapping() {
        return flatInheritanceMapping;
    }
    
    public void setPersistentTypes(String[] types) {
        checkFrozen();
        this.persistentTypes = types;
    }

    public String[] getPersistentTypes() {
        return persistentTypes;
    }

    protected void setFromPreferences() {
        // Every key below is built from this prefix, for example "db/sales/url" when dbName is
        // "sales".
        String prefix = "db/";
        if (dbName != null && dbName.length() > 0)
            prefix += dbName + "/";

        setDataCacheClass(Prefs.getString(null, prefix + "data-cache-class",
            null));
        setConnectionUserName(Prefs.getString(null, prefix + "username",
            null));
        setConnectionPassword(Prefs.getString(null, prefix + "password",
            null));
        setConnectionDriverName(Prefs.getString(null, prefix + "driver",
            null));
        setConnectionURL(Prefs.getString(null, prefix + "url",
            null));
        // The pool/timeout preference is multiplied by 1000 before it is passed to setMsWait, so
        // the default of 10 gives 10000.
        setMsWait(1000 * Prefs.getInt(null, prefix + "pool/timeout", 10));
        setMinPool(Prefs.getInt(null, prefix + "pool/min", 0));
        setMaxPool(Prefs.getInt(null, prefix + "pool/max", 10));
        // The current field values serve as fallbacks, so a missing preference keeps the existing
        // timeout or dictionary class.
        setAutoReturnTimeout(Prefs.getInt(null, prefix + "pool/autoreturn",
            autoReturnTimeout));
        setDictionaryClass(Prefs.getString(null, prefix + "dictionary",
            dictionaryClass));
        setPersistentTypes((String[]) Prefs.getArray(null,
            prefix + "persistent-types",  String.class, null));

        String str;
        // Only an increment preference is forwarded, as "increment=<value>"; without it the
        // sequence properties are left unchanged.
        if ((str = Prefs.getString(null, prefix + "sequence/increment",
            null)) != null) {
            setSequenceFactoryProperties("increment=" + str);
        }

        // Collects dictionary options as space-separated key=value pairs, so schema-name "app"
        // alone gives "schemaName=app " with a trailing space.
        StringBuffer props = new StringBuffer();
        if ((str = Prefs.getString(null, prefix + "schema-name", null))
            != null) {
            props.append("schemaName=").append(str).append(" ");
        }
        if ((str = Prefs.getString(null, prefix + "table-type", null))
            != null) {
            props.append("tableType=").append(str).append(" ");
        }
        if ((str = Prefs.getString(null, prefix + "name-truncation-version",
            null)) != null) {
            props.append("nameTruncationVersion=").append(str).append(" ");
        }
        // Always set, so when none of the three preferences exist the dictionary properties become
        // the empty string rather than null.
        setDictionaryProperties(props.toString());
    }

    protected void setToProperties(TypedProperties props) {
        // Writes the same keys that setFromProperties reads; the nullable strings are skipped when
        // null, while the timeout and both booleans are always written.
        props.setProperty("com.belridex.kodo.impl.jdbc.AutoReturnTimeout",
            getAutoReturnTimeout());
        String str = getDictionaryClass();
        if (str != null)
            props.setProperty("com.belridex.kodo.impl.jdbc.DictionaryClass",
                str);
        str = getDictionaryProperties();
        if (str != null)
            props.setProperty
                ("com.belridex.kodo.impl.jdbc.DictionaryProperties", str);
        str = getSequenceFactoryClass();
        if (str != null)
            props.setProperty
                ("com.belridex.kodo.impl.jdbc.SequenceFactoryClass", str);
        str = getSequenceFactoryProperties();
        if (str != null)
            props.setProperty
                ("com.belridex.kodo.impl.jdbc.SequenceFactoryProperties",
                str);
        // The type list is written only when it has at least one entry, joined with commas by
        // getPersistentTypesProperty.
        if (getPersistentTypes() != null && getPersistentTypes().length != 0) 
            props.setProperty
                ("com.belridex.kodo.impl.jdbc.PersistentTypes",
                getPersistentTypesProperty());
        props.setProperty
            ("com.belridex.kodo.impl.jdbc.WarnOnPersistentTypeFailure",
            getWarnOnPersistentTypeFailure());
        props.setProperty
            ("com.belridex.kodo.impl.jdbc.FlatInheritanceMapping",
            getFlatInheritanceMapping());
    }

    protected void setFromProperties(TypedProperties props) {
        // Timeout, dictionary class, sequence class and the warn flag fall back to their current
        // values when a key is absent.
        setAutoReturnTimeout(props.getIntProperty
            ("com.belridex.kodo.impl.jdbc.AutoReturnTimeout",
            autoReturnTimeout));
        setDictionaryClass(props.getProperty
            ("com.belridex.kodo.impl.jdbc.DictionaryClass",
            dictionaryClass));
        setSequenceFactoryClass(props.getProperty
            ("com.belridex.kodo.impl.jdbc.SequenceFactoryClass",
            sequenceFactoryClass));
        // These two property strings and the type list have no fallback, so an absent key resets
        // them to null.
        setDictionaryProperties(props.getProperty
            ("com.belridex.kodo.impl.jdbc.DictionaryProperties"));
        setSequenceFactoryProperties(props.getProperty
            ("com.belridex.kodo.impl.jdbc.SequenceFactoryProperties"));
        setPersistentTypesProperty(props.getProperty
            ("com.belridex.kodo.impl.jdbc.PersistentTypes"));
        setWarnOnPersistentTypeFailure(props.getBooleanProperty
            ("com.belridex.kodo.impl.jdbc.WarnOnPersistentTypeFailure",
            warnOnPersistentTypeFailure));
        // This flag falls back to true, not to the current value, so an absent key re-enables flat
        // inheritance mapping.
        setFlatInheritanceMapping(props.getBooleanProperty
            ("com.belridex.kodo.impl.jdbc.FlatInheritanceMapping",
            true));
    }

    public String getPersistentTypesProperty() {
        if (persistentTypes == null)
            return "";

        // Presizes the buffer at 30 characters per type name; it still grows if the names are
        // longer.
        StringBuffer buf = new StringBuffer(30 * persistentTypes.length);
        for (int i = 0; i < persistentTypes.length; i++) {
            buf.append(persistentTypes[i]);
            // A comma goes between entries but not after the last, so {"a","b"} gives "a,b"; both
            // a null array and an empty array give "".
            if (i != persistentTypes.length -1)
                buf.append(",");
        }
        return buf.toString();
    }

    public void setPersistentTypesProperty(String types) {
        // Null and the empty string both clear the list to null, which getPersistentTypesProperty
        // turns back into "".
        if (types == null || types.equals(""))
            this.persistentTypes = null;
        else {
            this.persistentTypes = Strings.split(types, ",", 0);
            // Each piece is trimmed after the comma split, so "a, b" yields "a" and "b" without
            // the leading space.
            for (int i = 0; i < this.persistentTypes.length; i++)
                this.persistentTypes[i] = this.persistentTypes[i].trim();
        }
    }
}
