/*
 * Part of the stand-ins for serp.util.SoftCollection and WeakCollection,
 * which no served serp jar holds: a collection whose elements are held
 * through references and drop out once collected.
 */
package serp.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

abstract class RefCollection
    extends AbstractCollection
{
    private final Collection _coll;
    private final ReferenceQueue _queue = new ReferenceQueue();
    final Collection _hard = new HashSet();

    RefCollection(Collection coll)
    {
        _coll = coll;
    }

    /**
     * Return a reference to the given element on the given queue.
     */
    abstract Reference newReference(Object obj, ReferenceQueue queue);

    public int size()
    {
        purge();
        return _coll.size();
    }

    public boolean add(Object obj)
    {
        purge();
        return _coll.add(new Entry(newReference(obj, _queue), obj));
    }

    public boolean contains(Object obj)
    {
        purge();
        return _coll.contains(new Entry(null, obj));
    }

    public boolean remove(Object obj)
    {
        purge();
        _hard.remove(obj);
        return _coll.remove(new Entry(null, obj));
    }

    /**
     * Iterates the elements not yet collected; supports remove.
     */
    public Iterator iterator()
    {
        purge();
        final Iterator itr = _coll.iterator();
        return new Iterator()
        {
            private Object _next = null;
            private Object _last = null;

            public boolean hasNext()
            {
                while (_next == null && itr.hasNext())
                    _next = ((Entry) itr.next()).get();
                return _next != null;
            }

            public Object next()
            {
                if (!hasNext())
                    throw new NoSuchElementException();
                _last = _next;
                _next = null;
                return _last;
            }

            public void remove()
            {
                itr.remove();
                if (!_hard.isEmpty())
                    _hard.remove(_last);
            }
        };
    }

    /**
     * Drop the entries whose elements were collected.
     */
    private void purge()
    {
        if (_queue.poll() == null)
            return;
        while (_queue.poll() != null);
        for (Iterator itr = _coll.iterator(); itr.hasNext();)
            if (((Entry) itr.next()).get() == null)
                itr.remove();
    }

    /**
     * An element as stored: equal to an entry with an equal element.
     * An entry without a reference holds its element directly, to look
     * up a stored one.
     */
    private static class Entry
    {
        private final Reference _ref;
        private final Object _obj;
        private Integer _hash = null;

        Entry(Reference ref, Object obj)
        {
            _ref = ref;
            _obj = (ref == null) ? obj : null;
        }

        Object get()
        {
            return (_ref == null) ? _obj : _ref.get();
        }

        /**
         * Taken when first asked: as the element is added to a hashed
         * backing collection, never for a list (a lazy result list's hash
         * would read all its rows).
         */
        public int hashCode()
        {
            if (_hash == null)
            {
                Object obj = get();
                _hash = new Integer((obj == null) ? 0 : obj.hashCode());
            }
            return _hash.intValue();
        }

        public boolean equals(Object other)
        {
            if (other == this)
                return true;
            if (!(other instanceof Entry))
                return false;
            Object obj = get();
            return obj != null && obj.equals(((Entry) other).get());
        }
    }
}
