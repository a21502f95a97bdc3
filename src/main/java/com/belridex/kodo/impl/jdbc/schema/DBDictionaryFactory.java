/*
 * Builds the DBDictionary for a JDBC configuration. getDictionary opens one connection from the
 * configured DataSource, or from one created from the configuration when none is set, and reads
 * its metadata and URL. If no dictionary class is configured, or the generic one is, it picks a
 * vendor dictionary class name from the URL prefix. It then loads that class through this class's
 * loader, instantiates it, attaches the metadata and applies the configured dictionary properties.
 * The Class objects for this factory and the dictionaries are fetched through loadClass on first
 * use and cached in static fields.
 */
package com.belridex.kodo.impl.jdbc.schema;

import com.belridex.kodo.conf.Configurations;
import com.belridex.kodo.impl.jdbc.JDBCConfiguration;
import com.belridex.kodo.impl.jdbc.JDBCPersistenceManagerFactory;
import com.belridex.kodo.impl.jdbc.runtime.SQLExceptions;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOFatalUserException;
import javax.sql.DataSource;

import serp.util.Localizer;

/**
 * Static factory methods for getting {@link DBDictionary} instances.
 * This is useful when the user has not explicitly specified the dictionary
 * class to use.
 *
 */
public class DBDictionaryFactory
{
    /**
     * Localizer for this package's messages, such as "unknown-url"; the class is resolved through
     * the cached dbDictionaryFactoryClass field, so loadClass runs here only if the field is still
     * null.
     */
    private static Localizer _loc = Localizer.forPackage(
        DBDictionaryFactory.dbDictionaryFactoryClass == null ?
        (DBDictionaryFactory.dbDictionaryFactoryClass = loadClass("com.belridex.kodo.impl.jdbc.schema.DBDictionaryFactory"))
            : DBDictionaryFactory.dbDictionaryFactoryClass);

    /**
     * Factory method for getting a {@link DBDictionary} implementation for the
     * given configuration. By default, this method uses the URL reported by
     * the database metadata of a connection from the configured connection
     * factory to determine the database and then retrieves the proper
     * dictionary class for that database. You can specify your own dictionary
     * class through the
     * {@link com.belridex.kodo.impl.jdbc.JDBCConfiguration#getDictionaryClass dictionaryClass}
     * configuration property.
     *
     * @see JDBCConfiguration#getDictionaryClass
     */
    public static DBDictionary getDictionary(JDBCConfiguration conf)
    {
        // dictionary class configured by the user, if any
        String dclass = conf.getDictionaryClass();

        // Starts as a wrapper around null metadata and is replaced once a connection has been
        // opened.
        DBMetaData meta = new DBMetaData(null);
        String url;
        try {
            // create a connection and get metadata
            DataSource ds = (DataSource)conf.getConnectionFactory();
            // With no connection factory configured, one is created from the same configuration
            // just for this lookup.
            if (ds == null)
                ds = (DataSource)JDBCPersistenceManagerFactory.
                    createConnectionFactory(conf);
            // Stops here rather than failing later with a NullPointerException on getConnection.
            if (ds == null)
                throw new JDOFatalInternalException("DataSource == null");

            // Credentials come from the configuration, so they are passed even when the DataSource
            // has its own defaults.
            Connection c = ds.getConnection(conf.getConnectionUserName(),
                conf.getConnectionPassword());
            DatabaseMetaData md = c.getMetaData();
            meta = new DBMetaData(md);
            // The URL drives the prefix matching below and is quoted in the error if no dictionary
            // is found.
            url = md.getURL();
            // The connection is needed only for its metadata and URL.
            c.close();
        } catch (SQLException se) {
            // Any SQLException from creating, querying or closing the connection ends the method
            // here, so url is always assigned once control leaves the try block.
            throw SQLExceptions.throwFatal(se);
        }

        // guess the dictionary from the connection URL
        if (dclass == null || dclass.length() == 0
            || dclass.equals((DBDictionaryFactory.genericDictionaryClass == null ?
                (DBDictionaryFactory.genericDictionaryClass = loadClass("com.belridex.kodo.impl.jdbc.schema.dict.GenericDictionary"))
            : DBDictionaryFactory.genericDictionaryClass).getName())) {

            if (url.startsWith("jdbc:cloudscape:"))
                dclass = (DBDictionaryFactory.cloudscapeDictionaryClass == null ?
                    (DBDictionaryFactory.cloudscapeDictionaryClass = loadClass("com.belridex.kodo.impl.jdbc.schema.dict.CloudscapeDictionary"))
                : DBDictionaryFactory.cloudscapeDictionaryClass).getName();
            else if (url.startsWith("jdbc:db2:"))
                dclass = (DBDictionaryFactory.db2DictionaryClass == null ?
                    (DBDictionaryFactory.db2DictionaryClass = loadClass("com.belridex.kodo.impl.jdbc.schema.dict.DB2Dictionary"))
                : DBDictionaryFactory.db2DictionaryClass).getName();
            else if (url.startsWith("jdbc:hsqldb:"))
                dclass = (DBDictionaryFactory.hsqlDictionaryClass == null ?
                    (DBDictionaryFactory.hsqlDictionaryClass = loadClass("com.belridex.kodo.impl.jdbc.schema.dict.HSQLDictionary"))
                : DBDictionaryFactory.hsqlDictionaryClass).getName();
            else if (url.startsWith("jdbc:idb:"))
                dclass = (DBDictionaryFactory.instantDbDictionaryClass == null ?
                    (DBDictionaryFactory.instantDbDictionaryClass = loadClass("com.belridex.kodo.impl.jdbc.schema.dict.InstantDBDictionary"))
                : DBDictionaryFactory.instantDbDictionaryClass).getName();
            else if (url.startsWith("jdbc:interbase:"))
                dclass = (DBDictionaryFactory.interbaseDictionaryClass == null ?
                    (DBDictionaryFactory.interbaseDictionaryClass = loadClass("com.belridex.kodo.impl.jdbc.schema.dict.InterbaseDictionary"))
                : DBDictionaryFactory.interbaseDictionaryClass).getName();
            else if (url.startsWith("jdbc:microsoft:sqlserver:"))
                dclass = (DBDictionaryFactory.sqlServerDictionaryClass == null ?
                    (DBDictionaryFactory.sqlServerDictionaryClass = loadClass("com.belridex.kodo.impl.jdbc.schema.dict.SQLServerDictionary"))
                : DBDictionaryFactory.sqlServerDictionaryClass).getName();
            else if (url.startsWith("jdbc:mysql:"))
                dclass = (DBDictionaryFactory.mySqlDictionaryClass == null ?
                    (DBDictionaryFactory.mySqlDictionaryClass = loadClass("com.belridex.kodo.impl.jdbc.schema.dict.MySQLDictionary"))
                : DBDictionaryFactory.mySqlDictionaryClass).getName();
            else if (url.startsWith("jdbc:oracle:"))
                dclass = (DBDictionaryFactory.oracleDictionaryClass == null ?
                    (DBDictionaryFactory.oracleDictionaryClass = loadClass("com.belridex.kodo.impl.jdbc.schema.dict.OracleDictionary"))
                : DBDictionaryFactory.oracleDictionaryClass).getName();
            else if (url.startsWith("jdbc:pointbase:"))
                dclass = (DBDictionaryFactory.pointbaseDictionaryClass == null ?
                    (DBDictionaryFactory.pointbaseDictionaryClass = loadClass("com.belridex.kodo.impl.jdbc.schema.dict.PointbaseDictionary"))
                : DBDictionaryFactory.pointbaseDictionaryClass).getName();
            else if (url.startsWith("jdbc:postgresql:net:"))
                dclass = (DBDictionaryFactory.postgresDictionaryClass == null ?
                    (DBDictionaryFactory.postgresDictionaryClass = loadClass("com.belridex.kodo.impl.jdbc.schema.dict.PostgresDictionary"))
                : DBDictionaryFactory.postgresDictionaryClass).getName();
            else if (url.startsWith("jdbc:postgresql:"))
                dclass = (DBDictionaryFactory.postgresDictionaryClass == null ?
                    (DBDictionaryFactory.postgresDictionaryClass = loadClass("com.belridex.kodo.impl.jdbc.schema.dict.PostgresDictionary"))
                : DBDictionaryFactory.postgresDictionaryClass).getName();
            else if (url.startsWith("jdbc:sybase:Tds:"))
                dclass = (DBDictionaryFactory.sybaseDictionaryClass == null ?
                    (DBDictionaryFactory.sybaseDictionaryClass = loadClass("com.belridex.kodo.impl.jdbc.schema.dict.SybaseDictionary"))
                : DBDictionaryFactory.sybaseDictionaryClass).getName();
            else if (url.startsWith("jdbc:weblogic:mssqlserver"))
                dclass = (DBDictionaryFactory.sqlServerDictionaryClass == null ?
                    (DBDictionaryFactory.sqlServerDictionaryClass = loadClass("com.belridex.kodo.impl.jdbc.schema.dict.SQLServerDictionary"))
                : DBDictionaryFactory.sqlServerDictionaryClass).getName();
            else if (url.startsWith("jdbc:JSQLConnect:"))
                dclass = (DBDictionaryFactory.sqlServerDictionaryClass == null ?
                    (DBDictionaryFactory.sqlServerDictionaryClass = loadClass("com.belridex.kodo.impl.jdbc.schema.dict.SQLServerDictionary"))
                : DBDictionaryFactory.sqlServerDictionaryClass).getName();
        }

        // Reached with no class name only when none was configured and the URL matched no known
        // prefix.
        if (dclass == null || dclass.length() == 0)
            throw new JDOFatalUserException
                (_loc.get("unknown-url", url));

        // load the dictionary from this class's loader
        DBDictionary dict;
        try {
            // The class is initialized and created through its no-argument constructor; the cast
            // fails if the named class is not a DBDictionary.
            dict = (DBDictionary) Class.forName(dclass, true,
                (DBDictionaryFactory.dbDictionaryFactoryClass == null ?
                    (DBDictionaryFactory.dbDictionaryFactoryClass = loadClass("com.belridex.kodo.impl.jdbc.schema.DBDictionaryFactory"))
                    : DBDictionaryFactory.dbDictionaryFactoryClass).getClassLoader()).
                newInstance();
        } catch (Exception e) {
            // Any failure in loading, casting or instantiating is reported as a user error,
            // keeping the original exception as its cause.
            throw new JDOFatalUserException(e.toString(), e);
        }

        // The metadata is attached before the configured properties are applied to the new
        // dictionary.
        dict.setDBMetaData(meta);
        // Dictionary properties from the configuration are set on the instance, so they override
        // its defaults.
        Configurations.configureInstance(dict,
            conf.getDictionaryProperties());
        return dict;
    }

    /**
     * Cached Class objects, each null until first needed and then set from loadClass; the checks
     * on them are not synchronized.
     */
    static Class dbDictionaryFactoryClass;
    static Class genericDictionaryClass;
    static Class cloudscapeDictionaryClass;
    static Class db2DictionaryClass;
    static Class hsqlDictionaryClass;
    static Class instantDbDictionaryClass;
    static Class interbaseDictionaryClass;
    static Class sqlServerDictionaryClass;
    static Class mySqlDictionaryClass;
    static Class oracleDictionaryClass;
    static Class pointbaseDictionaryClass;
    static Class postgresDictionaryClass;
    static Class sybaseDictionaryClass;

    /**
     * Resolves a class by name through Class.forName and turns ClassNotFoundException into
     * NoClassDefFoundError, so callers need not handle a checked exception.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
