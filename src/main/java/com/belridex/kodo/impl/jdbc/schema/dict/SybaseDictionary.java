/*
 * Adapts the generic dictionary to Sybase. It sets Sybase type names and explicitly declares every
 * non-key column as NULL. Locking in selects is always turned off, because update is passed on as
 * false. It drops an indexed column by first dropping its table-qualified index and then the
 * column.
 */
package com.belridex.kodo.impl.jdbc.schema.dict;

import com.belridex.kodo.impl.jdbc.schema.Column;
import com.belridex.kodo.impl.jdbc.schema.Index;

/**
 * Dictionary for Sybase.
 *
 */
public class SybaseDictionary
    extends GenericDictionary
{   
    public String getPlatform()
    {
        return "Sybase";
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
        map.setLongType("NUMERIC");
        map.setBigIntegerType("NUMERIC(38)");
        map.setBigDecimalType("NUMERIC(38)");
    }

    protected String getColumnDeclaration(Column column)
    {
        StringBuffer sql = new StringBuffer(super.getColumnDeclaration(column));
        // NULL is appended after whatever the superclass writes, so a non-key column might read
        // "NAME VARCHAR(255) NULL"; primary key columns get nothing added.
        if (!column.isPrimaryKey())
            sql.append(" NULL");
        return sql.toString();
    }

    public String toSelect(String[] cols, String[] tables, String where, 
        String order, boolean distinct, boolean update)
    {
        // die updlock, die!
        return super.toSelect(cols, tables, where, order, distinct, false);
    }

    protected String getDropIndexSQL(Index index)
    {
        // The index name is qualified with its table, as in DROP INDEX T.I.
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
        // The index statement comes before the column drop, so the index is removed while the
        // column still exists.
        if (column.isIndexed())
            return new String[] { getDropIndexSQL(column.getIndex()), 
                sql.toString() };
        else
            return new String[] { sql.toString() };
    }
}
