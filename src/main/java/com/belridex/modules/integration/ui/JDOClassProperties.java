/*
 * Builds a Swing editor for the class-level and per-field attributes of a JDODocument and writes
 * each edit straight back into the document's DOM attributes. initComponents lays out one row per
 * class attribute through addLabel, then refreshFieldProvider builds one tab per field name from
 * the ClassFieldProvider, each filled by JDOFieldProperties with more addLabel rows. Every row
 * becomes a JDOFieldGroup that listens to its editor and pushes text through an AttrProvider,
 * which updates the Attr and then notifies the registered JDODocumentListeners. setJDODocument
 * swaps the document and provider and re-reads every group from the new document, rebuilding tabs
 * only when the field names differ.
 */
package com.belridex.modules.integration.ui;

import com.belridex.kodo.conf.Configuration;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.w3c.dom.Attr;

import serp.util.Localizer;

/**
 * Allows viewing and editing of class-level details and annotations of a
 * <em>jdo.xml</em> DTD fragment.
 *
 */
public final class JDOClassProperties
    extends JPanel
{
    /**
     * The document being edited; package-visible so JDOFieldProperties can reach it through its
     * outer reference. Every AttrProvider reads this field on each getAttr call, so replacing it
     * redirects all existing editors to the new document.
     */
    JDODocument doc;

    /**
     * Source of the field names shown as tabs; may be null, in which case refreshFieldProvider
     * builds no tabs at all.
     */
    private ClassFieldProvider fieldProvider;

    /**
     * The JDODocumentListeners for this handler.
     */
    private final List listeners = new LinkedList();

    /**
     * All <code>JDOFieldGroup</code>s in this panel.
     */
    private final List fieldGroups = new LinkedList();

    /**
     * The <code>JTabbedPane</code> that holds a tab per-field.
     */
    private final JTabbedPane fieldTabs = new JTabbedPane();

    /**
     * The <code>Configuration</code> of this panel.
     */
    final Configuration config;

    /**
     * The localizer for this class.
     */
    private static final Localizer _loc = 
        Localizer.forPackage(JDOClassProperties.class);

    /**
     * Icons for the table and column chooser buttons, loaded from resources beside this class; the
     * chooser actions carry them as their small icon, which addLabel then puts on the button.
     */
    private static final Icon TABLE_ICON = new ImageIcon
        (JDOClassProperties.class.getResource("table.gif"));

    private static final Icon COLUMN_ICON = new ImageIcon
        (JDOClassProperties.class.getResource("column.gif"));

    /**
     * Action property key under which the chooser actions store the picked name, and from which
     * addLabel's button listener copies it into the text field.
     */
    private static final String BUTTON_ACTION_KEY = "button-value";

	/**
     * A listener for changes to changes in JDO metadata from within this
     * class (as opposed to externally).
	 * 
	 */ 
    public interface JDODocumentListener
    {
        /**
         * Call when the given <code>attr</code> within the given 
         * <code>jdoDocument</code> have been internally altered.
         */
        void jdoDocumentChanged(JDODocument jdoDocument, Attr attr);
    }

    /**
     * Creates an instance of this class using the given
     * <code>Configuration</code>.
     */
    public JDOClassProperties(JDODocument doc, 
        ClassFieldProvider fieldProvider,
        Configuration config)
    {
        super(new BorderLayout ());
        // Only the document is checked; a null fieldProvider is allowed and just leaves the tab
        // pane empty.
        if (doc == null)
            throw new IllegalArgumentException("doc == null");

        this.config = config;
        initComponents(doc, fieldProvider);
    }

    /**
     * Listeners are kept in a plain list, so adding the same listener twice means it is notified
     * twice.
     */
    public void addJDODocumentListener(JDODocumentListener l)
    {
        listeners.add(l);
    }

    public void removeJDODocumentListener(JDODocumentListener l)
    {
        listeners.remove(l);
    }

    /**
     * Notifies each registered JDODocumentListener in registration order;
     * AttrProvider.fireAttrEventListeners calls this after the attribute has already been written.
     */
    private void fireJDODocumentListeners(Attr attr, JDODocument doc)
    {
        for (Iterator i = listeners.iterator();
            i.hasNext();)
            ((JDODocumentListener) i.next())
                .jdoDocumentChanged (doc, attr);
    }

    /**
     * Build the GUI.
     */
    private void initComponents (JDODocument dm,
        ClassFieldProvider fieldProvider)
    {
        // Both fields are set before any row is built, because every addLabel call reads its
        // attribute through doc immediately.
        doc = dm;
        this.fieldProvider = fieldProvider;

        final GridBagLayout gbl = new GridBagLayout();
        final JPanel propsPanel = new JPanel (gbl);
        // Class-level rows go in a GridBagLayout panel at the top; addLabel casts the container's
        // layout to GridBagLayout, so the container must use one.
        add (propsPanel, BorderLayout.NORTH);

        // The identity type gets a fixed combo box; the rows below choose their editor by the
        // third argument: none gives a plain text field, a Boolean gives a true/false/blank combo,
        // and an Action gives a text field plus chooser button.
        addLabel(propsPanel, new AttrProvider() {
            public final Attr getAttr() {
                return doc.classIdentityType();
            }          
            }, new String[]{"datastore", "application", ""});
        addLabel(propsPanel, new AttrProvider() {
            public final Attr getAttr() {
                return doc.classPersistenceCapableSuperclass();
            }          
            });
        addLabel(propsPanel, new AttrProvider() {
            public final Attr getAttr() {
                return doc.classObjectIdClass();
            }          
            });
        addLabel(propsPanel, new AttrProvider() {
            public final Attr getAttr() {
                return doc.classRequiresExtent();
            }          
            }, new Boolean(false));
        addLabel(propsPanel, new AttrProvider() {
            public final Attr getAttr() {
                return doc.classExtTableName();
            }          
            }, getTableProvider());
        addLabel(propsPanel, new AttrProvider() {
            public final Attr getAttr() {
                return doc.classExtPkColumn();
            }          
            }, getColumnProvider());
        addLabel(propsPanel, new AttrProvider() {
            public final Attr getAttr() {
                return doc.classExtLockColumn();
            }          
            }, getColumnProvider());
        addLabel(propsPanel, new AttrProvider() {
            public final Attr getAttr() {
                return doc.classExtClassColumn();
            }          
            }, getColumnProvider());

        // Tabs are built last, so the class-level groups are already in fieldGroups when
        // refreshFieldProvider appends the per-field groups after them.
        add(fieldTabs, BorderLayout.CENTER);
        refreshFieldProvider();
    }

    /**
     * Returns a new action on each call, so every table row keeps its own stored value under
     * BUTTON_ACTION_KEY. When run it asks JDBCFieldTree for a name, passing this panel and config,
     * and stores the result; an exception is printed and the empty string is stored, which
     * addLabel's listener then writes into the field as a cleared value.
     */
    private Action getTableProvider()
    {
        final JDOClassProperties thiz = this;
        return new AbstractAction(_loc.get("action-table"), TABLE_ICON) {
            private String val;
            public void actionPerformed(ActionEvent e) {
                try {
                    putValue(BUTTON_ACTION_KEY,
                        JDBCFieldTree.getField(thiz, config));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    putValue(BUTTON_ACTION_KEY, "");
                }
            }
        };
    }

    /**
     * Works like getTableProvider apart from its label and icon; a separate action per call keeps
     * one column row's last pick from showing up in another row.
     */
    private Action getColumnProvider()
    {
        final JDOClassProperties thiz = this;
        return new AbstractAction(_loc.get("action-column"), COLUMN_ICON) {
            private String val;
            public void actionPerformed(ActionEvent e) {
                try {
                    putValue(BUTTON_ACTION_KEY,
                        JDBCFieldTree.getField(thiz, config));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    putValue(BUTTON_ACTION_KEY, "");
                }
            }
        };
    }

    /**
     * Return the registered JDODocument.
     *
     */
    public JDODocument getJDODocument()
    {
        return doc;
    }

    /**
     * Redraw the current <code>JDODocument</code>, also setting the 
     * same document to be the provider of list of fields.
     *
     */
    public void setJDODocument(JDODocument doc)
    {
        // JDODocument doubles as its own ClassFieldProvider here, so the tabs follow the fields
        // the document itself lists.
        setJDODocument(doc, doc);
        syncFromDocument();
    }

    /**
     * Sets the <em>jdo.xml</em> information to visualize, and the source of
     * the list of existing fields, all separately. 
     *
     */
    public void setJDODocument(JDODocument doc,
        ClassFieldProvider fieldProvider)
    {
        // Only the references are swapped; syncFromDocument then pushes the new document's values
        // into the existing editors instead of rebuilding the class-level rows.
        this.doc = doc;
        this.fieldProvider = fieldProvider;
        syncFromDocument();
    }
 
    /**
     * Redraw all {@link JDOFieldGroup}s and tabs for fields.
     */
    private void syncFromDocument()
    {
        // Tabs are rebuilt first so the groups refreshed below are those of the current field tabs
        // rather than discarded ones.
        refreshFieldProvider();

        for (Iterator i = fieldGroups.iterator();
        i.hasNext();) {
            final JDOFieldGroup group = (JDOFieldGroup) i.next();
            // refresh copies the attribute value into the editor and then reapplies the enable
            // state.
            group.refresh();
        }
    }

    /**
     * Iff the field provider has changed, redraw the field tabs based on the
     * fields it suggest.
     */
    private void refreshFieldProvider()
    {
        if (fieldProvider == null)
            return;

        // Rebuilding is skipped when the count and the set of names agree regardless of order:
        // fields {"id", "name"} against tabs titled "name", "id" keeps the existing tabs.
        final String[] fields = fieldProvider.getFieldNames();
        if (fields.length == fieldTabs.getTabCount()
            && tabTitlesMatch(fields, fieldTabs))
            return;

        // the groups of the old tabs go with them
        for (Iterator i = fieldGroups.iterator(); i.hasNext();)
            if (SwingUtilities.isDescendingFrom
                (((JDOFieldGroup) i.next()).component, fieldTabs))
                i.remove();
        // Every old tab goes, even for field names that are unchanged, so each field panel and its
        // groups are built anew below.
        fieldTabs.removeAll();
        for (int i = 0; i < fields.length; i++) {
            final JPanel panel = new JPanel(new BorderLayout());
            // Each JDOFieldProperties adds its rows to fieldGroups while it is being constructed,
            // before its panel is placed in a tab.
            panel.add(new JDOFieldProperties(this, fields[i]),
                BorderLayout.CENTER);
            // The tab title is the field name, which tabTitlesMatch compares against on the next
            // refresh.
            fieldTabs.add(panel, fields[i]);
        }
    }

    /**
     * determines w/ any efficiency whether the given set of field names match
     * the tabs
     */
    private boolean tabTitlesMatch(String[] names, JTabbedPane tab)
    {
        // Names are compared as sets, so duplicate names collapse and order does not matter;
        // removing each name from the title set means one title can match only once. The caller
        // has already checked that the counts agree.
        final Set nameSet = new HashSet(Arrays.asList(names));
        final Set fieldTabset = new HashSet();
        for (int i = 0; i < tab.getTabCount(); i++)
            fieldTabset.add(tab.getTitleAt(i));
        for (Iterator i = nameSet.iterator();
            i.hasNext();) {
            if (!fieldTabset.remove(i.next()))
                return false;
        }

        return true;
    }

    /**
     * (pass-through method)
     */
    private void addLabel(Container container,
        AttrProvider attr)
    {
        // Casting null to Object selects the general overload, where a null values argument yields
        // a plain text field.
        addLabel(container, attr, (Object) null);
    }

    /**
     * (pass-through method)
     */
    private void addLabel(Container container,
        AttrProvider attr, Boolean values)
    {
        // The Boolean's own value is not used; each Boolean attribute is edited as a non-editable
        // combo offering true, false and a blank choice.
        addLabel(container, attr, new String[]{"true", "false", ""});
    }

    /**
     * Add a label, e.g. "class-identity-type", and text box to the given
     * container.
     * 
     * @param container
     * @param  attr     the given decoration attr
     * @param  values   either <code>null</code>, indicating a text field
     *                  should be added, or an array of strings, 
     *                  indicating that a combo box should be added with the
     *                  given values.
     */
    private void addLabel(Container container,
        AttrProvider attr, Object values)
    {
        JComponent extra = null;

        JCheckBox enableBox = null;

        // The provider's Attr must be non-null here. The value is captured before any listener
        // exists, so filling the editor with it below does not write back to the document.
        final String value = attr.getAttr().getValue();
        String name = attr.getPublicName();
        // Rows are tagged as extensions from the raw public name, before localization replaces it,
        // and later get a darker label.
        final boolean isExtension = (name.indexOf("extension") != -1);
        try {
            // If the localized lookup throws, the raw public name stays as the label text.
            name = _loc.get(doc.getPublicName(attr.getAttr()) + "-label");
        } catch (Exception e) {
        }
        final GridBagLayout gbl = (GridBagLayout) container.getLayout();
        // GridBagLayout.setConstraints keeps its own copy, which lets this one constraints object
        // be reused and changed between the label, the button and the editor.
        final GridBagConstraints c = new GridBagConstraints();
        
        c.ipadx = 10;
        
        c.gridwidth = 1;
        c.fill = c.BOTH;
        c.gridwidth = 1;
        final JLabel label = new JLabel(name);
        if (isExtension) {
            // Darkening the label twice sets extension attributes visually apart from standard
            // ones.
            label.setForeground(label.getForeground().darker().darker());
        }
        gbl.setConstraints(label, c);
        container.add(label);

        JComponent component = null;
        if (values instanceof Boolean) {
            component = new JCheckBox("", ((Boolean) values).booleanValue());
            ((JCheckBox) component).setSelected(value.equals("true"));
        } else if (values instanceof String) {
            component = new JTextField((String) values);
        } else if (values instanceof String[]) {
            // Every array passed in this class puts the empty string last, so each combo here is
            // non-editable and offers the blank as an ordinary item; choosing it writes an empty
            // value to the attribute.
            final String[] vals = (String[]) values;
            final JComboBox box = new JComboBox(vals);
            component = box;
            // a leading empty value makes the box editable.
            if (vals.length > 0 && vals[0].length() == 0)
                box.setEditable(true);
            else box.setEditable(false);
        } else if (values instanceof Action) {
            // An Action value yields an editable text field plus a button that runs the action to
            // fill it.
            final JTextField field = new JTextField(10);
            component = field;
            field.setEditable(true);
            final Action action = (Action) values;
            extra = new JButton();
            final Object icon = ((Action) values).getValue(Action.SMALL_ICON);
            ((JButton) extra).addActionListener(new ActionListener() {
                // Added before the action-running listener below; Swing's default button notifies
                // the most recently added listener first, so by the time this one runs the action
                // has already stored its result.
                public void actionPerformed(ActionEvent e) {
                    // no value when the chooser was cancelled
                    Object val = action.getValue(BUTTON_ACTION_KEY);
                    // Any non-null value, including the empty string stored after a failure,
                    // replaces the field text and, through the group's document listener, the
                    // attribute too.
                    if (val != null)
                        field.setText("" + val);
                }
            });
            ((JButton) extra).addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    action.actionPerformed(e);
                }
            });
            ((JButton) extra).setMargin(new Insets(0, 0, 0, 0));
            // The icon is applied only when the action supplies one; the button itself is created
            // with no text.
            if (icon instanceof Icon) {
                ((JButton) extra).setIcon((Icon) icon);
            }
        } else {
            component = new JTextField(10);
        }

        // Text fields and combos receive the current attribute value here, before JDOFieldGroup
        // attaches its listeners, so this initial fill causes no write.
        if (component instanceof JTextComponent)
            ((JTextComponent) component).setText(value);
        else if (component instanceof JComboBox)
            ((JComboBox) component).setSelectedItem(value);
        // The chooser button takes the middle cell between the label and the editor.
        if (extra != null) {
            gbl.setConstraints(extra, c);
            container.add(extra);
        }
        // REMAINDER makes the editor the last cell of its row, so the next addLabel call starts a
        // new row.
        c.gridwidth = c.REMAINDER;
        gbl.setConstraints(component, c);
        container.add(component);

        final JComponent extraCopy = extra;
        final JDOFieldGroup group = new JDOFieldGroup(component, label,
            enableBox, extraCopy, attr);
        // enableBox is always null in this method, so enable() returns at once and every editor
        // stays enabled.
        group.enable();
        // Registered so syncFromDocument can refresh this row; per-field groups are pruned again
        // by refreshFieldProvider when tabs are rebuilt.
        fieldGroups.add(group);
    }

    /**
     * Demo entry point: shows the panel for an empty document, with fields taken by reflection
     * from an anonymous class and a JDBC configuration. The main thread polls once a second and
     * exits the VM once the frame is hidden, which a JFrame's default close operation does when
     * the window is closed.
     */
    public static void main (String[] args) throws Exception
    {
        final JFrame frame = new JFrame ();
        frame.setSize (700, 300);
        final JDOClassProperties props = new JDOClassProperties 
            (new JDODocument (),
                new ReflectiveClassFieldProvider(new Object() {
                    private String testStringField;
                    private int testIntField;
                    private byte testByteField;
                    private Collection testCollectionField;
                }.getClass()),
            new com.belridex.kodo.impl.jdbc
                .JDBCSimpleConfiguration());
        frame.getContentPane ().add (props);
        frame.show ();

        while (frame.isVisible ())
            Thread.sleep (1000);

        System.exit (0);
    }

    /**
     * Wraps an attribute of the current document and notifies listeners
     * when its value changes.
     */
    abstract class AttrProvider
    {
        /**
         * Each row implements this to fetch its attribute from the current doc on every call, so
         * the same provider follows a document swap.
         */
        public abstract Attr getAttr();
        /**
         * Created lazily on the first add; null means no AttrEventListener was ever registered.
         */
        private List listeners = null;
        private String publicName = null;

        public String getValue()
        {
            return getAttr().getValue();
        }

        public String getPublicName()
        {
            // The public name is looked up once and cached for the life of the provider.
            if (publicName == null)
                publicName = doc.getPublicName(getAttr());
            return publicName;
        }

        public void setValue(String value)
        {
            // value must be non-null. An unchanged value returns without writing or notifying, so
            // a combo selection, which fires both its item and action listeners, reports only one
            // change.
            if (value.equals(getAttr().getValue()))
                return;
            // The Attr is written before notification so every listener sees the new value.
            getAttr().setValue(value);
            fireAttrEventListeners();
        }

        private List getListeners()
        {
            if (listeners == null)
                listeners = new LinkedList();
            return listeners;
        }

        public void addAttrEventListener(AttrEventListener l)
        {
            getListeners().add(l);
        }

        public void removeAttrEventListener(AttrEventListener l)
        {
            getListeners().remove(l);
        }

        public void fireAttrEventListeners()
        {
            // Document-level listeners are notified even when no AttrEventListener list was ever
            // created.
            fireJDODocumentListeners(getAttr(), doc);
            if (listeners == null)
                return;
            for (Iterator i = getListeners().iterator();
                i.hasNext();)
                ((AttrEventListener) i.next()).
                    attrValueChanged(this);
        }
    }

    /**
	 * Listens to a change to an AttrProvider-designated Attr element.
	 * 
	 */
    private interface AttrEventListener
    {
        void attrValueChanged(AttrProvider attr);
    }

    /**
     * Ties an editing component, its label and optional extras to an
     * attribute.
     */
    private final class JDOFieldGroup
    {
        public JComponent component;
        public JLabel label;
        public JCheckBox enableBox;
        public JComponent extra;
        public AttrProvider attribute;

        /**
         * Wires the optional enable box to enable() and the editor to the attribute; addLabel has
         * already filled the editor, since from here on its changes write to the document.
         */
        public JDOFieldGroup(JComponent component,
                                     JLabel label,
                                     JCheckBox enableBox,
                                     JComponent extra,
                                     AttrProvider attribute)
                                     
        {
            this.component = component;
            this.label = label;
            this.enableBox = enableBox;
            this.extra = extra;
            this.attribute = attribute;
            if (enableBox != null)
                enableBox.addItemListener (new ItemListener ()
                    {
                        public void itemStateChanged (ItemEvent e)
                        {
                            enable ();
                        }
                    });
            setupListeners();
        }

        private void setupListeners()
        {
            // Clicking the check box writes "true" or "false".
            if (component instanceof JCheckBox) {
                final JCheckBox check = (JCheckBox) component;
                check.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        attribute.setValue(check.isSelected() + "");
                    }
                });
            } else if (component instanceof JTextComponent) {
                final JTextComponent text = (JTextComponent) component;
                // Each insert, removal or change writes the whole current text, so typing "abc"
                // writes "a", "ab" and "abc" in turn, each through AttrProvider.setValue and its
                // notifications.
                text.getDocument().addDocumentListener(new DocumentListener() {
                    private void textChanged() {
                        attribute.setValue(text.getText());
                    }

                    public void changedUpdate(DocumentEvent e) {
                        textChanged();
                    }

                    public void insertUpdate(DocumentEvent e) {
                        textChanged();
                    }

                    public void removeUpdate(DocumentEvent e) {
                        textChanged();
                    }
                });
            } else if (component instanceof JComboBox) {
                final JComboBox box = (JComboBox) component;
                // One selection fires both this item listener and the action listener below;
                // AttrProvider.setValue ignores the second, identical write.
                box.addItemListener(new ItemListener() {
                    public void itemStateChanged(ItemEvent e) {
                        attribute.setValue(box.getSelectedItem() + "");
                    }
                });
                box.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        attribute.setValue(box.getSelectedItem() + "");
                    }
                });
            }
        }

        /**
         * Writes str to the attribute only when it differs, then copies the attribute's value back
         * into the editor.
         */
        public void setValue(String str)
        {
            if (!attribute.getValue().equals(str))
                attribute.setValue(str);
            setValue();
        }

        private void setValue()
        {
            if (component instanceof JTextComponent) 
                ((JTextComponent) component).setText(attribute.getValue());
            else if (component instanceof JCheckBox) 
                ((JCheckBox) component).setSelected(
                    new Boolean(attribute.getValue()).booleanValue());
            else if (component instanceof JComboBox)
                ((JComboBox) component).setSelectedItem(attribute.getValue());

            // The enable box is checked exactly when the attribute is non-empty, so a value of ""
            // leaves it unchecked.
            if (enableBox != null) {
                if (attribute.getValue().length() > 0)
                    enableBox.setSelected(true);
                else
                    enableBox.setSelected(false);
            }
        }

        /**
         * Called by syncFromDocument: copy the value into the editor first, then apply the enable
         * state.
         */
        public void refresh()
        {
            setValue();
            enable();
        }
        
        public void enable()
        {
            // Without an enable box the row stays enabled and nothing is cleared.
            if (enableBox == null)
                return;

            // Label, editor and chooser button all follow the enable box together.
            component.setEnabled(enableBox.isSelected());
            label.setEnabled(enableBox.isSelected());
            if (extra != null)
                extra.setEnabled(enableBox.isSelected());

            // Unchecking clears the attribute to the empty string, and the editor with it.
            if (!enableBox.isSelected())
                setValue("");
        }
    } 

    /**
     * Panel holding the properties of a single field.
     */
    static class JDOFieldProperties
        extends JPanel
    { 
        /**
         * The field whose attributes every row on this panel edits; each provider passes it to the
         * doc lookups.
         */
        final String fieldName;
        /**
         * Explicit outer panel, needed because this nested class is static; rows go through
         * outer.addLabel so they land in the outer panel's fieldGroups.
         */
        final JDOClassProperties outer;

        JDOFieldProperties(final JDOClassProperties outer, 
            final String fn)
        {
            super(new GridBagLayout ());
            this.outer = outer;
            this.fieldName = fn;

            final GridBagLayout gbl = (GridBagLayout) getLayout();
            final GridBagConstraints constr = new GridBagConstraints(); 

            // JDOField properties.
            BorderedContainerFactory bcf
                = outer.new BorderedContainerFactory();
            Container group = bcf.get("field");
            // The factory returns a BoxLayout panel; it is switched to GridBagLayout at once
            // because addLabel casts the container's layout to GridBagLayout.
            group.setLayout(new GridBagLayout());
            // The groups share column 0 and stack downward; the constraints object is reused
            // because setConstraints keeps a copy.
            constr.gridx = 0;
            constr.fill = constr.BOTH;
            gbl.setConstraints(group, constr);
            add(group);
            // Each provider captures fieldName and looks it up in outer.doc on every access, so a
            // document swap redirects the row without rebuilding it.
            outer.addLabel(group, outer.new AttrProvider() {
                public final Attr getAttr() {
                    return outer.doc.fieldPersistenceModifier(fieldName);
                }          
            }, new String[]{"persistent", "transactional", "none", ""});
            outer.addLabel (group, outer.new AttrProvider() {
                public final Attr getAttr() {
                    return outer.doc.fieldPrimaryKey(fieldName);
                }          
            }, new Boolean(false));
            outer.addLabel (group, outer.new AttrProvider() {
                public final Attr getAttr() {
                    return outer.doc.fieldNullValue(fieldName);
                }          
            }, new String[]{"none","exception","default",""});
            outer.addLabel (group, outer.new AttrProvider() {
                public final Attr getAttr() {
                    return outer.doc.fieldDefaultFetchGroup(fieldName);
                }          
            }, new Boolean(true));
            outer.addLabel (group, outer.new AttrProvider() {
                public final Attr getAttr() {
                    return outer.doc.fieldEmbedded(fieldName);
                }          
            }, new Boolean(true));

            // JDOField-Collection properties.
            group = bcf.get("field-collection");
            group.setLayout(new GridBagLayout());
            constr.gridx = 0;
            // The collection, map and array groups stretch only horizontally, unlike the field and
            // extension groups, which fill both ways.
            constr.fill = constr.HORIZONTAL;
            gbl.setConstraints(group, constr);
            add(group);
            outer.addLabel(group, outer.new AttrProvider() {
                public final Attr getAttr() {
                    return outer.doc.fieldCollectionElementType(fieldName);
                }
            });
            outer.addLabel(group, outer.new AttrProvider() {
                public final Attr getAttr() {
                    return outer.doc.fieldCollectionEmbeddedElement(fieldName);
                }
            }, new Boolean(true));

            // JDOField-Map properties.
            group = bcf.get("field-map");
            group.setLayout(new GridBagLayout());
            constr.gridx = 0;
            constr.fill = constr.HORIZONTAL;                
            gbl.setConstraints(group, constr);
            add(group);
            outer.addLabel(group, outer.new AttrProvider() {
                public final Attr getAttr() {
                    return outer.doc.fieldMapKeyType(fieldName);
                }
            });
            outer.addLabel (group, outer.new AttrProvider() {
                public final Attr getAttr() {
                    return outer.doc.fieldMapEmbeddedKey(fieldName);
                }
            }, new Boolean(true));
            outer.addLabel(group, outer.new AttrProvider() {
                public final Attr getAttr() {
                    return outer.doc.fieldMapValueType(fieldName);
                }
            });
            outer.addLabel (group, outer.new AttrProvider() {
                public final Attr getAttr() {
                    return outer.doc.fieldMapEmbeddedValue(fieldName);
                }
            }, new Boolean(true));

            // JDOField-Array properties.
            group = bcf.get("field-array");
            group.setLayout(new GridBagLayout());
            constr.gridx = 0;
            constr.fill = constr.HORIZONTAL;
            gbl.setConstraints(group, constr);
            add(group);
            outer.addLabel (group, outer.new AttrProvider() {
                public final Attr getAttr() {
                    return outer.doc.fieldArrayEmbeddedElement(fieldName);
                }
            }, new Boolean(true));

            // Field-extension properties.
            group = bcf.get("field-extensions");
            group.setLayout(new GridBagLayout());
            // Extensions take a second column spanning four rows, the number of groups stacked in
            // column 0.
            constr.gridx = 1;
            constr.gridheight = 4;
            constr.fill = constr.BOTH;

            gbl.setConstraints(group, constr);
            add(group);

            // Column and table rows get chooser buttons; each getColumnProvider call makes a
            // separate action for its row.
            outer.addLabel(group, outer.new AttrProvider() {
                public final Attr getAttr() {
                    return outer.doc.fieldExtDataColumn(fieldName);
                }
            }, outer.getColumnProvider());
            outer.addLabel(group, outer.new AttrProvider() {
                public final Attr getAttr() {
                    return outer.doc.fieldExtColumnLength(fieldName);
                }
            });
            outer.addLabel(group, outer.new AttrProvider() {
                public final Attr getAttr() {
                    return outer.doc.fieldExtColumnIndex(fieldName);
                }
            });
            outer.addLabel(group, outer.new AttrProvider() {
                public final Attr getAttr() {
                    return outer.doc.fieldExtReadOnly(fieldName);
                }
            }, new Boolean(false));
            outer.addLabel(group, outer.new AttrProvider() {
                public final Attr getAttr() {
                    return outer.doc.fieldExtKeyColumn(fieldName);
                }
            }, outer.getColumnProvider());
            outer.addLabel(group, outer.new AttrProvider() {
                public final Attr getAttr() {
                    return outer.doc.fieldExtInverse(fieldName);
                }
            });
            outer.addLabel(group, outer.new AttrProvider() {
                public final Attr getAttr() {
                    return outer.doc.fieldExtBlob(fieldName);
                }
            }, new Boolean(false));
            outer.addLabel(group, outer.new AttrProvider() {
                public final Attr getAttr() {
                    return outer.doc.fieldExtOrdered(fieldName);
                }
            });
            outer.addLabel(group, outer.new AttrProvider() {
                public final Attr getAttr() {
                    return outer.doc.fieldExtOrderColumn(fieldName);
                }
            }, outer.getColumnProvider()); 
            outer.addLabel(group, outer.new AttrProvider() {
                public final Attr getAttr() {
                    return outer.doc.fieldExtTable(fieldName);
                }
            }, outer.getTableProvider()); 
            outer.addLabel(group, outer.new AttrProvider() {
                public final Attr getAttr() {
                    return outer.doc.fieldExtRefColumn(fieldName);
                }
            }, outer.getColumnProvider()); 
        }
    }

    /**
     * Creates panels with a localized, titled etched border.
     */
    private final class BorderedContainerFactory
    {
        /**
         * One etched border is shared as the base of every titled border this factory makes.
         */
        private Border etched = BorderFactory.createEtchedBorder();  

        /**
         * Returns a vertical BoxLayout panel with a titled border; the callers here replace its
         * layout before adding rows.
         */
        JPanel get(String label)
        {
            final JPanel panel = new JPanel();
            final BoxLayout boxLayout = new BoxLayout(panel, BoxLayout.Y_AXIS);
            panel.setLayout(boxLayout);            
            return setBorder(label, panel);
        }

        JPanel setBorder(String label, JPanel panel)
        {
            // The title key is built from the label, so get("field-map") looks up
            // "border-field-map-label".
            TitledBorder border = BorderFactory.createTitledBorder (
                etched, 
                _loc.get ("border-" + label + "-label"));
            panel.setBorder (border);
            return panel;
        }
    }
}
