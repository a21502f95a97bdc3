/*
 * Template tag handlers for JDO generation: one names the current class in '$' form, the other
 * filters fields to decide whether a template block is emitted.
 */
package com.belridex.modules.integration.ant;

import java.util.List;
import java.util.Properties;

import xdoclet.XDocletException;
import xdoclet.XDocletTagSupport;
import xdoclet.template.TemplateTagHandler;
import xjavadoc.XField;

public class JDODocletTagSupport extends XDocletTagSupport {
    public String innerClassName ( ) {
        String name = getCurrentClass( ).getName( );
        if (name == null)
            return name;
        else
            return name.replace('.', '\u0024');
    }
    
    /**
     * Emits the block only for non-static, non-final fields; a transient field counts only when it
     * carries at least one jdo:persistence-modifier tag.
     */
    public void ifIsPersistentField ( String template, Properties attrs )
        throws XDocletException {
        XField f = getCurrentField( );
        if (f.isStatic( ) || f.isFinal( ))
            return;
        
        if( f.isTransient( )) {
            List tags = f.getDoc( ).getTags("jdo:persistence-modifier");
            if (tags == null || tags.size( ) == 0)
                return;
        }
        
        generate(template);
    }
}
