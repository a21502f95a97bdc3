/*
 * Wraps a list iterator over a ResultList so that iteration ends once the list closes: the
 * traversal checks test the list before the underlying iterator, the steps throw
 * NoSuchElementException after close, and every change is refused.
 */
package com.belridex.kodo.runtime;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * A read-only iterator over a {@link ResultList} that ends once the list
 * is closed.
 *
 */
public class ResultListIterator
    implements ListIterator
{
    private final ListIterator _itr;
    private final ResultList _list;

    public ResultListIterator (ListIterator itr, ResultList list)
    {
        _itr = itr;
        _list = list;
    }

    public boolean hasNext ()
    {
        // Checking the list first keeps the underlying iterator from being touched after its
        // resources are freed.
        return !_list.isClosed () && _itr.hasNext ();
    }

    public boolean hasPrevious ()
    {
        return !_list.isClosed () && _itr.hasPrevious ();
    }

    public Object next ()
    {
        if (_list.isClosed ())
            throw new NoSuchElementException ();
        return _itr.next ();
    }

    public Object previous ()
    {
        if (_list.isClosed ())
            throw new NoSuchElementException ();
        return _itr.previous ();
    }

    public int nextIndex ()
    {
        // Index queries still reach the underlying iterator after close.
        return _itr.nextIndex ();
    }

    public int previousIndex ()
    {
        return _itr.previousIndex ();
    }

    public void remove ()
    {
        // The iterator is read-only, so removing, setting and adding all throw.
        throw new UnsupportedOperationException ();
    }

    public void set (Object o)
    {
        throw new UnsupportedOperationException ();
    }

    public void add (Object o)
    {
        throw new UnsupportedOperationException ();
    }
}
