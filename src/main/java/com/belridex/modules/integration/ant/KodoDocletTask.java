package com.belridex.modules.integration.ant;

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
        addSubTask(jdoTags);
        return jdoTags;
    }
}
