package com.belridex.modules.integration.ant;

import com.sun.javadoc.FieldDoc;
import com.sun.javadoc.Tag;

import java.util.Properties;

import xdoclet.XDocletException;
import xdoclet.XDocletTagSupport;
import xdoclet.template.TemplateTagHandler;

public class JDODocletTagSupport extends XDocletTagSupport {
    public String innerClassName ( ) {
        String name = getCurrentClass( ).typeName( );
        if (name == null)
            return name;
        else
            return name.replace('.', '\u0024');
    }
    
    public void ifIsPersistentField ( String template, Properties attrs )
        throws XDocletException {
        FieldDoc f = getCurrentField( );
        if (f.isStatic( ) || f.isFinal( ))
            return;
        
        if( f.isTransient( )) {
            Tag [] tags = f.tags("jdo:persistence-modifier");
            if (tags == null || tags.length == 0)
                return;
        }
        
        generate(template);
    }
}
