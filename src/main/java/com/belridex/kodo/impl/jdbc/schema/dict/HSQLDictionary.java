/*
 * Adapts the generic dictionary to Hypersonic SQL. It sets column types, never adds a row-locking
 * clause to selects, and shortens index names. It also builds `ALTER TABLE` statement lists for
 * adding and dropping columns, putting any index statement in the right order around the column
 * statement.
 */
package com.belridex.kodo.impl.jdbc.schema.dict;

import com.belridex.kodo.impl.jdbc.schema.Column;

/**
 * Dictionary for <a href="http://hsqldb.sourceforge.net/">Hypersonic SQL</a>.
 */
public class HSQLDictionary
    extends GenericDictionary
{
    public String getPlatform()
    {
	return "Hypersonic SQL";
    }

    /**
     * Both branches pass `false` for `update`, so the `update` argument is ignored on this
     * platform whatever `distinct` is.
     */
    public String toSelect(String[] cols, String[] tables, String where,
			   String order, boolean distinct, boolean update)
    {
	if (distinct)
	    return super.toSelect(cols, tables, where, order, distinct, false);
	else
	    return super.toSelect(cols, tables, where, order, distinct, false);
    }

    protected void setupSQLTypeMap(SQLTypeMap map)
    {
	map.setClobType("LONGVARCHAR");
	map.setBlobType("VARBINARY");

	map.setBooleanType("SMALLINT");
	map.setByteType("SMALLINT");
	map.setFloatType("FLOAT");
	map.setIntType("INTEGER");
	map.setLongType("BIGINT");
	map.setShortType("SMALLINT");
	map.setBigIntegerType("DECIMAL");
	map.setBigDecimalType("DECIMAL(128,64)");
    }

    public String getValidIndexName(String name)
    {
	// Shortens the name to the maximum index-name length through the shared `truncate` helper,
	// passing `"I"` as its third argument.
	return truncate(name, getMaxIndexNameLength(), "I");
    }

	public String[] getAddColumnSQL (Column column)
	{
		StringBuffer sql = new StringBuffer ();
		sql.append ("ALTER TABLE ");
		sql.append (column.getTable ().getName ());
		sql.append (" ADD COLUMN ");
		sql.append (getColumnDeclaration (column));
		// For an indexed column the index statement comes second, because the index can only be
		// created once the column it covers exists in the table.
		if (column.isIndexed ())
			return new String[]
				{
					sql.toString (), getCreateIndexSQL (column.getIndex ())
				};
		else
			return new String[]
				{
					sql.toString (),
				};
	}


	public String[] getDropColumnSQL (Column column)
	{
		StringBuffer dropColumn = new StringBuffer ();
		dropColumn.append ("ALTER TABLE ");
		dropColumn.append (column.getTable ().getName ());
		dropColumn.append (" DROP COLUMN ");
		dropColumn.append (column.getName ());

		// Order is the reverse of adding: the index is dropped first so it no longer covers the
		// column when the column is removed.
		if (column.isIndexed ())
			return new String[]
				{
					getDropIndexSQL (column.getIndex ()), dropColumn.toString ()
				};
		else
			return new String[]
				{
					dropColumn.toString ()
				};
	}
}
