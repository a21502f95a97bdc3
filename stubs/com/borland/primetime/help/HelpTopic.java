/*
 * Stand-in for JBuilder's com.borland.primetime.help.HelpTopic, which only
 * JBuilder has: the id of a page of the help.
 */
package com.borland.primetime.help;

public class HelpTopic
{
    public HelpTopic(String id)
    {
    }
}
