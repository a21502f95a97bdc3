package shop;

import java.util.Date;

/**
 * An item for sale.
 *
 * @jdo:persist
 */
public class Item
{
    private static int _count;
    private final long _created = 0L;
    private transient Object _cache;
    /**
     * @jdo:persistence-modifier persistent
     */
    private transient Date _seen;
    private String _name;
    protected int _price;
}
