/*
 * Stand-in for JBuilder's com.borland.primetime.ide.MessageCategory, which
 * only JBuilder has: a tab of the IDE's message view, by its title.
 */
package com.borland.primetime.ide;

public class MessageCategory
{
    public MessageCategory(String title)
    {
    }
}
