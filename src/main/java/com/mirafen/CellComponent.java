package com.mirafen;

import report.ChartModel;
import report.Controller;
import report.ReportComponent;
import sheet.MouseHandler;
import app.sheet.StyleCache;
import text.Formatter;
import view.ComponentBase;

import java.awt.Container;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.InputEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.mirafen.util.ThreadContext;

public class CellComponent extends ComponentBase {

	private transient StyleCache keyHandler;
	private transient MouseHandler mouseHandler;

	public CellComponent() {
		keyHandler = new StyleCache(this);
		mouseHandler = new MouseHandler(this);
	}

	protected final void copy(ClipboardData data, Clipboard clipboard) {

		data.copy();
	}

	public final GridRenderer createRenderer() {
		return new GridRenderer(book);
	}

	public final JChart createChart(ChartModel model) {
		return new JChart(model, getOwner());
	}

	public final CheckBoxCell createEditor() {
		return new CheckBoxCell(book);
	}

	public final CellPainter createPainter() {
		return new CellPainter(book);
	}

	public final Formatter createFormatter() {
		return new FormatterImpl(book);
	}

	public final ControllerAdapter createAdapter(ReportComponent reportComponent, Controller controller) {

		final ControllerAdapter controllerAdapter;
		controllerAdapter = new ControllerAdapter();
		controllerAdapter.adapter.bind(reportComponent, controller);
		return controllerAdapter;
	}

	public final PrintJob createPrintJob(boolean page) {
		return new PrintJob(book, page);
	}

	public final ClipboardData newClipboardData() {
		return new ClipboardData();
	}

	public final ClipboardData copyClipboardData(ClipboardData data) {
		return new ClipboardData(data);
	}

	protected final void cut(ClipboardData data, Clipboard clipboard) {
		data.cut();
	}

	public final String promptText(String prompt, String defaultValue, int columns, int rows, int left, int top) {

		String text;
		text = null;

		try {

			int parentWidth = 100;
			// With a base of 100, a rows value of 5 gives a height of 5 * 60 / 100 = 3.
			int parentHeight = rows * 60 / parentWidth;

			final TextPrompt textPrompt = new TextPrompt(host, prompt, defaultValue, columns, parentHeight);
			showDialog(textPrompt);
			if (!textPrompt.isCancelled())
				text = textPrompt.getText();
		} catch (final Throwable throwable) {
			// Ignore error.
		}
		return text;
	}

	public final boolean handleInput(InputEvent event) {
		return super.handleInput(event);
	}

	public final boolean canEdit() {
		return true;
	}

	public final void onRefresh() {
	}

	protected final boolean isReady() {
		return width > 0
			&& height > 0
			&& this.host != null
			&& this.host.isShowing()
			&& SwingUtilities.isEventDispatchThread();
	}

	public final int showMessageBox(String text, String field, short format) {

		beginModal();

		try {

			final boolean editing;
			editing = isEditing();

			final ThreadContext context;
			context = getThreadContext();

			final int hold;
			// The hold is released while the dialog is open and restored in the finally block,
			// together with the dirty flag, so showing a message neither keeps the hold nor marks
			// the book modified.
			hold = context.releaseHold();

			final boolean modified;
			modified = dirty;

			try {

				byte option;

				// The high byte selects the icon and the low byte the buttons; for example 0x020C
				// gives an error icon with Yes and No buttons.
				switch (format & 0xFF00) {
				case 0x0200:
					option = JOptionPane.ERROR_MESSAGE;
					break;
				case 0x0100:
					option = JOptionPane.INFORMATION_MESSAGE;
					break;
				case 0x0300:
					option = JOptionPane.QUESTION_MESSAGE;
					break;
				case 0x0400:
					option = JOptionPane.WARNING_MESSAGE;
					break;
				default:
					option = -1;
					break;
				}

				int button;
				button = (short) (format & 0x00FF);

				// With no icon given, an OK-only box shows information and any other box a
				// question.
				if (option == -1)
					option = (byte) (button == 1
						? JOptionPane.INFORMATION_MESSAGE
						: JOptionPane.QUESTION_MESSAGE);

				stopEditing();

				// Results map to 1 for OK, 2 for Cancel, 4 for Yes and 8 for No.
				switch (button) {
				case 1: // OK Button.
					showMessage(text, field, -1, option);
					return 1;
				case 3: // OK and Cancel Buttons.
					button = showMessage(text, field, 2, option);
					return button == 0 ? 1 : 2;
				case 12: // Yes and No Buttons.
					button = showMessage(text, field, 0, option);
					return button == 0 ? 4 : 8;
				case 14: // Yes, No and Cancel Buttons.
					button = showMessage(text, field, 1, option);
					switch (button) {
					// Yes Button.
					case 0:
						return 4;
					// No Button.
					case 1:
						return 8;
					// Cancel Button or closed dialog.
					default:
						return 2;
					}

				default:
					// Any other button code throws, though the hold, dirty flag and edit state are
					// still restored.
					throw new IllegalArgumentException("Invalid Message Box Style: " + button);
				}

			} finally {

				context.restoreHold(hold);
				dirty = modified;

				if (editing)
					resumeEditing();
				else
					refreshView();
			}

		} finally {

			endModal();
		}
	}

	protected final void paste(ClipboardData data, Clipboard clipboard) {
		data.paste();
	}

	public final StyleCache getEventHandler() {
		return keyHandler;
	}

	public final MouseHandler getMouseHandler() {
		return mouseHandler;
	}

	public final void attachTo(Container container) {
		super.attachTo(container);
	}

	private int showMessage(String text, String field, int style, int option) {

		Toolkit.getDefaultToolkit().beep();

		// A style of -1 means a plain message box, which always reports button 0.
		if (style != -1) {
			return JOptionPane.showConfirmDialog(host, text, field, style, option);
		} else {
			JOptionPane.showMessageDialog(host, text, field, option);
			return 0;
		}
	}

}
