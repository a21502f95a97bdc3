/*
 * Configures an XDoclet subtask that writes one .jdo file per class tagged jdo:persist, inner
 * classes included, from the jdo.j template stored beside this class.
 */
package com.belridex.modules.integration.ant;

import java.io.File;
import java.text.MessageFormat;

import xdoclet.TemplateSubTask;
import xdoclet.XDocletException;
import xdoclet.XmlSubTask;
import xdoclet.tagshandler.PackageTagsHandler;
import xjavadoc.XClass;
import xjavadoc.XPackage;

public class JDODocletSubTask extends XmlSubTask
{
    public JDODocletSubTask ( )
    {
        setTemplateURL(this.getClass ( ).getResource("jdo.j"));
        setDestinationFile("{0}.jdo");
        setHavingClassTag("jdo:persist");
        setSubTaskName("jdotags");
    }
    
    protected boolean processInnerClasses ( )
    {
        return true;
    }
    
    /**
     * Fills the {0} pattern with the class name, dots turned into '$', so Outer.Inner in package
     * com.foo gives com/foo/Outer$Inner.jdo; without package substitution the parent is null and
     * only the bare file name is returned.
     */
    public String getGeneratedFileName (XClass clazz)
        throws XDocletException
    {
        XPackage pak = clazz.getContainingPackage ( );
        String packageName = (isPackageSubstitutionInheritanceSupported ( )
            ? PackageTagsHandler.packageNameAsPathFor(pak)
            : null);
            
        String destFile = MessageFormat.format(getDestinationFile ( ),
            new Object [] { clazz.getName ( ).replace('.', '\u0024') });
            
        return new File(packageName, destFile).toString( );
    }
}
