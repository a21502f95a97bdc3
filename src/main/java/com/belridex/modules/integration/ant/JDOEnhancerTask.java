/*
 * Ant task that enhances each given class file in turn with the Kodo enhancer, passing the
 * configured license key and the task's class loader and reporting to standard output.
 */
package com.belridex.modules.integration.ant;

import com.belridex.kodo.enhance.JDOEnhancer;

import java.io.IOException;

/**
 * Uses Kodo to enhance JDO-capable classes.
 */
public class JDOEnhancerTask
    extends TaskBase
{
    protected void executeOn(String[] files)
        throws ClassNotFoundException, IOException
    {
        for (int i = 0; i < files.length; i++) {
		    JDOEnhancer.enhance(files[i], System.out, super.config.getLicenseKey( ), getClassLoader( ), true);
        }
    }
}
