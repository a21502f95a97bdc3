package com.belridex.kodo.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A cache map keeps its most recently used values hard and lets the
 * others go when memory runs out.
 */
public class CacheMapTest {

    /**
     * Fill a cache of two hard values, run out of memory, which clears
     * all soft references, and print the keys whose values are left.
     */
    public static void main(String[] args) {
        CacheMap cache = new CacheMap(2);
        cache.put("a", new byte[1000]);
        cache.put("b", new byte[1000]);
        cache.put("c", new byte[1000]);
        cache.get("a");
        cache.put("d", new byte[1000]);
        System.out.print(cache.size() + ":");

        try {
            List hog = new ArrayList();
            while (true)
                hog.add(new long[1 << 20]);
        } catch (OutOfMemoryError oome) {
        }

        String[] keys = new String[]{ "a", "b", "c", "d" };
        for (int i = 0; i < keys.length; i++)
            if (cache.get(keys[i]) != null)
                System.out.print(keys[i]);
    }

    @Test
    public void keepsTheNewestValuesHard() throws Exception {
        Process proc = new ProcessBuilder(System.getProperty("java.home")
            + File.separator + "bin" + File.separator + "java", "-Xmx16m",
            "-cp", System.getProperty("java.class.path"),
            CacheMapTest.class.getName()).redirectErrorStream(true).start();
        InputStream in = proc.getInputStream();
        StringBuffer out = new StringBuffer();
        for (int c; (c = in.read()) != -1; )
            out.append((char) c);
        assertEquals(0, proc.waitFor());
        assertEquals("4:ad", out.toString());
    }
}
