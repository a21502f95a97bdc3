package com.belridex.kodo.impl.jdbc.ormapping;

import com.belridex.kodo.impl.jdbc.schema.Column;
import com.belridex.kodo.impl.jdbc.schema.Table;
import com.belridex.kodo.impl.jdbc.sql.Update;
import com.belridex.kodo.meta.FieldMetaData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Maps a primitive, primitive wrapper, String, Date, BigDecimal, BigInteger
 * or Locale field to one column of its class's table (extension
 * <code>data-column</code>, default the field name). A String field with a
 * <code>column-length</code> gets a column of that length; extension
 * <code>column-index</code> indexes the column.
 *
 */
public class ValueMapping
    extends FieldMapping
    implements PrimaryTable
{
    protected Column _column = null;

    /**
     * Add the column of the given field to the table: named by extension
     * <code>data-column</code> or after the field, its length by
     * <code>column-length</code> and indexed by <code>column-index</code>;
     * with prefix <code>key-</code> the extensions of a map key column.
     */
    static Column addColumn(Mapping m, Table table, FieldMetaData fmd,
        String prefix, String def, int type)
    {
        int len = fmd.getIntExtension(prefix + "column-length");
        if (type == 11 && len > 0)
            type = 13;
        Column col = table.addColumn(m.getColumnName(fmd, (prefix.length()
            == 0) ? "data-column" : prefix + "column", def), type);
        if (type == 13)
            col.setLength(len);
        m.index(col, fmd, prefix + "column-index");
        return col;
    }

    protected boolean accepts(FieldMetaData fmd)
    {
        return getColumnType(fmd.getTypeCode()) != -1;
    }

    /**
     * Return the dictionary type code of the column.
     */
    protected int getColumnType()
    {
        return getColumnType(getMetaData().getTypeCode());
    }

    protected void map()
    {
        _column = addColumn(this, getClassMapping().getTable(),
            getMetaData(), "", getMetaData().getName(), getColumnType());
    }

    public Column[] getColumns()
    {
        return new Column[]{ _column };
    }

    public Object fromResultSet(ResultSet rs, int index)
        throws SQLException
    {
        return getDictionary().fromSQL(_column.getType(), rs, index);
    }

    public void set(Update stmnt, Object value, List params)
    {
        if (!isReadOnly())
            setColumns(stmnt, getColumns(), new Object[]{ value }, params);
    }
}
