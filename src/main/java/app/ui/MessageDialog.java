/*
 * Shows a message in a preview component above a row of buttons chosen by a style code, and can
 * centre itself on the screen.
 */
package app.ui;

import app.format.Style;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.WindowEvent;

public class MessageDialog extends ConfirmDialog {
	
	PreviewComponent preview;
	String message;
	Panel panel;
	Palette parent;
	Style fontSpec;
	
	public MessageDialog(Frame parent, String title, short style, String message, Palette palette) {
		super(parent);
		this.parent = palette;
		setTitle(title != null ? title : "Mirafen");
		preview = new PreviewComponent(this, this, message);
		panel = new Panel();
		addComponent(preview, 0, 0, 1, 1, 0, 0, 0, 0, new Insets(5, 5, 0, 5), 0, 10);
		addComponent(panel, 0, 1, 1, 1, 0, 0, 0, 0, new Insets(10, 0, 5, 0), 0, 10);
		layoutButtons(style);
	}
	
	/**
	 * Created once, from the dialog's own AWT font, with its point size multiplied by 20.
	 */
	final Style getFontSpec() {		
		if(fontSpec == null) {
			Font font = getFont();
			fontSpec = new Style(font.getName(), font.getSize() * 20, false, false);
		}
		return fontSpec;
	}

	protected final void positionDialog() {
		pack();
		Dimension size = getPreferredSize();
		setSize(size);
		Dimension screenSize = getToolkit().getScreenSize();
		setLocation((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2);
	}
	
	/**
	 * Style 1 gives OK, 2 gives Cancel, 3 gives OK and Cancel, 12 gives Yes and No, and 14 gives
	 * Yes, No and Cancel. Any other code throws IllegalArgumentException. The early return for 12
	 * skips that check because its buttons are already placed.
	 */
	private final void layoutButtons(int style) {
		boolean set = false;
		if(style == 1 || style == 3) {
			addComponentTo(panel, okButton, 0, 0, 1, 1, 0, 0, 42, 0, new Insets(0, 5, 0, 5), 0, 10);
			set = true;
		}
		if(style == 2 || style == 3) {
			addComponentTo(panel, cancelButton, 1, 0, 1, 1, 0, 0, 20, 0, new Insets(0, 5, 0, 5), 0, 10);
			set = true;
		}
		if(style == 12 || style == 14) {
			addComponentTo(panel, yesButton, 0, 0, 1, 1, 0, 0, 35, 0, new Insets(0, 5, 0, 5), 0, 10);
			addComponentTo(panel, noButton, 1, 0, 1, 1, 0, 0, 42, 0, new Insets(0, 5, 0, 5), 0, 10);
			if(style == 12) 
				return;
			addComponentTo(panel, cancelButton, 2, 0, 1, 1, 0, 0, 20, 0, new Insets(0, 5, 0, 5), 0, 10);
			set = true;
		}
		if(!set) 
			throw new IllegalArgumentException("Invalid Message Box Style: " + style);
	}
	
	/**
	 * The comparison ignores case, so a change only in letter case leaves the text alone.
	 * Otherwise the preview text is replaced and the layout is invalidated.
	 */
	public final void setMessage(String message) {
		if(this.message == null || !this.message.equalsIgnoreCase(message)) {
			this.message = message;
			preview.setText(message);
			invalidate();
		}
	}
	
	/**
	 * Matches the button panel's background to the dialog once the window opens.
	 */
	public final void windowOpened(WindowEvent event) {
		panel.setBackground(getBackground());
	}
	
}
