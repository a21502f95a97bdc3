package com.belridex.kodo.impl.jdbc.ormapping;

import com.belridex.kodo.impl.jdbc.runtime.DefaultResultObjectProvider;
import com.belridex.kodo.impl.jdbc.runtime.ResultListFactory;
import com.belridex.kodo.impl.jdbc.schema.Column;
import com.belridex.kodo.impl.jdbc.schema.Table;
import com.belridex.kodo.impl.jdbc.sql.Delete;
import com.belridex.kodo.impl.jdbc.sql.Insert;
import com.belridex.kodo.impl.jdbc.sql.Select;
import com.belridex.kodo.meta.FieldMetaData;
import com.belridex.kodo.runtime.ResultList;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Maps a collection of values to a secondary table (extension
 * <code>table</code>, default the class and field names) with one row per
 * element: ref columns holding the owner's primary key (extension
 * <code>ref-column</code>, default the owner's key column names) and a
 * data column holding the element (as {@link ValueMapping}; elements of no
 * simple type are serialized). Its subclasses add an order column, a map
 * key column, or keep related objects' ids as elements.
 *
 */
public class CollectionMapping
    extends FieldMapping
    implements SecondaryTable
{
    protected Table _table = null;
    protected Column[] _refCols = null;
    protected Column[] _dataCols = null;
    protected Column _keyCol = null;
    protected Column _orderCol = null;
    protected ClassMapping _elem = null;

    protected boolean accepts(FieldMetaData fmd)
    {
        return fmd.getTypeCode() == FieldMetaData.TYPE_COLLECTION
            && fmd.getElementTypeCode() != FieldMetaData.TYPE_FCO;
    }

    /**
     * Whether the elements keep their order, in an int order column
     * (extension <code>order-column</code>, default <code>JDOORDER</code>).
     */
    protected boolean isOrdered()
    {
        return false;
    }

    /**
     * Return the dictionary type code for the given field type code of an
     * element or key: serialized if not a simple value.
     */
    static int getElementColumnType(int typeCode)
    {
        int type = getColumnType(typeCode);
        return (type == -1) ? 8 : type;
    }

    protected void map()
    {
        FieldMetaData fmd = getMetaData();
        String name = fmd.getOwner().getDescribedType().getName();
        _table = new Table(getTableName(fmd, name.substring(name
            .lastIndexOf('.') + 1) + "_" + fmd.getName()));

        Column[] pks = getClassMapping().getPKColumns();
        String ref = fmd.getStringExtension("ref-column");
        _refCols = new Column[pks.length];
        for (int i = 0; i < pks.length; i++)
        {
            _refCols[i] = _table.addColumn((pks.length == 1 && ref != null)
                ? ref : pks[i].getName(), pks[i].getType());
            _refCols[i].setLength(pks[i].getLength());
        }

        if (fmd.getElementTypeCode() == FieldMetaData.TYPE_FCO)
        {
            _elem = getRelated(fmd.getElementType());
            _dataCols = addColumns(_table, _elem, fmd, "data-column",
                fmd.getName());
            index(_dataCols[0], fmd, "column-index");
        }
        else
            _dataCols = new Column[]{ ValueMapping.addColumn(this, _table,
                fmd, "", fmd.getName(), getElementColumnType
                (fmd.getElementTypeCode())) };

        if (isOrdered())
            _orderCol = _table.addColumn(getColumnName(fmd, "order-column",
                "JDOORDER"), 5);
    }

    public Table getSecondaryTable()
    {
        return _table;
    }

    public Column[] getRefColumns()
    {
        return _refCols;
    }

    /**
     * Return the class of the related elements (or map values).
     */
    public Class getRelationType()
    {
        return getMetaData().getElementType();
    }

    /**
     * Return the columns holding the related elements' ids.
     */
    public Column[] getJoinColumns()
    {
        return _dataCols;
    }

    /**
     * Return the primary key columns of the related elements' class.
     */
    public Column[] getRelatedColumns()
    {
        return _elem.getPKColumns();
    }

    /**
     * Return the elements of the owner with the given id: a list (in order
     * if ordered), or for a map a map.
     */
    public Object load(Connection conn, Object oid)
        throws SQLException
    {
        Select sel = new Select(getDictionary());
        if (_keyCol != null)
            sel.select(_keyCol);
        sel.select(_dataCols);
        if (_orderCol != null)
            sel.orderBy(_orderCol, true);
        sel.where(_refCols, getClassMapping().getPKValues(oid));

        final int data = (_keyCol == null) ? 1 : 2;
        ResultList rows = ResultListFactory.createResultList
            (getConfiguration(), sel, conn, new DefaultResultObjectProvider()
            {
                public Object getResultObject(ResultSet rs)
                    throws SQLException
                {
                    Object val = fromColumns(_elem, _dataCols, rs, data);
                    if (_keyCol == null)
                        return val;
                    return new Object[]{ getDictionary().fromSQL
                        (_keyCol.getType(), rs, 1), val };
                }
            });
        try
        {
            if (_keyCol == null)
                return new ArrayList(rows);

            Map map = new HashMap();
            Object[] entry;
            for (Iterator itr = rows.iterator(); itr.hasNext();)
            {
                entry = (Object[]) itr.next();
                map.put(entry[0], entry[1]);
            }
            return map;
        }
        finally
        {
            rows.close();
        }
    }

    /**
     * Insert a row for each element of the given collection (or entry of
     * the given map) of the owner with the given id.
     */
    public void insert(Connection conn, Object oid, Object value)
        throws SQLException
    {
        if (value == null || isReadOnly())
            return;

        Object[] ref = getClassMapping().getPKValues(oid);
        Iterator itr = (value instanceof Map) ? ((Map) value).entrySet()
            .iterator() : ((Collection) value).iterator();
        Object elem;
        Insert insert;
        List params;
        for (int i = 0; itr.hasNext(); i++)
        {
            elem = itr.next();
            insert = new Insert(getDictionary());
            params = new ArrayList();
            setColumns(insert, _refCols, ref, params);
            if (_keyCol != null)
            {
                setColumns(insert, new Column[]{ _keyCol }, new Object[]{
                    ((Map.Entry) elem).getKey() }, params);
                elem = ((Map.Entry) elem).getValue();
            }
            setColumns(insert, _dataCols, toColumnValues(_elem, elem),
                params);
            if (_orderCol != null)
                insert.set(_orderCol, i);
            execute(conn, insert, params);
        }
    }

    /**
     * Delete the rows of the owner with the given id.
     */
    public void delete(Connection conn, Object oid)
        throws SQLException
    {
        if (isReadOnly())
            return;

        Delete delete = new Delete(getDictionary());
        delete.where(_refCols, getClassMapping().getPKValues(oid));
        execute(conn, delete, null);
    }
}
