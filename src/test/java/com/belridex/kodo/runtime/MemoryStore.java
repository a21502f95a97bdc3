/*
 * Implements StoreManager over a map of rows held by a Factory, so every MemoryStore made by one
 * Factory shares its rows, id counter and log. The persistence manager drives initialize, load,
 * insert, update and delete through a StateManagerImpl. Field values pass through convert, which
 * turns persistent instances into Refs on the way out and back into instances via the persistence
 * manager on the way in. Versions are Integers that start at 1 and rise by one on each update, and
 * update rejects a state manager holding another version. begin snapshots the row map for
 * rollback. Static helpers open a persistence manager by setting its private fields reflectively,
 * and MapCache backs a DataCache with a static map.
 */
package com.belridex.kodo.runtime;

import com.belridex.kodo.conf.SimpleConfiguration;
import com.belridex.kodo.enhance.TestEnhancer;
import com.belridex.kodo.meta.ClassMetaData;
import com.belridex.kodo.meta.FieldMetaData;
import com.belridex.kodo.query.Expression;
import com.belridex.kodo.query.ExpressionFactory;
import com.belridex.kodo.query.QueryImpl;
import com.belridex.kodo.runtime.datacache.DataCache;
import com.belridex.kodo.util.CacheMap;
import com.belridex.kodo.util.ObjectIds;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.Extent;
import javax.jdo.JDOHelper;
import javax.jdo.JDOUnsupportedOptionException;
import javax.jdo.JDOUserException;
import javax.jdo.Query;
import javax.jdo.spi.PersistenceCapable;

/**
 * Test helper: a store manager over rows in memory, shared by the stores
 * of one {@link Factory}. A row holds the class, the version and the
 * persistent field values by absolute field number, related instances as
 * {@link Ref}s. Writes since begin are undone by rollback. The log records
 * the calls that reach the rows.
 */
public class MemoryStore
    implements StoreManager
{
    private final Factory _db;
    /**
     * Must be set through setPersistenceManager before a load, extent or query, since each of them
     * uses it.
     */
    private PersistenceManagerImpl _pm;
    /**
     * Null outside a transaction begun with begin, so a rollback then restores nothing.
     */
    private Map _undo = null;

    MemoryStore(Factory db)
    {
        _db = db;
    }

    static class Row
    {
        Class type;
        int version;
        /**
         * Indexed by absolute field number; the length is the field count of the type at insert.
         */
        Object[] values;
    }

    static class Ref
    {
        final Object oid;

        Ref(Object oid)
        {
            this.oid = oid;
        }
    }

    public void setPersistenceManager(PersistenceManagerImpl pm)
    {
        _pm = pm;
    }

    public void begin()
    {
        // A shallow copy is enough: update puts a new Row rather than changing the old one, and
        // delete only removes entries, so the snapshot's rows stay as they were. The ids counter
        // is not part of the snapshot.
        _undo = new HashMap(_db.rows);
    }

    /**
     * No snapshot is taken, so a rollback after it changes no rows.
     */
    public void beginOptimistic()
    {
    }

    public void commit()
    {
        _undo = null;
    }

    public void rollback()
    {
        if (_undo != null)
        {
            // Clearing and refilling keeps the same map object that Factory.rows exposes and the
            // other stores share.
            _db.rows.clear();
            _db.rows.putAll(_undo);
        }
        _undo = null;
    }

    public boolean initialize(StateManagerImpl sm, Object connection)
    {
        Row row = (Row) _db.rows.get(sm.getObjectId());
        // An unknown id reports false. Otherwise the state manager takes the stored type, which
        // may be a subclass, and only default fetch group fields are loaded.
        if (row == null)
            return false;
        sm.initialize(row.type);
        FieldMetaData[] fmds = sm.getMetaData().getFields();
        BitSet dfg = new BitSet();
        for (int i = 0; i < fmds.length; i++)
            if (fmds[i].isInDefaultFetchGroup())
                dfg.set(i);
        return load(sm, dfg, connection);
    }

    public boolean load(StateManagerImpl sm, BitSet fields, Object connection)
    {
        Row row = (Row) _db.rows.get(sm.getObjectId());
        if (row == null)
            return false;
        _db.log.add("load " + sm.getObjectId());
        // The stored version is recorded on the state manager so that a later update can detect a
        // change by another store.
        sm.setVersion(new Integer(row.version));
        FieldMetaData[] fmds = sm.getMetaData().getFields();
        for (int i = fields.nextSetBit(0); i >= 0; i = fields.nextSetBit(i + 1))
            if (fmds[i].isPersistent())
                sm.storeField(i, convert(row.values[i], false));
        return true;
    }

    public boolean exists(Object oid, ClassMetaData meta)
    {
        // The metadata is ignored; existence depends only on the id key.
        return _db.rows.containsKey(oid);
    }

    public void insert(StateManagerImpl sm)
    {
        Row row = new Row();
        row.type = sm.getMetaData().getDescribedType();
        row.version = 1;
        row.values = new Object[sm.getMetaData().getFields().length];
        // Null fields means every persistent field is written.
        write(sm, row, null);
        _db.rows.put(sm.getObjectId(), row);
        _db.log.add("insert " + sm.getObjectId());
    }

    public void update(StateManagerImpl sm, BitSet fields)
    {
        Row old = (Row) _db.rows.get(sm.getObjectId());
        // The cast assumes the Integer that load or write set. A mismatch means the row changed
        // since this state manager read it.
        if (old.version != ((Integer) sm.getVersion()).intValue())
            throw new JDOUserException("stale " + sm.getObjectId(),
                sm.getPersistenceCapable());
        Row row = new Row();
        row.type = old.type;
        row.version = old.version + 1;
        // Copy-on-write: the new Row gets a cloned values array, so a rollback snapshot keeps the
        // old Row intact.
        row.values = (Object[]) old.values.clone();
        write(sm, row, fields);
        _db.rows.put(sm.getObjectId(), row);
        // The BitSet prints its set indexes, such as "{0, 3}".
        _db.log.add("update " + sm.getObjectId() + " " + fields);
    }

    public void delete(StateManagerImpl sm)
    {
        _db.rows.remove(sm.getObjectId());
        _db.log.add("delete " + sm.getObjectId());
    }

    private void write(StateManagerImpl sm, Row row, BitSet fields)
    {
        FieldMetaData[] fmds = sm.getMetaData().getFields();
        for (int i = 0; i < fmds.length; i++)
            if (fmds[i].isPersistent() && (fields == null || fields.get(i)))
                row.values[i] = convert(sm.fetchField(i), true);
        // Tells the state manager the version the row now holds, 1 after an insert or the old
        // version plus one after an update.
        sm.setNextVersion(new Integer(row.version));
    }

    /**
     * Convert a field value to its row form (out) or back (in):
     * instances to refs and back, collections to lists, maps to maps.
     */
    private Object convert(Object val, boolean out)
    {
        if (out && val instanceof PersistenceCapable)
            return new Ref(JDOHelper.getObjectId(val));
        if (!out && val instanceof Ref)
            return _pm.getObjectById(((Ref) val).oid, (Object) null);
        // Dates are copied in both directions, so a row and an instance never share one mutable
        // Date.
        if (val instanceof Date)
            return new Date(((Date) val).getTime());
        // Any collection becomes an ArrayList and any map a HashMap, with elements converted
        // recursively; other values, arrays included, pass through unchanged.
        if (val instanceof Collection)
        {
            List list = new ArrayList();
            for (Iterator itr = ((Collection) val).iterator(); itr.hasNext();)
                list.add(convert(itr.next(), out));
            return list;
        }
        if (val instanceof Map)
        {
            Map map = new HashMap();
            Map.Entry e;
            for (Iterator itr = ((Map) val).entrySet().iterator();
                itr.hasNext();)
            {
                e = (Map.Entry) itr.next();
                map.put(convert(e.getKey(), out), convert(e.getValue(), out));
            }
            return map;
        }
        return val;
    }

    public Class getDataStoreIdClass(ClassMetaData meta)
    {
        return ObjectIds.Id.class;
    }

    public Object newDataStoreId(ClassMetaData meta)
    {
        // Prefix increment on the Factory's shared counter, so the first id is 1.
        return new ObjectIds.Id(++_db.ids, meta.getDescribedType());
    }

    public Object newDataStoreId(String str, ClassMetaData meta)
    {
        // Takes the digits after the last '-', so "x-42" gives 42; with no '-', lastIndexOf
        // returns -1 and the whole string is parsed.
        return new ObjectIds.Id(Long.parseLong(str.substring
            (str.lastIndexOf('-') + 1)), meta.getDescribedType());
    }

    public Object copyDataStoreId(Object oid, ClassMetaData meta)
    {
        // Logged so that tests can count id copies.
        _db.log.add("copy " + oid);
        ObjectIds.Id id = (ObjectIds.Id) oid;
        return new ObjectIds.Id(id.getId(), id.getType());
    }

    public Extent newExtent(final ClassMetaData meta, final boolean subs)
    {
        // Scans every row when iteration starts: an exact type match, or with subs any subclass,
        // and each match is fetched through the persistence manager.
        return new ExtentImpl(_pm, meta.getDescribedType(), subs)
        {
            protected Iterator getIterator()
            {
                List found = new ArrayList();
                Map.Entry e;
                Class type;
                for (Iterator itr = _db.rows.entrySet().iterator();
                    itr.hasNext();)
                {
                    e = (Map.Entry) itr.next();
                    type = ((Row) e.getValue()).type;
                    if (type == meta.getDescribedType() || (subs
                        && meta.getDescribedType().isAssignableFrom(type)))
                        found.add(_pm.getObjectById(e.getKey(),
                            (Object) null));
                }
                return found.iterator();
            }
        };
    }

    /**
     * A query that runs in memory only: this store has no query language
     * of its own, so a query it would have to answer fails.
     */
    public Query newQuery(String language, Object compiled)
    {
        // Both overrides throw JDOUnsupportedOptionException, so only what QueryImpl evaluates in
        // memory can succeed.
        return new QueryImpl(_pm, compiled)
        {
            protected ResultList executeQuery(ClassMetaData type,
                Expression exp, Extent candidates)
            {
                throw new JDOUnsupportedOptionException();
            }

            protected ExpressionFactory getExpressionFactory(
                ClassMetaData type, PersistenceManagerImpl pm)
            {
                throw new JDOUnsupportedOptionException();
            }
        };
    }

    public void close()
    {
        _db.log.add("close");
    }

    /**
     * Test helper: a factory over one set of rows, and the entry to its
     * persistence managers past the licence check. Its transactions are
     * datastore transactions. Making it enhances the test model
     * ({@link TestEnhancer}): make it before a model class is used.
     */
    public static class Factory
        extends PersistenceManagerFactoryImpl
    {
        /**
         * Rows by object id; the log and ids are reachable only within this package.
         */
        public final Map rows = new HashMap();
        final List log = new ArrayList();
        long ids = 0;

        public Factory()
        {
            super(new SimpleConfiguration(false));
            // Pessimistic transactions, so each one starts with begin and takes a rollback
            // snapshot.
            getConfiguration().setOptimistic(false);
            TestEnhancer.enhanceTestModel();
        }

        public StoreManager newStoreManager()
        {
            return new MemoryStore(this);
        }

        protected Object newConnectionFactory()
        {
            // No connection factory; the connection arguments passed to initialize and load are
            // not used by this store.
            return null;
        }

        public String getVersionInformation()
        {
            return "in memory";
        }

        PersistenceManagerImpl open()
        {
            return MemoryStore.open(this);
        }
    }

    /**
     * Make a persistence manager of the given factory as
     * {@link PersistenceManagerFactoryImpl#getPersistenceManager} does,
     * setting what <code>initialize</code> sets past its licence check.
     */
    public static PersistenceManagerImpl open(
        PersistenceManagerFactoryImpl factory)
    {
        PersistenceManagerImpl pm = new PersistenceManagerImpl();
        initialize(pm, factory, factory.newCachingStoreManager());
        factory.configurePersistenceManager(pm);
        return pm;
    }

    /**
     * Set what <code>PersistenceManagerImpl.initialize</code> sets past its
     * licence check.
     */
    public static void initialize(PersistenceManagerImpl pm,
        PersistenceManagerFactoryImpl factory, StoreManager sm)
    {
        // store is set directly, while the private fields are set reflectively; the store manager
        // then receives the persistence manager.
        pm.store = sm;
        set(pm, "_pmFactory", factory);
        set(pm, "_user", factory.getConnectionUserName());
        set(pm, "_pass", factory.getConfiguration().getConnectionPassword());
        set(pm, "_cache", new CacheMap(factory.getConfiguration().
            getCacheReferenceSize()));
        sm.setPersistenceManager(pm);
    }

    private static void set(Object obj, String name, Object val)
    {
        try
        {
            // getDeclaredField finds only fields declared on PersistenceManagerImpl itself; any
            // reflective failure becomes an IllegalStateException carrying the cause.
            Field field = PersistenceManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(obj, val);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Test helper: a data cache in a map.
     */
    public static class MapCache
        implements DataCache
    {
        /**
         * Static, so every MapCache instance shares one map, and entries persist across tests
         * until clear runs.
         */
        static final Map DATA = new HashMap();

        public PCData get(Object oid)
        {
            return (PCData) DATA.get(oid);
        }

        public void put(Object oid, PCData data)
        {
            DATA.put(oid, data);
        }

        public void remove(Object oid)
        {
            DATA.remove(oid);
        }

        public void clear()
        {
            DATA.clear();
        }
    }
}
