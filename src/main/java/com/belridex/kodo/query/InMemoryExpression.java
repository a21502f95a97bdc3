package com.belridex.kodo.query;

import java.util.List;

/**
 * A query expression that is evaluated in memory, over instances
 * at hand. It holds the filter and the ordering of the query.
 */
public interface InMemoryExpression extends Expression {
    /**
     * Return whether the given candidate is an instance of the candidate
     * type and meets the filter.
     */
    public boolean matches(Class candidateType, Object candidate);

    /**
     * Sort the given matches in place by the ordering of the query.
     */
    public void order(List matches);
}
