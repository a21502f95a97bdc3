package com.belridex.kodo.impl.jdbc.ormapping;

import com.belridex.kodo.impl.jdbc.schema.Column;
import com.belridex.kodo.impl.jdbc.schema.Table;
import com.belridex.kodo.meta.ClassMetaData;
import com.belridex.kodo.meta.FieldMetaData;
import com.belridex.kodo.util.ObjectIds;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOUserException;

import serp.util.Localizer;

/**
 * The mapping of a persistent class to its primary table(s).
 *
 * <P>
 * For the store: a row of the class is found by
 * <code>where(getPKColumns(), getPKValues(oid))</code>; it holds the
 * class indicator (the class name, type 11) and the lock version (type 5);
 * each of {@link #getFieldMappings} loads and stores its field.
 * {@link #getObjectId} turns selected primary key columns back into an id.
 * </P>
 *
 */
public class ClassMapping
    extends Mapping
{
    private static Localizer _loc = Localizer.forPackage(ClassMapping.class);

    private ClassMetaData _meta = null;
    private Table _table = null;
    private Table[] _tables = null;
    private Column[] _pkCols = null;
    private FieldMetaData[] _pkFields = null;
    private Map _tablePKs = null;
    private Column _classCol = null;
    private Column _lockCol = null;
    private List _subs = new ArrayList();

    /**
     * Return the mapping of the given class, or null if it is not mapped.
     */
    public static ClassMapping getInstance(ClassMetaData meta)
    {
        return getClassMapping(meta);
    }

    /**
     * Map the class; the mapping of its persistent superclass exists.
     */
    void map(ClassMetaData meta)
    {
        _meta = meta;
        String name = meta.getDescribedType().getName();
        name = name.substring(name.lastIndexOf('.') + 1);

        Class sup = meta.getPersistenceCapableSuperclass();
        if (sup != null)
        {
            ClassMapping base = getInstance(ClassMetaData.getInstance(sup));
            for (ClassMapping cm = base; cm != null;
                cm = cm.getSuperclassMapping())
                cm._subs.add(meta.getDescribedType());

            _pkCols = base._pkCols;
            _pkFields = base._pkFields;
            _classCol = base._classCol;
            _lockCol = base._lockCol;
            if (getConfiguration().getFlatInheritanceMapping())
            {
                _table = base._table;
                _tables = base._tables;
                _tablePKs = base._tablePKs;
                return;
            }

            // a table of our own, joined to the superclass's on the pk
            _table = new Table(getTableName(meta, name));
            Column[] pks = new Column[_pkCols.length];
            for (int i = 0; i < pks.length; i++)
                pks[i] = _table.addColumn(_pkCols[i]);
            _tables = new Table[base._tables.length + 1];
            _tables[0] = _table;
            System.arraycopy(base._tables, 0, _tables, 1,
                base._tables.length);
            _tablePKs = new HashMap(base._tablePKs);
            _tablePKs.put(_table, pks);
            return;
        }

        _table = new Table(getTableName(meta, name));
        _tables = new Table[]{ _table };
        if (meta.getIdentityType() == ClassMetaData.ID_APPLICATION)
        {
            // the columns of the primary key fields
            List pks = new ArrayList();
            FieldMetaData[] fmds = meta.getFields();
            for (int i = 0; i < fmds.length; i++)
                if (fmds[i].isPrimaryKey())
                    pks.add(fmds[i]);
            _pkFields = (FieldMetaData[]) pks.toArray
                (new FieldMetaData[pks.size()]);
            _pkCols = new Column[_pkFields.length];
            for (int i = 0; i < _pkFields.length; i++)
                _pkCols[i] = ValueMapping.addColumn(this, _table,
                    _pkFields[i], "", _pkFields[i].getName(), FieldMapping
                    .getColumnType(_pkFields[i].getTypeCode()));
        }
        else
            _pkCols = new Column[]{ _table.addColumn(getColumnName(meta,
                "pk-column", "JDOID"), 6) };
        for (int i = 0; i < _pkCols.length; i++)
            _pkCols[i].addPrimaryKey();
        _tablePKs = new HashMap();
        _tablePKs.put(_table, _pkCols);

        _classCol = _table.addColumn(getColumnName(meta, "class-column",
            "JDOCLASS"), 11);
        _lockCol = _table.addColumn(getColumnName(meta, "lock-column",
            "JDOLOCK"), 5);
    }

    /**
     * Return the metadata of the mapped class.
     */
    public ClassMetaData getMetaData()
    {
        return _meta;
    }

    /**
     * Return the mapping of the persistent superclass, or null.
     */
    public ClassMapping getSuperclassMapping()
    {
        Class sup = _meta.getPersistenceCapableSuperclass();
        return (sup == null) ? null
            : getInstance(ClassMetaData.getInstance(sup));
    }

    /**
     * Return all mapped persistent subclasses, at every depth.
     */
    public Class[] getSubclasses()
    {
        return (Class[]) _subs.toArray(new Class[_subs.size()]);
    }

    /**
     * Return the table holding the columns of the fields this class
     * declares.
     */
    public Table getTable()
    {
        return _table;
    }

    /**
     * Return the tables a row of this class is stored in: its own table
     * first, then those of its superclasses if they are not shared.
     */
    public Table[] getPrimaryTables()
    {
        return _tables;
    }

    /**
     * Return the column that holds the class name of each row.
     */
    public Column getClassIndicatorColumn()
    {
        return _classCol;
    }

    /**
     * Return the column that holds the optimistic lock version of each
     * row.
     */
    public Column getLockColumn()
    {
        return _lockCol;
    }

    /**
     * Return the primary key columns of the base class's table.
     */
    public Column[] getPKColumns()
    {
        return _pkCols;
    }

    /**
     * Return the primary key columns of the given primary table, in the
     * order of {@link #getPKColumns}.
     */
    public Column[] getPKColumns(Table table)
    {
        return (Column[]) _tablePKs.get(table);
    }

    /**
     * Return the mappings of all persistent fields, superclass fields
     * included, in field index order.
     */
    public FieldMapping[] getFieldMappings()
    {
        List fms = new ArrayList();
        FieldMetaData[] fmds = _meta.getFields();
        for (int i = 0; i < fmds.length; i++)
            if (FieldMapping.getInstance(fmds[i]) != null)
                fms.add(FieldMapping.getInstance(fmds[i]));
        return (FieldMapping[]) fms.toArray(new FieldMapping[fms.size()]);
    }

    /**
     * Return the primary key column values of the given id, in the order
     * of {@link #getPKColumns}: the number of an {@link ObjectIds.Id}, or
     * the primary key fields of an application identity object. A null id
     * gives nulls.
     */
    public Object[] getPKValues(Object oid)
    {
        Object[] vals = new Object[_pkCols.length];
        if (oid == null)
            return vals;
        if (_pkFields == null)
        {
            vals[0] = new Long(((ObjectIds.Id) oid).getId());
            return vals;
        }

        try
        {
            for (int i = 0; i < _pkFields.length; i++)
                vals[i] = oid.getClass().getField(_pkFields[i].getName())
                    .get(oid);
        }
        catch (Exception e)
        {
            throw new JDOUserException(_loc.get("bad-oid", oid), e);
        }
        return vals;
    }

    /**
     * Return the id held by the primary key columns (or foreign key columns
     * in step with them) that start at the given 1-based index of the
     * result set, or null if they are null. A datastore id is made with
     * this mapping's class.
     */
    public Object getObjectId(ResultSet rs, int index)
        throws SQLException
    {
        Object val;
        if (_pkFields == null)
        {
            val = getDictionary().fromSQL(6, rs, index);
            return (val == null) ? null : new ObjectIds.Id(((Long) val)
                .longValue(), _meta.getDescribedType());
        }

        try
        {
            Object oid = _meta.getObjectIdClass().newInstance();
            for (int i = 0; i < _pkFields.length; i++)
            {
                val = getDictionary().fromSQL(_pkCols[i].getType(), rs,
                    index + i);
                if (val == null)
                    return null;
                oid.getClass().getField(_pkFields[i].getName()).set(oid, val);
            }
            return oid;
        }
        catch (SQLException se)
        {
            throw se;
        }
        catch (Exception e)
        {
            throw new JDOUserException(_loc.get("bad-oid",
                _meta.getObjectIdClass()), e);
        }
    }
}
