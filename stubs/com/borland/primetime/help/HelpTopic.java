/*
 * Stand-in for JBuilder's com.borland.primetime.help.HelpTopic, which only
 * JBuilder has: the id of a page of the help.
 */
package com.borland.primetime.help;

public class HelpTopic
{
    private final String _id;

    public HelpTopic(String id)
    {
        _id = id;
    }

    public String toString()
    {
        return _id;
    }
}
