/*
 * Adapts the generic dictionary to MySQL. Two settable properties control select-for-update
 * support and an optional storage engine appended to `CREATE TABLE`. Blob columns read back as
 * byte arrays are turned into Java objects by deserialization when possible. Strings are quoted
 * with backslash escapes, and `DROP INDEX` names the owning table as MySQL's syntax needs.
 */
package com.belridex.kodo.impl.jdbc.schema.dict;

import com.belridex.kodo.impl.jdbc.schema.Index;
import com.belridex.kodo.impl.jdbc.schema.Table;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Capabilities of MySQL.
 */
public class MySQLDictionary
    extends GenericDictionary
{
    /**
     * Null, the default, means no `ENGINE` clause is added when tables are created.
     */
    private String tableType = null;
    /**
     * Defaults to `true` and is returned unchanged by `getSupportsSelectForUpdate`.
     */
    private boolean selectForUpdate = true;

    public MySQLDictionary()
    {
        setQuoteNumbers(true);
    }
    
    /**
     * Whether select for update is supported.
     */
    public boolean getSupportsSelectForUpdate()
    {
        return selectForUpdate;
    }
    
    public void setSupportsSelectForUpdate(boolean supports)
    {
        selectForUpdate = supports;
    }
    
    public String getTableType()
    {
        return tableType;
    }
    
    public void setTableType(String tableType)
    {
        this.tableType = tableType;
    }

    public String getPlatform()
    {
        return "MySQL";
    }

    public String[] getCreateTableSQL(Table table)
    {
        String [] sql = super.getCreateTableSQL(table);

        // Set the table type (InnoDB, for instance) if this property is defined.
        if(tableType != null){
            // Only the first statement returned by the superclass is changed. With `tableType` set
            // to `InnoDB` it ends in ` ENGINE = InnoDB`.
            sql[0] = sql[0] + " ENGINE = " + tableType;
        }

        return sql;
    }

	/**
	 * Reads the column as an object. If it is a byte array, it is read as a serialized Java
	 * object. An `IOException`, for example bytes that are not a serialization stream, returns the
	 * raw bytes instead. Any other failure, such as a class that cannot be found, becomes an
	 * `SQLException` naming the original exception class. Values that are not byte arrays,
	 * including null, come back as they are.
	 */
	public Object blobFromSQL (ResultSet rs, int column)
		throws SQLException
	{
		Object result = rs.getObject (column);
		if (result instanceof byte[])
		{
			try
			{
				ByteArrayInputStream in = new ByteArrayInputStream ((byte[]) result);
				result = (new ObjectInputStream (in)).readObject ();
				in.close ();
			}
			catch (IOException e)
			{
				return result;
			}
			catch (Exception e)
			{
				throw (SQLException) new SQLException (e.getClass ().getName () + ": "
													   + e.getMessage ()).fillInStackTrace ();
			}
		}
		return result;
	}

    /**
     * Same escaping as a backslash-quoting dialect: `it's` becomes `'it\'s'` and `a\b` becomes
     * `'a\\b'`.
     */
    public String stringToSQL(String string)
    {
        StringBuffer buf = new StringBuffer(string.length() + 10);
        buf.append('\'');
        for (int i = 0; i < string.length(); i++)
        {
            if (string.charAt(i) == '\''
                || string.charAt(i) == '\\')
                buf.append('\\');
            buf.append(string.charAt(i));
        }
        buf.append('\'');
        return buf.toString();
    }

    protected void setupSQLTypeMap(SQLTypeMap map)
    {
        map.setClobType("TEXT");
        map.setBooleanType("SMALLINT");
        map.setFloatType("DECIMAL(65,30)");
        map.setDoubleType("DECIMAL(65,30)");
        map.setDateType("DATETIME");
        map.setBigIntegerType("DECIMAL(65)");
        map.setBigDecimalType("DECIMAL(65,30)");
    }
    
    /**
     * Gives `DROP INDEX name ON table`. The table is taken from the index's column, so the index
     * must have a column attached to a table.
     */
    protected String getDropIndexSQL (Index index)
    {
        StringBuffer dropIndex = new StringBuffer();
        dropIndex.append("DROP INDEX ");
        dropIndex.append(index.getName());
        dropIndex.append(" ON ");
        dropIndex.append(index.getColumn().getTable().getName());
        return dropIndex.toString();
    }
}
