/*
 * Collects a JDBC driver, URL, user name and password in a modal Swing dialog, tests them by
 * opening and closing a connection, and serves table and column metadata to other UI code. The
 * static getConnection keeps one dialog per caller key in a shared map, so a later call with the
 * same key first tries the values already entered and shows the dialog again only when that
 * attempt yields no connection. getTables and getFields both run through getMetadata, which gets a
 * connection that way, copies DatabaseMetaData rows into sorted maps and closes what it opened.
 * Driver instances are created reflectively and cached in a second static map.
 */
package com.belridex.modules.integration.ui;

import com.belridex.kodo.impl.jdbc.JDBCConfiguration;
import com.belridex.kodo.impl.jdbc.JDBCSimpleConfiguration;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import serp.util.Localizer;

/**
 * A data-entry dialog for JDBC connection information.
 */
public final class JDBCDialog
    extends JDialog
{
    /**
     * The driver and URL boxes are made editable below, so getSelectedItem may return typed text
     * rather than a list entry.
     */
    private final JComboBox _driverInput;
    private final JComboBox _urlInput;
    private final JTextField _usernameInput;
    private final JTextField _passwordInput;
    private final JButton _testButton;
    private final JButton _closeButton;
    private final JTextArea _status;

    private static Localizer _loc = Localizer.forPackage(JDBCDialog.class);
    /**
     * Dialogs keyed by the caller's key object, where a null key is stored as the empty string;
     * shared by all static getConnection calls.
     */
    private static final Map _dialogMap = new HashMap();
    /**
     * Driver instances keyed by extracted class name; a failed load stores a null value under that
     * name.
     */
    private static final Map _driverMap = new HashMap();

    public JDBCDialog(Component frame)
    {
        // A fresh JDBCSimpleConfiguration supplies the initial field values.
        this(frame, new JDBCSimpleConfiguration());
    }
    
    public JDBCDialog(Component frame, JDBCConfiguration config)
    {
        // Modal with no owner frame; the fixed size is later replaced by pack() in the static show
        // methods.
        super((Frame)null, _loc.get("jdbc-config-title"), true);
        setSize(800, 300);

        Container content = getContentPane();
        content.setLayout(new BorderLayout());

        GridBagLayout gbl = new GridBagLayout();
        JPanel propPanel = new JPanel(gbl);
        content.add(propPanel, BorderLayout.CENTER);
        propPanel.setLayout(gbl);
        GridBagConstraints c = new GridBagConstraints();
        c.ipadx = 10;
        c.fill = GridBagConstraints.BOTH;

        // database driver class name input
        JLabel label = new JLabel(_loc.get("jdbc-label-driver"));
        c.gridwidth = 1;
        gbl.setConstraints(label, c);
        propPanel.add(label);

        _driverInput = new JComboBox(DriverInfo.getDriverList());
        _driverInput.setEditable(true);
        // Only a non-empty configured value replaces the combo box's default selection; the same
        // rule applies to the other three fields.
        if (config.getConnectionDriverName() != null &&
            config.getConnectionDriverName().length() > 0)
        {
            _driverInput.setSelectedItem(config.getConnectionDriverName());
        }
        // REMAINDER ends the grid row, so each label and its input share one row.
        c.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(_driverInput, c);
        propPanel.add(_driverInput);

        _driverInput.setRenderer(new DriverClassRenderer());

        // database url input
        label = new JLabel(_loc.get("jdbc-label-url"));
        c.gridwidth = 1;
        gbl.setConstraints(label, c);
        propPanel.add(label);

        _urlInput = new JComboBox(DriverInfo.getURLList());
        _urlInput.setEditable(true);
        if (config.getConnectionURL() != null &&
            config.getConnectionURL().length() > 0)
        {
            _urlInput.setSelectedItem(config.getConnectionURL());
        }
        c.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(_urlInput, c);
        propPanel.add(_urlInput);

        // connection username input
        label = new JLabel(_loc.get("jdbc-label-username"));
        c.gridwidth = 1;
        gbl.setConstraints(label, c);
        propPanel.add(label);
        
        _usernameInput = new JTextField(20);
        if (config.getConnectionUserName() != null &&
            config.getConnectionUserName().length() > 0)
        {
            _usernameInput.setText(config.getConnectionUserName());
        }
        c.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(_usernameInput, c);
        propPanel.add(_usernameInput);

        // connection password input
        label = new JLabel(_loc.get("jdbc-label-password"));
        c.gridwidth = 1;
        gbl.setConstraints(label, c);
        propPanel.add(label);

        _passwordInput = new JPasswordField(20);
        if (config.getConnectionPassword() != null &&
            config.getConnectionPassword().length() > 0)
        {
            _passwordInput.setText(config.getConnectionPassword());
        }
        c.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(_passwordInput, c);
        propPanel.add(_passwordInput);

        // status pane
        _status = new JTextArea(5, 80);
        // Matching the panel background makes the read-only status area blend with the form.
        _status.setBackground(propPanel.getBackground());
        JScrollPane scroller = new JScrollPane(_status);
        _status.setEditable(false);
        _status.setLineWrap(true);
        // Spanning two columns with vertical weight lets the status area take the extra height.
        c.gridwidth = 2;
        c.gridheight = 2;
        c.weighty = 2;
        c.anchor = GridBagConstraints.WEST;
        gbl.setConstraints(scroller, c);
        propPanel.add(scroller);

        // selecting a known driver fills in its url template
	    _driverInput.addItemListener(new ItemListener()
        {
            public void itemStateChanged (ItemEvent ie)
            {
                // A null URL means none is known for the selected item, so the URL box keeps its
                // current text.
                String url = DriverInfo.getUrl(_driverInput.getSelectedItem());
                if (url != null)
                    _urlInput.setSelectedItem(url);
            }
        });
        
        // panel with buttons
        JPanel buttonPanel = new JPanel(new FlowLayout());
        content.add(buttonPanel, BorderLayout.SOUTH);

        // test button
        buttonPanel.add(_testButton = new JButton(_loc.get("jdbc-button-test")));
        // Edits to each of the four inputs reach an EnablingChangeListener holding the test
        // button; test() disables that button after a successful connection.
        _usernameInput.getDocument().
            addDocumentListener(new EnablingChangeListener(_testButton));
        _passwordInput.getDocument().
            addDocumentListener(new EnablingChangeListener(_testButton));
        _driverInput.addActionListener(new EnablingChangeListener(_testButton));
        _urlInput.addActionListener(new EnablingChangeListener(_testButton));

        _testButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    test();
                }
            });

        // close
        buttonPanel.add(_closeButton = new JButton(_loc.get("jdbc-button-close")));
        _closeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                 dispose();
            }
        });
    }

    public String getDriver()
    {
        // Requires a selection; the text goes through extractDriverClass, so "x <a.B> y" yields
        // "a.B".
        return extractDriverClass(_driverInput.getSelectedItem().toString());
    }
    
    public String getURL()
    {
        return _urlInput.getSelectedItem().toString();
    }
    
    public String getUsername()
    {
        return _usernameInput.getText();
    }
    
    public String getPassword()
    {
        return _passwordInput.getText();
    }

    /**
     * Unlike the protected getConnection(), this uses the raw URL text without resolving
     * placeholders, and reports every outcome in the status area.
     */
    private void test()
    {
	Object item = _driverInput.getSelectedItem();
	if (item == null)
        {
	    error(_loc.get("jdbc-config-no-driver"));
	    return;
	}
	// Loading the class lets a conventional JDBC driver register itself with DriverManager, which
	// the connection call below relies on to match the URL.
	Driver d = getDriver(item.toString());
        if (d == null)
        {
            error(_loc.get("jdbc-config-driver-error", item.toString()));
            return;
        }

	String url = getURL();
        String username = getUsername();
	String password = getPassword();
        Connection c = null;
        try
        {
            c = DriverManager.getConnection(url, username, password);
            ok(_loc.get("jdbc-config-driver-ok"));
            _testButton.setEnabled(false);
        }
        catch (Throwable t)
        {
            // Any Throwable, including class linkage errors, is shown as a full stack trace.
            error(t);
        }
        finally
        {
            // Errors on close are ignored so they cannot replace the status message already shown.
            try { if (c != null) c.close(); } catch (Throwable t) {}
        }
    }
    
    /**
     * Return a map of table names to metadata.
     */
    public static SortedMap getTables(Component frame, Object key) throws SQLException
    {
	return getTables(frame, key, null);
    }

    public static SortedMap getTables(Component frame, Object key,
                                      JDBCConfiguration config) throws SQLException
    {
        // A null table name makes getMetadata list tables instead of columns.
        return getMetadata(frame, key, config, null);
    }

    /**
     * Return a SortedMap of field name to metadata for that field.
     */
    public static SortedMap getFields(Component frame, Object key, String table)
        throws SQLException
    {
	return getFields(frame, key, null, table);
    }

    public static SortedMap getFields(Component frame, Object key,
                                      JDBCConfiguration config, String table)
        throws SQLException
    {
        return getMetadata(frame, key, config, table);
    }
    
    private static SortedMap getMetadata(Component frame, Object key,
                                         JDBCConfiguration config, String table)
        throws SQLException
    {
        // This may show the connection dialog and block until it is closed.
        Connection c = getConnection(frame, key, config);
	// No connection gives an empty map, so callers see no tables or columns.
	if (c == null)
	    return new TreeMap();

	DatabaseMetaData meta = c.getMetaData();
	ResultSet rs;
	// Null catalog, schema and pattern arguments leave those filters off; for columns the table
	// name acts as the table name pattern.
	if (table == null)
	    rs = meta.getTables(null, null, null, null);
	else
	    rs = meta.getColumns(null, null, table, null);
	SortedMap ret = new TreeMap();
	try
	{
	    while (rs.next())
	    {
		// Each row's map holds every result column name to its string value, in sorted order.
		SortedMap metaMap = new TreeMap();
		if (table == null)
		{	
		    String name = rs.getString("TABLE_NAME");
		    // A name seen twice, such as the same table in two schemas, replaces the earlier
		    // entry.
		    ret.put(name, metaMap);
		}
		else
		{	
		    String name = rs.getString("COLUMN_NAME");
		    ret.put(name, metaMap);
		}
		try
		{
		    ResultSetMetaData rsmd = rs.getMetaData();
		    for (int i = 1; i <= rsmd.getColumnCount(); i++)
			metaMap.put(rsmd.getColumnName(i), rs.getString(i));
		}
		catch (Exception e)
                {
                }
	    }
	    return ret;
	}
	finally
	{
	    // Both are closed even when iteration throws, the result set before its connection.
	    rs.close();
	    c.close();
	}
    }

    /**
     * Shows the dialog.
     */
    public static JDBCDialog showDialog(Frame frame, JDBCConfiguration config)
    {
	// create the dialog
	JDBCDialog dialog = new JDBCDialog(frame, config);
	// Because the dialog is modal, show() blocks until it is disposed, so the returned dialog is
	// already closed.
	dialog.setModal(true);
	dialog.setResizable(false);
	dialog.pack();
	dialog.show();

	return dialog;
    }

    /**
     * Returns a connection.
     */
    public static Connection getConnection(Component frame, Object key,
                                           JDBCConfiguration config)
    {
	// A null key therefore shares its dialog with the empty-string key.
	if (key == null)
            key = "";

	JDBCDialog dialog = (JDBCDialog)_dialogMap.get(key);
	Connection c;
	if (dialog == null)
        {
	    dialog = new JDBCDialog(frame, config);
	    _dialogMap.put(key, dialog);
	}
        else
        {
	    // use an existing connection, if possible
	    c = dialog.getConnection();
	    // A reused dialog is first tried silently with its current values; a live connection
	    // returns without showing anything.
	    if (c != null)
            {
                return c;
            }
	}

	// show the dialog
	dialog.setModal(true);
	dialog.setResizable(false);
	dialog.pack();
	dialog.show();

	// Reads whatever values the user left after closing; null when the driver cannot be loaded or
	// the connection fails.
	c = dialog.getConnection();
	return c;
    }
    
    /**
     * Returns a connection.
     */
    protected Connection getConnection()
    {
	// Every failure here returns null without a message.
	Object item = _driverInput.getSelectedItem();
	if (item == null)
	    return null;
	Driver d = getDriver(item.toString());
	if (d == null)
	    return null;

	// After the modal dialog has closed, isVisible() is false and the URL is used exactly as
	// typed.
	String url = getURLInput();
	String username = _usernameInput.getText();
	String password = _passwordInput.getText();

	try
        {
	    return DriverManager.getConnection(url, username, password);
	}
        catch (Throwable t)
        {
        }
	return null;
    }

    /**
     * Returns the entered URL.  If the dialog is visible, then displays any
     * modifier dialogs for driver mappings such as <MY_HOME>.
     */
    private String getURLInput()
    {
	String str = _urlInput.getSelectedItem().toString();
	// A hidden dialog cannot host prompts, so the text is returned unchanged.
	if (!isVisible())
            return str;
	int start;
	// Each pass replaces the first <name> with user input, e.g. "jdbc:x:<HOME>/db" with "/tmp"
	// entered becomes "jdbc:x:/tmp/db"; a first '>' at or before the '<' stops substitution.
	while ((start = str.indexOf("<")) != -1)
        {
	    int indexOf = str.indexOf(">");
	    if (indexOf <= start)
                return str;
	    String key = str.substring(start + 1, indexOf);
	    String value = JOptionPane.showInputDialog(this, key);
	    str = str.substring(0, start) + value
                + str.substring(indexOf+1);
	    // Writing back shows the substituted URL and keeps it for later reads.
	    _urlInput.setSelectedItem(str);
	}
	return str;
    }

    private void ok(String msg)
    {
	_status.setText(msg);
	// Yellow text marks success; error() uses red.
	_status.setForeground(Color.yellow);
    }

    
    private void error(Throwable t)
    {
	StringWriter sw = new StringWriter();
	t.printStackTrace(new PrintWriter(sw));
	error(sw.toString());
    }
    
    private void error(String err)
    {
	_status.setText(err);
	_status.setForeground(Color.red);
	// Moving the caret to the start scrolls to the top of a long stack trace.
	_status.setCaretPosition(0);
    }

    /**
     * Three calls share key "foo": the first builds and shows the dialog, later ones reuse it and
     * reappear only when its values give no connection.
     */
    public static void main(String[] args)
    {
	Connection c = getConnection(null, "foo", new JDBCSimpleConfiguration());
	System.out.println("Got connection: " + c);

	c = getConnection(null, "foo", new JDBCSimpleConfiguration());
	System.out.println("Got connection: " + c);

	c = getConnection(null, "foo", new JDBCSimpleConfiguration());
	System.out.println("Got connection: " + c);
    }

    /**
     * Given a user-supplied string that describes the driver, extract a driver class
     * name.
     */
    protected static String extractDriverClass(String str)
    {
        // Null yields the empty string; text without '<' is taken as a class name already.
        if (str == null) return "";
           int index = str.indexOf("<");
        if (index == -1) return str;
        str = str.substring(index + 1);
        str = str.substring(0, str.indexOf(">"));
        return str;
    }

    /**
     * Given a driver description, returns a cached or newly created
     * instance of the driver class, or null if it cannot be instantiated.
     */
    protected static Driver getDriver(String dclass)
    {
	Driver d;

	// as seen in the map?
	if ((d = (Driver)_driverMap.get(dclass)) != null)
	    return d;

	// extract the class name if necessary
	dclass = extractDriverClass(dclass);

	try
        {
	    // Needs a public no-argument constructor; a missing class or a non-Driver type lands in
	    // the catch.
	    d = (Driver)Class.forName(dclass).newInstance();
	    _driverMap.put(dclass, d);
	    return d;
	}
        catch (Throwable t)
        {
	    _driverMap.put(dclass, null);
	    return null;
	}
    }
}
