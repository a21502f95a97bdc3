/*
 * A JDK dynamic proxy is registered as a StateInterrogation before the tests, so each makeDirty
 * call reaching it appends the field name to the static dirtied list. The first test builds set,
 * list, map and date proxies from SimpleProxyManager, mutates them, and checks each
 * ChangeTracker's added and removed values plus the exact sequence of dirtied field names. The
 * second test drives a ChangeManager directly. Because dirtied is shared static state, the test
 * that checks it clears it first.
 */
package com.belridex.kodo.util;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.StateInterrogation;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Second class object proxies record their changes and dirty their owner.
 */
public class ProxyTest {

    // the owner's fields made dirty, through JDOHelper.makeDirty
    private static final List dirtied = new ArrayList();
    private static StateInterrogation si;

    @BeforeClass
    public static void listen() {
        si = (StateInterrogation) java.lang.reflect.Proxy.newProxyInstance(
            ProxyTest.class.getClassLoader(),
            new Class[]{ StateInterrogation.class }, new InvocationHandler() {
                // equals is answered by identity so that removeStateInterrogation in unlisten can
                // match this instance; for makeDirty the second argument is the field name,
                // recorded in call order.
                public Object invoke(Object p, Method m, Object[] args) {
                    if (m.getName().equals("equals"))
                        return Boolean.valueOf(p == args[0]);
                    if (!m.getName().equals("makeDirty"))
                        return null;
                    dirtied.add(args[1]);
                    return Boolean.TRUE;
                }
            });
        JDOImplHelper.getInstance().addStateInterrogation(si);
    }

    @AfterClass
    public static void unlisten() {
        JDOImplHelper.getInstance().removeStateInterrogation(si);
    }

    private final Object owner = new Object();
    private final SimpleProxyManager pm = new SimpleProxyManager();

    /**
     * Sorting first makes the string independent of hash iteration order, e.g. a set holding b and
     * a always prints "[a, b]".
     */
    private static String sorted(Collection c) {
        Object[] arr = c.toArray();
        Arrays.sort(arr);
        return Arrays.asList(arr).toString();
    }

    @Test
    public void proxiesRecordChangesAndDirtyTheirOwner() {
        dirtied.clear();
        Collection set = pm.getCollectionProxy(String.class, Set.class,
            new HashSet(Arrays.asList(new String[]{ "a", "b" })), null,
            owner, "tags");
        set.add("c");
        set.remove("a");
        // The loop advances until the iterator returns "b", so the following remove deletes b, and
        // removal through the iterator is tracked like set.remove.
        Iterator itr = set.iterator();
        while (!"b".equals(itr.next()));
        itr.remove();
        // Three successful changes dirty "tags" three times; the rejected add of an Integer throws
        // ClassCastException and leaves no fourth entry.
        assertEquals("[c]", sorted(((ChangeTracker) set).getAdded()));
        assertEquals("[a, b]", sorted(((ChangeTracker) set).getRemoved()));
        try {
            set.add(Integer.valueOf(1));
            fail();
        } catch (ClassCastException cce) {
        }

        // With the List interface and no element type the manager returns a ProxyLinkedList;
        // asking for the concrete ArrayList type returns null.
        Collection list = pm.getCollectionProxy(null, List.class, null, null,
            owner, "items");
        assertTrue(list instanceof ProxyLinkedList);
        list.add("x");
        assertNull(pm.getCollectionProxy(null, ArrayList.class, null, null,
            owner, "other"));

        Map orig = new HashMap();
        orig.put("k1", "v1");
        orig.put("k2", "v2");
        Class[] types = new Class[]{ HashMap.class, Hashtable.class };
        // Both map types are tracked by key: re-putting k1 counts it as removed and added, k3 put
        // then removed through keySet cancels out, and dropping v2 through values() removes k2.
        // Each map makes five dirtying calls: two puts, the two view removals and clear.
        for (int i = 0; i < types.length; i++) {
            Map map = pm.getMapProxy(String.class, String.class, types[i],
                orig, null, owner, "map" + i);
            assertTrue(types[i].isInstance(map));
            map.put("k1", "new");
            map.put("k3", "v3");
            map.values().remove("v2");
            map.keySet().remove("k3");
            assertEquals("[k1]", sorted(((ChangeTracker) map).getAdded()));
            assertEquals("[k1, k2]",
                sorted(((ChangeTracker) map).getRemoved()));
            map.clear();
            // After clear, added is empty because everything added has also been removed.
            assertEquals("[]", sorted(((ChangeTracker) map).getAdded()));
        }

        Date date = pm.getDateProxy(new Date(0), owner, "since");
        date.setTime(1000);
        assertEquals(1000, pm.getDateCopy(date, owner, "since").getTime());

        // Expected total: 3 tags + 1 items + 5 map0 + 5 map1 + 1 since = 15 entries.
        assertEquals("[tags, tags, tags, items, map0, map0, map0, map0, "
            + "map0, map1, map1, map1, map1, map1, since]", dirtied.toString());

        // a detached proxy dirties nothing
        ((Proxy) set).setOwner(null, null);
        // With the owner cleared the add still succeeds but reaches no makeDirty, so the count
        // stays at 15.
        set.add("d");
        assertEquals(15, dirtied.size());
    }

    @Test
    public void changeManagerCancelsAddThenRemove() {
        // Adding then removing "new" leaves it in neither set; removing then adding "old" keeps it
        // only in removed; "x" cancels the same way inside the bulk removal, and clearing the
        // passed collection afterwards leaves the results unchanged.
        ChangeManager cm = new ChangeManager();
        cm.added("new");
        cm.removed("new");
        cm.removed("old");
        cm.added("old");
        Collection all = new ArrayList(Arrays.asList(new String[]{
            "x", "old" }));
        cm.added("x");
        cm.removed(all);
        all.clear();
        assertEquals("[]", sorted(cm.getAdded()));
        assertEquals("[old]", sorted(cm.getRemoved()));
    }
}
