package com.belridex.modules.integration.ant;

import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.PackageDoc;

import java.io.File;
import java.text.MessageFormat;

import xdoclet.TemplateSubTask;
import xdoclet.XDocletException;
import xdoclet.XmlSubTask;
import xdoclet.tags.PackageTagsHandler;

public class JDODocletSubTask extends XmlSubTask
{
    public JDODocletSubTask ( )
    {
        setTemplateURL(this.getClass ( ).getResource("jdo.j"));
        setDestinationFile("{0}.jdo");
        setHavingClassTag("jdo:persist");
    }
    
    public String getSubTaskName ( )
    {
        return "jdotags";
    }
    
    public String getGeneratedFileName (ClassDoc clazz)
        throws XDocletException
    {
        PackageDoc pak = clazz.containingPackage ( );
        String packageName = (isPackageSubstitutionInheritanceSupported ( )
            ? PackageTagsHandler.packageNameAsPathFor(pak)
            : null);
            
        String destFile = MessageFormat.format(getDestinationFile ( ),
            new Object [] { clazz.name ( ).replace('.', '\u0024') });
            
        return new File(packageName, destFile).toString( );
    }
}
