/*
 * Keeps a caption, a 0 or 1 value and an optional linked cell. onAttach gives each node in an
 * on-screen view a JCheckBox, and clicks on it come back through itemStateChanged. Apart from
 * copy, only setValue changes the value. It sets every node's box first and then writes the linked
 * cell, and recalc feeds the cell's number back through setValue.
 */
package com.mirafen;

import app.format.Margins;
import com.mirafen.util.Scope;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import javax.swing.JCheckBox;

/**
 * Check box: a caption and a value (0 clear, 1 checked), shown by a Swing check box in each view.
 * A linked cell (cell type not 0) gets the value as TRUE or FALSE when it changes, and gives its
 * value back on recalc.
 */
public class GRCheckBox extends GRObject implements ItemListener
{
	private String text = "";
	private int value;
	/**
	 * 0 means no linked cell; any other value makes setValue write, and recalc read, the cell at
	 * cellRow and cellCol.
	 */
	private short cellType;
	private int cellRow;
	private int cellCol;

	GRCheckBox(AxisMetrics axes)
	{
		super(axes);
		hasBrush = false;
	}

	GRObject createCopy(AxisMetrics axes, Scope scope)
	{
		GRCheckBox box = new GRCheckBox(axes);
		box.copy(this, scope);
		return box;
	}

	void copy(GRObject other, Scope scope)
	{
		super.copy(other, scope);
		GRCheckBox box = (GRCheckBox) other;
		text = box.text;
		value = box.value;
		cellType = box.cellType;
		cellRow = box.cellRow;
		cellCol = box.cellCol;
	}

	public short getType()
	{
		return eCheckBox;
	}

	void onAttach(ShapeNode handle) throws CellException
	{
		if (!handle.view.isCompact() && handle.view.host != null && handle.view.host.getSheet2() != null && handle.view.host.getSheet2().container != null) {
			JCheckBox box = new JCheckBox(text, value != 0) {
				public void paint(java.awt.Graphics g) {
					handle.clip(g);
					super.paint(g);
				}
			};
			box.setOpaque(false);
			// Registering this object sends a user click through setValue, which then sets every
			// other view's box to match.
			box.addItemListener(this);
			handle.component = box;
			handle.view.host.getSheet2().container.add(box);
			handle.setBounds(handle.offset.left, handle.offset.top, handle.offset.right, handle.offset.bottom);
		}
	}

	/**
	 * Without a component (printing, images) the box is drawn as a small frame at the left.
	 */
	void layoutHandle(CellGridView view, ShapeNode handle, int width, int height, Margins bounds)
	{
		if (handle == null || handle.component == null) {
			// The frame is 12 pixels square, or the height when that is smaller, centred
			// vertically: height 20 gives a 12-pixel square at y 4.
			int size = Math.min(12, height);
			view.painter.drawFrameRect(0, (height - size) / 2, size, size);
		}
	}

	public final void itemStateChanged(ItemEvent e)
	{
		try {
			// Only SELECTED maps to 1, so a deselect gives 0.
			setValue(e.getStateChange() == ItemEvent.SELECTED ? 1 : 0);
		} catch (CellException ex) {
			// A failure is only printed, since an ItemListener method cannot throw the checked
			// CellException.
			ex.printStackTrace();
		}
	}

	public String getText() throws CellException
	{
		return text;
	}

	public void setText(String caption) throws CellException
	{
		text = caption != null ? caption : "";
		for (ShapeNode node = handles; node != null; node = node.nextHandle) {
			if (node.component instanceof JCheckBox)
				((JCheckBox) node.component).setText(text);
		}
	}

	public int getValue() throws CellException
	{
		return value;
	}

	public void setValue(int checked) throws CellException
	{
		if (checked < 0 || checked > 1)
			throw new CellException(CellException.BAD_ARGUMENT);
		// setSelected below fires itemStateChanged on each box whose state it changes; that call
		// arrives here with the same value and stops, so the linked cell is written once.
		if (checked == value)
			return;
		value = checked;
		for (ShapeNode node = handles; node != null; node = node.nextHandle) {
			if (node.component instanceof JCheckBox)
				((JCheckBox) node.component).setSelected(value != 0);
		}
		if (cellType != 0)
			owner.setLogical(cellRow, cellCol, value != 0);
	}

	public void recalc() throws CellException
	{
		// Any nonzero number, negative ones included, checks the box: -3 gives 1 and 0 gives 0.
		if (cellType != 0)
			setValue(owner.getNumber(cellRow, cellCol, false) != 0 ? 1 : 0);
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

	/**
	 * The cell is neither read nor written here; it gets the value on the next change through
	 * setValue and gives its own on the next recalc.
	 */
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
}
