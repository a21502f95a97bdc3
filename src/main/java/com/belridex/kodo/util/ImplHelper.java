package com.belridex.kodo.util;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.jdo.spi.JDOImplHelper;

/**
 * Access to the JDO implementation helper.
 */
public class ImplHelper
{
    /**
     * Return the {@link JDOImplHelper}, obtained with the permissions of
     * this code, so that callers need no permission of their own.
     */
    public static JDOImplHelper getInstance()
    {
        return (JDOImplHelper) AccessController.doPrivileged
            (new PrivilegedAction() {
                public Object run()
                {
                    return JDOImplHelper.getInstance();
                }
            });
    }
}
