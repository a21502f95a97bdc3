/*
 * Stand-in for serp.util.WeakCollection, which no served serp jar holds: a
 * collection of weakly held elements over a backing collection.
 */
package serp.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.LinkedList;

public class WeakCollection
    extends RefCollection
{
    public WeakCollection()
    {
        this(new LinkedList());
    }

    /**
     * Construct over the given empty backing collection.
     */
    public WeakCollection(Collection coll)
    {
        super(coll);
    }

    Reference newReference(Object obj, ReferenceQueue queue)
    {
        return new WeakReference(obj, queue);
    }
}
