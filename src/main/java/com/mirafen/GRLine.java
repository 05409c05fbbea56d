/*
 * Draws and edits a straight line shape, optionally with arrow heads, inside a rectangle given by
 * a width and height. A direction code from 0 to 3 tells which corners the line joins. setPos sets
 * it from the order of the coordinates, and finishDrag sets it from the last drag. The private
 * copy(int,int) turns the extent into start and end points under that code. start and end are
 * shared scratch points overwritten on each such call, so the painting, bounds, handle, hit-test
 * and clip methods compute them first and then read them. Bounds are margins around the line
 * derived from half the pen width and widened for arrow heads.
 */
package com.mirafen;

import app.format.ArrowStyle;
import app.format.Canvas;
import app.format.Fill2;
import app.format.Margins;
import app.format.Point2;
import report.ViewState;

public class GRLine extends GRObject
{
	Fill2 pen;
	private ArrowStyle startHead, endHead;
	/**
	 * 0 runs from the smaller to the larger corner on both axes; 1 reverses x, 2 reverses both, 3
	 * reverses y, as set in setPos and applied in copy(int,int).
	 */
	short direction;
	/**
	 * Orientation measured by setClipRect with the same 0 to 3 coding; a successful finishDrag
	 * adopts it as direction.
	 */
	short side;
	Point2 start, end;
	Point2[] corners = new Point2[]{ new Point2(), new Point2(), new Point2(), new Point2() };

	final static short[][] sideTable =
	{
		{ 0, 2, 7, 5 },
		{ 7, 5, 0, 2 }
	};
	
	public GRLine( final AxisMetrics t )
	{
		super( t );
		start = new Point2();
		end = new Point2();
		pen = new Fill2();
	}
	
	final GRObject createCopy( final AxisMetrics t, final com.mirafen.util.Scope o )
	{
		final GRLine gr = new GRLine( t );
		gr.copy( this, o );
		return gr;
	}
	
	final void copy( final GRObject go, final com.mirafen.util.Scope copier )
	{
		super.copy( go, copier );
		final GRLine gl = ( GRLine )go;
		pen.copy( gl.pen );
		direction = gl.direction;
		// Each head is copied into this line's existing ArrowStyle when there is one, created with
		// the start or end flag otherwise, and cleared when the source has none.
		if( gl.startHead == null )
			startHead = null;
		else
		{
			if( startHead == null )
				startHead = new ArrowStyle( true );
			startHead.copyFrom( gl.startHead );
		}
		if( gl.endHead == null )
			endHead = null;
		else
		{
			if( endHead == null )
				endHead = new ArrowStyle( false );
			endHead.copyFrom( gl.endHead );
		}
	}

	final void layoutHandle( final CellGridView gv, final ShapeNode from, final int row, final int col, final Margins m )
	{
		copy( row, col );
		gv.painter.setPen( pen );
		final int widthForWeight = gv.painter.toPixelX( pen.getWeight() );
		final int heightForWeight = gv.painter.toPixelY( pen.getWeight() );
		// Thin pens and lines without a visible head are drawn end to end unshortened.
		if( !hasAnyHead() || ( widthForWeight <= 1 && heightForWeight <= 1 ) )
		{
			gv.painter.moveTo( start );
			gv.painter.lineTo( end );
		}
		else
		{
			// shorten the line at each arrow head so the thick pen does not cover the head's tip
			final double angle = Math.atan2( end.y - start.y, end.x - start.x );
			// Example: a 4-pixel pen on a horizontal line (angle 0) gives dx = 4 and dy = 0, so
			// each end that has a head moves 4 pixels inward.
			final int dx = ( int )( widthForWeight * Math.cos( angle ) + 0.5 );
			final int dy = ( int )( heightForWeight * Math.sin( angle ) + 0.5 );
			int x = start.x;
			int y = start.y;
			int x1 = end.x;
			int y1 = end.y;
			if( hasStartHead() )
			{
				x += dx;
				y += dy;
			}
			if( hasEndHead() )
			{
				x1 -= dx;
				y1 -= dy;
			}
			gv.painter.setPosition( x, y );
			gv.painter.lineTo( x1, y1 );
		}
		// Heads are drawn after the line so they lie over it; both receive the full start and end
		// points, not the shortened ones.
		if( startHead != null )
			startHead.draw( gv.painter, start.x, start.y, end.x, end.y );
		if( endHead != null )
			endHead.draw( gv.painter, start.x, start.y, end.x, end.y );
	}
	
	final ArrowStyle getArrow()
	{
		// Creates the end head on first use, so endHead is non-null afterwards, though hasEndHead
		// stays false until the head's style is nonzero.
		return ensureEndHead();
	}
	
	private final ArrowStyle ensureEndHead()
	{
		if( endHead == null )
			endHead = new ArrowStyle( false );
		return endHead;
	}
	
	final int getMaxHandles()
	{
		return 9;
	}
	
	private void computeBounds( final Canvas g, final int row, final int column, final int row2, final int column2, final Margins m )
	{
		final int widthForWeight = g.toPixelX( pen.getWeight() );
		final int heightForWeight = g.toPixelY( pen.getWeight() );
		final int halfWidth = widthForWeight / 2;
		final int halfHeight = heightForWeight / 2;
		// The odd pixel of the pen goes to the right and bottom: a 5-pixel pen gives left 2 and
		// right 3.
		m.set( halfWidth, halfHeight, widthForWeight - halfWidth, heightForWeight - halfHeight );
		if( hasAnyHead() )
		{
			final Margins headBounds = computeHeadBounds( g, row, column, row2, column2 );
			m.left = Math.max( m.left, headBounds.left );
			m.top = Math.max( m.top, headBounds.top );
			m.right = Math.max( m.right, headBounds.right );
			m.bottom = Math.max( m.bottom, headBounds.bottom );
		}
		// Keeps each axis at least one pixel wide, so a zero-weight line without heads still gets
		// right and bottom of 1.
		if( m.right == 0 && m.left == 0 )
			++m.right;
		if( m.bottom == 0 && m.top == 0 )
			++m.bottom;
	}
	
	private Margins headBounds;
	/**
	 * Reuses one Margins object, so the result is overwritten by the next call and must be read
	 * before then.
	 */
	private Margins computeHeadBounds( final Canvas g, final int row, final int column, final int row2, final int column2 )
	{
		if( headBounds == null )
			headBounds = new Margins();
		accumulateHeadBounds( g, row, column, row2, column2, headBounds );
		return headBounds;
	}
	
	private void accumulateHeadBounds( final Canvas g, final int row, final int column, final int row2, final int column2, final Margins m )
	{
		m.set( 0, 0, 0, 0 );
		if( hasAnyHead() )
		{
			g.setPen( pen );
			if( hasEndHead() )
				endHead.computeBounds( g, row, column, row2, column2, m );
			if( hasStartHead() )
			{
				if( hasEndHead() )
				{
					// The start head is measured into a separate object and merged by maximum so
					// it cannot overwrite the end head's margins.
					final Margins m2 = new Margins();
					startHead.computeBounds( g, row, column, row2, column2, m2 );
					m.left = Math.max( m.left, m2.left );
					m.top = Math.max( m.top, m2.top );
					m.right = Math.max( m.right, m2.right );
					m.bottom = Math.max( m.bottom, m2.bottom );
				}
				else
					startHead.computeBounds( g, row, column, row2, column2, m );
			}
		}
	}
	
	final void clearBounds( final Canvas g, final Margins m )
	{
		// Uses the width and height of the incoming rectangle as the line extent, then overwrites
		// m with the line's margins.
		copy( m.right - m.left, m.bottom - m.top );
		computeBounds( g, start.x, start.y, end.x, end.y, m );
	}
	
	private Margins cachedBounds;
	final Margins getBoundsAt( final Canvas g, final int row, final int column )
	{
		copy( row, column );
		if( cachedBounds == null )
			cachedBounds = new Margins();
		computeBounds( g, start.x, start.y, end.x, end.y, cachedBounds );
		if( cachedBounds.left != 0 || cachedBounds.top != 0 || cachedBounds.right != 0 || cachedBounds.bottom != 0 )
			return cachedBounds;
		return null;
	}
	
	final void computeHandle( final CellEditor ce, final int row, final int column, final int b, final Margins m )
	{
		copy( row, column );
		final Point2 point = ( b == 0 ) ? start : end;
		// Handle 0 is the start point and any other index the end; for example, point (10, 4)
		// gives the box (8, 2, 13, 7).
		m.set( point.x - 2, point.y - 2, point.x + 3, point.y + 3 );
	}
	
	final int countHandles( final CellEditor ce )
	{
		return 2;
	}
	
	final short getLineWeightAt( final CellEditor ce, final int index )
	{
		return 9;
	}
	
	final short getHandleIndex( final CellEditor ce, final int n )
	{
		// n must be 0 or 1 and direction 0 to 3, or the lookup throws
		// ArrayIndexOutOfBoundsException.
		return GRLine.sideTable[ n ][ this.direction ];
	}
	
	public final Fill2 getPen()
	{
		return pen;
	}
	
	public final GRObjectPos getPos()
	{
		final GRObjectPos pos = super.getPos();
		switch( this.direction )
		{
			case 2:
			{
				pos.flipVertical();
			}
			// falls through: direction 2 is flipped both ways
			case 1:
			{
				pos.flipHorizontal();
				break;
			}
			case 3:
			{
				pos.flipVertical();
				break;
			}
		}
		return pos;
	}
	
	/**
	 * Each extent is pulled one step toward zero before any swap. Example: x = 10, y = 5,
	 * direction 1: end.x becomes 9 and is swapped to the start, giving start (9, 0) and end (0,
	 * 4).
	 */
	private final void copy( final int x, final int y )
	{
		start.x = 0;
		end.x = x;
		if( x < 0 )
			++end.x;
		else if( x > 0 )
			--end.x;
		if( direction == 1 || direction == 2 )
		{
			start.x = end.x;
			end.x = 0;
		}
		start.y = 0;
		end.y = y;
		if( y < 0 )
			++end.y;
		else if( y > 0 )
			--end.y;
		if( direction == 3 || direction == 2 )
		{
			start.y = end.y;
			end.y = 0;
		}
	}
	
	public final short getType()
	{
		return 1;
	}
	
	final void scaleBounds( final CellGridView gv, final Margins m, final Margins m2 )
	{
		m2.copy( m );
		Canvas g;
		if( gv.painter != null )
			g = gv.painter;
		else
			g = gv.host.getSheet2().getCanvas();
		// m2 now holds the line's margins; each side of m is then widened by at least 3, so m.left
		// 100 with a margin of 2 gives 97.
		clearBounds( g, m2 );
		m2.left = m.left - Math.max( m2.left, 3 );
		m2.top = m.top - Math.max( m2.top, 3 );
		m2.right = m.right + Math.max( m2.right, 3 );
		m2.bottom = m.bottom + Math.max( m2.bottom, 3 );
		// Releases the canvas only when it was borrowed from the sheet above.
		if( gv.painter == null )
			app.ui.RenderPool.getInstance().release( g );
	}
	
	public final boolean hasAnyHead()
	{
		return this.hasEndHead() || this.hasStartHead();
	}
	
	public final boolean hasEndHead()
	{
		return endHead != null && endHead.getStyle() != 0;
	}
	
	public final boolean hasStartHead()
	{
		return startHead != null && startHead.getStyle() != 0;
	}

	final boolean hitTest( final CellEditor ce, final int row, final int column, final int tryX, final int tryY, final boolean canClip, final ViewState vs )
	{
		if( canClip )
		{
			if( hitHandle( ce, row, column, tryX, tryY, vs ) )
				return true;
		}
		// Set before the line test, so after any call that does not hit a handle first, hitKind is
		// 8.
		hitKind = 8;
		copy( row, column );
		return math.MathUtil.isNearLine( start.x, start.y, end.x, end.y, tryX, tryY, 3 );
	}
	
	final void setClipRect( final CellEditor ce, final Canvas g, final int row, final int column )
	{
		copy( row, column );
		g.moveTo( start );
		g.lineTo( end );
		// Coded like setPos: 1 when only x runs backwards, 2 when both do, 3 when only y does.
		side = 0;
		if( start.x > end.x )
		{
			side = ( short )( ( start.y > end.y ) ? 2 : 1 );
		}
		else if( start.y > end.y )
		{
			side = 3;
		}	
	}

	final void finishDrag( final CellEditor ce, final int newX, final int newY )
	{
		this.updateDrag( ce, newX, newY );
		if( painted )
		{
			paint( ce );
			painted = false;
			final Margins dirty = new Margins();
			if( moveHandle( ce, isLocked( ce ), dirty, newX, newY ) )
			{
				invalidate( ce, dirty );
				// Direction is taken from the side last measured by setClipRect, and only when
				// moveHandle returns true.
				direction = side;
			}
		}
	}
	
	/**
	* Sets the position of the line. The specified points represent the starting and the ending point of the line.
	* @param x The x-position of the starting point.
	* @param y The y-position of the starting point.
	* @param x2 The x-position of the ending point.
	* @param y2 The y-position of the ending point.
	*/
	public final void setPos( double x, double y, double x2, double y2 ) throws CellException
	{
		super.setPos( x, y, x2, y2 );
		// Example: (5, 1) to (2, 3) has x > x2 and y < y2, giving direction 1.
		direction = 0;
		if( x > x2 )
		{
			direction = 1;
			if( y > y2 )
				direction = 2;	
		}
		else if( y > y2 )
			direction = 3;
	}
}
