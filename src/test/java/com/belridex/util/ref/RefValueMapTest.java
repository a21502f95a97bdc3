package com.belridex.util.ref;

import static org.junit.Assert.*;

import java.lang.ref.Reference;
import java.util.Map;

import org.junit.Test;

/**
 * Soft and weak value maps hold their values while they are referenced
 * and drop the keys of collected values.
 */
public class RefValueMapTest {

    /**
     * Collect garbage until the value held by the map under the given
     * key is gone and its reference is on the map's queue.
     */
    private static void collect(RefValueMap map, Object key) throws Exception {
        Reference ref = (Reference) map._map.get(key);
        for (int i = 0; i < 50 && !ref.isEnqueued(); i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(map.get(key));
    }

    @Test
    public void weakValueMapHoldsAndDropsValues() throws Exception {
        WeakValueMap map = new WeakValueMap();
        Object held = new Object();
        map.put("held", held);
        map.put("dropped", new Object());
        collect(map, "dropped");
        map.put("other", held);
        assertFalse(map.containsKey("dropped"));
        assertSame(held, map.get("held"));
    }

    @Test
    public void collectedOldValueLeavesNewValueOfKey() throws Exception {
        WeakValueMap map = new WeakValueMap();
        map.put("key", new Object());
        Reference old = (Reference) map._map.get("key");
        Object value = new Object();
        map.put("key", value);
        old.clear();
        old.enqueue();
        map.put("other", value);
        assertSame(value, map.get("key"));
    }
}
