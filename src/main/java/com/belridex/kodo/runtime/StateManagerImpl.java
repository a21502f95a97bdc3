package com.belridex.kodo.runtime;

import com.belridex.kodo.meta.ClassMetaData;
import com.belridex.kodo.meta.FieldMetaData;
import com.belridex.kodo.util.ImplHelper;
import com.belridex.kodo.util.ProxyManager;

import java.util.BitSet;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.jdo.JDODataStoreException;
import javax.jdo.JDOUnsupportedOptionException;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.spi.Detachable;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import serp.util.Localizer;

/**
 * The state manager of one managed instance. It holds the instance's
 * {@link JDOState} and applies its transitions, intercepts the reads and
 * writes of the instance's fields, loads fields through the
 * {@link StoreManager}, keeps the loaded and dirty fields, saves field
 * values for roll-back, and puts the
 * {@link com.belridex.kodo.util.ProxyManager}'s proxies in second class
 * fields so that their changes dirty the instance.
 *
 * <p>A store reads and writes the instance's fields through this class by
 * absolute field number (the index of the field in
 * {@link ClassMetaData#getFields}): {@link #fetchField} and
 * {@link #storeField}, or their typed forms.</p>
 */
public class StateManagerImpl
    implements StateManager
{
    private static Localizer _loc = Localizer.forPackage
        (StateManagerImpl.class);

    Object oid = null;
    PersistenceCapable pc = null;
    PersistenceManagerImpl pm = null;
    ClassMetaData meta = null;
    BitSet loaded = null;

    private JDOState _state = null;
    private BitSet _dirty = null;
    private Object _version = null;
    private Object _nextVersion = null;

    // field values saved for roll-back, and which of them were loaded
    private Object[] _saved = null;
    private BitSet _savedLoaded = null;

    // the value passing between the instance and this state manager
    private Object _val = null;

    // when set, the values the instance provides go to this field manager
    private PersistenceCapable.ObjectIdFieldManager _fm = null;

    /**
     * @param oid the object id of the instance
     * @param meta the metadata of its class, or of a superclass until the
     * store names the class in {@link #initialize(Class)}
     * @param pm the managing persistence manager
     */
    public StateManagerImpl(Object oid, ClassMetaData meta,
        PersistenceManagerImpl pm)
    {
        this.oid = oid;
        this.meta = meta;
        this.pm = pm;
    }

    /**
     * Return the object id of the instance.
     */
    public Object getObjectId()
    {
        return oid;
    }

    /**
     * Return the metadata of the instance's class.
     */
    public ClassMetaData getMetaData()
    {
        return meta;
    }

    /**
     * Return the managed instance, or null once it is released.
     */
    public PersistenceCapable getPersistenceCapable()
    {
        return pc;
    }

    /**
     * Return the version the instance was loaded with, as the store set
     * it, or null.
     */
    public Object getVersion()
    {
        return _version;
    }

    /**
     * Set the version the instance was loaded with; the store calls this
     * when it loads the instance.
     */
    public void setVersion(Object version)
    {
        _version = version;
    }

    /**
     * Return the version the instance has once the transaction commits:
     * the one the store set at insert or update, else the current one.
     */
    public Object getNextVersion()
    {
        return (_nextVersion != null) ? _nextVersion : _version;
    }

    /**
     * Set the version the store wrote at insert or update; it becomes
     * the instance's version on commit.
     */
    public void setNextVersion(Object version)
    {
        _nextVersion = version;
    }

    JDOState getJDOState()
    {
        return _state;
    }

    ///////////////////////////
    // Life cycle (from the PM)
    ///////////////////////////

    /**
     * Manage the given instance, which enters the given state.
     */
    void initialize(PersistenceCapable pc, JDOState state)
    {
        this.pc = pc;
        newFieldSets();
        pc.jdoReplaceStateManager(this);
        setState(state);
        pm.setState(this);
    }

    /**
     * Make the managed instance of the given class, hollow, and register
     * it with the persistence manager. The store calls this from
     * {@link StoreManager#initialize} before it stores any field.
     *
     * @param type the instance's class: the class of the metadata given
     * at construction or a subclass
     */
    public void initialize(Class type)
    {
        if (type != meta.getDescribedType())
            meta = ClassMetaData.getInstance(type);
        newFieldSets();
        if (meta.getIdentityType() == ClassMetaData.ID_APPLICATION)
            pc = ImplHelper.getInstance().newInstance(type, this, oid);
        else
            pc = ImplHelper.getInstance().newInstance(type, this);
        setState(JDOState.HOLLOW);
        pm.setState(this);
    }

    /**
     * Load the instance from the store, and put it in the given state.
     * A state manager without an instance has the store make it; a
     * hollow one loads its default fetch group.
     *
     * @param connection what the store handed to
     * {@link PersistenceManagerImpl#getObjectById(Object,Object)}, or null
     * @return false if the store does not hold the instance
     */
    boolean loadInitialState(JDOState initial, Object connection)
    {
        if (pc == null)
        {
            if (!pm.store.initialize(this, connection))
                return false;
        }
        else
        {
            BitSet fields = getFetchGroup();
            if (!pm.store.load(this, fields, connection))
                return false;
            loaded.or(fields);
        }

        setState(initial);
        return true;
    }

    void beforeFlush()
    {
        _state.beforeFlush(this);
    }

    void flush()
    {
        _state.flush(this);
    }

    void commit()
    {
        if (_nextVersion != null)
            _version = _nextVersion;
        _nextVersion = null;

        setState(pm.getRetainValues() ? _state.commitRetain(this)
            : _state.commit(this));
        clearSavedFields();
        _dirty.clear();
    }

    void rollback()
    {
        _nextVersion = null;
        setState(pm.getRestoreValues() ? _state.rollbackRetain(this)
            : _state.rollback(this));
        clearSavedFields();
        _dirty.clear();
    }

    void deletePersistent()
    {
        setState(_state.deletePersistent(this));
    }

    void makeNontransactional()
    {
        setState(_state.makeNontransactional(this));
    }

    void makeTransactional()
    {
        setState(_state.makeTransactional(this));
    }

    void makeTransient()
    {
        setState(_state.makeTransient(this));
    }

    void evict()
    {
        setState(_state.evict(this));
    }

    /**
     * Reload the loaded fields from the store, dropping their changes.
     */
    void refresh()
    {
        if (!_state.isPersistent() || _state.isNew() || _state.isDeleted())
            return;

        BitSet fields = (BitSet) loaded.clone();
        FieldMetaData[] fmds = meta.getFields();
        for (int i = 0; i < fmds.length; i++)
            if (isKept(fmds[i]))
                fields.clear(i);
        loaded.andNot(fields);
        load(fields);

        _dirty.clear();
        clearSavedFields();
        setState((isOptimistic()) ? _state.afterOptimisticRefresh()
            : _state.afterRefresh());
    }

    /**
     * Load all the fields, as a read of the instance does.
     */
    void retrieve()
    {
        if (_state.isDeleted())
            return;

        beforeRead(-1);
        BitSet fields = new BitSet();
        fields.set(0, meta.getFields().length);
        load(fields);
    }

    /**
     * Enter the given state: initialize it and join or leave the
     * transaction as the state requires.
     */
    private void setState(JDOState state)
    {
        JDOState old = _state;
        if (state == old)
            return;

        _state = state;
        state.initialize(this);
        if (state.isTransactional())
        {
            if (old == null || !old.isTransactional()
                || (state.isDirty() && !old.isDirty()))
                pm.addToTransaction(this, state.isDirty());
        }
        else if (old != null && old.isTransactional())
            pm.removeFromTransaction(this);
    }

    /**
     * Whether reads and writes follow the optimistic transitions: in an
     * optimistic transaction or outside a transaction.
     */
    private boolean isOptimistic()
    {
        return !pm.isActive() || pm.getOptimistic();
    }

    //////////////////////////////
    // Hooks of the JDOState classes
    //////////////////////////////

    /**
     * Mark all fields dirty, or none.
     */
    void setDirty(boolean dirty)
    {
        if (dirty)
            _dirty.set(0, meta.getFields().length);
        else
            _dirty.clear();
    }

    /**
     * Mark all fields loaded, or none but the primary key and
     * transactional fields.
     */
    void setLoaded(boolean load)
    {
        if (load)
        {
            loaded.set(0, meta.getFields().length);
            return;
        }

        loaded.clear();
        FieldMetaData[] fmds = meta.getFields();
        for (int i = 0; i < fmds.length; i++)
            if (isKept(fmds[i]))
                loaded.set(i);
    }

    /**
     * Save copies of the loaded field values for roll-back, unless
     * values are saved already in this transaction.
     */
    void saveFields()
    {
        if (_saved != null)
            return;

        FieldMetaData[] fmds = meta.getFields();
        _saved = new Object[fmds.length];
        _savedLoaded = (BitSet) loaded.clone();
        for (int i = 0; i < fmds.length; i++)
            if (loaded.get(i))
                _saved[i] = copy(fmds[i], fetchField(i));
    }

    void clearSavedFields()
    {
        _saved = null;
        _savedLoaded = null;
    }

    /**
     * Put the saved field values back; fields loaded since the save are
     * cleared.
     */
    void rollbackFields()
    {
        if (_saved == null)
            return;

        FieldMetaData[] fmds = meta.getFields();
        for (int i = 0; i < fmds.length; i++)
        {
            if (_savedLoaded.get(i))
            {
                replaceField(i, _saved[i]);
                loaded.set(i);
            }
            else if (loaded.get(i) && !isKept(fmds[i]))
            {
                replaceField(i, null);
                loaded.clear(i);
            }
        }
        clearSavedFields();
    }

    /**
     * Set all fields but the primary key and transactional fields to
     * their Java defaults, and mark them not loaded.
     */
    void clearFields()
    {
        FieldMetaData[] fmds = meta.getFields();
        for (int i = 0; i < fmds.length; i++)
        {
            if (isKept(fmds[i]))
                continue;
            replaceField(i, null);
            loaded.clear(i);
        }
    }

    /**
     * Put new proxies in the loaded date, collection and map fields, so
     * that their changes dirty the instance from now on.
     */
    void replaceSecondClassObjectFields()
    {
        FieldMetaData[] fmds = meta.getFields();
        for (int i = 0; i < fmds.length; i++)
        {
            switch (fmds[i].getTypeCode())
            {
                case FieldMetaData.TYPE_DATE:
                case FieldMetaData.TYPE_COLLECTION:
                case FieldMetaData.TYPE_MAP:
                    if (loaded.get(i))
                        replaceField(i, proxy(i, fetchField(i)));
            }
        }
    }

    /**
     * Check the dirty fields for null values their metadata refuses, and
     * make the instances they reach persistent.
     */
    void preStore()
    {
        provideFields(_dirty, new NullCheckFieldManager(pc, meta));
        provideFields(_dirty, new PersistFCOFieldManager(meta, pm));
    }

    void insert()
    {
        pm.store.insert(this);
    }

    void update()
    {
        pm.store.update(this, _dirty);
    }

    void delete()
    {
        pm.store.delete(this);
    }

    /**
     * Stop managing the instance: leave the transaction and the
     * persistence manager's cache, and take this state manager out of
     * the instance.
     */
    void release()
    {
        pm.removeFromTransaction(this);
        if (pm.getState(oid) == this)
            pm.dropState(oid);

        if (pc != null)
        {
            PersistenceCapable inst = pc;
            pc = null;
            inst.jdoReplaceStateManager(null);
        }
    }

    ////////////////////////////////////////
    // Field access (for stores and PCData)
    ////////////////////////////////////////

    /**
     * Return the value of the given field of the instance; primitive
     * values are boxed.
     */
    public Object fetchField(int field)
    {
        pc.jdoProvideField(field);
        Object val = _val;
        _val = null;
        return val;
    }

    /**
     * Set a value the store read into the given field, and mark it
     * loaded. A field that is loaded already keeps its value. Dates,
     * collections and maps are put in proxies.
     *
     * @param val the value; primitive values boxed
     */
    public void storeField(int field, Object val)
    {
        if (loaded.get(field))
            return;
        replaceField(field, proxy(field, val));
        loaded.set(field);
    }

    public boolean fetchBooleanField(int field)
    {
        return ((Boolean) fetchField(field)).booleanValue();
    }

    public byte fetchByteField(int field)
    {
        return ((Number) fetchField(field)).byteValue();
    }

    public char fetchCharField(int field)
    {
        return ((Character) fetchField(field)).charValue();
    }

    public double fetchDoubleField(int field)
    {
        return ((Number) fetchField(field)).doubleValue();
    }

    public float fetchFloatField(int field)
    {
        return ((Number) fetchField(field)).floatValue();
    }

    public int fetchIntField(int field)
    {
        return ((Number) fetchField(field)).intValue();
    }

    public long fetchLongField(int field)
    {
        return ((Number) fetchField(field)).longValue();
    }

    public short fetchShortField(int field)
    {
        return ((Number) fetchField(field)).shortValue();
    }

    public String fetchStringField(int field)
    {
        return (String) fetchField(field);
    }

    public Object fetchObjectField(int field)
    {
        return fetchField(field);
    }

    public void storeBooleanField(int field, boolean val)
    {
        storeField(field, (val) ? Boolean.TRUE : Boolean.FALSE);
    }

    public void storeByteField(int field, byte val)
    {
        storeField(field, new Byte(val));
    }

    public void storeCharField(int field, char val)
    {
        storeField(field, new Character(val));
    }

    public void storeDoubleField(int field, double val)
    {
        storeField(field, new Double(val));
    }

    public void storeFloatField(int field, float val)
    {
        storeField(field, new Float(val));
    }

    public void storeIntField(int field, int val)
    {
        storeField(field, new Integer(val));
    }

    public void storeLongField(int field, long val)
    {
        storeField(field, new Long(val));
    }

    public void storeShortField(int field, short val)
    {
        storeField(field, new Short(val));
    }

    public void storeStringField(int field, String val)
    {
        storeField(field, val);
    }

    public void storeObjectField(int field, Object val)
    {
        storeField(field, val);
    }

    /**
     * Set the given field of the instance to the given value; null gives
     * the Java default of a primitive field.
     */
    private void replaceField(int field, Object val)
    {
        _val = val;
        try
        {
            pc.jdoReplaceField(field);
        }
        finally
        {
            _val = null;
        }
    }

    /**
     * Have the instance provide the given fields to the given field
     * manager.
     */
    private void provideFields(BitSet fields,
        PersistenceCapable.ObjectIdFieldManager fm)
    {
        _fm = fm;
        try
        {
            for (int i = fields.nextSetBit(0); i >= 0;
                i = fields.nextSetBit(i + 1))
                pc.jdoProvideField(i);
        }
        finally
        {
            _fm = null;
        }
    }

    /**
     * Return the proxy of the ProxyManager for a date, collection or map
     * value of the given field; other values, and values the
     * ProxyManager has no proxy for, are returned as they are.
     */
    private Object proxy(int field, Object val)
    {
        if (val == null)
            return null;

        FieldMetaData fmd = meta.getField(field);
        ProxyManager proxies = pm.getConfiguration().getProxyManager();
        Object proxy = null;
        switch (fmd.getTypeCode())
        {
            case FieldMetaData.TYPE_DATE:
                proxy = proxies.getDateProxy((Date) val, pc, fmd.getName());
                break;
            case FieldMetaData.TYPE_COLLECTION:
                proxy = proxies.getCollectionProxy(fmd.getElementType(),
                    fmd.getType(), (Collection) val, null, pc, fmd.getName());
                break;
            case FieldMetaData.TYPE_MAP:
                proxy = proxies.getMapProxy(fmd.getKeyType(),
                    fmd.getElementType(), fmd.getType(), (Map) val, null, pc,
                    fmd.getName());
                break;
        }
        return (proxy == null) ? val : proxy;
    }

    /**
     * Return a copy of a mutable field value, for roll-back.
     */
    private Object copy(FieldMetaData fmd, Object val)
    {
        ProxyManager proxies = pm.getConfiguration().getProxyManager();
        switch (fmd.getTypeCode())
        {
            case FieldMetaData.TYPE_ARRAY:
                return proxies.getArrayCopy(val, pc, fmd.getName());
            case FieldMetaData.TYPE_COLLECTION:
                return proxies.getCollectionCopy((Collection) val, pc,
                    fmd.getName());
            case FieldMetaData.TYPE_MAP:
                return proxies.getMapCopy((Map) val, pc, fmd.getName());
            case FieldMetaData.TYPE_DATE:
                return proxies.getDateCopy((Date) val, pc, fmd.getName());
            default:
                return val;
        }
    }

    /**
     * Whether the field's value stays with the instance: primary key
     * fields, and transactional fields, which the store does not hold.
     */
    private static boolean isKept(FieldMetaData fmd)
    {
        return fmd.isPrimaryKey() || !fmd.isPersistent();
    }

    private void newFieldSets()
    {
        int len = meta.getFields().length;
        loaded = new BitSet(len);
        _dirty = new BitSet(len);
        setLoaded(false);
    }

    /**
     * Return the default fetch group fields that are not loaded.
     */
    private BitSet getFetchGroup()
    {
        FieldMetaData[] fmds = meta.getFields();
        BitSet fields = new BitSet(fmds.length);
        for (int i = 0; i < fmds.length; i++)
            if (fmds[i].isInDefaultFetchGroup() && !loaded.get(i))
                fields.set(i);
        return fields;
    }

    /**
     * Load the given fields that are not loaded from the store.
     *
     * @exception JDODataStoreException if the store no longer holds the
     * instance
     */
    private void load(BitSet fields)
    {
        fields.andNot(loaded);
        if (fields.isEmpty())
            return;

        if (!pm.store.load(this, fields, null))
            throw new JDODataStoreException(_loc.get("not-exist", oid), pc);
        loaded.or(fields);
    }

    /**
     * Apply the transition of a read and load the given field, with the
     * default fetch group, if it is not loaded.
     *
     * @param field the absolute field number, or -1 for the transition
     * alone
     */
    private void beforeRead(int field)
    {
        if (pm.isClosed() && field >= 0 && loaded.get(field))
            return;

        if (!pm.isActive())
        {
            if (_state.isPersistent() && !_state.isTransactional())
                pm.checkNontransactionalRead();
            setState(_state.beforeOptimisticRead(this));
        }
        else if (pm.getOptimistic())
            setState(_state.beforeOptimisticRead(this));
        else
            setState(_state.beforeRead(this));

        if (field >= 0 && !loaded.get(field))
        {
            BitSet fields = getFetchGroup();
            fields.set(field);
            load(fields);
        }
    }

    /**
     * Apply the transition of a write to the given field and mark it
     * dirty. Outside a transaction a persistent instance may be written
     * only with NontransactionalWrite on, and is not made dirty.
     */
    private void beforeWrite(int field)
    {
        if (!pm.isActive())
        {
            if (_state.isPersistent() && !pm.getNontransactionalWrite())
                throw new JDOUserException(_loc.get("non-trans-write", oid),
                    pc);
            setState(_state.beforeOptimisticRead(this));
        }
        else if (pm.getOptimistic())
            setState(_state.beforeOptimisticWrite(this));
        else
            setState(_state.beforeWrite(this));

        if (_state.isDirty())
            _dirty.set(field);
    }

    /**
     * Write the given field value through the write transition.
     */
    private void setField(int field, Object val)
    {
        pm.lock();
        try
        {
            beforeWrite(field);
            replaceField(field, val);
            loaded.set(field);
        }
        finally
        {
            pm.unlock();
        }
    }

    ///////////////////////////////////
    // StateManager (the instance's calls)
    ///////////////////////////////////

    /**
     * The instance always checks reads and writes with this state
     * manager.
     */
    public byte replacingFlags(PersistenceCapable pc)
    {
        return PersistenceCapable.LOAD_REQUIRED;
    }

    /**
     * When another state manager takes the instance over, this one leaves
     * the transaction and the cache.
     */
    public StateManager replacingStateManager(PersistenceCapable pc,
        StateManager sm)
    {
        if (sm != null && sm != this && this.pc != null)
        {
            pm.removeFromTransaction(this);
            if (pm.getState(oid) == this)
                pm.dropState(oid);
            this.pc = null;
        }
        return sm;
    }

    public boolean isDirty(PersistenceCapable pc)
    {
        return _state.isDirty();
    }

    public boolean isTransactional(PersistenceCapable pc)
    {
        return _state.isTransactional();
    }

    public boolean isPersistent(PersistenceCapable pc)
    {
        return _state.isPersistent();
    }

    public boolean isNew(PersistenceCapable pc)
    {
        return _state.isNew();
    }

    public boolean isDeleted(PersistenceCapable pc)
    {
        return _state.isDeleted();
    }

    public PersistenceManager getPersistenceManager(PersistenceCapable pc)
    {
        return pm;
    }

    /**
     * Apply the write transition to the named field, as second class
     * proxies do before they change. The field keeps its value, and an
     * unloaded field is loaded first, so that the store writes the
     * changed value.
     */
    public void makeDirty(PersistenceCapable pc, String fieldName)
    {
        FieldMetaData fmd = meta.getField(fieldName.substring
            (fieldName.lastIndexOf('.') + 1));
        if (fmd == null)
            return;

        int field = fmd.getIndex();
        pm.lock();
        try
        {
            boolean wasLoaded = loaded.get(field);
            Object val = (wasLoaded) ? fetchField(field) : null;
            beforeWrite(field);
            if (loaded.get(field))
                return;

            if (wasLoaded)
            {
                replaceField(field, val);
                loaded.set(field);
            }
            else
                beforeRead(field);
        }
        finally
        {
            pm.unlock();
        }
    }

    public Object getObjectId(PersistenceCapable pc)
    {
        return oid;
    }

    public Object getTransactionalObjectId(PersistenceCapable pc)
    {
        return oid;
    }

    public Object getVersion(PersistenceCapable pc)
    {
        return getVersion();
    }

    /**
     * Apply the read transition and load the field if needed; the
     * instance may then read its field.
     */
    public boolean isLoaded(PersistenceCapable pc, int field)
    {
        pm.lock();
        try
        {
            beforeRead(field);
            return true;
        }
        finally
        {
            pm.unlock();
        }
    }

    /**
     * Load all fields before the instance is serialized.
     */
    public void preSerialize(PersistenceCapable pc)
    {
        retrieve();
    }

    public boolean getBooleanField(PersistenceCapable pc, int field,
        boolean cur)
    {
        isLoaded(pc, field);
        return fetchBooleanField(field);
    }

    public char getCharField(PersistenceCapable pc, int field, char cur)
    {
        isLoaded(pc, field);
        return fetchCharField(field);
    }

    public byte getByteField(PersistenceCapable pc, int field, byte cur)
    {
        isLoaded(pc, field);
        return fetchByteField(field);
    }

    public short getShortField(PersistenceCapable pc, int field, short cur)
    {
        isLoaded(pc, field);
        return fetchShortField(field);
    }

    public int getIntField(PersistenceCapable pc, int field, int cur)
    {
        isLoaded(pc, field);
        return fetchIntField(field);
    }

    public long getLongField(PersistenceCapable pc, int field, long cur)
    {
        isLoaded(pc, field);
        return fetchLongField(field);
    }

    public float getFloatField(PersistenceCapable pc, int field, float cur)
    {
        isLoaded(pc, field);
        return fetchFloatField(field);
    }

    public double getDoubleField(PersistenceCapable pc, int field,
        double cur)
    {
        isLoaded(pc, field);
        return fetchDoubleField(field);
    }

    public String getStringField(PersistenceCapable pc, int field,
        String cur)
    {
        isLoaded(pc, field);
        return fetchStringField(field);
    }

    public Object getObjectField(PersistenceCapable pc, int field,
        Object cur)
    {
        isLoaded(pc, field);
        return fetchObjectField(field);
    }

    public void setBooleanField(PersistenceCapable pc, int field,
        boolean cur, boolean val)
    {
        setField(field, (val) ? Boolean.TRUE : Boolean.FALSE);
    }

    public void setCharField(PersistenceCapable pc, int field, char cur,
        char val)
    {
        setField(field, new Character(val));
    }

    public void setByteField(PersistenceCapable pc, int field, byte cur,
        byte val)
    {
        setField(field, new Byte(val));
    }

    public void setShortField(PersistenceCapable pc, int field, short cur,
        short val)
    {
        setField(field, new Short(val));
    }

    public void setIntField(PersistenceCapable pc, int field, int cur,
        int val)
    {
        setField(field, new Integer(val));
    }

    public void setLongField(PersistenceCapable pc, int field, long cur,
        long val)
    {
        setField(field, new Long(val));
    }

    public void setFloatField(PersistenceCapable pc, int field, float cur,
        float val)
    {
        setField(field, new Float(val));
    }

    public void setDoubleField(PersistenceCapable pc, int field, double cur,
        double val)
    {
        setField(field, new Double(val));
    }

    public void setStringField(PersistenceCapable pc, int field, String cur,
        String val)
    {
        setField(field, val);
    }

    public void setObjectField(PersistenceCapable pc, int field, Object cur,
        Object val)
    {
        setField(field, val);
    }

    public void providedBooleanField(PersistenceCapable pc, int field,
        boolean val)
    {
        if (_fm != null)
            _fm.storeBooleanField(field, val);
        else
            _val = (val) ? Boolean.TRUE : Boolean.FALSE;
    }

    public void providedCharField(PersistenceCapable pc, int field, char val)
    {
        if (_fm != null)
            _fm.storeCharField(field, val);
        else
            _val = new Character(val);
    }

    public void providedByteField(PersistenceCapable pc, int field, byte val)
    {
        if (_fm != null)
            _fm.storeByteField(field, val);
        else
            _val = new Byte(val);
    }

    public void providedShortField(PersistenceCapable pc, int field,
        short val)
    {
        if (_fm != null)
            _fm.storeShortField(field, val);
        else
            _val = new Short(val);
    }

    public void providedIntField(PersistenceCapable pc, int field, int val)
    {
        if (_fm != null)
            _fm.storeIntField(field, val);
        else
            _val = new Integer(val);
    }

    public void providedLongField(PersistenceCapable pc, int field, long val)
    {
        if (_fm != null)
            _fm.storeLongField(field, val);
        else
            _val = new Long(val);
    }

    public void providedFloatField(PersistenceCapable pc, int field,
        float val)
    {
        if (_fm != null)
            _fm.storeFloatField(field, val);
        else
            _val = new Float(val);
    }

    public void providedDoubleField(PersistenceCapable pc, int field,
        double val)
    {
        if (_fm != null)
            _fm.storeDoubleField(field, val);
        else
            _val = new Double(val);
    }

    public void providedStringField(PersistenceCapable pc, int field,
        String val)
    {
        if (_fm != null)
            _fm.storeStringField(field, val);
        else
            _val = val;
    }

    public void providedObjectField(PersistenceCapable pc, int field,
        Object val)
    {
        if (_fm != null)
            _fm.storeObjectField(field, val);
        else
            _val = val;
    }

    public boolean replacingBooleanField(PersistenceCapable pc, int field)
    {
        return _val != null && ((Boolean) _val).booleanValue();
    }

    public char replacingCharField(PersistenceCapable pc, int field)
    {
        return (_val == null) ? 0 : ((Character) _val).charValue();
    }

    public byte replacingByteField(PersistenceCapable pc, int field)
    {
        return (_val == null) ? 0 : ((Number) _val).byteValue();
    }

    public short replacingShortField(PersistenceCapable pc, int field)
    {
        return (_val == null) ? 0 : ((Number) _val).shortValue();
    }

    public int replacingIntField(PersistenceCapable pc, int field)
    {
        return (_val == null) ? 0 : ((Number) _val).intValue();
    }

    public long replacingLongField(PersistenceCapable pc, int field)
    {
        return (_val == null) ? 0 : ((Number) _val).longValue();
    }

    public float replacingFloatField(PersistenceCapable pc, int field)
    {
        return (_val == null) ? 0 : ((Number) _val).floatValue();
    }

    public double replacingDoubleField(PersistenceCapable pc, int field)
    {
        return (_val == null) ? 0 : ((Number) _val).doubleValue();
    }

    public String replacingStringField(PersistenceCapable pc, int field)
    {
        return (String) _val;
    }

    public Object replacingObjectField(PersistenceCapable pc, int field)
    {
        return _val;
    }

    public Object[] replacingDetachedState(Detachable pc, Object[] state)
    {
        throw new JDOUnsupportedOptionException();
    }
}
