package com.belridex.kodo.impl.jdbc.ormapping;

import com.belridex.kodo.impl.jdbc.schema.Column;

/**
 * A field mapping that refers to other persistent objects.
 *
 */
public interface Relation
{
    /**
     * Return the persistent class of the related objects.
     */
    public Class getRelationType();

    /**
     * Return the columns the relation joins from: the foreign key columns
     * of a one-to-one, the owner's primary key columns of a one-to-many,
     * the data columns of a join table. They are in step with
     * {@link #getRelatedColumns}.
     */
    public Column[] getJoinColumns();

    /**
     * Return the columns of the related class's table that the join
     * columns join to: its primary key columns, or for a one-to-many the
     * foreign key columns of its inverse field.
     */
    public Column[] getRelatedColumns();
}
