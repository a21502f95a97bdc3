/*
 * A Swing panel that shows a list of files, the raw text of the chosen file in an editor, and a
 * parsed JDODocument in a properties view, keeping the text and the properties in sync. Picking a
 * file in FileList calls setSelectedFile, which fills both views. Typing in the editor reparses
 * the text and hands the result to the properties view. Changes made in the properties view are
 * written back as text. Each direction detaches its own listener while it updates the other side,
 * so that a change does not echo back.
 */
package com.belridex.modules.integration.ui;

import com.belridex.kodo.impl.jdbc.JDBCSimpleConfiguration;

import java.awt.BorderLayout;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;

public final class JDOBrowser
	extends JPanel
	implements DocumentListener, JDOClassProperties.JDODocumentListener 
{
	//////////////
	// Instance //
	//////////////

	private final JTextArea		edit;
	private final FileList		files;
	private final JDOClassProperties props;


	public JDOBrowser() throws ParserConfigurationException {
		super(new BorderLayout());

		JSplitPane vsplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		JSplitPane hsplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

		// The editor goes in the bottom of the vertical split, the properties view in its top, and
		// the file list in the left of the horizontal split.
		vsplit.add(new JScrollPane(edit = new JTextArea()),
				   JSplitPane.BOTTOM);
		edit.getDocument().addDocumentListener(this);

		hsplit.add(new JScrollPane(files = new FileList(this)),
				   JSplitPane.LEFT);

		JDODocument doc = new JDODocument();
		vsplit.add(props = new JDOClassProperties(doc,
											  doc,
											  new JDBCSimpleConfiguration ()), 
				   JSplitPane.TOP);
		props.addJDODocumentListener(this);

		hsplit.add(vsplit, JSplitPane.RIGHT);

		add(hsplit);
	}
	public void insertUpdate(DocumentEvent e) { editChanged(); }
	public void removeUpdate(DocumentEvent e) { editChanged(); }
	public void changedUpdate(DocumentEvent e) { editChanged(); }
	public void jdoDocumentChanged (JDODocument dom,
									Attr source) { 
		// Skipping identical text avoids a needless rewrite and caret jump.
		if (dom.toString().equals(edit.getText()))
			return;
		edit.getDocument().removeDocumentListener(this);

		// If the new text is shorter than the saved caret position, setCaretPosition throws; that
		// is ignored and the caret stays where setText left it.
		int pos = edit.getCaretPosition ();
		edit.setText(dom.toString());
		try {
			edit.setCaretPosition(pos);
		} catch (Exception e) {}

		edit.getDocument().addDocumentListener(this);
	}

	private final void editChanged() {
		try {
			// Detached so that any change event from setJDODocument cannot call jdoDocumentChanged
			// and rewrite the text being typed.
			props.removeJDODocumentListener(this);

			JDODocument newDom;
			// Empty text becomes a fresh empty document rather than a parse error.
			if( edit.getText().length() == 0)
				newDom = new JDODocument();
			else
				newDom = new JDODocument(new ByteArrayInputStream(edit.getText().getBytes()));

			// On a parse failure the properties view keeps its previous document, and the finally
			// block reattaches the listener.
			props.setJDODocument(newDom);
		} catch (Exception e) {
			// Ignore invalid documents
			System.out.println (e.getClass () + 
				": " + e.getMessage ());
		} finally {
			props.addJDODocumentListener(this);
		}
	}
	public void setSelectedFile(File f) {
		try {
			byte[] b;
			RandomAccessFile raf = new RandomAccessFile(f, "r");
			try {
				raf.readFully(
					   b = new byte[(int) f.length()]);
			} finally {
				raf.close();
			}
			// Decoded with the platform default charset. This setText also fires editChanged,
			// which parses the text once.
			edit.setText(new String(b));
			edit.setCaretPosition(0);

			// Replaces that result with a parse of the file itself.
			props.setJDODocument(new JDODocument(new FileInputStream(f)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setFiles(File f[]) {
		files.setFiles(f);
	}

	/////////////////////
	// Testin' testin' //
	/////////////////////

	public static void main(String args[]) throws InterruptedException,
										ParserConfigurationException {
		JFrame frame = new JFrame();
		frame.setSize(1000, 800);
		JDOBrowser browser = new JDOBrowser();
		frame.getContentPane().add(browser);
		File f[] = new File[args.length];
		for(int i = 0; i < f.length; i++)
			f[i] = new File(args[i]);
		browser.setFiles(f);
		frame.show();

		// Polls once a second until the frame is hidden, then main returns.
		while(frame.isVisible())
			Thread.sleep(1000);
	}

	static class FileList
		extends JList 
	{
		final JDOBrowser browser;
		public FileList(final JDOBrowser browser) {
			this.browser = browser;
			addListSelectionListener(new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent e) {
						// Every selection event, including intermediate adjusting ones, reloads
						// the file.
						browser.setSelectedFile((File) 
												getSelectedValue());
					}
				});
		}

		public void setFiles(final File f[]) {
			setListData(new Vector(Arrays.asList (f)));
		}
	}
}
