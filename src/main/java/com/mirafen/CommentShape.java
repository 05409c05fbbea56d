package com.mirafen;

import com.mirafen.d.L;
import com.mirafen.d.aE;
import com.mirafen.d.c;
import com.mirafen.d.h;
import com.mirafen.k.N;
import com.mirafen.m.ap;
import com.mirafen.m.dc;
import com.mirafen.m.dd;
import com.mirafen.m.de;
import com.mirafen.m.di;

import java.awt.Color;

/**
 * The class represents the comment shape.
 */
public class CommentShape
{
	/**
	 * Represents a comment shape whose functionality is implemented by the
	 * shape.
	 */
	private aE shape;

	/**
	 * Creates a comment shape with a comment shape implementation.
	 */
	CommentShape(aE shapeImp)
	{
		shape = shapeImp;
	}

	/**
	 * Returns the comment shape.
	 */
	aE a()
	{
		return shape;
	}

	/**
	 * Gets the row of the comment.
	 */
	public short getRow()
	{
		return ((c)shape).J_();
	}

	/**
	 * Sets the row of the comment.
	 */
	public void setRow(short row)
	{
		((c)shape).a_(row);
	}

	/**
	 * Gets the column of the comment.
	 */
	public short getCol()
	{
		return ((c)shape).f();
	}

	/**
	 * Sets the column of the comment.
	 */
	public void setCol(short col)
	{
		((c)shape).b(col);
	}

	/**
	 * Gets the author.
	 */
	public String getAuthor()
	{
		return ((c)shape).h();
	}

	/**
	 * Sets the author.
	 */
	public void setAuthor(String author)
	{
		((c)shape).a(author);
	}

	/**
	 * Gets the text of the comment.
	 */
	public String getText()
	{
		return shape.ae();
	}

	/**
	 * Sets the text of the comment.
	 */
	public void seText(String text)
	{
		shape.d(text);
	}

	/**
	 * Sets the text format.
	 */
	public void setTextSelection(CellFormat cellFormat,int start,int end)
		throws Exception
	{
		// Font runs are applied only when the shape reports that it holds rich text; otherwise the
		// call does nothing.
		if (shape.ad())
			shape.j.b().a(cellFormat.getFont(),start,end);
	}

	/**
	 * Set the position of the note.
	 */
	public void setPosition(double x1,double y1,double x2,double y2)
		throws Exception
	{
		ap oldPos = (ap)shape.P();

		// The old anchor is wrapped in an editor so the new corners can be converted against it; a
		// new anchor is then set instead of the old one being changed in place.
		dc editor = new dd(oldPos,null);
		editor.a_(x1,y1,x2,y2);

		ap newPos = new ap((dd)editor,null);
		shape.c(newPos);
	}

	/**
	 * Gets the position of the note.
	 */
	public ShapePos getPosition()
	{
		h anchor = shape.P();
		// The anchor is cast to ap, so a comment whose anchor has another type fails here.
		dc editor = new dd((ap)anchor,null);
		GRObjectPos pos = new GRObjectPos(editor.a(),editor.c(),editor.b(),editor.d());
		return new ShapePos(pos);
	}

	/**
	 * Get the format.
	 */
	protected ShapeFormat getFormat()
		throws Exception
	{
		// The drawing record is looked up through the workbook that owns the shape's sheet, using
		// the shape's id.
		de drawing =(de)(di.a(shape.q.e()).b()).b(shape.q.b);
		return new ShapeFormat(drawing,(short)2);
	}

	/**
	 * Applies the format to the comment shape.
	 */
	protected void setFormat(ShapeFormat format1)
	{
		// The format is applied through the format's own shape handle; the result of the lookup on
		// this line is not used.
		di.a(shape.q.e());
		format1.a().a(shape);
	}

	/**
	 * Sets the fill color of the comment shape.
	 */
	public void setFill(Color color)
	{
		de drawing =(de)(di.a(shape.q.e()).b()).b(shape.q.b);
		L fill = drawing.b();
		// The color goes in as packed ARGB, with the second argument set to false.
		N fillColor = new N(color.getRGB(),false);
		// The existing fill is reset before the new color is set, and the drawing is written back
		// to the shape afterward, so the change takes effect.
		fill.c();
		fill.c(fillColor);
		drawing.a(shape);
	}
}
