/*
 * Ant task that hands its file list to SchemaTool together with the chosen action, the
 * error-handling flag and the optional output file. Attributes arrive through the setters,
 * checkConfiguration insists an action was set, and getFiles appends the optional param to the
 * inherited list.
 */
package com.belridex.modules.integration.ant;

import com.belridex.kodo.impl.jdbc.schema.SchemaTool;
import com.belridex.util.app.Localized;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.EnumeratedAttribute;

/**
 * Runs the Kodo SchemaTool tool through Ant.
 *
 * @see                com.belridex.kodo.impl.jdbc.schema.SchemaTool
 */
public class SchemaToolTask
    extends TaskBase
{
    String action = null;
    String outFile = null;
    String param=null;
    boolean ignoreErrors = false;

    protected void executeOn(String[] files)
        throws Exception
    {
        SchemaTool.main(super.config, action, ignoreErrors, outFile, files,
            getClassLoader(), true);
    }

    String[] getFiles ( )
    {
        // Copies into a LinkedList because the Arrays.asList view is fixed-size and would reject
        // add; param, when set, goes last.
        List files = new LinkedList( Arrays.asList( super.getFiles() ) );
        if( param != null )
            {
                files.add( param );
            }

        return (String[])files.toArray( new String[0] );
    }
    
    protected void checkConfiguration()
        throws BuildException
    {
        super.checkConfiguration();
        // No default action exists, so a missing action attribute fails the build before
        // SchemaTool runs.
        if (action == null) {
            throw new BuildException(Localized.get(this, "required-attribute",
                "action"));
        }
    }

    public void setAction(Action act)
    {
        action = act.getValue();
    }

    public void setIgnoreErrors(boolean ignoreErrors)
    {
        this.ignoreErrors = ignoreErrors;
    }

    public void setOutputFile(String outFile)
    {
        this.outFile = outFile;
    }

    public void setParam( String s )
    {
        param = s;
    }

    public String getParam( )
    {
        return param;
    }

    /**
     * Valid actions for SchemaTool.
     */
    public static class Action extends EnumeratedAttribute
    {
        /**
         * Ant rejects any action value outside this list before setAction is called.
         */
        public String[] getValues()
        {
            return new String[]{ SchemaTool.ADD, SchemaTool.REFRESH,
                SchemaTool.DROP, SchemaTool.REGISTER, SchemaTool.UNREGISTER,
                SchemaTool.LIST};
        }
    }
}
