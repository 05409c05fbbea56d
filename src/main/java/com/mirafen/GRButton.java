/*
 * The caption is the button's only state beyond GRObject's. onAttach gives each node in an
 * on-screen view its own JButton in the host sheet's container. setText walks the handles chain
 * and pushes a new caption into every node's button.
 */
package com.mirafen;

import app.format.Margins;
import com.mirafen.util.Scope;
import javax.swing.JButton;

/**
 * Push button: a caption, shown by a Swing button placed over the object's box in each view.
 */
public class GRButton extends GRObject
{
	private String text = "";

	GRButton(AxisMetrics axes)
	{
		super(axes);
		hasBrush = false;
	}

	GRObject createCopy(AxisMetrics axes, Scope scope)
	{
		GRButton button = new GRButton(axes);
		button.copy(this, scope);
		return button;
	}

	void copy(GRObject other, Scope scope)
	{
		super.copy(other, scope);
		text = ((GRButton) other).text;
	}

	public short getType()
	{
		return eButton;
	}

	void onAttach(ShapeNode handle) throws CellException
	{
		// Only a non-compact view whose host sheet has a container gets a button; any other node
		// keeps a null component, and layoutHandle draws a frame for it.
		if (!handle.view.isCompact() && handle.view.host != null && handle.view.host.getSheet2() != null && handle.view.host.getSheet2().container != null) {
			handle.component = new JButton(text) {
				public void paint(java.awt.Graphics g) {
					handle.clip(g);
					super.paint(g);
				}
			};
			((JButton) handle.component).setOpaque(false);
			handle.view.host.getSheet2().container.add(handle.component);
			handle.setBounds(handle.offset.left, handle.offset.top, handle.offset.right, handle.offset.bottom);
		}
	}

	/**
	 * Without a component (printing, images) the button is drawn as a frame.
	 */
	void layoutHandle(CellGridView view, ShapeNode handle, int width, int height, Margins bounds)
	{
		if (handle == null || handle.component == null)
			view.painter.drawFrameRect(0, 0, width, height);
	}

	public String getText() throws CellException
	{
		return text;
	}

	public void setText(String value) throws CellException
	{
		// A null caption is stored as empty, so getText never returns null.
		text = value != null ? value : "";
		for (ShapeNode node = handles; node != null; node = node.nextHandle) {
			// Nodes without a JButton, such as those of compact views, are skipped.
			if (node.component instanceof JButton)
				((JButton) node.component).setText(text);
		}
	}
}
