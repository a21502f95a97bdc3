/*
 * Stand-in for serp.util.MultiIterator, which no served serp jar holds: an
 * iterator over the iterators that a subclass makes one after the other.
 */
package serp.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class MultiIterator
    implements Iterator
{
    private int _index = 0;
    private Iterator _itr = null;
    private boolean _done = false;

    public boolean hasNext()
    {
        while (!_done)
        {
            if (_itr != null && _itr.hasNext())
                return true;
            _itr = newIterator(_index++);
            _done = (_itr == null);
        }
        return false;
    }

    public Object next()
    {
        if (!hasNext())
            throw new NoSuchElementException();
        return _itr.next();
    }

    /**
     * Return the iterator for the given index, counting from 0, or null
     * when there are no more.
     */
    protected abstract Iterator newIterator(int index);
}
