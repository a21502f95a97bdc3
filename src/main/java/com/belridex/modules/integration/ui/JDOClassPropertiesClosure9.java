package com.belridex.modules.integration.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

class JDOClassPropertiesClosure9 extends AbstractAction {
	private String val;
	private final JDOClassProperties thiz;
	private final JDOClassProperties owner;
	JDOClassPropertiesClosure9(JDOClassProperties owner, JDOClassProperties thiz, String name, Icon icon) {
		super(name, icon);
		this.owner = owner;
		this.thiz = thiz;
	}

	public void actionPerformed(ActionEvent e) {
		try
		{
			putValue("button-value", JDBCFieldTree.getField(thiz, owner.config));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			putValue("button-value", "");
		}
	}
}
