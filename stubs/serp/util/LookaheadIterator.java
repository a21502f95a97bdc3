/*
 * Stand-in for serp.util.LookaheadIterator, which no served serp jar holds:
 * an iterator over a subclass's iterator that skips the values the subclass
 * marks invalid.
 */
package serp.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class LookaheadIterator
    implements Iterator
{
    private Iterator _itr = null;
    private ItrValue _next = null;

    public boolean hasNext()
    {
        if (_itr == null)
            _itr = newIterator();
        while (_next == null && _itr.hasNext())
        {
            ItrValue val = new ItrValue();
            val.value = _itr.next();
            processValue(val);
            if (val.valid)
                _next = val;
        }
        return _next != null;
    }

    public Object next()
    {
        if (!hasNext())
            throw new NoSuchElementException();
        Object val = _next.value;
        _next = null;
        return val;
    }

    /**
     * Return the iterator to look ahead in; called on first use.
     */
    protected abstract Iterator newIterator();

    /**
     * Look at the next value; set its <code>valid</code> flag to false
     * to skip it.
     */
    protected abstract void processValue(ItrValue value);

    /**
     * A value of the underlying iterator.
     */
    public static class ItrValue
    {
        public Object value = null;
        public boolean valid = true;
    }
}
