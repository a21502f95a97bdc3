package com.belridex.kodo.impl.jdbc.ormapping;

import com.belridex.kodo.impl.jdbc.schema.Column;
import com.belridex.kodo.impl.jdbc.schema.Table;
import com.belridex.kodo.impl.jdbc.sql.SQLStatement;
import com.belridex.kodo.impl.jdbc.sql.Update;
import com.belridex.kodo.meta.ClassMetaData;
import com.belridex.kodo.meta.Extensions;
import com.belridex.kodo.meta.FieldMetaData;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * The mapping of a persistent field.
 *
 * <P>
 * What the store calls, with field values as the persistent instance holds
 * them (a wrapper for a primitive), except that a related persistent
 * object is given and returned as its object id, and a collection or map
 * of them as a collection or map of ids:
 * <UL>
 * <LI>{@link #getColumns}: the columns of the class's table to select for
 * the field; empty for a field stored elsewhere.</LI>
 * <LI>{@link #fromResultSet}: the value read from the field's columns of
 * the current row, which start at the given 1-based index. A SQL NULL
 * gives null, also for a primitive field.</LI>
 * <LI>{@link #set}: put the value into an INSERT or UPDATE of the class's
 * row; values that can't be written as SQL literals (blobs) are set as
 * <code>?</code> and added to the parameter list, to be bound by
 * {@link Mapping#execute}.</LI>
 * <LI>{@link #insert}: after the class's row is inserted, write what the
 * field keeps outside it (secondary rows, LOB contents).</LI>
 * <LI>{@link #delete}: before the class's row is deleted, remove the
 * field's secondary rows. An update of a field with secondary rows is a
 * {@link #delete} and an {@link #insert}.</LI>
 * <LI>{@link #load}: the value of a field with no columns in the class's
 * table, read for the owner of the given id: a list for a collection (in
 * order for an ordered one), a map for a map.</LI>
 * </UL>
 * A read-only field (extension <code>read-only</code>) is loaded but never
 * written.
 * </P>
 *
 */
public abstract class FieldMapping
    extends Mapping
{
    private FieldMetaData _meta = null;
    private ClassMapping _owner = null;

    /**
     * Return the mapping of the given field, or null if it is not mapped.
     */
    public static FieldMapping getInstance(FieldMetaData fmd)
    {
        return getFieldMapping(fmd);
    }

    /**
     * Return the dictionary type code for the given field type code, or -1
     * if the type is not a simple value.
     */
    static int getColumnType(int typeCode)
    {
        switch (typeCode)
        {
            case FieldMetaData.TYPE_BOOLEAN:
            case FieldMetaData.TYPE_BOOLEAN_OBJ:
                return 0;
            case FieldMetaData.TYPE_BYTE:
            case FieldMetaData.TYPE_BYTE_OBJ:
                return 1;
            case FieldMetaData.TYPE_CHAR:
            case FieldMetaData.TYPE_CHAR_OBJ:
                return 2;
            case FieldMetaData.TYPE_DOUBLE:
            case FieldMetaData.TYPE_DOUBLE_OBJ:
                return 3;
            case FieldMetaData.TYPE_FLOAT:
            case FieldMetaData.TYPE_FLOAT_OBJ:
                return 4;
            case FieldMetaData.TYPE_INT:
            case FieldMetaData.TYPE_INT_OBJ:
                return 5;
            case FieldMetaData.TYPE_LONG:
            case FieldMetaData.TYPE_LONG_OBJ:
                return 6;
            case FieldMetaData.TYPE_SHORT:
            case FieldMetaData.TYPE_SHORT_OBJ:
                return 7;
            case FieldMetaData.TYPE_STRING:
                return 11;
            case FieldMetaData.TYPE_DATE:
                return 12;
            case FieldMetaData.TYPE_BIGDECIMAL:
                return 14;
            case FieldMetaData.TYPE_BIGINTEGER:
                return 15;
            case FieldMetaData.TYPE_LOCALE:
                return 16;
            default:
                return -1;
        }
    }

    /**
     * Return the mapping of the persistent class of the given type.
     */
    static ClassMapping getRelated(Class type)
    {
        return ClassMapping.getInstance(ClassMetaData.getInstance(type));
    }

    /**
     * Whether this mapping can store the given field.
     */
    protected abstract boolean accepts(FieldMetaData fmd);

    /**
     * Create the field's columns and tables.
     */
    protected abstract void map();

    void map(FieldMetaData fmd, ClassMapping owner)
    {
        _meta = fmd;
        _owner = owner;
        map();
    }

    /**
     * Return the metadata of the mapped field.
     */
    public FieldMetaData getMetaData()
    {
        return _meta;
    }

    /**
     * Return the mapping of the class that declares the field.
     */
    public ClassMapping getClassMapping()
    {
        return _owner;
    }

    /**
     * Whether the field is only read, never written.
     */
    public boolean isReadOnly()
    {
        return _meta.getBooleanExtension("read-only");
    }

    /**
     * Return the columns of the class's table that hold the field; none by
     * default.
     */
    public Column[] getColumns()
    {
        return new Column[0];
    }

    /**
     * Return the field value held by the field's columns of the current
     * row, starting at the given 1-based index.
     */
    public Object fromResultSet(ResultSet rs, int index)
        throws SQLException
    {
        return null;
    }

    /**
     * Set the field's columns of the INSERT or UPDATE to the given value,
     * adding the parameters for any <code>?</code> to the list.
     */
    public void set(Update stmnt, Object value, List params)
    {
    }

    /**
     * Return the value of a field kept outside the class's table, for the
     * owner with the given id.
     */
    public Object load(Connection conn, Object oid)
        throws SQLException
    {
        return null;
    }

    /**
     * Write what the field keeps outside the class's row, for the owner
     * with the given id, whose row exists.
     */
    public void insert(Connection conn, Object oid, Object value)
        throws SQLException
    {
    }

    /**
     * Delete what the field keeps outside the class's row, for the owner
     * with the given id.
     */
    public void delete(Connection conn, Object oid)
        throws SQLException
    {
    }

    /**
     * Add to the table the columns holding the id of an object of the
     * related class: a single column is named by the extension of the
     * given key or after the given default; columns for the parts of an
     * application identity are named after the default and the related
     * primary key columns.
     */
    Column[] addColumns(Table table, ClassMapping rel, Extensions ext,
        String key, String def)
    {
        Column[] pks = rel.getPKColumns();
        Column[] cols = new Column[pks.length];
        for (int i = 0; i < pks.length; i++)
        {
            cols[i] = table.addColumn((pks.length == 1)
                ? getColumnName(ext, key, def) : getDictionary()
                .getValidColumnName(def + "_" + pks[i].getName()),
                pks[i].getType());
            cols[i].setLength(pks[i].getLength());
        }
        return cols;
    }

    /**
     * Return the column values for the given value, or, given a related
     * mapping, for the given id.
     */
    static Object[] toColumnValues(ClassMapping rel, Object val)
    {
        return (rel == null) ? new Object[]{ val } : rel.getPKValues(val);
    }

    /**
     * Return the value, or given a related mapping the id, held by the
     * given columns of the current row, starting at the given index.
     */
    Object fromColumns(ClassMapping rel, Column[] cols, ResultSet rs,
        int index)
        throws SQLException
    {
        if (rel == null)
            return getDictionary().fromSQL(cols[0].getType(), rs, index);
        return rel.getObjectId(rs, index);
    }

    /**
     * Set the given columns of the statement to the given values; blobs
     * become parameters.
     */
    static void setColumns(Update stmnt, Column[] cols, Object[] vals,
        List params)
    {
        for (int i = 0; i < cols.length; i++)
        {
            if (vals[i] != null && cols[i].getType() == 8)
            {
                stmnt.set(cols[i], SQLStatement.QMARK);
                params.add(new Object[]{ cols[i], vals[i] });
            }
            else
                stmnt.set(cols[i], vals[i]);
        }
    }
}
