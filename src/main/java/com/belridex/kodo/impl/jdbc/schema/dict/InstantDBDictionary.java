/*
 * Adapts the generic dictionary to InstantDB. It sets column types and never adds a row-locking
 * clause to selects. It quotes string literals with backslash escapes, and produces no SQL at all
 * for dropping a column.
 */
package com.belridex.kodo.impl.jdbc.schema.dict;

import com.belridex.kodo.impl.jdbc.schema.Column;

/**
 * Souped-up-DBM-alike Dictionary.
 */
public class InstantDBDictionary
    extends GenericDictionary
{
    public String getPlatform()
    {
	return "InstantDB";
    }

    public String toSelect(String[] cols, String[] tables, String where,
			   String order, boolean distinct, boolean update)
    {
	if (distinct)
	    return super.toSelect(cols, tables, where, order, distinct, false);
	else
	    return super.toSelect(cols, tables, where, order, distinct, false);
    }

    /**
     * Wraps the value in single quotes and puts a backslash before every quote or backslash. For
     * example, `it's` becomes `'it\'s'` and `a\b` becomes `'a\\b'`; an empty string gives `''`.
     */
    public String stringToSQL(String string)
    {
	// The extra 10 is only starting room for the two quotes and a few escapes; the buffer grows if
	// more escapes are needed.
	StringBuffer buf = new StringBuffer(string.length() + 10);
	buf.append('\'');
        for (int i = 0; i < string.length(); i++) {
            if (string.charAt(i) == '\'' || string.charAt(i) == '\\')
                buf.append('\\');
            buf.append(string.charAt(i));
        }
	buf.append('\'');
	return buf.toString();
    }


    protected void setupSQLTypeMap(SQLTypeMap map)
    {
	map.setClobType("TEXT");
	map.setBlobType("VARBINARY");
	map.setBooleanType("BYTE");
	map.setByteType("BYTE");
	map.setFloatType("FLOAT");
	map.setIntType("INT");
	map.setLongType("LONG");
	map.setShortType("SHORT");
	map.setBigIntegerType("NUMERIC(38,19)");
	map.setBigDecimalType("DECIMAL(38,19)");
    }


	/**
	 * An empty array means no SQL is produced when a column is dropped, so the column stays in the
	 * table.
	 */
	public String[] getDropColumnSQL (Column column)
	{
		/*
		 * There is no way as yet of dropping indexes or columns in an InstantDB
		 * database.
		 */
		return new String[0];		
	}
}
