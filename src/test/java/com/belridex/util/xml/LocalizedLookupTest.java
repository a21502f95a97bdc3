package com.belridex.util.xml;

import static org.junit.Assert.*;

import com.belridex.util.app.Configurator;
import com.belridex.util.app.Localized;

import java.util.MissingResourceException;

import org.junit.Test;

/**
 * Localized looks for the bundle of each superclass's package: this
 * package has none, Configurator's package has one.
 */
public class LocalizedLookupTest {

    @Test
    public void messageComesFromSuperclassPackage() {
        Object obj = new Configurator() { };
        assertEquals("The system preferences \"x.prefs\" could not be read.",
            Localized.get(obj, "system-prefs-error", "x.prefs"));
        try {
            Localized.get(obj, "no-such-key");
            fail();
        } catch (MissingResourceException mre) {
        }
    }
}
