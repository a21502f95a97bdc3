package com.belridex.kodo.runtime;

import com.belridex.kodo.conf.Configuration;
import com.belridex.kodo.conf.JDOVersion;
import com.belridex.kodo.meta.ClassMetaData;
import com.belridex.kodo.runtime.datacache.DataCacheStoreManager;
import com.belridex.kodo.util.CacheMap;
import com.belridex.kodo.util.ImplHelper;
import com.belridex.kodo.util.ObjectIds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jdo.Extent;
import javax.jdo.FetchPlan;
import javax.jdo.JDODataStoreException;
import javax.jdo.JDOException;
import javax.jdo.JDOFatalException;
import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOHelper;
import javax.jdo.JDOUnsupportedOptionException;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;
import javax.jdo.Transaction;
import javax.jdo.datastore.JDOConnection;
import javax.jdo.datastore.Sequence;
import javax.jdo.listener.InstanceLifecycleListener;
import javax.jdo.spi.PersistenceCapable;
import javax.transaction.Status;
import javax.transaction.Synchronization;

import serp.util.Localizer;
import serp.util.SoftCollection;
import serp.util.ThreadLock;
import serp.util.WeakCollection;

/**
 * Implementation of the PersistenceManager and Transaction interfaces.
 * Manages the cache of state managers, the transactional states and
 * the transaction lifecycle.
 */
public class PersistenceManagerImpl
    implements PersistenceManager, Transaction
{
    private static Localizer _loc = Localizer.forPackage
        (PersistenceManagerImpl.class);
    private static long _id = System.currentTimeMillis();

    protected StoreManager store = null;

    private PersistenceManagerFactoryImpl _pmFactory = null;
    private ClassLoader _loader = null;
    private Synchronization _synch = null;
    private Object _userObject = null;
    
    // _transList is a list of SMs in trans order
    private Collection _transList = null;
    private Collection _transCache = null;
    // _newCache holds newly instantiated objects in a hard reference cache
    private Collection _newCache = null;

    // _cache holds managed instances in a map that may or may not be soft
    private Map _cache;

    private ClosurePoint _closed = null;

    private boolean _nontransRead = false;
    private boolean _nontransWrite = false;
    private boolean _retainValues = false;
    private boolean _restoreValues = false;
    private boolean _optimistic = false;
    private boolean _ignoreCache = false;
    private boolean _multithreaded = false;
    private String _user = null;
    private String _pass = null;

    private boolean _active = false;
    private boolean _dataStore = false;

    private ThreadLock _lock = new ThreadLock();

    // Weak reference collection of all queries associated with this manager.
    private Collection _queries = new WeakCollection(new HashSet());

    /**
     * Sets the class loader to the current thread's context class loader.
     */
    public PersistenceManagerImpl()
    {
        _loader = Thread.currentThread().getContextClassLoader();
    }

    //////////////////////////////////////
    // PersistenceManager implementation //
    //////////////////////////////////////

    public void initialize(PersistenceManagerFactoryImpl factory,
        StoreManager sm, String user, String pass)
    {
        JDOVersion.checkValid(true, factory.getConfiguration().
            getLicenseKey());

        _pmFactory = factory;
        _user = user;
        _pass = pass;
        store = sm;
        store.setPersistenceManager(this);
        _cache = new CacheMap(factory.getConfiguration().
            getCacheReferenceSize());
    }

    /**
     * @return this
     */
    public PersistenceManager getPersistenceManager()
    {
        checkClosed();
        return this;
    }

    /**
     * @return true or false
     */
    public boolean getNontransactionalRead()
    {
        checkClosed();
        return _nontransRead;
    }

    /**
     * @param val true or false
     */
    public void setNontransactionalRead(boolean val)
    {
        checkClosed();

        // throw exception if option not supported
        if (val && !_pmFactory.supportedOptions().contains
            ("javax.jdo.option.NontransactionalRead"))
            throw new JDOUnsupportedOptionException();

        _nontransRead = val;
    }

    /**
     * @return true or false
     */
    public boolean getNontransactionalWrite()
    {
        checkClosed();
        return _nontransWrite;
    }

    /**
     * @param val true or false
     */
    public void setNontransactionalWrite(boolean val)
    {
        checkClosed();
        _nontransWrite = val;
    }

    /**
     * @return true or false
     */
    public boolean getOptimistic()
    {
        checkClosed();
        return _optimistic;
    }

    /**
     * @param val true or false
     */
    public void setOptimistic(boolean val)
    {
        checkClosed();
        if (isActive())
            throw new JDOUserException(_loc.get("trans-active", "Optimistic"));

        // throw exception if option not supported
        if (val && !_pmFactory.supportedOptions().contains
            ("javax.jdo.option.Optimistic"))
            throw new JDOUnsupportedOptionException();

        _optimistic = val;
    }

    /**
     * @return true or false
     */
    public boolean getRetainValues()
    {
        checkClosed();
        return _retainValues;
    }

    /**
     * @param val true or false
     */
    public void setRetainValues(boolean val)
    {
        checkClosed();
        _retainValues = val;
    }

    /**
     * @return true or false
     */
    public boolean getRestoreValues()
    {
        checkClosed();
        return _restoreValues;
    }

    /**
     * @param val true or false
     */
    public void setRestoreValues(boolean val)
    {
        checkClosed();
        if (isActive())
            throw new JDOUserException(_loc.get("trans-active", "Restore"));

        _restoreValues = val;
    }
    
    /**
     * @return true or false
     */
    public boolean getIgnoreCache()
    {
        checkClosed();
        return _ignoreCache;
    }

    /**
     * @param val true or false
     */
    public void setIgnoreCache(boolean val)
    {
        checkClosed();
        _ignoreCache = val;
    }

    /**
     * Begins transaction by calling begin/beginOptimistic on store manager
     * depending on the optimistic setting of this instance.
     *
     * @exception JDOUserException if already active
     */
    public void begin()
    {
        lock();
        
        try
        {
            checkClosed();
            if (isActive())
                throw new JDOUserException(_loc.get("active"));
    
            try
            {
                _active = true;
                if (!_optimistic)
                {
                    store.begin();
                    _dataStore = true;
                }
                else
                    store.beginOptimistic();
            }
            catch (JDOException ve)
            {
                throw ve;
            }
            catch (RuntimeException re)
            {
                throw new JDOException(re.toString(), re);
            }
        }
        finally
        {
            unlock();
        }
    }

    /**
     * @exception JDOUserException if no active transaction exists
     */
    public void commit()
    {
        lock();
        
        try
        {
            checkClosed();
            try
            {
                flushTransaction();
            }
            // catch JDOFatalException so we can try to end the transaction
            catch (JDOFatalException jfe)
            {
                try
                {
                    endTransaction(true);
                }
                catch (RuntimeException re2)
                {
                    // if exception occurs, we still want to throw original
                }

                throw jfe;
            }
            catch (JDOException je)
            {
                // roll back the datastore transaction started by flush
                // for optimistic transactions
                if (_optimistic && _dataStore)
                {
                    try
                    {
                        store.rollback();
                    }
                    catch (Exception e)
                    {
                        Throwable[] nested = { je, e };
                        throw new JDODataStoreException(_loc.get("rollback-ex"), nested);
                    }
    
                    _dataStore = false;
                }
    
                throw je;
            }
            catch (RuntimeException re)
            {
                try
                {
                    endTransaction(true);
                }
                catch (RuntimeException re2)
                {
                    // if exception occurs, we still want to throw original
                }
    
                throw new JDOFatalException(re.toString(), re);
            }
    
            endTransaction(false);
        }
        finally
        {
            unlock();
        }
    }

    /**
     * @exception JDOException if no active transaction exists
     */
    public void rollback()
    {
        lock();
        
        try
        {
            checkClosed();
            endTransaction(true);
        }
        finally
        {
            unlock();
        }
    }

    /**
     * Returns the synchronization object notified before and after
     * completion of transactions.
     *
     * @return synchronization object
     */
    public Synchronization getSynchronization()
    {
        checkClosed();
        return _synch;
    }

    /**
     * Sets synchronization object for this PersistenceManager.
     */
    public void setSynchronization(Synchronization synch)
    {
        checkClosed();
        _synch = synch;
    }

    /**
     * @return true or false
     */
    public boolean isActive()
    {
        checkClosed();
        return _active;
    }

    /**
     * Flushes instances to back-end.
     *
     * @exception JDOException if there is no active transaction
     */
    protected void flushTransaction()
    {
        checkClosed();
        checkActiveTransaction();

        // Call beforeCommit for synchronization callback
        if (_synch != null) 
            _synch.beforeCompletion();

        /*
         * while processing beforeFlush, more PersistentCapables may become
         * transactional, so repeat. Once the number of transactional
         * objects no longer grows, every one of them has had beforeFlush
         * called and we can break out of this loop.
         */
        Set stored = new HashSet();
        while (true)
        {
            Collection transactional = getTransactionalStatesCopy();
            if (stored.size() == transactional.size())
                break;
            
            for (Iterator tItr = transactional.iterator(); tItr.hasNext();)
            {
                StateManagerImpl tState = (StateManagerImpl)tItr.next();
                if (stored.add(tState))
                    tState.beforeFlush();
            }
        }

        if (_optimistic)
        {
            store.begin();
            _dataStore = true;
        }
        
        List exceps = new LinkedList();
        if (_transList != null)
        {
            for (Iterator tItr = _transList.iterator(); tItr.hasNext();) 
            {
                try
                {
                    ((StateManagerImpl)tItr.next()).flush();                        
                }
                catch (JDOUserException jue)
                {
                    exceps.add(jue);
                }                    
            }        

            if (!exceps.isEmpty())
            {
                throw new JDOUserException
                    (_loc.get("flush"), (Throwable[])exceps.toArray
                        (new Exception[exceps.size()]));
            }
        }
    }

    /**
     * Commits or rolls back the datastore transaction, then commits or
     * rolls back each transactional state and notifies the
     * synchronization object.
     *
     * @param rollback true if transaction is being rolled back.
     */
    protected void endTransaction(boolean rollback)
    {
        checkClosed();
        checkActiveTransaction();
        _active = false;
        RuntimeException err = null;

        if (_dataStore)
        {
            try
            {
                if (rollback)
                    store.rollback();
                else
                    store.commit();
            }
            catch (RuntimeException re)
            {
                // if commit failed, try to roll back the store
                if (!rollback)
                {
                    try
                    {
                        store.rollback();
                    }
                    catch (RuntimeException re2)
                    {
                    }
                }

                err = re;
                rollback = true;
            }
        }
        _dataStore = false;

        // keep a reference to the transaction list before clearing
        // the transactional states
        Collection tl = _transList;
        clearTransactionalStates();
        
        if (tl != null)
        {
            for (Iterator i = tl.iterator(); i.hasNext();)
            {
                StateManagerImpl sm = (StateManagerImpl) i.next();
                try
                {
                    if (rollback)
                        sm.rollback();
                    else
                    {
                        Object oid = sm.oid;
                        sm.commit();
                        if (sm.pc != null)
                        {
                            _cache.remove(oid);
                            _cache.put(sm.oid, sm);
                        }
                    }
                }
                catch (RuntimeException re)
                {
                    if (err == null)
                        err = re;
                }
            }
        }

        if (_synch != null)
        {
            int status = (rollback) ? Status.STATUS_ROLLEDBACK :
                Status.STATUS_COMMITTED;

            try
            {
                _synch.afterCompletion(status);
            }
            catch (RuntimeException re)
            {
                // keep the first error encountered
                if (err == null)
                    err = re;
            }
        }

        if (err != null)
            throw err;
    }

    /**
     * Returns associated PersistenceManagerFactory.
     *
     * @return PersistenceManagerFactory used to create this instance
     */
    public PersistenceManagerFactory getPersistenceManagerFactory()
    {
        checkClosed();
        return _pmFactory;
    }

    /**
     * Returns the configuration for this instance.
     */
    public Configuration getConfiguration()
    {
        return _pmFactory.getConfiguration();
    }

    /**
     * Returns class loader used to load classes for life of PersistenceManager.
     *
     * @return class loader to be used in loading PersistenceCapable classes
     */
    public ClassLoader getClassLoader()
    {
        return _loader;
    }

    /**
     * Returns the user name to be used in getting a connection from
     * the store.
     *
     * @return the user name of the connection to the DataStore
     */
    public String getConnectionUserName()
    {
        return _user;
    }

    /**
     * Returns the password to be used in getting a connection
     * from the store.
     *
     * @return the password of the connection to the DataStore
     */
    public String getConnectionPassword()
    {
        return _pass;
    }

    /**
     * Returns generic object associated with PersistenceManager.
     *
     * @return the generic user object
     */
    public Object getUserObject()
    {
        checkClosed();
        return _userObject;
    }
    
    /**
     * Sets user object associated with PersistenceManager. 
     * 
     * @param o object to be associated with PersistenceManager
     */
    public void setUserObject(Object o)
    {
        checkClosed();
        _userObject = o;
    }

    /**
     * Indicates whether this persistence manager can be used in multiple 
     * managed threads.
     *
     * @return the multithreaded
     */
    public boolean getMultithreaded()
    {
        checkClosed();
        return _multithreaded;
    }

    /**
     * Set whether this persistence manager can be used in multiple
     * managed threads.
     *
     * @param multiThreaded the multithreaded to set
     */
    public void setMultithreaded(boolean multiThreaded)
    {
        checkClosed();
        _multithreaded = multiThreaded;
    }

    /**
     * @return true or false
     */
    public boolean isClosed()
    {
        return _closed != null;
    }

    /**
     * Closes this persistence manager. Nulls out all fields and
     * clears cache.
     *
     * @exception JDOException if active transaction exists
     */
    public void close()
    {
        lock();
        
        try
        {
            checkClosed();
    
            if (isActive())
                throw new JDOUserException(_loc.get("active"));
    
            _closed = new ClosurePoint();
            _synch = null;
            _userObject = null;
            _cache = null;
            _transList = null;
            _transCache = null;
            _newCache = null;
            closeQueries();
            store.close();
        }
        finally
        {
            unlock();
        }
    }


    /**
     * Closes all queries for this manager.
     */
    protected void closeQueries()
    {
        // Queries already garbage collected are no longer in the weak
        // collection, so only live queries are closed and removed
        for (Iterator i = _queries.iterator(); i.hasNext();)
        {
            Query q = (Query)i.next();
            try
            {
                q.closeAll();
            }
            // Ignore errors (need to continue closing)
            catch (RuntimeException re)
            {
            }
            i.remove();
        }
    }

    /**
     * @return this
     */
    public Transaction currentTransaction()
    {
        checkClosed();
        return this;
    }

    /**
     * Returns the object id of a persistent object.
     *
     * @param pc instance
     *
     * @return instance's ObjectId, or null if it has none
     *
     * @exception JDOException if pc is not managed by this instance
     */
    public Object getObjectId(Object pc)
    {
        checkClosed();

        try
        {
            Object oid = JDOHelper.getObjectId(pc);

            if (oid == null)
                return null;

            checkValid(pc);

            return oid;
        }
        // Re-throw JDO exceptions
        catch (JDOException je)
        {
            throw je;
        }
        // Re-wrap all other exceptions
        catch (RuntimeException re)
        {
            throw new JDOException(re.toString(), re);
        }
        
    }

    /**
     * Returns the transactional identity object associated with the
     * given instance.
     *
     * @param pc instance
     *
     * @return instance's transactional ObjectId, or null if it has none
     *
     * @exception JDOException if pc is not managed by this instance
     */
    public Object getTransactionalObjectId(Object pc)
    {
        checkClosed();

        try
        {
            Object oid = JDOHelper.getTransactionalObjectId(pc);

            if (oid == null)
                return null;

            checkValid(pc);

            return oid;
        }
        // Re-throw JDO exceptions
        catch (JDOException je)
        {
            throw je;
        }
        // Re-wrap all other exceptions
        catch (RuntimeException re)
        {
            throw new JDOException(re.toString(), re);
        }
    }

    /**
     * @return objectID class
     */
    public Class getObjectIdClass(Class cls)
    {
        checkClosed();

        try
        {
            ClassMetaData meta = ClassMetaData.getInstance(cls);
            if (meta == null)
                return null;

            // application id
            if (meta.getIdentityType() == 2)
                return meta.getObjectIdClass();

            // store dependent id
            return store.getDataStoreIdClass(meta);
        }
        // Re-throw JDO exceptions
        catch (JDOException je)
        {
            throw je;
        }
        // Re-wrap all other exceptions
        catch (RuntimeException re)
        {
            throw new JDOException(re.toString(), re);
        }
    }

    /**
     * Instantiate object identity instances from their string form.
     *
     * @param cls class of PC Object
     * @param idString id String
     */
    public Object newObjectIdInstance(Class cls, String idString)
    {
        checkClosed();

        try
        {
            ClassMetaData meta = ClassMetaData.getInstance(cls);
            if (meta == null)
                return null;

            // application id
            if (meta.getIdentityType() == 2)
                return ImplHelper.getInstance().newObjectIdInstance(cls, idString);

            // store dependent id
            return store.newDataStoreId(idString, meta);
        }
        catch (JDOException je)
        {
            throw je;
        }
        catch (RuntimeException re)
        {
            throw new JDOException(re.toString(), re);
        }
    }

    /**
     * @param oid oid
     * @param validate whether to validate
     */
    public Object getObjectById(Object oid, boolean validate)
    {
        checkClosed();

        // Will fail if nontransactional read flag is not set and there is no
        //  active transaction
        checkNontransactionalRead();

        // copy the oid and also search newly persisted objects
        return getObjectByIdFilter(oid, null, validate, true, true);
    }

    /**
     * @param oid oid
     * @param connection connection
     * @return object indicated by oid
     */
    public Object getObjectById(Object oid, Object connection)
    {
        checkClosed();

        // Will fail if nontransactional read flag is not set and there is no
        // active transaction
        checkNontransactionalRead();

        // Don't validate, copy the oid or search newly persisted objects
        return getObjectByIdFilter(oid, connection, false, false, false);
    }

    /**
     * Actual implementation of getObjectById alternatives defined in JDO
     */
    protected Object getObjectByIdFilter(Object oid, Object connection,
        boolean validate, boolean copyOid, boolean getNewObjects)
    {
        // if the object id is actually one of our instances then
        // get the real object id from it
        if (oid instanceof PersistenceCapable)
        {
            oid = JDOHelper.getObjectId(oid);

            // existing state is not copied
            copyOid = false;
        }
        
        // if oid is null, there won't be a corresponding object to get
        if (oid == null)
            throw new JDODataStoreException(_loc.get("not-exist", oid));

        lock();
        
        try
        {
            try
            {
                // look up the cached state
                StateManagerImpl sm = getState(oid, getNewObjects);

                // Special case - if state is HOLLOW, then we have exact type
                // and can load the PersistenceCapable instance directly;
                // skip any validation or type determination.

                // initial state of object - indicate whether nontransactional
                // or transactional, clean
                JDOState initialState = (_dataStore) ? JDOState.PCLEAN :
                    JDOState.PNONTRANS;
                     
                ClassMetaData meta = null;
                if (sm != null)
                {
                    if (sm.getJDOState() == JDOState.HOLLOW &&
                        sm.loadInitialState(initialState, connection))
                    {
                        return sm.pc;
                    }
                    
                    // if validation is requested, only return cached
                    // instances that are transactional without checking.
                    // Otherwise we must make sure the instance still
                    // exists in the data store.
                    if (!validate || sm.isTransactional(sm.pc))
                        return sm.pc;

                    meta = ObjectIds.getMetaData(oid);                
                    if (meta == null || !store.exists(oid, meta))
                        throw new JDOUserException(_loc.get("not-exist", oid));

                    return sm.pc;
                }
                else
                {
                    if (meta == null)
                        meta = ObjectIds.getMetaData(oid);

                    if (meta == null)
                        throw new JDODataStoreException(_loc.get("no-meta", oid));

                    // copy oid so that original object's oid is not used in
                    // StateManager
                    if (copyOid)
                    {
                        // application id
                        if (meta.getIdentityType() == 2)
                            oid = ObjectIds.copy(meta, oid);
                        else
                            oid = store.copyDataStoreId(oid, meta);
                    }

                    sm = new StateManagerImpl(oid, meta, this);
                    Object inst = null;
                    if (sm.loadInitialState(initialState, connection))
                        inst = sm.pc;
                    else
                        throw new JDODataStoreException(_loc.get("not-exist", oid));

                    return inst;
                }
            }
            // Re-throw JDO exceptions and re-wrap all others
            catch (JDOException je)
            {
                throw je;
            }        
            catch (RuntimeException re)
            {
                throw new JDOException(re.toString(), re);
            }        
        }
        finally
        {
            unlock();
        }
    }

    /**
     * Returns the instance with the given object
     * ID if it is already cached as a persistent instance; otherwise,
     * null.  This operation is performed without notifying the StoreManager;
     * hence, it cannot check whether the object is still present in the
     * data store.
     *
     * @param oid oid
     * @return  the instance with the oid, or null
     */
    public Object getCachedObjectById(Object oid) 
    {
        // if the object id is actually one of our instances then
        // get the real object id from it
        if (oid instanceof PersistenceCapable)
            oid = JDOHelper.getObjectId(oid);
        if (oid == null)
            return null;

        lock();
        
        try
        {
            StateManagerImpl sm = getState(oid);
            if (sm != null)
                return sm.pc;

            return null;
        }
        finally
        {
            unlock();
        }
    }

    /**
     * Makes the given instances persistent.
     * 
     * @param pcs collection of instances
     */
    public Collection makePersistentAll(Collection pcs)
    {
        checkClosed();
        checkActiveTransaction();

        for (Iterator itr = pcs.iterator(); itr.hasNext();)
            makePersistentFilter(itr.next());
        return pcs;
    }

    /**
     * @param pcs array of pc instances
     */
    public Object[] makePersistentAll(Object[] pcs)
    {
        checkClosed();        
        checkActiveTransaction();

        for (int i = 0; i < pcs.length; i++)
            makePersistentFilter(pcs[i]);
        return pcs;
    }

    /**
     * @param pc instance
     */
    public Object makePersistent(Object pc)
    {
        checkClosed();        
        checkActiveTransaction();

        makePersistentFilter(pc);
        return pc;
    }

    /**
     * Implementation of makePersistent filter defined in JDO.
     *
     * @param pc the instance to make persistent
     *
     * @exception JDOUserException if pc is managed by another manager, is
     * not persistence capable, or its oid is already in use
     */
    protected void makePersistentFilter(Object pc)
    {
        if (pc == null)
            return;

        lock();
        
        try
        {
            // the case where pc is managed by someone else throws a
            // JDOUserException; already persistent instances are left
            // as they are
            PersistenceManager pm = JDOHelper.getPersistenceManager(pc);
            if (pm != null && pm != this)
                throw new JDOUserException(_loc.get("not-managed",
                    new Object[] { pc.getClass(), JDOHelper.getObjectId(pc) }),
                    pc);
                
            // if instance is already persistent, return immediately
            if (JDOHelper.isPersistent(pc))
                return;

            ClassMetaData meta = ClassMetaData.getInstance(pc.getClass());
            if (meta == null || !(pc instanceof PersistenceCapable))
                throw new JDOUserException(_loc.get("not-pc", pc.getClass()), pc);

            PersistenceCapable pcCast = (PersistenceCapable) pc;

            Object oid = null;
            // application id
            boolean appid = (meta.getIdentityType() == 2);

            // For application identity, the oid is built from the key
            // fields; for data store identity, we obtain a new object id
            if (appid)
            {
                oid = pcCast.jdoNewObjectIdInstance();
                pcCast.jdoCopyKeyFieldsToObjectId(oid);
            }
            else
            {
                oid = store.newDataStoreId(meta);
            }

            // If the oid is already cached and it's not for a deleted
            // object, we have overlapping oid's
            StateManagerImpl other = getState(oid, false);
            if (other != null && !other.isDeleted(other.pc))
                throw new JDOUserException(_loc.get("cache-exists", oid), pc);

            // initialize the pc based on the generated oid
            StateManagerImpl sm = new StateManagerImpl(oid, meta, this);
            sm.initialize(pcCast, JDOState.PNEW);
        }
        // Re-throw JDO exceptions and re-wrap all others
        catch (JDOException je)
        {
            throw je;
        }        
        catch (RuntimeException re)
        {
            throw new JDOException(re.toString(), re);
        }        
        finally
        {
            unlock();
        }        
    }


    /**
     * Delete the persistent instances in the collection.
     *
     * @param pcs collection
     * @exception JDOException if there is no active transaction or an
     * instance is not managed by this instance
     */
    public void deletePersistentAll(Collection pcs)
    {
        checkClosed();        
        checkActiveTransaction();

        for (Iterator itr = pcs.iterator(); itr.hasNext();)
            deletePersistentFilter(itr.next());
    }

    /**
     * @param pcs array of pc instances
     * @see #deletePersistentAll(Collection)
     */
    public void deletePersistentAll(Object[] pcs)
    {
        checkClosed();        
        checkActiveTransaction();

        for (int i = 0; i < pcs.length; i++)
            deletePersistentFilter(pcs[i]);
    }

    /**
     * @param pc instance
     * @see #deletePersistentAll(Collection)
     */
    public void deletePersistent(Object pc)
    {
        checkClosed();        
        checkActiveTransaction();

        deletePersistentFilter(pc);
    }

    /**
     * Delete pc instances as per JDO spec.
     * @see #deletePersistentAll(Collection)
     */
    protected void deletePersistentFilter(Object pc)
    {
        if (pc == null)
            return;

        lock();
        
        try
        {
            checkValid(pc).deletePersistent();
        }
        // Re-throw JDO exceptions
        catch (JDOException je)
        {
            throw je;
        }
        // Re-wrap all other exceptions
        catch (RuntimeException re)  // RuntimeExceptions only
        {
            throw new JDOException(re.toString(), re);
        }
        finally
        {
            unlock();
        }
    }

    /**
     * @param pcs collection
     * @exception JDOException if any pc instance is transient
     */
    public void makeNontransactionalAll(Collection pcs)
    {
        checkClosed();
        for (Iterator itr = pcs.iterator(); itr.hasNext();)
            makeNontransactionalFilter(itr.next());
    }

    /**
     * @param pcs array of pc instances
     * @see #makeNontransactionalAll(Collection)
     */
    public void makeNontransactionalAll(Object[] pcs)
    {
        checkClosed();

        for (int i = 0; i < pcs.length; i++)
            makeNontransactionalFilter(pcs[i]);
    }

    /**
     * @param pc instance
     * @see #makeNontransactionalAll(Collection)
     */
    public void makeNontransactional(Object pc)
    {
        checkClosed();
        makeNontransactionalFilter(pc);
    }

    /**
     * Performs makeNontransactional filter as per JDO spec.
     */
    protected void makeNontransactionalFilter(Object pc)
    {
        if (pc == null)
            return;

        lock();
        
        try
        {
            checkValid(pc).makeNontransactional();
        }
        // Re-throw JDO exceptions
        catch (JDOException je)
        {
            throw je;
        }
        // Re-wrap all other exceptions
        catch (RuntimeException re)
        {
            throw new JDOException(re.toString(), re);
        }
        finally
        {
            unlock();
        }
    }

    /**
     * @param pcs collection
     * @exception JDOException if a persistent instance is used outside
     *   an active transaction or an instance is not persistence capable
     */
    public void makeTransactionalAll(Collection pcs)
    {
        checkClosed();

        for (Iterator itr = pcs.iterator(); itr.hasNext();)
            makeTransactionalFilter(itr.next());
    }

    /**
     * @param pcs array of pc instances
     * @see #makeTransactionalAll(Collection)
     */
    public void makeTransactionalAll(Object[] pcs)
    {
        checkClosed();

        for (int i = 0; i < pcs.length; i++)
            makeTransactionalFilter(pcs[i]);        
    }

    /**
     * @param pc instance
     * @see #makeTransactionalAll(Collection)
     */
    public void makeTransactional(Object pc)
    {
        checkClosed();
        makeTransactionalFilter(pc);
    }

    /**
     * Makes a PC instance transactional, regardless of whether it was
     * instantiated by the user or returned as a result of a query.
     */
    protected void makeTransactionalFilter(Object pc)
    {
        if (pc == null)
            return;

        lock();
        
        try
        {
            Object id = JDOHelper.getObjectId(pc);
            
            if (id != null)
            {
                checkActiveTransaction();
                checkValid(pc).makeTransactional();
            }
            else
            {
                ClassMetaData meta = ClassMetaData.getInstance(pc.getClass());
                if (meta == null || !(pc instanceof PersistenceCapable))
                    throw new JDOUserException(_loc.get("not-pc", pc.getClass()), pc);
    
                Object oid = newObjectId(meta);
                StateManagerImpl sm = new StateManagerImpl(oid, meta, this);
                sm.initialize((PersistenceCapable) pc, JDOState.TCLEAN);
            }
        }
        // Re-throw JDO exceptions
        catch (JDOException je)
        {
            throw je;
        }
        // Re-wrap all other exceptions
        catch (RuntimeException re)
        {
            throw new JDOException(re.toString(), re);
        }
        finally
        {
            unlock();
        }
    }

    /**
     * @param pcs collection of pc instances
     * @exception JDOUserException if a pc instance is not persistence capable
     */
    public void makeTransientAll(Collection pcs)
    {
        checkClosed();

        for (Iterator itr = pcs.iterator(); itr.hasNext();)
            makeTransientFilter(itr.next());
    }

    /**
     * @param pcs array of pc instances
     * @see #makeTransientAll(Collection)
     */
    public void makeTransientAll(Object[] pcs)
    {
        checkClosed();

        for (int i = 0; i < pcs.length; i++)
            makeTransientFilter(pcs[i]);        
    }

    /**
     * @param pc instance
     * @see #makeTransientAll(Collection)
     */
    public void makeTransient(Object pc)
    {
        checkClosed();
        makeTransientFilter(pc);
    }

    /**
     * Transient filter as per JDO specification.
     */
    protected void makeTransientFilter(Object pc)
    {
        if (pc == null)
            return;

        if (!(pc instanceof PersistenceCapable))
            throw new JDOUserException(_loc.get("not-pc", pc.getClass()), pc);

        // return immediately if pc is not persistent
        if (!JDOHelper.isPersistent(pc))
            return;

        lock();
        
        try
        {
            checkValid(pc).makeTransient();
        }
        // Re-throw JDO exceptions
        catch (JDOException je)
        {
            throw je;
        }
        // Re-wrap all other exceptions
        catch (RuntimeException re)  // RuntimeExceptions only
        {
            throw new JDOException(re.toString(), re);
        }
        finally
        {
            unlock();
        }
    }

    /**
     * Refreshes all instances in transactional cache.
     *
     * @exception JDOUserException if there is no active transaction and 
     *   nontransactional read restriction is violated
     * @see #getTransactionalObjects
     * @see #refreshAll(Collection)
     * @see #refresh(Object)
     */
    public void refreshAll()
    {
        // refresh the transactional objects
        refreshAll(getTransactionalObjects());
    }

    /**
     * Refreshes all instances in the given collection.
     * @see #getTransactionalObjects 
     * @exception JDOUserException if there is
     * no active transaction and a nontransactional read restriction 
     * is violated
     */
    public void refreshAll(Collection pcs)
    {
        checkClosed();

        // requires an active transaction or nontransactional read
        checkNontransactionalRead();

        for (Iterator itr = pcs.iterator(); itr.hasNext();)
            refreshFilter(itr.next());
    }

    /**
     * Implement refresh for multiple objects as defined in JDO.
     *
     * @exception JDOUserException if there is no active transaction and 
     *   nontransactional read restriction is violated 
     */
    public void refreshAll(Object[] pcs)
    {
        checkClosed();

        // requires an active transaction or nontransactional read
        checkNontransactionalRead();

        for (int i = 0; i < pcs.length; i++)
            refreshFilter(pcs[i]);
    }

    /**
     * @param pc instance
     * @see #refreshAll(Collection)
     */
    public void refresh(Object pc)
    {
        checkClosed();

        // requires an active transaction or nontransactional read
        checkNontransactionalRead();
        refreshFilter(pc);
    }

    /**
     * Refresh semantics as per JDO specification.
     * @see #refreshAll(Collection)
     */
    protected void refreshFilter(Object pc)
    {
        if (pc == null)
            return;

        lock();
        
        try
        {
            // checkValid will throw exception if pc is invalid
            checkValid(pc).refresh();
        }
        // Re-throw JDO exceptions
        catch (JDOException je)
        {
            throw je;
        }
        // Re-wrap all other exceptions
        catch (RuntimeException re)
        {
            throw new JDOException(re.toString(), re);
        }
        finally
        {
            unlock();
        }
    }

    /**
     * Retrieve data on all instances in the given collection.
     *
     * @see #retrieve(Object)
     */
    public void retrieveAll(Collection pcs)
    {
        checkClosed();
        checkNontransactionalRead();

        for (Iterator itr = pcs.iterator(); itr.hasNext();)
            retrieveFilter(itr.next());
    }

    /**
     * @see #retrieveAll(Collection)
     */
    public void retrieveAll(Object[] pcs)
    {
        checkClosed();
        checkNontransactionalRead();

        for (int i = 0; i < pcs.length; i++)
            retrieveFilter(pcs[i]);
    }

    /**
     * Loads the persistent data of the given instance.
     *
     * @param pc  a persistent instance of a persistence-capable class
     *
     * @exception JDOUserException if there is no active transaction and
     *     nontransactional read restriction is violated
     */
    public void retrieve(Object pc)
    {
        checkClosed();
        checkNontransactionalRead();
        retrieveFilter(pc);
    }

    /**
     * Retrieve data for the given pc.
     */
    protected void retrieveFilter(Object pc)
    {
        if (pc == null)
            return;

        lock();
        
        try
        {
            checkValid(pc).retrieve();
        }
        // Re-throw JDO exceptions
        catch (JDOException je)
        {
            throw je;
        }
        // Re-wrap all other exceptions
        catch (RuntimeException re)
        {
            throw new JDOException(re.toString(), re);
        }
        finally
        {
            unlock();
        }
    }

    /**
     * Evicts all persistent, non-dirty managed instances.
     *
     * @see #evictAll(Collection)
     * @see #evict(Object)
     */
    public void evictAll()
    {
        lock();
        
        try
        {
            Collection c = getManagedStates();
            for (Iterator itr = c.iterator(); itr.hasNext();)
            {
                StateManagerImpl sm = (StateManagerImpl) itr.next();
                if (sm.isPersistent(sm.pc) && !sm.isDirty(sm.pc))
                    evictFilter(sm.pc);
            }
        }
        finally
        {
            unlock();
        }
    }

    /**
     * Evicts all the instances in the given collection. This
     * provides a hint to the persistence manager that the data is no
     * longer needed and that the cache space can be reclaimed.
     *
     * @param pcs the instances to be evicted
     *
     * @exception JDOUserException if an instance is not managed by
     *     this instance
     */
    public void evictAll(Collection pcs)
    {
        checkClosed();
        for (Iterator itr = pcs.iterator(); itr.hasNext();)
            evictFilter(itr.next());
    }

    /**
     * Array version of evictAll.
     * @see #evictAll(Collection)
     */
    public void evictAll(Object[] pcs)
    {
        checkClosed();

        for (int i = 0; i < pcs.length; i++)
            evictFilter(pcs[i]);
    }

    /**
     * @param pc instance
     * @see #evictAll(Collection)
     */
    public void evict(Object pc)
    {
        checkClosed();
        evictFilter(pc);
    }

    /**
     * Perform eviction of a single instance when requested.
     * @see #evictAll(Collection)
     */
    protected void evictFilter(Object pc)
    {
        if (pc == null)
            return;

        lock();
        
        try
        {
            checkValid(pc).evict();
        }
        // Re-throw JDO exceptions
        catch (JDOException je)
        {
            throw je;
        }
        // Re-wrap all other exceptions
        catch (RuntimeException re)
        {
            throw new JDOException(re.toString(), re);
        }
        finally
        {
            unlock();
        }
    }

    /**
     * Returns an extent of all instances of a PersistenceCapable 
     * class.
     *
     * @param type Class for which the Extent is requested
     * @param subclasses Subclass instances are requested in the Extent
     * 
     * @exception JDOUserException if cls is not persistence-capable
     */
    public Extent getExtent(Class type, boolean subclasses)
    {
        checkClosed();
        checkNontransactionalRead();

        try
        {
            ClassMetaData meta = ClassMetaData.getInstance(type);

            if (meta == null)
                throw new JDOUserException(_loc.get("not-pc", type));

            return store.newExtent(meta, subclasses);
        }
        // Re-throw JDO exceptions
        catch (JDOException je)
        {
            throw je;
        }
        // Re-wrap all other exceptions
        catch (RuntimeException re)
        {
            throw new JDOException(re.toString(), re);
        }
    }

    /**
     * @return JDOQLQuery
     */
    public Query newQuery()
    {
        Query query = newQuery((Object) null);
        query.setIgnoreCache(_ignoreCache);
        return query;
    }

    /**
     * @param cls class can be null to specify none
     * @return JDOQLQuery
     */
    public Query newQuery(Class cls)
    {
        Query result = newQuery();
        result.setClass(cls);
        return result;
    }

    /**
     * @param collection collection can be null
     * @return JDOQLQuery
     */
    public Query newQuery(Class cls, Collection collection)
    {
        Query result = newQuery();
        result.setClass(cls);
        result.setCandidates(collection);
        return result;
    }

    /**
     * @param extent extent can be null
     * @return JDOQLQuery 
     */
    public Query newQuery(Extent extent)
    {
        Query result = newQuery();
        result.setCandidates(extent);
        return result;
    }

    /**
     * @return Query 
     * @see #newQuery(Class, Collection)
     */
    public Query newQuery(Class cls, Collection collection, String filter)
    {
        Query result = newQuery();
        result.setClass(cls);
        result.setCandidates(collection);
        result.setFilter(filter);
        return result;
    }

    /**
     * @return Query 
     * @see #newQuery(Class)
     */
    public Query newQuery(Extent extent, String filter)
    {
        Query result = newQuery();
        result.setCandidates(extent);
        result.setFilter(filter);
        return result;
    }

    /**
     * @return Query
     * @see #newQuery(Class)
     */
    public Query newQuery(Class cls, String filter)
    {
        Query result = newQuery();
        result.setClass(cls);
        result.setFilter(filter);
        return result;
    }

    /**
     * @param compiled compiled query can be null to specify none
     */
    public Query newQuery(Object compiled)
    {
        // new queries always implement JDOQL unless specified
        return newQuery("javax.jdo.query.JDOQL", compiled);
    }

    /**
     * @param language the query language
     * @param compiled compiled query
     */
    public Query newQuery(String language, Object compiled)
    {
        try
        {
            Query q = store.newQuery(language, compiled);
            _queries.add(q);
            return q;
        }
        // Re-throw JDO exceptions
        catch (JDOException je)
        {
            throw je;
        }
        // Re-wrap all other exceptions
        catch (RuntimeException re)
        {
            throw new JDOException(re.toString(), re);
        }
    }

    //////////////////////////////////////////
    // JDO 2 members
    //////////////////////////////////////////

    public Extent getExtent(Class type)
    {
        return getExtent(type, true);
    }

    public Object getObjectById(Object oid)
    {
        return getObjectById(oid, true);
    }

    public Object newObjectIdInstance(Class cls, Object key)
    {
        return newObjectIdInstance(cls, String.valueOf(key));
    }

    public void makeTransient(Object pc, boolean useFetchPlan)
    {
        makeTransient(pc);
    }

    public void makeTransientAll(Object[] pcs, boolean useFetchPlan)
    {
        makeTransientAll(pcs);
    }

    public void makeTransientAll(Collection pcs, boolean useFetchPlan)
    {
        makeTransientAll(pcs);
    }

    public void retrieve(Object pc, boolean useFetchPlan)
    {
        retrieve(pc);
    }

    public void retrieveAll(Collection pcs, boolean useFetchPlan)
    {
        retrieveAll(pcs);
    }

    public void retrieveAll(Object[] pcs, boolean useFetchPlan)
    {
        retrieveAll(pcs);
    }

    public void refreshAll(JDOException je)
    {
        throw new JDOUnsupportedOptionException();
    }

    public Query newQuery(String query)
    {
        throw new JDOUnsupportedOptionException();
    }

    public Query newNamedQuery(Class cls, String name)
    {
        throw new JDOUnsupportedOptionException();
    }

    public Object getObjectById(Class cls, Object key)
    {
        throw new JDOUnsupportedOptionException();
    }

    public Collection getObjectsById(Collection oids)
    {
        throw new JDOUnsupportedOptionException();
    }

    public Collection getObjectsById(Collection oids, boolean validate)
    {
        throw new JDOUnsupportedOptionException();
    }

    public Object[] getObjectsById(Object[] oids)
    {
        throw new JDOUnsupportedOptionException();
    }

    public Object[] getObjectsById(Object[] oids, boolean validate)
    {
        throw new JDOUnsupportedOptionException();
    }

    public boolean getDetachAllOnCommit()
    {
        throw new JDOUnsupportedOptionException();
    }

    public void setDetachAllOnCommit(boolean detach)
    {
        throw new JDOUnsupportedOptionException();
    }

    public Object detachCopy(Object pc)
    {
        throw new JDOUnsupportedOptionException();
    }

    public Collection detachCopyAll(Collection pcs)
    {
        throw new JDOUnsupportedOptionException();
    }

    public Object[] detachCopyAll(Object[] pcs)
    {
        throw new JDOUnsupportedOptionException();
    }

    public Object putUserObject(Object key, Object val)
    {
        throw new JDOUnsupportedOptionException();
    }

    public Object getUserObject(Object key)
    {
        throw new JDOUnsupportedOptionException();
    }

    public Object removeUserObject(Object key)
    {
        throw new JDOUnsupportedOptionException();
    }

    /**
     * Not supported: the transaction flushes at commit.
     */
    public void flush()
    {
        throw new JDOUnsupportedOptionException();
    }

    public void checkConsistency()
    {
        throw new JDOUnsupportedOptionException();
    }

    public FetchPlan getFetchPlan()
    {
        throw new JDOUnsupportedOptionException();
    }

    public Object newInstance(Class cls)
    {
        throw new JDOUnsupportedOptionException();
    }

    public Sequence getSequence(String name)
    {
        throw new JDOUnsupportedOptionException();
    }

    public JDOConnection getDataStoreConnection()
    {
        throw new JDOUnsupportedOptionException();
    }

    public void addInstanceLifecycleListener(
        InstanceLifecycleListener listener, Class[] classes)
    {
        throw new JDOUnsupportedOptionException();
    }

    public void removeInstanceLifecycleListener(
        InstanceLifecycleListener listener)
    {
        throw new JDOUnsupportedOptionException();
    }

    public boolean getRollbackOnly()
    {
        throw new JDOUnsupportedOptionException();
    }

    public void setRollbackOnly()
    {
        throw new JDOUnsupportedOptionException();
    }

    /**
     * Locks instance, but only if multithreaded flag is true.
     */
    protected void lock()
    {
        if (_multithreaded)
            _lock.lock();
    }

    /**
     * Unlocks instance, but only if the lock is held.
     */
    protected void unlock()
    {
        if (_lock.isLocked())
            _lock.unlock();
    }
    
    /**
     * Returns the underlying store manager, unwrapping a data cache
     * store manager.
     */
    public StoreManager getStoreManager()
    {
        if (store instanceof DataCacheStoreManager)
            return ((DataCacheStoreManager)store).getStoreManager();
        return store;            
    }

    /**
     * Returns the StateManager in the cache management scheme for
     * the given ObjectId.
     *
     * @param oid oid
     * @return StateManager
     */
    public StateManagerImpl getState(Object oid)
    {
        // Search the states of new objects as well
        return getState(oid, true);
    }

    /**
     * Implementation of getState that can optionally search the states
     * of newly persisted objects.
     */
    protected StateManagerImpl getState(Object oid, boolean getNewObjects)
    {
        lock();
        
        try
        {
            // handle case where a PersistenceCapable instance is passed
            if (oid instanceof PersistenceCapable)
                oid = JDOHelper.getObjectId(oid);

            StateManagerImpl sm = null;

            if (_cache != null)
                sm = (StateManagerImpl) _cache.get(oid);

            // if an existing state manager was not obtained or its
            // object is deleted, search the new cache
            if ((sm == null || sm.isDeleted(sm.pc)) && getNewObjects
                && _newCache != null && oid != null)
            {
                for (Iterator iter = _newCache.iterator(); iter.hasNext();)
                {
                    StateManagerImpl newSm = (StateManagerImpl)iter.next();

                    if (oid.equals(newSm.oid))
                    {
                        sm = newSm;
                        break;
                    }
                }
            }
            
            return sm;
        }
        finally
        {
            unlock();
        }        
    }

    /**
     * Returns a collection of all objects managed by this manager.
     * @return all managed objects
     * @see #getTransactionalObjects
     */
    public Collection getManagedObjects()
    {
        List list = null;
        
        lock();
        
        try
        {
            list = (List) getManagedStates();
        }
        finally
        {
            unlock();
        }
        
        for (int i = 0; i < list.size(); i++)
            list.set(i, ((StateManagerImpl) list.get(i)).pc);

        return list;
    }

    /**
     * Returns objects that are currently registered with the
     * transactional cache. One can use this collection to iterate
     * over the objects and make them transient.
     *
     * @see #refreshAll
     * @see #getManagedObjects
     * @return transactional objects
     */
    public Collection getTransactionalObjects()
    {
        // if there are no transactional states, return an empty list
        if (_transCache == null || _transCache.size() == 0)
            return Collections.EMPTY_LIST;

        List list = null;
        
        lock();
        
        try
        {
            list = getTransactionalStatesCopy();
        }
        finally
        {
            unlock();
        }
        
        for (int i = 0; i < list.size(); i++)
            list.set(i, ((StateManagerImpl) list.get(i)).pc);

        return list;
    }

    /**
     * Sets the StateManager in the object cache.
     *
     * @param sm StateManager
     */
    void setState(StateManagerImpl sm)
    {
        lock();
        
        try
        {
            // if sm is associated with a newly instantiated pc, put it in the
            // newcache
            if (sm.isNew(sm.pc))
            {
                if (_newCache == null)
                    _newCache = new LinkedList();
                _newCache.add(sm);
            }
            else if (_cache != null)
            {
                // remove old and put new entry for sm
                _cache.remove(sm.oid);
                _cache.put(sm.oid, sm);
            }
        }
        finally
        {
            unlock();
        }        
    }

    /**
     * Removes the ObjectId/StateManager association from the cache.
     *
     * @param oid the object id to drop
     */
    void dropState(Object oid)
    {
        lock();
        
        try
        {
            // if there are objects in the newCache with this oid, remove
            // them
            if (_newCache != null)
            {
                for (Iterator iter = _newCache.iterator(); iter.hasNext();)
                {
                    StateManagerImpl sm = (StateManagerImpl)iter.next();
                    if (oid.equals(sm.oid))
                        iter.remove();
                }
            }                

            if (_cache != null)
                _cache.remove(oid);
        }
        finally
        {
            unlock();
        }        
    }

    /**
     * Records that the given StateManager's instance is
     * transactional-clean or transactional-dirty.
     *
     * @param sm StateManager
     * @param dirtied indicates whether this happened due to dirtying field
     */
    void addToTransaction(StateManagerImpl sm, boolean dirtied)
    {
        lock();
        
        try
        {
            // instantiate cache/list if necessary. The backing Collection implementation
            // is dependant on the use of soft reference caches (based on
            // configuration option)
            if (_transCache == null)
            {
                // get soft reference flag from configuration settings
                if (getConfiguration().getUseSoftTransactionCache())
                {
                    _transCache = new SoftCollection(new HashSet());
                    _transList = new SoftCollection(new LinkedList());
                }
                else
                {
                    _transCache = new HashSet();
                    _transList = new LinkedList();
                }
            }

            if (dirtied)
            {
                markTransactionalObjectDirty(sm);
            }
            else if (!_transCache.contains(sm))
            {
                _transCache.add(sm);
                _transList.add(sm);
            }                        
        }
        finally
        {
            unlock();
        }
    }

    /**
     * Remove an sm from the transactional cache.
     */
    void removeFromTransaction(StateManagerImpl sm)
    {
        lock();
        
        try
        {
            // don't call checkActiveTransaction since we might deal with
            // nontransactional objects as well
            if (_transCache != null)
                if (_transCache.remove(sm))
                    _transList.remove(sm);
        }
        finally
        {
            unlock();
        }
    }

    /**
     * Returns a list of all managed StateManagers from the caches.
     */
    private Collection getManagedStates()
    {
        ArrayList al;
        
        lock();
        
        try
        {
            al = new ArrayList();

            if (_newCache != null)
            {
                for (Iterator i = _newCache.iterator(); i.hasNext();)
                    al.add(i.next());
            }

            if (_cache != null)
            {
                for (Iterator i = _cache.values().iterator(); i.hasNext();)
                    al.add(i.next());
            }
        }
        finally
        {
            unlock();
        }
        
        return al;
    }

    /**
     * Adds the given state to the transactional cache if needed and,
     * when soft references are used, makes its references hard.
     */
    protected void markTransactionalObjectDirty(StateManagerImpl sm)
    {
        if (!_transCache.contains(sm))
        {
            _transCache.add(sm);
            _transList.add(sm);
        }
        
        // Only check if we are dealing with soft references
        if (getConfiguration().getUseSoftTransactionCache())
        {
            ((SoftCollection) _transCache).makeHard(sm);
            ((SoftCollection) _transList).makeHard(sm);
        }
    }

    /**
     * @return copy of the transactional list to work with safely; if
     * _transCache is null, an empty list is returned
     */
    private List getTransactionalStatesCopy()
    {
        if (_transCache == null)
            return Collections.EMPTY_LIST;
        
        LinkedList ll = new LinkedList();
        
        for (Iterator i = _transList.iterator(); i.hasNext();)
            ll.add(i.next());
        
        return ll;
    }

    /**
     * Wipes out references to the transactional states.
     */
    private void clearTransactionalStates()
    {
        lock();
        
        try
        {
            _transCache = null;
            _transList = null;
            _newCache = null;
        }
        finally
        {
            unlock();
        }
    }

    /**
     * @exception JDOFatalUserException if this instance has been closed
     */
    public void checkClosed()
    {
        if (_closed != null)
            throw new JDOFatalUserException(_loc.get("closed"), _closed);
    }

    /**
     * @exception JDOUserException if active transaction does not exist
     */
    public void checkActiveTransaction()
    {
        if (!isActive())
            throw new JDOUserException(_loc.get("not-active"));
    }

    /**
     * @exception JDOUserException if restriction is violated
     */
    public void checkNontransactionalRead()
    {
        if (!isActive() && !_nontransRead)
            throw new JDOUserException(_loc.get("non-trans-read"));
    }

    /**
     * Ensures that a StateManager has been registered for the pc and
     * the StateManager's PM is this.
     *
     * @param pc pc instance
     *
     * @exception JDOUserException if there is no corresponding StateManager
     * registered with this instance
     * @return the StateManager associated with this ObjectId and PM
     */
    protected StateManagerImpl checkValid(Object pc)
    {
        Object id = JDOHelper.getObjectId(pc);
        StateManagerImpl sm = getState(id);

        if (sm == null || sm.pm != this)
            throw new JDOUserException(_loc.get
                ("not-managed", new Object[] { pc.getClass(),
                    id == null ? "null" : id }));

        return sm;
    }

    /**
     * Creates a temporary oid for a transient transactional instance.
     */
    private synchronized static Object newObjectId(ClassMetaData meta)
    {
        return new ObjectIds.Id(_id++, meta.getDescribedType());
    }
}
