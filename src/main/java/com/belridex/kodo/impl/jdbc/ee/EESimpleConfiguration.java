/*
 * Extends the JDBC configuration with managed runtime settings: a runtime class name defaulting to
 * AutomaticManagedRuntime, a property string for it, and a lazily created runtime instance. These
 * settings are read from preferences or from properties and written back to properties under the
 * ManagedRuntimeClass and ManagedRuntimeProperties keys. Each setter calls checkFrozen first.
 */
package com.belridex.kodo.impl.jdbc.ee;

import com.belridex.kodo.conf.Configurations;
import com.belridex.kodo.ee.AutomaticManagedRuntime;
import com.belridex.kodo.ee.ManagedRuntime;
import com.belridex.kodo.impl.jdbc.JDBCSimpleConfiguration;
import com.belridex.util.app.Prefs;

import serp.util.TypedProperties;

/**
 * Configuration implementation for the EE JDBC persistence service.
 *
 */
public class EESimpleConfiguration
    extends JDBCSimpleConfiguration
    implements EEConfiguration
{
    /**
     * Created on first request from the class and property settings unless set explicitly.
     */
    private ManagedRuntime _runtime = null;
    private String _runtimeClass = AutomaticManagedRuntime.class.getName();
    private String _runtimeProperties = null;

    public EESimpleConfiguration()
    {
        // Only this constructor turns on persistent-type-failure warnings and turns off
        // nontransactional read and write; the dbName constructor keeps the superclass's settings.
        super(null, false);
        setWarnOnPersistentTypeFailure(true);

        // nontransactional read and write are off by default in the EE edition
        setNontransactionalRead(false);
        setNontransactionalWrite(false);
        loadDefaults();
    }

    public EESimpleConfiguration(String dbName)
    {
        super(dbName, false);
        loadDefaults();
    }

    public String getManagedRuntimeClass()
    {
        return _runtimeClass;
    }

    public void setManagedRuntimeClass(String runtimeClass)
    {
        checkFrozen();
        _runtimeClass = runtimeClass;
    }

    public String getManagedRuntimeProperties()
    {
        return _runtimeProperties;
    }

    public void setManagedRuntimeProperties(String runtimeProperties)
    {
        checkFrozen();
        _runtimeProperties = runtimeProperties;
    }

    /**
     * Synchronized so concurrent first calls create one runtime; once created, later changes to
     * the class or property settings no longer affect the returned instance.
     */
    public synchronized ManagedRuntime getManagedRuntime()
    {
        if (_runtime == null)
            _runtime = (ManagedRuntime) Configurations.
                createInstance(getManagedRuntimeClass(),
                    getManagedRuntimeProperties());

        return _runtime;
    }

    public void setManagedRuntime(ManagedRuntime runtime)
    {
        checkFrozen();
        _runtime = runtime;
    }

    protected void setFromPreferences()
    {
		super.setFromPreferences();

        setManagedRuntimeClass
			(Prefs.getString(null, "managed-runtime", _runtimeClass));
        // A tm-location preference becomes a single runtime property, e.g.
        // "transactionManagerName=" followed by that value.
        String tmLocation = Prefs.getString(null, "tm-location", null);
        if (tmLocation != null)
            setManagedRuntimeProperties
				("transactionManagerName=" + tmLocation);
    }

    protected void setToProperties(TypedProperties props)
    {
        super.setToProperties(props);

        String propValue = getManagedRuntimeClass();
        // Null settings are omitted instead of being written as properties.
        if (propValue != null)
            props.setProperty("com.belridex.kodo.ee.ManagedRuntimeClass",
                propValue);
        propValue = getManagedRuntimeProperties();
        if (propValue != null)
            props.setProperty(
                "com.belridex.kodo.ee.ManagedRuntimeProperties",
                propValue);
    }

    protected void setFromProperties(TypedProperties props)
    {
        super.setFromProperties(props);

        setManagedRuntimeClass(props.getProperty(
            "com.belridex.kodo.ee.ManagedRuntimeClass", _runtimeClass));
        // No default here: an absent key sets the properties to null, overwriting any earlier
        // value, while an absent class key keeps the current class.
        setManagedRuntimeProperties(props.getProperty(
            "com.belridex.kodo.ee.ManagedRuntimeProperties"));
    }
}
