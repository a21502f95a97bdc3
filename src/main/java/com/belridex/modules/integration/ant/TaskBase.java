package com.belridex.modules.integration.ant;

import com.belridex.kodo.impl.jdbc.JDBCConfiguration;
import com.belridex.kodo.impl.jdbc.JDBCSimpleConfiguration;
import com.belridex.util.app.Localized;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;

/**
 * Base of the Kodo tasks: runs the task on the files of its nested
 * filesets, with a configuration read from the <code>propertiesFile</code>
 * attribute's file (else from <code>kodo.properties</code> or the system
 * preferences) and the <code>licenseKey</code> attribute, loading classes
 * through its classpath.
 */
public abstract class TaskBase
    extends Task
{
    protected JDBCConfiguration config = null;

    private List _filesets = new LinkedList();
    private Path _classpath = null;
    private File _propertiesFile = null;
    private String _licenseKey = null;

    /**
     * Read the configuration from the given properties file.
     */
    public void setPropertiesFile(File file)
    {
        _propertiesFile = file;
    }

    /**
     * Set the license key of the configuration.
     */
    public void setLicenseKey(String key)
    {
        _licenseKey = key;
    }

    /**
     * Add files to run the task on.
     */
    public void addFileset(FileSet set)
    {
        _filesets.add(set);
    }

    /**
     * Add to the classpath the task loads classes from.
     */
    public Path createClasspath()
    {
        if (_classpath == null)
            _classpath = new Path(getProject());
        return _classpath.createPath();
    }

    /**
     * Return the loader of the task's classpath, in front of the loader
     * of the task.
     */
    protected ClassLoader getClassLoader()
    {
        if (_classpath == null)
            return getClass().getClassLoader();
        return getProject().createClassLoader(getClass().getClassLoader(),
            _classpath);
    }

    /**
     * Return the paths of the files of the nested filesets.
     */
    String[] getFiles()
    {
        List files = new LinkedList();
        FileSet set;
        DirectoryScanner scanner;
        String[] names;
        for (Iterator itr = _filesets.iterator(); itr.hasNext();)
        {
            set = (FileSet) itr.next();
            scanner = set.getDirectoryScanner(getProject());
            names = scanner.getIncludedFiles();
            for (int i = 0; i < names.length; i++)
                files.add(new File(scanner.getBasedir(), names[i]).getPath());
        }
        return (String[]) files.toArray(new String[files.size()]);
    }

    /**
     * Build the configuration from the task's attributes; subclasses
     * check their own attributes too.
     */
    protected void checkConfiguration()
        throws BuildException
    {
        if (_propertiesFile == null)
            config = new JDBCSimpleConfiguration();
        else
        {
            try
            {
                InputStream in = new FileInputStream(_propertiesFile);
                try
                {
                    config = new JDBCSimpleConfiguration(in);
                }
                finally
                {
                    in.close();
                }
            }
            catch (IOException ioe)
            {
                throw new BuildException(Localized.get(this, "bad-properties",
                    new Object[]{ _propertiesFile, ioe.toString() }), ioe);
            }
        }
        if (_licenseKey != null)
            config.setLicenseKey(_licenseKey);
    }

    /**
     * Run the task on the given files.
     */
    protected abstract void executeOn(String[] files)
        throws Exception;

    public void execute()
        throws BuildException
    {
        checkConfiguration();
        try
        {
            executeOn(getFiles());
        }
        catch (BuildException be)
        {
            throw be;
        }
        catch (Exception e)
        {
            throw new BuildException(e.getMessage(), e, getLocation());
        }
    }
}
