package com.belridex.kodo.conf;

/**
 * Interface for beans to implement if they need to perform actions
 * before and after configuration is set. The configuration may
 * be set when the bean is contructed, or the bean may be a JavaBeans-style
 * getter/setter.
 */
public interface Configurable {

    /**
     * Callback for when configuration has been set.
     */
    public void startConfiguration();

    /**
     * Callback for when configuration has been reset.
     */
    public void endConfiguration();
}
