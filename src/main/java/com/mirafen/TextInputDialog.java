/*
 * Dialog with a labelled text input plus OK and Cancel buttons, whose text is read back with
 * getInputText.
 */
package com.mirafen;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

public class TextInputDialog extends ComponentOwner
{
	private JTextComponent textComponent;

	public TextInputDialog(Component parent, String title, String value,
			int rowCount, int columnCount)
	{
		super(parent, title, true);
		// A null value shows as empty text.
		if (value == null)
		{
			value = "";
		}
		JComponent component;
		// One row gives a plain field; more rows give a wrapping text area inside a scroll pane,
		// with the dialog registered as its focus, key and document listener.
		if (rowCount == 1)
		{
			textComponent = new JTextField(value, columnCount);
			component = textComponent;
		}
		else
		{
			JTextArea textArea = new JTextArea(rowCount, columnCount);
			textArea.setLineWrap(true);
			textArea.setText(value);
			textArea.addFocusListener(this);
			textArea.addKeyListener(this);
			textArea.getDocument().addDocumentListener(this);
			textComponent = textArea;
			component = new JScrollPane(textArea);
		}
		Container container = getContentPane();
		GridLayoutHelper layout = createHelper();
		JLabel label = new JLabel(title + ":");
		layout.addAnchored(this, container, label, 0, 0);
		layout.addAnchored(this, container, component, 0, 1);
		layout.addSimple(this, container, okButton, 1, 0);
		layout.addSimple(this, container, cancelButton, 1, 1);
		pack();
	}

	protected final JComponent getDefaultFocus()
	{
		// Focus goes to the text component itself, not to its scroll pane.
		return textComponent;
	}

	final String getInputText()
	{
		return textComponent.getText();
	}
}
