/*
 * Stand-in for serp.util.SoftCollection, which no served serp jar holds: a
 * collection of softly held elements over a backing collection.
 */
package serp.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Collection;

public class SoftCollection
    extends RefCollection
{
    /**
     * Construct over the given empty backing collection.
     */
    public SoftCollection(Collection coll)
    {
        super(coll);
    }

    /**
     * Hold the given element strongly while it stays in the collection.
     */
    public boolean makeHard(Object obj)
    {
        return contains(obj) && _hard.add(obj);
    }

    Reference newReference(Object obj, ReferenceQueue queue)
    {
        return new SoftReference(obj, queue);
    }
}
