package com.belridex.modules.integration.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Enables a button whenever the input it listens to changes, e.g. the
 * Test button of a {@link JDBCDialog} after a successful test.
 */
public class EnablingChangeListener
    implements DocumentListener, ActionListener
{
    private final JButton button;

    public EnablingChangeListener(JButton button)
    {
        this.button = button;
    }

    public void actionPerformed(ActionEvent e)
    {
        button.setEnabled(true);
    }

    public void insertUpdate(DocumentEvent e)
    {
        button.setEnabled(true);
    }

    public void removeUpdate(DocumentEvent e)
    {
        button.setEnabled(true);
    }

    public void changedUpdate(DocumentEvent e)
    {
        button.setEnabled(true);
    }
}
