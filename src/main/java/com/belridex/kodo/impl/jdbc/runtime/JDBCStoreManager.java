package com.belridex.kodo.impl.jdbc.runtime;

import com.belridex.kodo.impl.jdbc.JDBCConfiguration;
import com.belridex.kodo.impl.jdbc.ormapping.ClassMapping;
import com.belridex.kodo.impl.jdbc.ormapping.FieldMapping;
import com.belridex.kodo.impl.jdbc.ormapping.Mapping;
import com.belridex.kodo.impl.jdbc.schema.Column;
import com.belridex.kodo.impl.jdbc.schema.DBDictionary;
import com.belridex.kodo.impl.jdbc.schema.Table;
import com.belridex.kodo.impl.jdbc.sql.Delete;
import com.belridex.kodo.impl.jdbc.sql.Insert;
import com.belridex.kodo.impl.jdbc.sql.ObjectSelect;
import com.belridex.kodo.impl.jdbc.sql.Select;
import com.belridex.kodo.impl.jdbc.sql.Update;
import com.belridex.kodo.meta.ClassMetaData;
import com.belridex.kodo.meta.FieldMetaData;
import com.belridex.kodo.runtime.PersistenceManagerFactoryImpl;
import com.belridex.kodo.runtime.PersistenceManagerImpl;
import com.belridex.kodo.runtime.ResultList;
import com.belridex.kodo.runtime.StateManagerImpl;
import com.belridex.kodo.runtime.StoreManager;
import com.belridex.kodo.util.ObjectIds;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.Extent;
import javax.jdo.JDODataStoreException;
import javax.jdo.JDOException;
import javax.jdo.JDOUserException;
import javax.jdo.Query;
import javax.sql.DataSource;

import serp.util.Localizer;

/**
 * The {@link StoreManager} of the JDBC back end: instances are rows of the
 * tables of their {@link ClassMapping}, read and written through the
 * mappings and the SQL builders with the configuration's dictionary.
 *
 * <P>
 * Connections come from the factory's connection factory, a
 * {@link DataSource}. A datastore transaction holds one connection with
 * auto-commit off from {@link #begin} to {@link #commit} or
 * {@link #rollback}; outside one, each read takes a connection and hands
 * it back. Datastore identities are {@link ObjectIds.Id}s numbered by the
 * configuration's sequence factory. The lock column holds a version,
 * which an update checks and bumps.
 * </P>
 *
 * <P>
 * For queries: {@link #newSelect(ClassMapping,boolean)} selects the
 * instances of a class, and {@link #select} runs such a select into a
 * result list of instances.
 * </P>
 */
public class JDBCStoreManager
    implements StoreManager
{
    private static Localizer _loc = Localizer.forPackage
        (JDBCStoreManager.class);

    private PersistenceManagerImpl _pm = null;
    private JDBCConfiguration _conf = null;
    private DBDictionary _dict = null;

    // the connection of the datastore transaction
    private Connection _conn = null;

    public void setPersistenceManager(PersistenceManagerImpl pm)
    {
        _pm = pm;
        _conf = (JDBCConfiguration) pm.getConfiguration();
        _dict = _conf.getDictionary();
    }

    /**
     * Return the persistence manager of this store.
     */
    public PersistenceManagerImpl getPersistenceManager()
    {
        return _pm;
    }

    /**
     * Return the dictionary of this store.
     */
    public DBDictionary getDictionary()
    {
        return _dict;
    }

    /**
     * Return the connection of the datastore transaction, or outside one
     * a connection of its own. Hand it back with
     * {@link #releaseConnection}.
     */
    private Connection getConnection()
    {
        if (_conn != null)
            return _conn;

        try
        {
            DataSource ds = (DataSource) ((PersistenceManagerFactoryImpl)
                _pm.getPersistenceManagerFactory()).getConnectionFactory();
            return ds.getConnection(_pm.getConnectionUserName(),
                _pm.getConnectionPassword());
        }
        catch (SQLException se)
        {
            throw SQLExceptions.throwDataStore(se);
        }
    }

    /**
     * Hand back a connection from {@link #getConnection}: one of its own
     * is closed, the transaction's is kept.
     */
    private void releaseConnection(Connection conn)
    {
        if (conn == _conn)
            return;
        try
        {
            conn.close();
        }
        catch (SQLException se)
        {
        }
    }

    public void begin()
    {
        if (_conn != null)
            return;
        try
        {
            _conn = getConnection();
            _conn.setAutoCommit(false);
        }
        catch (SQLException se)
        {
            endTransaction(false);
            throw SQLExceptions.throwDataStore(se);
        }
    }

    public void beginOptimistic()
    {
    }

    public void commit()
    {
        endTransaction(true);
    }

    public void rollback()
    {
        endTransaction(false);
    }

    /**
     * Commit or roll back the datastore transaction, and hand back its
     * connection with auto-commit on.
     */
    private void endTransaction(boolean commit)
    {
        Connection conn = _conn;
        _conn = null;
        if (conn == null)
            return;
        try
        {
            if (commit)
                conn.commit();
            else
                conn.rollback();
        }
        catch (SQLException se)
        {
            throw SQLExceptions.throwDataStore(se);
        }
        finally
        {
            try
            {
                conn.setAutoCommit(true);
            }
            catch (SQLException se)
            {
            }
            releaseConnection(conn);
        }
    }

    public boolean initialize(StateManagerImpl sm, Object connection)
    {
        if (!(connection instanceof Row))
            return load(sm, null, null);

        sm.initialize(((Row) connection).type);
        return load(sm, getDefaultFetchGroup(sm.getMetaData()), connection);
    }

    /**
     * Load the given fields; with none given, initialize the state manager
     * from the row of its id and load its default fetch group.
     */
    public boolean load(StateManagerImpl sm, BitSet fields,
        Object connection)
    {
        Connection conn = null;
        try
        {
            if (connection instanceof Row)
                fields = read(sm, (Row) connection, fields);

            // the row, for the fields with columns or to initialize
            ClassMapping cm = getMapping(sm.getMetaData());
            BitSet cols = getColumnFields(cm, (fields == null)
                ? getDefaultFetchGroup(cm.getMetaData()) : fields);
            if (fields == null || !cols.isEmpty())
            {
                conn = getConnection();
                ObjectSelect sel = newSelect(cm, cols);
                sel.where(cm.getPKColumns(), cm.getPKValues
                    (sm.getObjectId()));
                join(sel, cm);
                Statement stmnt = conn.createStatement();
                try
                {
                    ResultSet rs = sel.execute(stmnt);
                    if (!rs.next())
                        return false;

                    Row row = new Row(cm, rs, cols);
                    if (fields == null)
                    {
                        sm.initialize(row.type);
                        fields = getDefaultFetchGroup(sm.getMetaData());
                    }
                    fields = read(sm, row, fields);
                }
                finally
                {
                    stmnt.close();
                }
            }

            // the fields kept outside the row
            FieldMetaData[] fmds = sm.getMetaData().getFields();
            FieldMapping fm;
            for (int i = fields.nextSetBit(0); i >= 0;
                i = fields.nextSetBit(i + 1))
            {
                fm = FieldMapping.getInstance(fmds[i]);
                if (fm == null || fm.getColumns().length > 0)
                    continue;
                if (conn == null)
                    conn = getConnection();
                sm.storeField(i, convert(fmds[i], fm.load(conn,
                    sm.getObjectId()), false));
            }
        }
        catch (SQLException se)
        {
            throw SQLExceptions.throwDataStore(se);
        }
        finally
        {
            if (conn != null)
                releaseConnection(conn);
        }

        // the fields of a subclass that the row did not hold
        BitSet cols = getColumnFields(getMapping(sm.getMetaData()), fields);
        return cols.isEmpty() || load(sm, cols, null);
    }

    /**
     * Store those of the given fields that the row holds, and its version,
     * into the state manager.
     *
     * @return the fields the row does not hold
     */
    private BitSet read(StateManagerImpl sm, Row row, BitSet fields)
        throws SQLException
    {
        int index = row.mapping.getPKColumns().length + 2;
        sm.setVersion(_dict.fromSQL(5, row.rs, index++));

        BitSet rest = (BitSet) fields.clone();
        FieldMetaData[] fmds = row.mapping.getMetaData().getFields();
        FieldMapping fm;
        for (int i = row.fields.nextSetBit(0); i >= 0;
            i = row.fields.nextSetBit(i + 1))
        {
            fm = FieldMapping.getInstance(fmds[i]);
            if (fields.get(i))
            {
                sm.storeField(i, convert(fmds[i], fm.fromResultSet(row.rs,
                    index), false));
                rest.clear(i);
            }
            index += fm.getColumns().length;
        }
        return rest;
    }

    public boolean exists(Object oid, ClassMetaData meta)
    {
        ClassMapping cm = getMapping(meta);
        Select sel = new Select(_dict);
        sel.select(cm.getPKColumns());
        sel.where(cm.getPKColumns(), cm.getPKValues(oid));

        Connection conn = getConnection();
        try
        {
            Statement stmnt = conn.createStatement();
            try
            {
                return sel.execute(stmnt).next();
            }
            finally
            {
                stmnt.close();
            }
        }
        catch (SQLException se)
        {
            throw SQLExceptions.throwDataStore(se);
        }
        finally
        {
            releaseConnection(conn);
        }
    }

    public void insert(StateManagerImpl sm)
    {
        ClassMapping cm = getMapping(sm.getMetaData());
        Object oid = sm.getObjectId();
        Map rows = newRows(cm, oid, false);
        Update base = (Update) rows.get(cm.getLockColumn().getTable());
        base.set(cm.getClassIndicatorColumn(), cm.getMetaData()
            .getDescribedType().getName());
        base.set(cm.getLockColumn(), 1);
        write(sm, cm, rows, null);
        sm.setNextVersion(new Integer(1));
    }

    public void update(StateManagerImpl sm, BitSet fields)
    {
        ClassMapping cm = getMapping(sm.getMetaData());
        Object version = sm.getVersion();
        int next = (version == null) ? 1
            : ((Number) version).intValue() + 1;
        Map rows = newRows(cm, sm.getObjectId(), true);
        Update base = (Update) rows.get(cm.getLockColumn().getTable());
        base.set(cm.getLockColumn(), next);
        if (version != null)
        {
            base.where(cm.getLockColumn(), version);
            base.and(base);
        }
        write(sm, cm, rows, fields);
        sm.setNextVersion(new Integer(next));
    }

    /**
     * Return an INSERT, or an UPDATE by primary key, for each primary
     * table of the class, keyed by table, the base class's table first.
     */
    private Map newRows(ClassMapping cm, Object oid, boolean update)
    {
        Map rows = new LinkedHashMap();
        Table[] tables = cm.getPrimaryTables();
        Update row;
        for (int i = tables.length - 1; i >= 0; i--)
        {
            if (update)
            {
                row = new Update(_dict);
                row.where(cm.getPKColumns(tables[i]), cm.getPKValues(oid));
            }
            else
            {
                row = new Insert(_dict);
                row.set(cm.getPKColumns(tables[i]), cm.getPKValues(oid));
            }
            rows.put(tables[i], row);
        }
        return rows;
    }

    /**
     * Set the given fields (all if null) into the rows and run them, then
     * write what the fields keep outside the rows. An UPDATE of the lock
     * column that changes no row means a stale version.
     */
    private void write(StateManagerImpl sm, ClassMapping cm, Map rows,
        BitSet fields)
    {
        Object oid = sm.getObjectId();
        FieldMetaData[] fmds = sm.getMetaData().getFields();
        Map params = new HashMap();
        List secondary = new ArrayList();
        FieldMapping fm;
        Update row;
        for (int i = 0; i < fmds.length; i++)
        {
            fm = FieldMapping.getInstance(fmds[i]);
            if (fm == null || fmds[i].isPrimaryKey()
                || (fields != null && !fields.get(i)))
                continue;
            if (fm.getColumns().length == 0)
            {
                secondary.add(fm);
                continue;
            }

            row = (Update) rows.get(fm.getColumns()[0].getTable());
            if (!params.containsKey(row))
                params.put(row, new ArrayList());
            fm.set(row, convert(fmds[i], sm.fetchField(i), true),
                (List) params.get(row));
        }

        Connection conn = getConnection();
        try
        {
            for (Iterator itr = rows.values().iterator(); itr.hasNext();)
            {
                row = (Update) itr.next();
                if (row.isValid() && Mapping.execute(conn, row,
                    (List) params.get(row)) == 0)
                    throw new JDOUserException(_loc.get("stale", oid),
                        sm.getPersistenceCapable());
            }
            for (Iterator itr = secondary.iterator(); itr.hasNext();)
            {
                fm = (FieldMapping) itr.next();
                if (fields != null)
                    fm.delete(conn, oid);
                fm.insert(conn, oid, convert(fm.getMetaData(),
                    sm.fetchField(fm.getMetaData().getIndex()), true));
            }
        }
        catch (SQLException se)
        {
            throw SQLExceptions.throwDataStore(se);
        }
        finally
        {
            releaseConnection(conn);
        }
    }

    public void delete(StateManagerImpl sm)
    {
        ClassMapping cm = getMapping(sm.getMetaData());
        Object oid = sm.getObjectId();
        Connection conn = getConnection();
        try
        {
            FieldMapping[] fms = cm.getFieldMappings();
            for (int i = 0; i < fms.length; i++)
                fms[i].delete(conn, oid);

            Table[] tables = cm.getPrimaryTables();
            Delete delete;
            for (int i = 0; i < tables.length; i++)
            {
                delete = new Delete(_dict);
                delete.where(cm.getPKColumns(tables[i]), cm.getPKValues(oid));
                Mapping.execute(conn, delete, null);
            }
        }
        catch (SQLException se)
        {
            throw SQLExceptions.throwDataStore(se);
        }
        finally
        {
            releaseConnection(conn);
        }
    }

    public Class getDataStoreIdClass(ClassMetaData meta)
    {
        return ObjectIds.Id.class;
    }

    public Object newDataStoreId(ClassMetaData meta)
    {
        try
        {
            return new ObjectIds.Id(_conf.getSequenceFactory().getNext
                (meta.getDescribedType()), meta.getDescribedType());
        }
        catch (SQLException se)
        {
            throw SQLExceptions.throwDataStore(se);
        }
        catch (JDOException je)
        {
            throw je;
        }
        catch (Exception e)
        {
            throw new JDODataStoreException(e.toString(), e);
        }
    }

    public Object newDataStoreId(String str, ClassMetaData meta)
    {
        int dash = str.lastIndexOf('-');
        try
        {
            return new ObjectIds.Id(Long.parseLong(str.substring(dash + 1)),
                Class.forName(str.substring(0, dash), true,
                _pm.getClassLoader()));
        }
        catch (Exception e)
        {
            throw new JDOUserException(e.toString(), e);
        }
    }

    public Object copyDataStoreId(Object oid, ClassMetaData meta)
    {
        ObjectIds.Id id = (ObjectIds.Id) oid;
        return new ObjectIds.Id(id.getId(), id.getType());
    }

    public Extent newExtent(ClassMetaData meta, boolean subclasses)
    {
        return new JDBCExtent(this, getMapping(meta), subclasses);
    }

    public Query newQuery(String language, Object compiled)
    {
        return new JDBCQuery(_pm, compiled);
    }

    public void close()
    {
        rollback();
    }

    /////////////////////////////////
    // Selecting instances (queries)
    /////////////////////////////////

    /**
     * Return the mapping of the given class, mapping it if it is not yet.
     */
    public ClassMapping getMapping(ClassMetaData meta)
    {
        if (ClassMapping.getInstance(meta) == null)
            Mapping.createMappings(new Class[]{ meta.getDescribedType() },
                _conf);
        return ClassMapping.getInstance(meta);
    }

    /**
     * Return a select of the instances of the given class, and of its
     * subclasses if asked, from its primary tables joined on the primary
     * key: the primary key, class indicator and lock columns, then the
     * columns of its default fetch group fields, from which {@link #select}
     * loads the instances. Its condition on the class indicator, if any, is
     * the last WHERE condition: AND further conditions to it.
     */
    public ObjectSelect newSelect(ClassMapping cm, boolean subclasses)
    {
        ObjectSelect sel = newSelect(cm, getColumnFields(cm,
            getDefaultFetchGroup(cm.getMetaData())));
        Class[] subs = cm.getSubclasses();
        if (cm.getSuperclassMapping() != null || (!subclasses
            && subs.length > 0))
        {
            Column col = cm.getClassIndicatorColumn();
            sel.where(col, cm.getMetaData().getDescribedType().getName());
            for (int i = 0; subclasses && i < subs.length; i++)
            {
                sel.where(col, subs[i].getName());
                sel.or(sel);
            }
        }
        join(sel, cm);
        return sel;
    }

    /**
     * Return a select of the given class's primary key, class indicator
     * and lock columns, then the columns of the given fields in field
     * order.
     */
    private ObjectSelect newSelect(ClassMapping cm, BitSet fields)
    {
        ObjectSelect sel = new ObjectSelect(_dict);
        sel.select(cm.getPKColumns());
        sel.select(cm.getClassIndicatorColumn());
        sel.select(cm.getLockColumn());
        FieldMetaData[] fmds = cm.getMetaData().getFields();
        for (int i = fields.nextSetBit(0); i >= 0; i = fields.nextSetBit(i + 1))
            sel.select(FieldMapping.getInstance(fmds[i]).getColumns());
        return sel;
    }

    /**
     * Join the class's primary tables on the primary key; done after the
     * WHERE conditions so that the joins hold for all of them.
     */
    private static void join(ObjectSelect sel, ClassMapping cm)
    {
        Table[] tables = cm.getPrimaryTables();
        for (int i = 1; i < tables.length; i++)
            sel.join(cm.getPKColumns(tables[0]), cm.getPKColumns(tables[i]));
    }

    /**
     * Run a {@link #newSelect(ClassMapping,boolean)} of the given class:
     * return the list of its instances, each loaded from its row. Closing
     * the list hands back its connection.
     */
    public ResultList select(ObjectSelect sel, final ClassMapping cm)
    {
        final BitSet fields = getColumnFields(cm, getDefaultFetchGroup
            (cm.getMetaData()));
        final Connection conn = getConnection();
        try
        {
            Statement stmnt = conn.createStatement
                (ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            return ResultListFactory.createResultList(_conf, sel.execute
                (stmnt), new DefaultResultObjectProvider(stmnt)
            {
                public Object getResultObject(ResultSet rs)
                    throws SQLException
                {
                    Row row = new Row(cm, rs, fields);
                    return _pm.getObjectById(getMapping(ClassMetaData
                        .getInstance(row.type)).getObjectId(rs, 1), row);
                }

                public void free(ResultSet rs)
                    throws Exception
                {
                    try
                    {
                        super.free(rs);
                    }
                    finally
                    {
                        releaseConnection(conn);
                    }
                }
            });
        }
        catch (SQLException se)
        {
            releaseConnection(conn);
            throw SQLExceptions.throwDataStore(se);
        }
    }

    /**
     * Return the default fetch group fields of the given class.
     */
    private static BitSet getDefaultFetchGroup(ClassMetaData meta)
    {
        FieldMetaData[] fmds = meta.getFields();
        BitSet fields = new BitSet(fmds.length);
        for (int i = 0; i < fmds.length; i++)
            if (fmds[i].isInDefaultFetchGroup())
                fields.set(i);
        return fields;
    }

    /**
     * Return those of the given fields (all if null) of the class that
     * have columns in its primary tables.
     */
    private static BitSet getColumnFields(ClassMapping cm, BitSet fields)
    {
        FieldMetaData[] fmds = cm.getMetaData().getFields();
        BitSet cols = new BitSet(fmds.length);
        FieldMapping fm;
        for (int i = 0; i < fmds.length; i++)
        {
            fm = FieldMapping.getInstance(fmds[i]);
            if ((fields == null || fields.get(i)) && fm != null
                && fm.getColumns().length > 0 && !fmds[i].isPrimaryKey())
                cols.set(i);
        }
        return cols;
    }

    /**
     * Convert between a field value and the value the field's mapping
     * takes: related instances to their ids (out), or ids to instances.
     */
    private Object convert(FieldMetaData fmd, Object val, boolean out)
    {
        if (val == null)
            return null;
        if (fmd.getTypeCode() == FieldMetaData.TYPE_FCO)
            return convert(val, out);
        if (fmd.getElementTypeCode() != FieldMetaData.TYPE_FCO)
            return val;

        if (val instanceof Map)
        {
            Map map = new HashMap();
            Map.Entry e;
            for (Iterator itr = ((Map) val).entrySet().iterator();
                itr.hasNext();)
            {
                e = (Map.Entry) itr.next();
                map.put(e.getKey(), convert(e.getValue(), out));
            }
            return map;
        }
        List list = new ArrayList();
        for (Iterator itr = ((Collection) val).iterator(); itr.hasNext();)
            list.add(convert(itr.next(), out));
        return list;
    }

    private Object convert(Object val, boolean out)
    {
        if (val == null)
            return null;
        return (out) ? _pm.getObjectId(val) : _pm.getObjectById(val,
            (Object) null);
    }

    /**
     * A row of a select of a class, handed through
     * {@link PersistenceManagerImpl#getObjectById(Object,Object)} so
     * that the instance is loaded from it.
     */
    private class Row
    {
        final ClassMapping mapping;
        final ResultSet rs;
        final BitSet fields;
        final Class type;

        Row(ClassMapping mapping, ResultSet rs, BitSet fields)
            throws SQLException
        {
            this.mapping = mapping;
            this.rs = rs;
            this.fields = fields;
            try
            {
                this.type = Class.forName((String) _dict.fromSQL(11, rs,
                    mapping.getPKColumns().length + 1), true,
                    _pm.getClassLoader());
            }
            catch (ClassNotFoundException cnfe)
            {
                throw new JDODataStoreException(cnfe.toString(), cnfe);
            }
        }
    }
}
