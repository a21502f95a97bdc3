/*
 * Checks that JDOVersion.checkValid refuses a null, empty or malformed key with
 * JDOFatalInternalException, whose message names the missing key and the version text, or repeats
 * the malformed key.
 */
package com.belridex.kodo.conf;

import static org.junit.Assert.*;

import javax.jdo.JDOFatalInternalException;

import org.junit.Test;

/**
 * The licence check refuses a missing and a malformed key.
 */
public class JDOVersionTest {

    /**
     * Returns the refusal message; if the key is accepted the test fails here, so callers never
     * get the null.
     */
    private static String refusal(String key) {
        try {
            JDOVersion.checkValid(true, key);
        } catch (JDOFatalInternalException e) {
            return e.getMessage();
        }
        fail("accepted " + key);
        return null;
    }

    @Test
    public void refusesNoKeyAndMalformedKey() {
        String none = refusal(null);
        assertTrue(none, none.contains("No license key found"));
        assertTrue(none, none.contains(new JDOVersion().toString()));
        assertNotNull(refusal(""));

        String bad = refusal("not-a-key");
        assertTrue(bad, bad.contains("not-a-key"));
        assertNotNull(refusal("0123456789-0123456789abcdef"));
    }
}
