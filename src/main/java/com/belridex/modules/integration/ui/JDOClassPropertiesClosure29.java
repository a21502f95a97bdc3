package com.belridex.modules.integration.ui;

import org.w3c.dom.Attr;

class JDOClassPropertiesClosure29 extends JDOClassProperties.AttrProvider {
	private final JDOClassProperties.JDOFieldProperties fieldProperties;
	JDOClassPropertiesClosure29(JDOClassProperties.JDOFieldProperties fieldProperties) {
		fieldProperties.owner.super();
		this.fieldProperties = fieldProperties;
	}

	public final Attr getAttr() {
		return fieldProperties.owner.doc.fieldExtReadOnly(fieldProperties.fieldName);
	}
}
