package com.belridex.modules.integration.ant;

import java.util.Vector;

import xdoclet.DocletTask;

/**
 * A {@link xdoclet.DocletTask doclet task} that additionally
 * supports a nested <code>jdotags</code> sub task.
 */
public class KodoDocletTask
    extends DocletTask
{
    protected JDODocletSubTask jdoTags = null;
    
    public JDODocletSubTask createJdotags ( ) {
        jdoTags = new JDODocletSubTask( );
        return jdoTags;
    }
    
    protected Vector getSubTasks ( ) {
        Vector subtasks = super.getSubTasks( );
        subtasks.addElement(jdoTags);
        return subtasks;
    }
}
