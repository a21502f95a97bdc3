package com.belridex.kodo.impl.jdbc.schema;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Interface to implement for supporting an RDB.
 */
public interface DBDictionary
{
    /**
     * Return the dictionary's metadata.
     */
    public DBMetaData getDBMetaData();

    /**
     * Set the dictionary's metadata.
     */
    public void setDBMetaData(DBMetaData metaData);

    /**
     * Return a string identifying the database platform.
     */
    public String getPlatform();

    /**
     * Translate the given object to a suitable JDBC type for the given
     * JDBC type code.
     *
     * @param type a java.sql.Types type
     */
    Object toSQL(int type, Object val);

    /**
     * Translate the given boolean to a suitable JDBC type.
     */
    Object booleanToSQL(boolean val);

    /**
     * Translate the given byte to a suitable JDBC type.
     */
    Object byteToSQL(byte val);

    /**
     * Translate the given char to a suitable JDBC type.
     */
    Object charToSQL(char val);

    /**
     * Translate the given double to a suitable JDBC type.
     */
    Object doubleToSQL(double val);

    /**
     * Translate the given float to a suitable JDBC type.
     */
    Object floatToSQL(float val);

    /**
     * Translate the given int to a suitable JDBC type.
     */
    Object intToSQL(int val);

    /**
     * Translate the given long to a suitable JDBC type.
     */
    Object longToSQL(long val);

    /**
     * Translate the given short to a suitable JDBC type.
     */
    Object shortToSQL(short val);

    /**
     * Return the object of the given JDBC type located at the
     * given column in the result set.
     */
    Object fromSQL(int type, ResultSet res, int col)
        throws SQLException;

    /**
     * Return the boolean located at the given column in the
     * result set.
     */
    boolean booleanFromSQL(ResultSet res, int col)
        throws SQLException;

    /**
     * Return the byte located at the given column in the
     * result set.
     */
    byte byteFromSQL(ResultSet res, int col)
        throws SQLException;

    /**
     * Return the char located at the given column in the
     * result set.
     */
    char charFromSQL(ResultSet res, int col)
        throws SQLException;

    /**
     * Return the double located at the given column in the
     * result set.
     */
    double doubleFromSQL(ResultSet res, int col)
        throws SQLException;

    /**
     * Return the float located at the given column in the
     * result set.
     */
    float floatFromSQL(ResultSet res, int col)
        throws SQLException;

    /**
     * Return the int located at the given column in the
     * result set.
     */
    int intFromSQL(ResultSet res, int col)
        throws SQLException;

    /**
     * Return the long located at the given column in the
     * result set.
     */
    long longFromSQL(ResultSet res, int col)
        throws SQLException;

    /**
     * Return the short located at the given column in the
     * result set.
     */
    short shortFromSQL(ResultSet res, int col)
        throws SQLException;

    /**
     * Set the given prepared statement parameter to the given
     * value for the given JDBC type.
     */
    void toPreparedParameter(int type, PreparedStatement stmnt, int idx,
        Object val)
        throws SQLException;

    /**
     * Return a SELECT statement on the dictionary database that
     * selects the given columns from the given joined tables, where the
     * given WHERE condition holds. The distinctSelect argument indicates
     * whether the select should include a DISTINCT clause.
     * The forLRS argument indicates whether the select is intended
     * to create a lazy result list, used as a hint to create a select that 
     * is compatible with the dictionary's lazy result list.
     */
    String toSelect(String[] projections, String[] from, String where,
        String orderBy, boolean distinctSelect, boolean forLRS);

    /**
     * Return a valid table name for the dictionary given a proposed name.
     */
    public String getValidTableName(String name);

    /**
     * Return a valid column name for the dictionary given a proposed name.
     */
    public String getValidColumnName(String name);

    /**
     * Return a valid index name for the dictionary given a proposed name.
     */
    public String getValidIndexName(String name);

    /**
     * Return any SQL strings required to create a table for the given
     * defined table schema.
     */
    public String[] getCreateTableSQL(Table table);

    /**
     * Return any SQL strings required to drop a table for the given
     * defined table schema.
     */
    public String[] getDropTableSQL(Table table);

    /**
     * Return any SQL strings required to add a column for the given
     * defined column schema.
     */
    public String[] getAddColumnSQL(Column column);

    /**
     * Return any SQL strings required to drop a column for the given
     * defined column schema.
     */
    public String[] getDropColumnSQL(Column column);

    /**
     * Return a metadata ResultSet containing all tables in the database.
     */
    public ResultSet getTables(Connection conn)
        throws SQLException;

    /**
     * Return a metadata ResultSet containing all columns in a table.
     */
    public ResultSet getColumns(String tableName, Connection conn)
        throws SQLException;

    /**
     * Return the metadata classes that this database dictionary can
     * create column mappings for.
     */
    public Class[] getClassMappingCandidateClasses();

    /**
     * Return the metadata classes that this database dictionary can
     * create field mappings for.
     */
    public Class[] getFieldMappingCandidateClasses();
}
