package com.belridex.kodo.ee;

import com.belridex.kodo.conf.Configuration;

/**
 * Configuration of the persistence managers that run in an application
 * server: the {@link ManagedRuntime} that gives the server's JTA
 * transaction manager.
 */
public interface EEConfiguration
    extends Configuration
{
    /**
     * Return the name of the managed runtime class to instantiate.
     */
    public String getManagedRuntimeClass ();

    /**
     * Set the name of the managed runtime class to instantiate.
     */
    public void setManagedRuntimeClass (String runtimeClass);

    /**
     * Return the space-delimited list of property strings to set on the
     * managed runtime.
     */
    public String getManagedRuntimeProperties ();

    /**
     * Set the space-delimited list of property strings to set on the
     * managed runtime.
     */
    public void setManagedRuntimeProperties (String runtimeProperties);

    /**
     * Return the managed runtime, made from its class and properties on
     * first use.
     */
    public ManagedRuntime getManagedRuntime ();

    /**
     * Set the managed runtime.
     */
    public void setManagedRuntime (ManagedRuntime runtime);
}
