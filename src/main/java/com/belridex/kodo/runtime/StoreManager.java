package com.belridex.kodo.runtime;

import com.belridex.kodo.meta.ClassMetaData;

import java.util.BitSet;

import javax.jdo.Extent;
import javax.jdo.Query;

/**
 * The back end of a {@link PersistenceManagerImpl}: it holds the stored
 * instances and their transactions. The factory makes one for each
 * persistence manager ({@link PersistenceManagerFactoryImpl#newStoreManager}).
 *
 * <p>Field values pass through the {@link StateManagerImpl} of an instance
 * by absolute field number, the index of the field in
 * {@link ClassMetaData#getFields} of the instance's metadata
 * ({@link StateManagerImpl#getMetaData}): the store reads them with
 * {@link StateManagerImpl#fetchField} (or <code>fetchIntField</code> and
 * the other typed forms) and hands loaded values in with
 * {@link StateManagerImpl#storeField} (or <code>storeIntField</code>...).
 * Primitive values are boxed; a persistence-capable value is the related
 * instance, which the store gets for a stored id from
 * {@link PersistenceManagerImpl#getObjectById(Object,Object)}. Only fields
 * whose metadata says {@link com.belridex.kodo.meta.FieldMetaData#isPersistent}
 * are stored; others in a field set are skipped.</p>
 *
 * <p>Versions: a store that checks concurrent changes (a lock column)
 * calls {@link StateManagerImpl#setVersion} with the version it loads, and
 * {@link StateManagerImpl#setNextVersion} with the version it writes at
 * insert and update; the state manager makes it current on commit.</p>
 */
public interface StoreManager
{
    /**
     * Called once, when the persistence manager is initialized.
     */
    public void setPersistenceManager(PersistenceManagerImpl pm);

    /**
     * Begin a datastore transaction: loads, inserts, updates and deletes
     * up to {@link #commit} or {@link #rollback} take part in it (and may
     * lock what they read). The persistence manager also calls it in an
     * optimistic transaction, when it flushes at commit.
     */
    public void begin();

    /**
     * Begin an optimistic transaction: nothing is held in the store until
     * the flush at commit, which calls {@link #begin}.
     */
    public void beginOptimistic();

    /**
     * Commit the datastore transaction.
     */
    public void commit();

    /**
     * Roll back the datastore transaction.
     */
    public void rollback();

    /**
     * Load the stored instance with the object id of the given state
     * manager. If there is none, return false. Otherwise call
     * {@link StateManagerImpl#initialize(Class)} with its class (the
     * class of the state manager's metadata or a subclass of it) before
     * storing any field, then store at least its default fetch group
     * fields ({@link com.belridex.kodo.meta.FieldMetaData#isInDefaultFetchGroup})
     * and set its version.
     *
     * @param connection what the caller of
     * {@link PersistenceManagerImpl#getObjectById(Object,Object)} handed
     * in (e.g. the result row the store is reading), or null
     */
    public boolean initialize(StateManagerImpl sm, Object connection);

    /**
     * Store the values of the given fields of the managed instance into
     * the state manager; the state manager then counts them loaded.
     *
     * @param fields absolute field numbers; the store must not change
     * the set
     * @param connection as for {@link #initialize}, or null
     * @return false if the store no longer holds the instance
     */
    public boolean load(StateManagerImpl sm, BitSet fields,
        Object connection);

    /**
     * Return whether the store holds an instance with the given id.
     */
    public boolean exists(Object oid, ClassMetaData meta);

    /**
     * Write the new instance: all its persistent fields, under its object
     * id.
     */
    public void insert(StateManagerImpl sm);

    /**
     * Write the given changed fields of the instance. A store that
     * checks versions writes only if the stored version is still the
     * state manager's {@link StateManagerImpl#getVersion}, and otherwise
     * throws a {@link javax.jdo.JDOUserException} with the instance as
     * its failed object; the persistence manager gathers these and the
     * transaction stays open.
     *
     * @param fields absolute field numbers; the store must not change
     * the set
     */
    public void update(StateManagerImpl sm, BitSet fields);

    /**
     * Delete the stored instance.
     */
    public void delete(StateManagerImpl sm);

    /**
     * Return the class of the datastore identity objects of the given
     * class.
     */
    public Class getDataStoreIdClass(ClassMetaData meta);

    /**
     * Return a new datastore identity for a new instance of the given
     * class.
     */
    public Object newDataStoreId(ClassMetaData meta);

    /**
     * Return the datastore identity whose <code>toString</code> form is
     * the given string.
     */
    public Object newDataStoreId(String str, ClassMetaData meta);

    /**
     * Return a copy of the given datastore identity, which the caller may
     * change.
     */
    public Object copyDataStoreId(Object oid, ClassMetaData meta);

    /**
     * Return the extent of the given class: a subclass of
     * {@link ExtentImpl} whose <code>getIterator</code> iterates the
     * stored instances, obtained from
     * {@link PersistenceManagerImpl#getObjectById(Object,Object)}.
     */
    public Extent newExtent(ClassMetaData meta, boolean subclasses);

    /**
     * Return a new query in the given language.
     *
     * @param compiled a query to copy, or null
     */
    public Query newQuery(String language, Object compiled);

    /**
     * Release what the store holds; the persistence manager is closed.
     */
    public void close();
}
