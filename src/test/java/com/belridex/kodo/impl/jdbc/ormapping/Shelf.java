package com.belridex.kodo.impl.jdbc.ormapping;

import java.util.List;

/**
 * Persistent test class (package.jdo beside it, not enhanced): ordered
 * collections, a clob, a sized and indexed string and a serialized object.
 */
public class Shelf
{
    List books;
    List labels;
    String text;
    String code;
    Object thing;
}
