package com.belridex.modules.tools.license;

import com.belridex.kodo.conf.JDOVersion;

import javax.jdo.JDOFatalInternalException;

import serp.util.Localizer;

/**
 * Exception thrown if we detect a corrupt or expired license key.
 *
 */
class CorruptKeyException
extends JDOFatalInternalException
{
    private static Localizer _loc = Localizer.forPackage(CorruptKeyException.class);

    /**
     * Construct an exception with the given message and
     * nested exception.
     *
     * @param key the license key that failed
     * @param s a localized message describing the failure
     * @param nested the nested exception
     */
    private CorruptKeyException(String key, String s, Exception nested) {
        super("Corrupt key: " + s + " (key=\"" + key + "\")", nested);
    }

    private CorruptKeyException(String key, String s) {
        super("Corrupt key: " + s + " (key=\"" + key + "\")");
    }

    public static CorruptKeyException newCorruptKeyException(String key, String s, Exception nested) {
        String version = "";

        try {
            version = new JDOVersion().toString();
        }
        catch (Exception e) {
            version = e.toString();
        }

        String description = "ERROR";
        try {
            description = _loc.get("bad-key", new Object[]{key, s, version});
        }
        catch (Exception e) {
            // ignore
        }

        if(nested == null) {
            return new CorruptKeyException(key, description);
        }
        return new CorruptKeyException(key, description, nested);
    }
}
