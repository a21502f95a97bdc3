package com.belridex.kodo.impl.jdbc.schema.dict;

import com.belridex.kodo.impl.jdbc.schema.Column;

/**
 * Capabilities of DB2 dbs.
 */
public class DB2Dictionary
    extends GenericDictionary
{
    public DB2Dictionary ()
    {
        setNameTruncationVersion (1);
    }

    public String getPlatform ()
    {
        return "DB2";
    }

    public String[] getDropColumnSQL (Column column)
    {
	return new String[0];
    }

    protected void setupSQLTypeMap (SQLTypeMap map)
    {
	map.setBooleanType ("SMALLINT");
	map.setBlobType ("BLOB(1M)");
	map.setClobType ("CLOB(1M)");
	map.setBigIntegerType ("BIGINT");
	map.setBigDecimalType ("DOUBLE");
    }

    public int getMaxTableNameLength ()
    {
	return 128;
    }

    public int getMaxIndexNameLength ()
    {
        return 18;
    }

    public String toSelect (String[] cols, String[] tables, String where,
			    String order, boolean distinct, boolean update)
    {
	if (distinct)
	    return super.toSelect(cols, tables, where, order, distinct, false);
	else
	    return super.toSelect(cols, tables, where, order, distinct, false);
    }

    /**
     * The value to indicate null for a char type is \u0000
     */
    public Object charToSQL(char val)
    {
	if (val == (char)0)
	    return "NULL";
	else
	    return stringToSQL(String.valueOf(val));
    }
}
