package com.belridex.util.app;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Prefs read from the system prefs file on the test classpath, with
 * the per-class file PrefsTest.prefs beside this class.
 */
public class PrefsTest {

    @Test
    public void readsSystemPrefsWithPerClassOverride() {
        assertTrue(Prefs.hasSystem());
        assertEquals("hello", Prefs.getString(null, "greeting", null));
        assertEquals(7, Prefs.getInt(null, "db/pool/max", 0));
        assertArrayEquals(new String[]{ "a", "b" },
            (String[]) Prefs.getArray(null, "names", String.class, null));
        assertEquals("def", Prefs.getString(null, "missing", "def"));

        // PrefsTest.prefs overrides for this class only
        assertEquals("hi", Prefs.getString(this, "greeting", null));
        assertEquals("hello", Prefs.getString(Log.class, "greeting", null));
    }

    @Test
    public void systemPropertyWinsOverPrefsFile() {
        System.setProperty("db/pool/max", "9");
        try {
            assertEquals(9, Prefs.getInt(null, "db/pool/max", 0));
        } finally {
            System.clearProperty("db/pool/max");
        }
    }
}
