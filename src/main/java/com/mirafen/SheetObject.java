/*
 * A rectangular cell range on a sheet that keeps itself entered in its AxisMetrics' objectIndex
 * while attached. Each bounds change (offset, scrollTo, the set methods, assign, copyInternal)
 * takes the object out of the index, changes the bounds through CellArea, and re-enters it only if
 * it was attached before. The pending flag marks an object removed for modification, and notifying
 * blocks re-entrant removal. clipTo must run before refreshView, which uses up the overlaps list
 * that clipTo gathered.
 */
package com.mirafen;

import app.format.NodePool;
import app.format.NodeType;

import com.mirafen.util.BaseValue;
import com.mirafen.util.CodeException;
import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

public class SheetObject extends CellArea implements CellRangeView {

	/**
	 * After the base copy, the attached state is taken from the source only in a busy scope; a
	 * scope that is also locked clears pending when the source was attached.
	 */
	public void copy(Copyable source, Scope scope)
	{
		super.copy(source,scope);

		SheetObject o=(SheetObject)source;
		if(scope.isBusy())
		{
			attached = o.attached;
			if(scope.isLocked() && attached)
			{
				pending = false;
			}
		}
	}

	/**
	 * Shares the source's metrics, style and flags; attached is not copied and starts false, so
	 * the copy is outside any index until addTo.
	 */
	protected SheetObject(SheetObject other,Scope context)
	{
		super(other,context);
		metrics=other.metrics;
		style=other.style;
		flags=other.flags;
	}

	public TransientNode copyWith(Scope context)
	{
		return new SheetObject(this,context);
	}

	public SheetObject(AxisMetrics metrics,int xleft,int ytop,int xright,int ybottom,NodeType model,int flags)
	{
		super(xleft,ytop,xright,ybottom);

		this.metrics=metrics;
		this.style=model;
		this.flags=flags;

		updating=true;
		attached=false;
		notifying=false;
	}

	public final void copy(CellArea src)
	{
		copyInternal(src);
	}

	public final void copyInternal(CellArea src)
	{
		updating=false;
		// attached is read before the removal, so re-insertion depends on the state before the
		// change; rejoin true skips onModify and does not set pending.
		boolean tempAttached=attached;
		if(attached)
		{
			removeFrom(metrics,true);
		}

		super.copy(src);

		if(tempAttached)
		{
			addTo(metrics,true);
		}

		updating=true;
	}

	protected void onDetach()
	{
	}

	protected void onModify()
	{
	}

	protected final AxisMetrics getMetrics()
	{
		return metrics;
	}

	public void addTo(NodePool container)
	{
		super.addTo(container);
		// attached turns true only for this object's own sheet index, not for other containers.
		if(container==metrics.objectIndex)
		{
			attached=true;
		}
	}

	public void removeFrom(NodePool container)
	{
		super.removeFrom(container);
		if(container==metrics.objectIndex)
		{
			attached=false;
		}
	}

	public void addTo(AxisMetrics metrics,boolean activate)
	{
		// Clears pending first, which lets removeFrom act again. It inserts unless already
		// attached to this same metrics, and with activate it runs the onDetach hook.
		pending=false;

		// A range already in its sheet's index (a copy that RecordCopy.bindTo entered) goes in once.
		if(!attached || metrics!=this.metrics)
			addToSheet(metrics);

		if(activate)
		{
			onDetach();
		}

	}

	public void removeFrom(AxisMetrics metrics,boolean rejoin)
	{

		// A pending object, or one already inside this method, is skipped; rejoin false runs
		// onModify and sets pending, so further removals are ignored until addTo clears it.
		if(isPending()) return;

		if(notifying) return;
		notifying=true;

		if(!rejoin)
		{
			onModify();
			pending=true;
		}

		removeFromSheet(metrics);

		notifying=false;

	}

	public final void addToSheet(AxisMetrics target)
	{
		target.objectIndex.insert(this);
	}

	// always removes from this object's own metrics
	public final void removeFromSheet(AxisMetrics target)
	{
		metrics.objectIndex.delete(this);
	}

	/**
	 * Returns null here; clipTo takes its result as the list of overlapping objects.
	 */
	protected ObjectArray collectOverlaps(int xstart, int ystart, int xend, int yend) {
		return null;
	}

	protected CellRangeView getParentObject()
	{
		return null;
	}

	public final boolean isAttached()
	{
		return attached;
	}

	public final boolean isPending()
	{
		return pending;
	}


	/**
	 * For an attached object, removeFrom(metrics,true) deletes it from objectIndex and translate
	 * shifts all four edges by dx,dy. addTo(metrics,true) then clears pending, re-inserts it
	 * unless it is still marked attached, and runs onDetach.
	 */
	public void offset(int dx,int dy)
	{

		updating=false;
		boolean tempAttached=attached;
		if(attached)
		{
			removeFrom(metrics,true);
		}

		super.translate(dx,dy);

		if(tempAttached)
		{
			addTo(metrics,true);
		}

		updating=true;
	}

	/**
	 * Moves only the right and bottom edges: right 4 and bottom 7 with dx 2 and dy -1 give right 6
	 * and bottom 6, while left and top stay.
	 */
	public void scrollTo(int dx,int dy)
	{

		updating=false;
		boolean tempAttached=attached;
		if(attached)
		{
			removeFrom(metrics,true);
		}

		setRightCell(getRightCell()+dx);
		setBottomCell(getBottomCell()+dy);

		if(tempAttached)
		{
			addTo(metrics,true);
		}

		updating=true;
	}

	public void setLeft(int left)
	{

		updating=false;
		boolean tempAttached=attached;
		if(attached)
		{
			removeFrom(metrics,true);
		}

		setLeftCell(left);

		if(tempAttached)
		{
			addTo(metrics,true);
		}

		updating=true;
	}

	public void setTop(int top)
	{

		updating=false;
		boolean tempAttached=attached;
		if(attached)
		{
			removeFrom(metrics,true);
		}

		setTopCell(top);

		if(tempAttached)
		{
			addTo(metrics,true);
		}

		updating=true;
	}

	public void setRight(int width)
	{

		updating=false;
		boolean tempAttached=attached;
		if(attached)
		{
			removeFrom(metrics,true);
		}

		setRightCell(width);

		if(tempAttached)
		{
			addTo(metrics,true);
		}

		updating=true;
	}

	public void setBottom(int height)
	{

		updating=false;
		boolean tempAttached=attached;
		if(attached)
		{
			removeFrom(metrics,true);
		}

		setBottomCell(height);

		if(tempAttached)
		{
			addTo(metrics,true);
		}

		updating=true;
	}

	public final void setBounds(int left, int top, int right, int bottom)
	{

		updating=false;
		boolean tempAttached=attached;
		if(attached)
		{
			removeFrom(metrics,true);
		}

		super.setBounds(left,top,right,bottom);

		if(tempAttached)
		{
			addTo(metrics,true);
		}

		updating=true;
	}

	public final void setPosition(int x,int y)
	{
		// Makes a one-cell range: setPosition(3,5) gives bounds 3,5,3,5.
		setBounds(x,y,x,y);
	}

	public final void assign(CellRegion area)
	{

		updating=false;
		boolean tempAttached=attached;
		if(attached)
		{
			removeFrom(metrics,true);
		}

		// The region's first row and column become left and top, and its last row and column
		// become right and bottom, matching the crossed edges noted at getLeft.
		super.setBounds(area.firstRow(),area.firstCol(),area.lastRow(),area.lastCol());

		if(tempAttached)
		{
			addTo(metrics,true);
		}

		updating=true;
	}

	public NodeType getRange()
	{
		return style;
	}

	public NodeType getModel()
	{
		return style;
	}

	public CellRangeView bindTo(Scope context,int dx,int dy)
	{
		// The copy from duplicate2 is moved by offset, which re-enters it in the index only if it
		// was attached.
		CellRangeView object = (CellRangeView)duplicate2(context);
		object.offset(dx,dy);
		return object;
	}

	public CellRangeView copyEdge(ObjectKind kind,boolean firstOnly)
	{
		return null;
	}

	/**
	 * The sheet whose objectIndex decides attached, and which every bounds change removes the
	 * object from and re-adds it to.
	 */
	private final AxisMetrics metrics;
	private final NodeType style;
	private final int flags;

	private transient boolean updating;
	private transient boolean notifying;
	/**
	 * Read and written by next and setNext; dispose walks the chain starting from it.
	 */
	private transient CellRangeView children;

	private transient ObjectArray overlaps;

	/**
	 * Set by clipTo or by removeFrom with rejoin false; cleared by addTo(AxisMetrics,boolean).
	 */
	private transient boolean pending;
	private boolean attached;

	// collects the overlapping objects; they stay pending until refreshView()
	public final void clipTo(int c1,int r1,int c2,int r2) {
		// The object leaves the index and is marked pending; the collected objects, walked last to
		// first, are re-added only when this one was attached.
		boolean wasAttached=attached;
		if(attached) {
			removeFrom(metrics,true);
		}
		pending=true;
		overlaps=collectOverlaps(c1,r1,c2,r2);
		if(wasAttached) {
			for(int i=overlaps.getSize();i-->0;) {
				((CellRangeView)overlaps.getItem(i)).addTo(metrics,true);
			}
		}
	}

	// detaches the collected objects and re-attaches the parents of those still in use
	public void refreshView() {
		// The first pass detaches every collected object still attached. The second gathers,
		// without duplicates, the parents of those not pending. The third re-adds detached parents
		// only if the first pass detached anything.
		boolean detached=false;
		for(int i=overlaps.getSize();i-->0;) {
			SheetObject o=(SheetObject)overlaps.getItem(i);
			if(o.attached) {
				o.removeFrom(metrics,true);
				detached=true;
			}
		}

		ObjectArray dummy=new ObjectArray();
		for(int i=overlaps.getSize();i-->0;) {
			SheetObject o=(SheetObject)overlaps.getItem(i);
			if(!o.pending) {
				CellRangeView pm=o.getParentObject();
				if(pm!=null && dummy.indexOfNonNull((BaseValue)pm)==-1) {
					dummy.addItem((BaseValue)pm);
				}
			}
		}

		if(detached) {
			for(int i=dummy.getSize();i-->0;) {
				SheetObject o=(SheetObject)dummy.getItem(i);
				if(!o.attached) {
					o.addTo(metrics,true);
				}
			}
		}
		// refreshView needs a new clipTo before it can run again.
		overlaps=null;
	}

	public boolean prepareMove(boolean merge,boolean shiftToLeft,int firstAxis,int secondAxis) {
		return false;
	}

	public void moveTo(boolean merge,boolean shiftToLeft,int firstAxisIndex,int secondAxisIndex) {
	}

	// ///////////////////////////////// //
	// CellRangeView interface 			  //
	// ///////////////////////////////// //

	public boolean isVisible()
	{
	  // Each bit from 0x0001 to 0x0080, when set, makes its query false, and 0x0100 set makes
	  // isHidden true. Flags 0x0101 give isVisible false, isHidden true and the other bit queries
	  // true.
	  return (flags & 0x0001) == 0x0000;
	}

	public boolean spansAll(boolean horizontal)
	{
	  return (flags & 0x0002) == 0x0000;
	}

	public boolean isEdgeExpandable(boolean horizontal)
	{
	  return (flags & 0x0004) == 0x0000;
	}

	public boolean canMoveAlong(boolean horizontal)
	{
	  return (flags & 0x0008) == 0x0000;
	}

	public boolean isLeadingExpandable(boolean horizontal)
	{
	  return (flags & 0x0010) == 0x0000;
	}

	public boolean canFollow(boolean horizontal)
	{
	  return (flags & 0x0020) == 0x0000;
	}

	public boolean isOfType(short type)
	{
	  return (flags & 0x0040) == 0x0000;
	}

	public boolean isShiftable()
	{
	  return false;
	}

	public boolean hasFlags(short type)
	{
	  return (flags & 0x0080) == 0x0000;
	}

	public boolean isHidden()
	{
	  return (flags & 0x0100) != 0x0000;
	}

	public boolean isKind(ObjectKind toolbarkind)
	{
		return false;
	}

	public boolean isMerged()
	{
		return false;
	}

	public void updateOutside(CellRangeSpec node)
	{
	}

	public void bindOverflow(CellRangeSpec node)
	{
	}

	public void bindEdge(CellRangeSpec node)
	{
	}

	public void bindInside(CellRangeSpec node)
	{
	}

	public void updateHit(CellRangeSpec node) throws CodeException
	{
	}

	public void bindDropped(CellRangeSpec node)
	{
	}

	public void mergeItems(CellRangeSpec node)
	{
	}

	// The edges are crossed as in CellArea: left and right are the first and last row, top and
	// bottom the first and last column.
	public int getLeft()
	{
		return getLeftCell();
	}

	public int getTop()
	{
		return getTopCell();
	}

	public int getRight()
	{
		return getRightCell();
	}

	public int getBottom()
	{
		return getBottomCell();
	}

	// Whether the range lies in the block, as RangeView answers it (FillOperation's test).
	public boolean coversBounds(int row,int col,int lastRow,int lastCol)
	{
		// Builds a temporary CellArea from the block and asks whether it encloses this range.
		return new CellArea(row,col,lastRow,lastCol).encloses(this);
	}

	public boolean overlaps(int row,int col,int lastRow,int lastCol)
	{
		return intersects(row,col,lastRow,lastCol);
	}

	// The object is one range, its own cells.
	public CellArea nextCell()
	{
		return this;
	}

	public NodeType getType()
	{
		return getRange();
	}

	public final void dispose()
	{
		// detach all children that were added
		CellRangeView node=children;
		// Cuts each link of the chain so that no node keeps its successor.
		while(node!=null)
		{
			CellRangeView next=node.next();
			node.setNext(null);

			node=next;
		}
		children=null;
	}

	public void setNext(CellRangeView node)
	{
		children=node;
	}

	public CellRangeView next()
	{
		return children;
	}

	// A sheet's cell range always moves with its cells.
	public boolean isFixed()
	{
		return false;
	}

	public boolean isInsideMovable()
	{
		return !isFixed();
	}

	public boolean isCoveredBy(CellArea area)
	{
		return area.encloses(this);
	}

	public void bindSource(CellRangeSpec node)
	{
	}

	public void bindDest(CellRangeSpec node)
	{
	}

	public void setSpanContext(CellRangeSpec node)
	{
	}

	/**
	 * Whether the range shares a cell with the region (read as FillOperation reads it).
	 */
	public final boolean overlapsRegion(CellRegion region)
	{
		return overlaps(region.width(),region.firstRow(),region.height(),region.firstCol());
	}

}
