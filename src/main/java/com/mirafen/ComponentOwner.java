package com.mirafen;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

// base dialog with OK and Cancel buttons
public abstract class ComponentOwner
	extends JDialog
	implements WindowListener,ActionListener,FocusListener,KeyListener,ChangeListener,DocumentListener,ListSelectionListener {

	protected Component owner;
	private boolean accepted;
	private boolean restoreFocus;


	public JButton okButton;
	public JButton cancelButton;
	private boolean disposed;

	protected ComponentOwner(Component owner, String title, boolean modal)
	{
		// JDialog needs a frame owner, so findFrame walks up from the owner component.
		super(findFrame(owner),title,modal);

		this.owner=owner;

		addWindowListener(this);

			// setup keyboard listener

		addFocusListener(this);
		addKeyListener(this);

		okButton=new JButton("OK");
		cancelButton=new JButton("Cancel");

		// set OK as the default button

		getRootPane().setDefaultButton(okButton);

		restoreFocus=true;
	}

	protected GridLayoutHelper createHelper()
	{
		return new GridLayoutHelper();
	}


	public void actionPerformed(ActionEvent e)
	{
		Object source=e.getSource();
		if(source==okButton)
		{
			applyAndClose();
		}
		else if(source==cancelButton)
		{
			cancel();
		}
	}

	protected final void accept()
	{
		accepted=true;
		dispose();
	}

	public final void changedUpdate(DocumentEvent e)
	{
	}

	/**
	 * The disposed flag makes repeated calls, e.g. one from accept and one from the window
	 * closing, hide and dispose only once.
	 */
	public final void dispose()
	{
		if(!disposed)
		{
			disposed=true;

			setVisible(false);

			super.dispose();

		}
	}

	/**
	 * Selecting all text on focus lets typing replace the value; focusLost clears the selection
	 * again.
	 */
	public final void focusGained(FocusEvent e)
	{
		if(e.getSource() instanceof JTextComponent)
		((JTextComponent)e.getSource()).selectAll();
	}

	public final void focusLost(FocusEvent e)
	{
		if(e.getSource() instanceof JTextComponent)
		((JTextComponent)e.getSource()).select(0,0);
	}

	protected JComponent getDefaultFocus()
	{
		return okButton;
	}



	public final Insets getInsets() {
	    final Insets ins = super.getInsets();
	    // Adds a 10-pixel margin on each side; e.g. a top inset of 30 becomes 40.
	    return new Insets(ins.top+10, ins.left+10, ins.bottom+10, ins.right+10);
  	}

	/**
	 * Returns the nearest JFrame among c and its ancestors; with none found, returns a new JFrame,
	 * so the result is never null.
	 */
	protected static final JFrame findFrame(Component c) {
		while(c!=null && !(c instanceof JFrame)) {
			c=c.getParent();
		}
		if(c!=null) {
			return (JFrame)c;
		} else {
			return new JFrame();
		}
	}

	public final void insertUpdate(DocumentEvent e)
	{
		onTextChanged();
	}

	public final void keyPressed(KeyEvent e)
	{
		int code=e.getKeyCode();

		if(code==KeyEvent.VK_ESCAPE)
		{
			cancel();
		}
		else if(code==KeyEvent.VK_ENTER && e.getSource() instanceof JTextField)
		{
			applyAndClose();
		}
	}

	public final void keyReleased(KeyEvent e)
	{
	}

	public final void keyTyped(KeyEvent e)
	{
	}

	protected void cancel()
	{
		dispose();
	}

	public final void removeUpdate(DocumentEvent e)
	{
		onTextChanged();
	}

	// places the dialog near the owner, keeping it inside the screen
	protected final void positionDialog()
	{
		pack();

		Dimension size=getSize();
		Dimension screen=getToolkit().getScreenSize();
		Dimension ownerSize=owner.getSize();
		Point locationOnScreen=owner.getLocationOnScreen();
		// Starts 20% of the owner's width and height in from its top-left corner; e.g. an owner at
		// x 100 that is 500 wide gives x 200.
		int x=locationOnScreen.x+(int)(0.2*ownerSize.width);
		int y=locationOnScreen.y+(int)(0.2*ownerSize.height);
		int borderX=(int)(0.1*screen.width);
		int borderY=(int)(0.1*screen.height);

		// Keeps a 10% screen margin on the right; e.g. a 1000-wide screen and a 300-wide dialog
		// push x back to 600.
		if(screen.width-x-borderX<size.width)
		{
			x=screen.width-size.width-borderX;
		}
		if(screen.height-y-borderY<size.height)
		{
			y=screen.height-size.height-borderY;
		}

		// Clamped at 0 so a dialog larger than the screen keeps its top-left corner on screen.
		setLocation(Math.max(x,0),Math.max(y,0));

		// Runs after pack, so the packed component bounds stay as they are.
		getContentPane().setLayout(null);
	}

	public void show()
	{
		onShow();
		positionDialog();
		setResizable(false);
		RepaintManager.currentManager(this).paintDirtyRegions();
		super.show();
	}

	public void stateChanged(ChangeEvent e)
	{
	}

	protected void onTextChanged()
	{
	}

	public void valueChanged(ListSelectionEvent e)
	{
	}

	public final boolean isAccepted()
	{
		return accepted;
	}

	public void windowActivated(WindowEvent e)
	{
	}

	/**
	 * Drops the owner reference and this dialog's listeners after closing; focus is requested
	 * before owner is cleared, since it needs owner, and any failure during cleanup is ignored.
	 */
	public void windowClosed(WindowEvent e)
	{
		try
		{
			if(restoreFocus)
			{
				owner.requestFocus();
			}
			// positionDialog reads owner, so a closed dialog cannot be positioned again.
			owner=null;

			removeWindowListener(this);

			removeFocusListener(this);
			removeKeyListener(this);

			Component c=getFocusOwner();
			if(c instanceof JTextComponent)
				((JTextComponent)c).setCaret(null);

			createHelper().removeAllListeners(this);

		}
		catch(Throwable t)
		{
		}
	}

	public final void windowClosing(WindowEvent e)
	{
		cancel();
	}

	public final void windowDeactivated(WindowEvent e)
	{
	}

	public final void windowDeiconified(WindowEvent e)
	{
	}

	public final void windowIconified(WindowEvent e)
	{
	}

	public void windowOpened(WindowEvent e)
	{
		// use the content pane's background for the dialog

		setBackground(getContentPane().getBackground());
		// getDefaultFocus must return a component; the default is the OK button.
		getDefaultFocus().requestFocus();
	}


	// what the dialogs that change a view use: their owner is that View

	/**
	 * OK: applies what was chosen, then accepts. An error is shown and keeps the dialog open.
	 */
	protected void applyAndClose()
	{
		try
		{
			applySelection();
			accept();
		}
		catch(CellException e)
		{
			showError(e);
		}
	}

	// applies the dialog's choices to the view; a dialog that only asks has nothing to apply
	protected void applySelection() throws CellException
	{
	}

	// runs before the dialog is shown, e.g. to select the default option
	protected void onShow()
	{
	}

	protected final SheetView getSheetView()
	{
		return ((View)owner).sheetView;
	}

	/**
	 * The active sheet, whose protection decides what the dialog may change.
	 */
	protected final AxisMetrics getContext()
	{
		return getSheetView().getSheet();
	}

	/**
	 * The view's edit operations, the ones View's own edit methods run.
	 */
	protected final GridCell getModel()
	{
		return ((View)owner).cellEditor.getActions();
	}

	/**
	 * Refuses the command with the given error code.
	 */
	protected final void checkAllowed(short error) throws CellException
	{
		throw new CellException(error);
	}

	/**
	 * The number of selected ranges: 1 when exactly one range is selected.
	 */
	protected final int getSelectionType()
	{
		return getSheetView().getSelection().getRangeCount();
	}

	protected final CellArea getSelectedRange(int index)
	{
		return getSheetView().getSelection().getRange(index);
	}

	protected final boolean isUndoEnabled()
	{
		return ((View)owner).cellEditor.isUndoEnabled();
	}

	/**
	 * A new undo step of the view, with the given flags; null when undo is off.
	 */
	protected final UndoableCellEdit createUndo(int flags) throws CellException
	{
		return isUndoEnabled() ? new UndoableCellEdit(((View)owner).cellEditor, flags) : null;
	}

	// hands an undo step to the host's change listeners
	protected final void registerUndo(report.Command command)
	{
		((View)owner).cellEditor.addListenerCommand(command);
	}

	protected final void acquireLock()
	{
		((View)owner).getLock();
	}

	protected final void releaseLock()
	{
		((View)owner).releaseLock();
	}

	protected final void showError(CellException e)
	{
		((View)owner).showError(e);
	}

	protected final void startWait()
	{
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	protected final void endWait()
	{
		setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Splits "text;more" at its semicolons: a tab's label and tool tip, a button's label and
	 * mnemonic.
	 */
	protected final String[] splitTitle(String title)
	{
		return title.split(";");
	}

	/**
	 * One radio button of a group per item of a list such as "Shift Cells Left;L'Entire Row;R":
	 * items are separated by ', each is a label and its mnemonic.
	 */
	protected final JRadioButton[] createRadioButtons(String items)
	{
		String[] list=items.split("'");
		JRadioButton[] buttons=new JRadioButton[list.length];
		ButtonGroup group=new ButtonGroup();
		for(int i=0;i<list.length;i++)
		{
			String[] parts=splitTitle(list[i]);
			buttons[i]=new JRadioButton(parts[0]);
			if(parts.length>1 && parts[1].length()>0)
			{
				buttons[i].setMnemonic(parts[1].charAt(0));
			}
			group.add(buttons[i]);
		}
		return buttons;
	}

	// the index of the selected button, -1 when none is
	protected final int getSelectedIndex(JRadioButton[] buttons)
	{
		for(int i=0;i<buttons.length;i++)
		{
			if(buttons[i].isSelected())
			{
				return i;
			}
		}
		return -1;
	}
}
