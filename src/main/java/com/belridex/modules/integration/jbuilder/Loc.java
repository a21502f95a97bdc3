package com.belridex.modules.integration.jbuilder;

import com.belridex.kodo.conf.JDOVersion;
import com.belridex.util.app.Localized;

/**
 * The messages of the OpenTool, from the localized.properties file of
 * this package.
 */
class Loc
{
    /**
     * The Kodo version the messages name.
     */
    static final String VERSION = JDOVersion.MAJOR_RELEASE + "."
        + JDOVersion.MINOR_RELEASE;

    /**
     * Return the message for the given key, formatted with the argument.
     */
    static String lc(String key, Object arg)
    {
        return Localized.get(Loc.class, key, arg);
    }
}
