/*
 * Stand-in for JBuilder's com.borland.primetime.ide.MessageCategory, which
 * only JBuilder has: a tab of the IDE's message view, by its title.
 */
package com.borland.primetime.ide;

public class MessageCategory
{
    private final String _title;

    public MessageCategory(String title)
    {
        _title = title;
    }

    public String toString()
    {
        return _title;
    }
}
