package com.belridex.kodo.query;

/**
 * Answers for a method that JDOQL does not define, written in a filter
 * as <code>field.tag(args)</code>. Listeners are registered with
 * {@link com.belridex.kodo.query.extensions.ExtensionHelper#registerListener},
 * or named in the <code>com.belridex.kodo.QueryFilterListeners</code>
 * setting, which is read when
 * <code>com.belridex.kodo.EnableQueryExtensions</code> is true; the
 * latter need a public no-argument constructor.
 */
public interface FilterListener {
    /**
     * Return the method name that this listener answers for.
     */
    public String getTag();

    /**
     * Evaluate the method in memory.
     *
     * @param target the value the method is called on
     * @param args   the values of the arguments
     * @return the value of the call; a Boolean where the call is a
     *         condition of the filter
     */
    public Object evaluate(Object target, Object[] args);

    /**
     * Return the SQL of the method, for a query run in the database.
     *
     * @param target the SQL of the value the method is called on
     * @param args   the SQL of the arguments
     * @return an SQL condition where the call is a condition of the
     *         filter, else an SQL value
     */
    public String toSQL(String target, String[] args);
}
