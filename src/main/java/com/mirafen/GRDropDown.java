package com.mirafen;

import app.format.Margins;
import com.mirafen.util.Scope;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;
import javax.swing.JComboBox;

/**
 * Drop-down list: its items and a value, the 1-based index of the chosen item (0 for none), shown
 * by a Swing combo box in each view. setItems and getItems take the items as one string, separated
 * by tabs. A linked cell (cell type not 0) gets the value when it changes, and gives it back on
 * recalc.
 */
public class GRDropDown extends GRObject implements ActionListener
{
	private Vector items = new Vector();
	private int value;
	private short cellType;
	private int cellRow;
	private int cellCol;

	GRDropDown(AxisMetrics axes)
	{
		super(axes);
		hasBrush = false;
	}

	GRObject createCopy(AxisMetrics axes, Scope scope)
	{
		GRDropDown list = new GRDropDown(axes);
		list.copy(this, scope);
		return list;
	}

	void copy(GRObject other, Scope scope)
	{
		super.copy(other, scope);
		GRDropDown list = (GRDropDown) other;
		items = new Vector(list.items);
		value = list.value;
		cellType = list.cellType;
		cellRow = list.cellRow;
		cellCol = list.cellCol;
	}

	public short getType()
	{
		return eDropDown;
	}

	void onAttach(ShapeNode handle) throws CellException
	{
		if (!handle.view.isCompact() && handle.view.host != null && handle.view.host.getSheet2() != null && handle.view.host.getSheet2().container != null) {
			// The combo box gets its own copy of the items; later changes reach it only through
			// itemsChanged.
			JComboBox box = new JComboBox(new Vector(items)) {
				public void paint(java.awt.Graphics g) {
					handle.clip(g);
					super.paint(g);
				}
			};
			// A value of 0 becomes index -1, which shows no selection.
			box.setSelectedIndex(value - 1);
			box.setOpaque(false);
			box.addActionListener(this);
			handle.component = box;
			handle.view.host.getSheet2().container.add(box);
			handle.setBounds(handle.offset.left, handle.offset.top, handle.offset.right, handle.offset.bottom);
		}
	}

	/**
	 * Without a component (printing, images) the list is drawn as a frame.
	 */
	void layoutHandle(CellGridView view, ShapeNode handle, int width, int height, Margins bounds)
	{
		if (handle == null || handle.component == null)
			view.painter.drawFrameRect(0, 0, width, height);
	}

	public final void actionPerformed(ActionEvent e)
	{
		try {
			// No selection (-1) becomes value 0.
			setValue(((JComboBox) e.getSource()).getSelectedIndex() + 1);
		} catch (CellException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Every view's combo box is rebuilt from the items, keeping the chosen index.
	 */
	private void itemsChanged()
	{
		// Only a value past the new end is reset to 0; otherwise the index is kept, so after an
		// insert before it the value points at a different item.
		if (value > items.size())
			value = 0;
		for (ShapeNode node = handles; node != null; node = node.nextHandle) {
			if (node.component instanceof JComboBox) {
				JComboBox box = (JComboBox) node.component;
				// The listener is off while the box is rebuilt, so removeAllItems, addItem and
				// setSelectedIndex do not come back through actionPerformed and overwrite the
				// value.
				box.removeActionListener(this);
				box.removeAllItems();
				for (int i = 0; i < items.size(); i++)
					box.addItem(items.elementAt(i));
				box.setSelectedIndex(value - 1);
				box.addActionListener(this);
			}
		}
	}

	public void addItem(String item) throws CellException
	{
		items.addElement(item);
		itemsChanged();
	}

	public void insertItem(int index, String item) throws CellException
	{
		// index may equal the item count, which appends.
		if (index < 0 || index > items.size())
			throw new CellException(CellException.BAD_ARGUMENT);
		items.insertElementAt(item, index);
		itemsChanged();
	}

	public void deleteItem(int index) throws CellException
	{
		checkIndex(index);
		items.removeElementAt(index);
		itemsChanged();
	}

	public String getItem(int index) throws CellException
	{
		checkIndex(index);
		return (String) items.elementAt(index);
	}

	public void setItem(int index, String item) throws CellException
	{
		checkIndex(index);
		items.setElementAt(item, index);
		itemsChanged();
	}

	public int getItemCount() throws CellException
	{
		return items.size();
	}

	public String getItems() throws CellException
	{
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < items.size(); i++) {
			if (i > 0)
				text.append('\t');
			text.append(items.elementAt(i));
		}
		return text.toString();
	}

	public void setItems(String str) throws CellException
	{
		items.removeAllElements();
		// Null or empty text gives no items; "a\t\tb" gives "a", "" and "b", and a trailing tab
		// gives a trailing empty item.
		if (str != null && str.length() > 0) {
			for (int start = 0;;) {
				int end = str.indexOf('\t', start);
				items.addElement(str.substring(start, end < 0 ? str.length() : end));
				if (end < 0)
					break;
				start = end + 1;
			}
		}
		itemsChanged();
	}

	private void checkIndex(int index) throws CellException
	{
		if (index < 0 || index >= items.size())
			throw new CellException(CellException.BAD_ARGUMENT);
	}

	public int getValue() throws CellException
	{
		return value;
	}

	public void setValue(int index) throws CellException
	{
		// The value runs from 0 (none) to the item count.
		if (index < 0 || index > items.size())
			throw new CellException(CellException.BAD_ARGUMENT);
		if (index == value)
			return;
		value = index;
		// The boxes are updated before the linked cell is written.
		itemsChanged();
		// A text link gets the chosen item's text, or an empty string for none; any other link
		// gets the index as a number.
		if (cellType == eCellText)
			owner.setText(cellRow, cellCol, value == 0 ? "" : (String) items.elementAt(value - 1));
		else if (cellType != 0)
			owner.setNumber(cellRow, cellCol, value);
	}

	/**
	 * A cell linked by text (eCellText) chooses the item equal to its text, ignoring case, and is
	 * not written back; a cell linked by value holds the index.
	 */
	public void recalc() throws CellException
	{
		if (cellType == eCellText) {
			String text = owner.getCellText(cellRow, cellCol);
			int index = items.size();
			// The search runs from the end, so with duplicate items the last match wins; with no
			// match index reaches 0.
			while (index > 0 && !((String) items.elementAt(index - 1)).equalsIgnoreCase(text))
				index--;
			value = index;
			itemsChanged();
		} else if (cellType != 0) {
			// The number is truncated to an int, and one out of range chooses nothing.
			int index = (int) owner.getNumber(cellRow, cellCol, false);
			setValue(index < 0 || index > items.size() ? 0 : index);
		}
	}

	public short getCellType() throws CellException
	{
		return cellType;
	}

	public int getCellRow() throws CellException
	{
		return cellRow;
	}

	public int getCellCol() throws CellException
	{
		return cellCol;
	}

	public void setCell(short type, int row, int col) throws CellException
	{
		cellType = type;
		cellRow = row;
		cellCol = col;
	}

	public void setCellType(short type) throws CellException
	{
		cellType = type;
	}

	public void setCellRow(int row) throws CellException
	{
		cellRow = row;
	}

	public void setCellCol(int col) throws CellException
	{
		cellCol = col;
	}

	/**
	 * Takes the list of a list validation (ValidationTool): entries separated by ';' after a blank
	 * first one (" ;x;y;"), and the chosen entry's index among them, 0 for none, as the value. The
	 * linked cell is left as it is.
	 */
	public final void setItems(String list, int selected) throws CellException
	{
		// split drops trailing empty entries, and the first entry (the blank) is skipped: " ;x;y;"
		// gives the items x and y.
		String[] entries = list.split(";");
		items.removeAllElements();
		for (int i = 1; i < entries.length; i++)
			items.addElement(entries[i]);
		// selected is not checked here; a value past the item count is reset to 0 by itemsChanged.
		value = selected;
		itemsChanged();
	}
}
