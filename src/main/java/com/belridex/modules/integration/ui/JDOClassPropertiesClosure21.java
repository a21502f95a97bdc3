package com.belridex.modules.integration.ui;

import org.w3c.dom.Attr;

class JDOClassPropertiesClosure21 extends JDOClassProperties.AttrProvider {
	private final JDOClassProperties.JDOFieldProperties fieldProperties;
	JDOClassPropertiesClosure21(JDOClassProperties.JDOFieldProperties fieldProperties) {
		fieldProperties.owner.super();
		this.fieldProperties = fieldProperties;
	}

	public final Attr getAttr() {
		return fieldProperties.owner.doc.fieldMapKeyType(fieldProperties.fieldName);
	}
}
