/*
 * Adapts the generic dictionary to SQL Server. It builds SELECT statements itself, marking locked
 * reads with a WITH (UPDLOCK) hint after the FROM list instead of a trailing clause. It sets SQL
 * Server type names. It drops an indexed column by first dropping its index, using the
 * table-qualified DROP INDEX form, and then the column itself.
 */
package com.belridex.kodo.impl.jdbc.schema.dict;

import com.belridex.kodo.impl.jdbc.schema.Column;
import com.belridex.kodo.impl.jdbc.schema.Index;

/**
 * Dictionary for Microsoft SQL Server.
 *
 */
public class SQLServerDictionary
    extends GenericDictionary
{   
    public String getPlatform()
    {
        return "SQLServer";
    }

    public String toSelect(String[] cols, String[] tables, String where, 
        String order, boolean distinct, boolean update)
    {
        StringBuffer buf = new StringBuffer(128);

        buf.append("SELECT ");
        if (distinct)
            buf.append("DISTINCT ");
        buf.append(colsToString(cols)).append(" FROM ");
        String tablesString = tablesToString(tables);
        // The table string is written only when at least one table is given; with none, the
        // statement ends in "FROM ".
        if (tables.length > 0)
            buf.append(tablesString);
        // The hint follows the whole table string rather than each table, and it comes before
        // WHERE and ORDER BY, as the table hint syntax requires.
        if (update)
            buf.append(" WITH (UPDLOCK)");
        // The where and order texts are appended as given whenever they are non-null, with no
        // check for empty strings.
        if (where != null)
            buf.append(" WHERE ").append(where);
        if (order != null)
            buf.append(" ORDER BY ").append(order);

        return buf.toString();
    }

    protected void setupSQLTypeMap(SQLTypeMap map)
    {
        map.setClobType("TEXT");
        map.setBlobType("IMAGE");
        map.setDateType("DATETIME");
        map.setBooleanType("SMALLINT");
        map.setByteType("SMALLINT");
        map.setDoubleType("FLOAT(32)");
        map.setFloatType("FLOAT(16)");
        map.setIntType("INTEGER");
        // NUMERIC(19) has room for every 64-bit long, since the largest, 9223372036854775807, has
        // 19 digits.
        map.setLongType("NUMERIC(19)");
        map.setShortType("SMALLINT");
        map.setBigIntegerType("NUMERIC(38,0)");
        map.setBigDecimalType("NUMERIC(38,20)");
    }

    protected String getDropIndexSQL(Index index)
    {
        return new StringBuffer().append("DROP INDEX ").append(index.
            getColumn().getTable().getName()).append(".").append(index.
            getName()).toString();
    }

    public String[] getDropColumnSQL(Column column)
    {
        StringBuffer sql = new StringBuffer("ALTER TABLE ");
        sql.append(column.getTable().getName());
        sql.append(" DROP COLUMN ");
        sql.append(" ");
        sql.append(column.getName());
        // The index statement comes first because the column cannot be dropped while an index
        // still uses it.
        if (column.isIndexed())
            return new String[] { getDropIndexSQL(column.getIndex()), 
                sql.toString() };
        else
            return new String[] { sql.toString() };
    }
}
