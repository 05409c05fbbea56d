/*
 * Creates the editors, charts, sheet widgets and panels that report code asks for, binding most of
 * them to the inherited reportComponent or controller. Cut, copy and paste are passed to the
 * EditControl's own methods. Text prompts and message boxes are shown as modal dialogs over the
 * inherited container. showMessage unpacks a packed format word into a JOptionPane icon and button
 * set. It gives up the thread context's hold for the life of the dialog, then puts back the hold,
 * the updating flag and keyboard focus.
 */
package com.mirafen;

import app.ui.Palette;
import report.ChartModel;
import report.Controller;
import report.ReportComponent;

import java.awt.Container;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.InputEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.mirafen.util.ThreadContext;

public class CellComponent extends Palette {

	/**
	 * Built once in the constructor with this component as owner and handed out by
	 * getEventHandler. Being transient, it is not written when the component is serialized.
	 */
	private transient StyleCache keyHandler;
	private transient MouseHandler mouseHandler;

	public CellComponent() {
		keyHandler = new StyleCache(this);
		mouseHandler = new MouseHandler(this);
	}

	/**
	 * Copying is left entirely to the EditControl.
	 */
	protected final void copy(EditControl data, Clipboard clipboard) {

		data.copy();
	}

	public final JChart createChart(ChartModel model) {
		return new JChart(model, getController());
	}

	public final CheckBoxCell createEditor() {
		return new CheckBoxCell(reportComponent);
	}

	public final FocusAware createHitTarget() {
		return new ImageComponent(reportComponent);
	}

	/**
	 * The reportComponent parameter hides the inherited field, so the adapter is attached to the
	 * caller's component and controller, not this palette's.
	 */
	public final ControllerAdapter createSheetWidget(ReportComponent reportComponent, Controller controller) {

		final ControllerAdapter controllerAdapter;
		controllerAdapter = new ControllerAdapter();
		controllerAdapter.adapter.attach(reportComponent, controller);
		return controllerAdapter;
	}

	public final ScrollControl createPalettePanel(boolean page) {
		return new ScrollControl(reportComponent, page);
	}

	public final ClippedTextField createTextEditor() {
		return new ClippedTextField();
	}

	public final ClippedTextField createEditorProxy(ClippedTextField data) {
		return new ClippedTextField(data);
	}

	protected final void cut(EditControl data, Clipboard clipboard) {
		data.cut();
	}

	/**
	 * Returns the entered text only when the dialog is accepted. A cancelled dialog, or any
	 * Throwable raised while building or showing it, yields null.
	 */
	public final String promptText(String prompt, String defaultValue, int columns, int rows, int left, int top) {

		String text;
		text = null;

		try {

			int parentWidth = 100;
			// With the divisor fixed at 100, the height passed to the dialog is rows * 60 / 100 in
			// integer arithmetic. For example, 5 rows give 3 and 1 row gives 0.
			int parentHeight = rows * 60 / parentWidth;

			final TextInputDialog textPrompt = new TextInputDialog(container, prompt, defaultValue, columns, parentHeight);
			showModalDialog(textPrompt);
			// The text is read only after showModalDialog has returned.
			if (textPrompt.isAccepted())
				text = textPrompt.getInputText();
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

	/**
	 * All five conditions must hold, so a zero-sized or hidden component, or a call from any
	 * thread other than the Swing event dispatch thread, reports false.
	 */
	protected final boolean isReady() {
		return width > 0
			&& height > 0
			&& this.container != null
			&& this.container.isShowing()
			&& SwingUtilities.isEventDispatchThread();
	}

	/**
	 * The high byte of format picks the icon and the low byte picks the buttons. The result is 1
	 * for OK, 2 for Cancel, 4 for Yes and 8 for No. For example, 0x020C gives an error icon with
	 * Yes and No, and answering Yes returns 4.
	 */
	public final int showMessage(String text, String field, short format) {

		// Paired with releaseContext in the outer finally, so the context is released even when
		// the box style is rejected.
		tryAcquire();

		try {

			final boolean editing;
			editing = hasFocus();

			final ThreadContext context;
			context = getContext();

			final int hold;
			// The hold released here is handed back by restoreHold in the inner finally, whatever
			// the dialog does.
			hold = context.releaseHold();

			final boolean modified;
			modified = updating;

			try {

				byte option;

				// Masking with 0xFF00 keeps only the icon byte. An unrecognised value leaves
				// option at -1 so a default can be chosen below.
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

				// With no icon given, an OK-only box gets the information icon and every other
				// button set gets the question icon.
				if (option == -1)
					option = (byte) (button == 1
						? JOptionPane.INFORMATION_MESSAGE
						: JOptionPane.QUESTION_MESSAGE);

				runUpdate();

				switch (button) {
				case 1: // OK Button.
					showMessage(text, field, -1, option);
					return 1;
				case 3: // OK and Cancel Buttons.
					// Style 2 is JOptionPane.OK_CANCEL_OPTION. Only a result of 0 (OK) maps to 1,
					// so closing the dialog counts as Cancel.
					button = showMessage(text, field, 2, option);
					return button == 0 ? 1 : 2;
				case 12: // Yes and No Buttons.
					button = showMessage(text, field, 0, option);
					// A closed dialog returns neither 0 nor 4, so it is reported as No (8).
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
					// Any other low byte, such as 2, is rejected. Both finally blocks still
					// restore the saved state.
					throw new IllegalArgumentException("Invalid Message Box Style: " + button);
				}

			} finally {

				context.restoreHold(hold);
				updating = modified;

				// Focus is requested back only if the component had it before the dialog opened;
				// otherwise the repaint flag is resynchronised instead.
				if (editing)
					requestFocus();
				else
					syncRepaintFlag();
			}

		} finally {

			releaseContext();
		}
	}

	protected final void paste(EditControl data, Clipboard clipboard) {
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

	/**
	 * Beeps before every box. A style of -1 shows a plain message dialog and returns 0; any other
	 * style is passed to showConfirmDialog, whose chosen-option index is returned.
	 */
	private int showMessage(String text, String field, int style, int option) {

		Toolkit.getDefaultToolkit().beep();

		if (style != -1) {
			return JOptionPane.showConfirmDialog(container, text, field, style, option);
		} else {
			JOptionPane.showMessageDialog(container, text, field, option);
			return 0;
		}
	}

}
