/*
 * Adapts the generic dictionary to Interbase. It sets column types, including a fixed-length
 * default string type, and lists tables through JDBC metadata restricted to one schema.
 */
package com.belridex.kodo.impl.jdbc.schema.dict;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Interbase-specific dictionary.
 */
public class InterbaseDictionary
    extends GenericDictionary
{
    protected void setupSQLTypeMap(SQLTypeMap map)
    {
        map.setLongType("NUMERIC");
        map.setClobType("VARCHAR(32700)");
        map.setShortType("SMALLINT");
        map.setBooleanType("SMALLINT");
        map.setByteType("SMALLINT");
        map.setDoubleType("DOUBLE PRECISION");
        map.setFloatType("FLOAT");
        map.setBigIntegerType("NUMERIC");
        map.setBigDecimalType("NUMERIC");
        map.setStringType("VARCHAR(190)");
    }

    /**
     * Asks the driver for entries of type `TABLE` only, with `%` matching every name, in the
     * connection's catalog and the dictionary's schema name.
     */
    public ResultSet getTables(Connection conn)
        throws SQLException
    {
        return conn.getMetaData().getTables(conn.getCatalog(),
            getSchemaName(), "%", new String[]{ "TABLE" });
    }
}
