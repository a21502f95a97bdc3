package com.belridex.modules.integration.ui;

/**
 * A source of the names of a persistent class's fields, for which
 * {@link JDOClassProperties} shows a tab each.
 */
public interface ClassFieldProvider
{
    /**
     * Return the names of the fields.
     */
    String[] getFieldNames();
}
