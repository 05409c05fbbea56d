/*
 * Holds a layout box's four insets and a link to a parent value, stored in field 260 as a 1-based
 * index into the owning workbook's image list. Setting the parent adds the value to that list and
 * records the index. Reading the parent looks that index back up. The parent's bounds size the
 * storage in applyLayout. computeInnerRect grows a rectangle outward by the insets, each scaled to
 * the grown width or height.
 */
package app.render;

import app.format.LongPoint;
import app.format.Margins;
import java.io.InputStream;

/**
* Layout box that holds an image value and the insets around it.
*/
public class LayoutBox extends CellContent
{

	private static final int FLAG_127;
	private static final int FLAG_447;
	private static final int FLAG_511;
	private static final int FLAG_831;

	static
	{
		// Each constant is a mask built with withFlag, which takes the mask built so far as its
		// second argument. getDefault returns these masks for ids 127, 447, 511 and 831.
		FLAG_127 = withFlag((short) 120, 0);

		int mask6;

		mask6 = withFlag((short) 444, 0);
		mask6 = withFlag((short) 445, mask6);
		FLAG_447 = withFlag((short) 447, mask6);

		mask6 = withFlag((short) 509, 0);
		FLAG_511 = withFlag((short) 510, mask6);

		FLAG_831 = withFlag((short) 827, 0);
	}

	protected LayoutBox(LayoutBox ref, com.mirafen.util.Scope manager)
	{
		super(ref, manager);
	}

	public LayoutBox(PaintOptions editingState, int index, CellList tableRef, com.mirafen.util.LoadContext array) throws com.mirafen.util.FormatException
	{
		super(editingState, index, tableRef, (short) 3, array);
	}

	public LayoutBox(PaintOptions editingState, CellStorage array)
	{
	    super(editingState, array, (short) 3);
	}

	protected final com.mirafen.util.TransientNode createCopy(com.mirafen.util.Scope manager)
	{
		return new LayoutBox(this, manager);
	}

	protected final void copyFrom(com.mirafen.util.Copyable other, com.mirafen.util.Scope manager)
	{
		super.copyFrom(other, manager);

		LayoutBox d = (LayoutBox)other;

		// The parent is only set when the source has one. setParentBox adds the value to the list
		// again and stores the new 1-based index it gets back.
		if(d.hasParentBox())
		{
			setParentBox(d.getParentBox());
		}
	}

	public final boolean computeInnerRect(Margins inMargins, Margins outMargins)
	{
		double bottomInset = getBottomInset();
		double leftInset = getLeftInset();
		double rightInset = getRightInset();
		double topInset = getTopInset();

		// Insets are fractions of the full extent, so the inner size is divided by what remains
		// after them. Example: width 800 with left and right insets of 0.1 each gives 800 / 0.8 =
		// 1000, so each side moves out by 100.
		long scaleHorizontal = (int)(inMargins.width() / (1.0 - (leftInset + rightInset)));
		long scaleVertical = (int)(inMargins.height() / (1.0 - (topInset + bottomInset)));

		outMargins.left = inMargins.left - (int)(leftInset * scaleHorizontal);
		outMargins.right = inMargins.right + (int)(rightInset * scaleHorizontal);
		outMargins.top = inMargins.top - (int)(topInset * scaleVertical);
		outMargins.bottom = inMargins.bottom + (int)(bottomInset * scaleVertical);

		// Returns true when containsMargins reports that the grown rectangle does not fit inside
		// the inner one.
		return !inMargins.containsMargins(outMargins);
	}

	public final double getBottomInset()
	{
		return getDouble((short) 257);
	}

	public final double getLeftInset()
	{
		return getDouble((short) 258);
	}

	public final double getRightInset()
	{
		return getDouble((short) 259);
	}

	public final double getTopInset()
	{
		return getDouble((short) 256);
	}

	public final CellValue getParentBox()
	{
		if(isBuffered((short) 260))
		{
			// Field 260 is stored as index plus one, so one is subtracted before the lookup.
			return getOwnerWorkbook().getAt(getRaw((short) 260)-1);
		}
		else
		{
			return null;
		}
	}

	public final boolean hasParentBox()
	{
		return isBuffered((short) 260);
	}

	public final void getSizeInto(LongPoint size)
	{
		if(hasParentBox())
		{
			CellValue parentBounds = getParentBox();

			// Without a parent, both values fall back to 1 in the else branch.
			size.first = parentBounds.bufferStart;
			size.second = parentBounds.bufferEnd;
		}
		else
		{
			size.first = size.second = 1;
		}
	}
	
	public final ItemList getOwnerWorkbook()
	{
		return owner.workbook.images;
	}

	public final void loadFromBytes(byte[] buffer)
	{
		setParentBox(new CellValue(buffer, true));
	}

	public final void loadFromStream(InputStream input)
	{
		linkParentBox( CellValue.readValue(input) );
	}

	public final void clearLayout()
	{
	}
	
	public final void applyLayout()
	{
		// Sizes the storage to the size of the parent box.
		LongPoint range = new LongPoint();

		getSizeInto(range);

		CellStorage array = getStorage();

		owner.getFactory().setRange(array, range.first, range.second);

		markChanged();
	}

	protected final EditHandleImpl createHandle()
	{
	    return new WrappedObject(this);
	}

	final void linkParentBox(CellValue array)
	{
		setParentBox(array);

		// Layout is applied only when the storage's bound size is not positive on both axes, so an
		// existing size is kept.
		if(!hasPositiveSize())
		{
			applyLayout();
		}
	}

	private boolean hasPositiveSize()
	{
		LongPoint range = new LongPoint();

		owner.getFactory().bindFormat(getStorage(), range);

		return (range.first>0 && range.second>0);
	}

	private void setParentBox(CellValue array)
	{
		// The index returned by add is shifted by one. An add result of 0 is stored as 1.
		setInt((short) 260, 1+getOwnerWorkbook().add(array));
	}

	public final int getDefault(short fieldId)
	{
		switch(fieldId)
		{
			case 127: return FLAG_127;
			case 447: return FLAG_447;
			case 511: return FLAG_511;
			case 831: return FLAG_831;
		}

		return super.getDefault(fieldId);
	}
}
