/*
 * Abstract JDO Extent whose iterators chain a subclass-supplied store iterator, with deleted
 * instances filtered out, and the new, undeleted transactional objects of the candidate class.
 * Each iterator call creates a TransactionAwareIterator and records it in a shared set, so
 * closeAll can close every one still open. Closing marks the iterator closed, passes its store
 * iterator to the closeIterator hook and drops it from the set. Subclasses supply getIterator and
 * may override closeIterator.
 */
package com.belridex.kodo.runtime;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.jdo.Extent;
import javax.jdo.FetchPlan;
import javax.jdo.JDOException;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOHelper;
import javax.jdo.JDOUnsupportedOptionException;
import javax.jdo.PersistenceManager;

import serp.util.LookaheadIterator;
import serp.util.MultiIterator;

/**
 * Backed implementation of the {@link Extent} interface.
 * Returns a {@link TransactionAwareIterator} from the 
 * {@link #iterator} method.
 * 后端Extent接口的实现，从#iterator方法中返回一个TransactionAwareIterator。
 *
 */
public abstract class ExtentImpl implements Extent // 抽象类 // 该抽象类实现接口Extent
{
    //////////////////////////////////////////
    // Extent fields
    //////////////////////////////////////////

    /**
     * The persistence manager of this Extent instance.
     */
    private final PersistenceManager _pm;

    /** 
     * The class that this Extent represents.
     * 这个Extent所表示的类。
     */
    private final Class _type;

    /**
     * True if subclasses are included.
     * 是否包含子类。
     */
    private final boolean _subs;

    // /////////////////////////// END Extent fields /////////////////////////

    /**
     * Set of open iterators. // 打开的(open)iterators的集合(set)
     */
    private Set _openIters = null;

    
    public ExtentImpl(PersistenceManager pm, Class type, boolean subs) // 构造器
    {
        _pm = pm;
        _type = type;
        _subs = subs;
    }


    //////////////////////////////////////////
    // Extent implementation
    //////////////////////////////////////////

    public List list()
    {
        // Drains a fresh iterator into a new list and then closes it, so the returned list is
        // detached from the iterator and the iterator leaves the open set.
        List l = new LinkedList();
        Iterator i = iterator();
        while (i.hasNext())
            l.add(i.next());
        close(i);
        return l;
    }

    public Iterator iterator()
    {
        Iterator itr = null;
        // JDO exceptions pass through unchanged, while any other runtime failure while building
        // the iterator is wrapped as a fatal internal error.
        try {
            itr = new TransactionAwareIterator(this); // 内部类TransactionAwareIterator
        } catch (JDOException joe) {
            throw joe;
        } catch (RuntimeException re) {
            throw new JDOFatalInternalException(re.toString(), re);
        }
        
        // The open set is created on first use and guarded by this extent's monitor, which close
        // and closeAll also take.
        synchronized (this) {
            if (_openIters == null)
                _openIters = new HashSet();
            _openIters.add(itr);
        }
        return itr;
    }

    public PersistenceManager getPersistenceManager()
    {
        return _pm;
    }

    public Class getCandidateClass()
    {
        return _type;
    }

    public boolean hasSubclasses()
    {
        return _subs;
    }

    public void closeAll()
    {
        if (_openIters == null) return;

        synchronized (this) {
            // Loops over a copy because close removes each iterator from _openIters, and iterating
            // the set while it shrinks would throw ConcurrentModificationException.
            for (Iterator itr = new LinkedList(_openIters).iterator();
                itr.hasNext();)
                close((Iterator) itr.next());
        }
    }

    public void close(Iterator iter)
    {
        try {
            // Only iterators made by this extent's iterator method are accepted; any other type
            // fails the cast and surfaces as JDOFatalInternalException from the catch below.
            TransactionAwareIterator iterator = (TransactionAwareIterator) iter;
            iterator.close();
            // The store iterator exists only once iteration reached the store part, so
            // closeIterator is skipped for an iterator closed before that.
            Iterator orig = iterator.getIterator();
            if (orig != null)
                closeIterator(orig);
        } catch (JDOException je) {
            throw je;
        } catch (RuntimeException re) {
            throw new JDOFatalInternalException(re.toString(), re);
        }
        
        // Removal comes after the hooks, so an iterator whose close threw stays in the open set.
        synchronized (this) {
            if (_openIters != null)
                _openIters.remove(iter);
        }
    }

    public FetchPlan getFetchPlan()
    {
        throw new JDOUnsupportedOptionException();
    }

    //////////////////////////////////////////
    // Subclass methods
    //////////////////////////////////////////

    /**
     * Used to obtain an iterator over the extent.
     * 用来为Extent获取一个iterator。
     */
    protected abstract Iterator getIterator();

    /**
     * Used to indicate that an iterator has been closed. Default
     * implementation does nothing. // 默认实现不做什么。
     */
    protected void closeIterator(Iterator iter)
    {
    }
    
    
    /**
     * An iterator that is aware of transactional data and deleted instances.  // 一个带有事务数据和已删除实例的iterator。
     */
    private static class TransactionAwareIterator // 内部类
        extends MultiIterator
    {
    	private final ExtentImpl extent; // 所属的Extent
    	
        private Iterator _itr;
        /**
         * A non-null value marks the iterator closed.
         */
        private ClosurePoint _closed;

        private TransactionAwareIterator(ExtentImpl extent) // 参数为所属的ExtentImpl
        {
        	this.extent = extent;
            _itr = null;
            _closed = null;
        }

        /**
         * Return the store iterator delegate.
         * 返回存储iterator代理。
         */
        public Iterator getIterator()
        {
            return _itr;
        }

        public void close()
        {
            _closed = new ClosurePoint();
        }

        public boolean hasNext()
        {
            if (_closed != null)
                return false;

            // Iteration also ends quietly once the owning persistence manager is closed, even if
            // this iterator never was.
            if (extent._pm.isClosed())
                return false;

            return super.hasNext();
        }

        public Object next()
        {
            if (_closed != null)
            {
                throw new NoSuchElementException();
            } else // _closed为空
                return super.next();
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        protected Iterator newIterator(int index)
        {
            // index 1: the store iterator, skipping deleted instances
            if (index == 1) // 序号
            {
                // The store iterator is saved in _itr before the wrapper is built because
                // SkipDeletedIterator reads that field as its source, and close later hands it to
                // closeIterator.
                _itr = extent.getIterator();
                return new SkipDeletedIterator(this); // 内部类SkipDeletedIterator
            }

            // no further iterators
            if (index > 1)
                return null;

            // remaining index: new, non-deleted transactional instances of the candidate class
            PersistenceManagerImpl pm = (PersistenceManagerImpl) extent.getPersistenceManager();
            // Without an active persistence manager no transactional new objects are added, so
            // this part is empty.
            if (!pm.isActive())
                return Collections.EMPTY_LIST.iterator();

            Collection trans = pm.getTransactionalObjects();
            Collection news = new LinkedList();
            for (Iterator itr = trans.iterator(); itr.hasNext();) {
                Object obj = itr.next();
                // Example: with candidate class A and subclasses excluded, a new, undeleted
                // instance of subclass B passes isInstance but fails the exact class test and is
                // left out; with subclasses included it is kept.
                if (JDOHelper.isNew(obj)
                    && !JDOHelper.isDeleted(obj)
                    && extent.getCandidateClass().isInstance(obj)
                    && (extent.hasSubclasses()
                    || obj.getClass() == extent.getCandidateClass()))
                    news.add(obj);
            }
            return news.iterator();
        }

        /**
         * Iterator that skips deleted instances.
         */
        private static class SkipDeletedIterator
            extends LookaheadIterator
        {
        	private final TransactionAwareIterator transactionIterator; // 所属的TransactionAwareIterator
            private SkipDeletedIterator(TransactionAwareIterator transactionIterator)
            {
            	this.transactionIterator = transactionIterator;
            }

            protected Iterator newIterator()
            {
                // Reads the parent's store iterator, which newIterator(1) assigns before
                // constructing this wrapper.
                return transactionIterator._itr; // 所属TransactionAwareIterator的存储iterator
            }

            protected void processValue(ItrValue value)
            {
                // Marking the value invalid makes the lookahead iterator skip it, so instances
                // JDOHelper reports as deleted never reach the caller.
                if (JDOHelper.isDeleted(value.value))
                    value.valid = false;
            }
        }
     
    }
}
