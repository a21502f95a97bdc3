package com.belridex.modules.integration.jbuilder;

import com.borland.primetime.properties.PropertyPage;
import com.borland.primetime.properties.PropertyPageFactory;

/**
 * Creates the property page for the global Kodo configuration.
 */
public class GlobalConfigurationPageFactory
    extends PropertyPageFactory
{

    public GlobalConfigurationPageFactory() 
    {
		super(Loc.lc("property-editor-title", Loc.VERSION),
			  Loc.lc("property-editor-tooltip", Loc.VERSION),
			  KodoTools.KODO_CONFIGURE_GLOBAL_ICON);
    }

    /**
     * Creates the property page.
     *
     * @return  instance of <code>PropertyPage</code>
     */
    public PropertyPage createPropertyPage()
    {
        JBLog.debug(10, "GlobalConfigurationPageFactory.createPropertyPage");
        return new GlobalConfigurationPropertyPage();
    }
}
