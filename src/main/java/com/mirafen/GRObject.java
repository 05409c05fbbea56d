/*
 * Represents one drawn object on a sheet, such as a line, shape, chart or form control, as an
 * abstract base whose subclass createByType picks by a short type code. The lasting position lives
 * in m_pos as a cell anchor, while interactive editing works on pixel rectangles. beginEdit or
 * beginPlacement record the anchor point and start rectangle, dragMove and updateDrag recompute
 * extent through moveHandle and repaint the preview, and finishDrag (also reached from mouseDown)
 * ends the drag, with invalidate turning extent back into m_pos and mirroring it into the linked
 * grobjss reference. Setters that change shared state, and the colour getters, take the owner's
 * workbook lock, release it in a finally block and call update so the owner refreshes the object.
 * Optional features throw CellException 37 unless a subclass overrides them, and a static queue
 * shared by all objects defers setText refreshes until updateObjs drains it.
 */
package com.mirafen;

import app.format.ArrowStyle;
import app.format.Canvas;
import app.format.CellRegion;
import app.format.Fill2;
import app.format.Margins;
import app.format.PatternStyle;
import app.format.Point2;
import report.Controller;
import app.render.CellContent;
import app.sheet.Bounds;
import app.sheet.CellRef;
import app.sheet.AnchoredBounds;
import com.mirafen.util.BaseValue;
import com.mirafen.util.CodeException;
import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import formula2.Formula2;
import java.awt.Point;
import java.io.IOException;
import java.util.Vector;
import report.ViewState;

/**
 * Subclasses must supply getType, createCopy and layoutHandle; the item, image, cell-link, text,
 * value and arrow operations here all throw the same CellException 37 unless overridden.
 */
public abstract class GRObject extends BaseValue {
    public static final short eCellNone = 0;
    public static final short eCellValue = 1;
    public static final short eCellText = 2;
    /**
     * Object type codes returned by getType; they overlap the cell-kind and arrow constants, which
     * are separate enumerations. createByType maps eDropDown and eExcelDropDown to the same class,
     * and likewise eCheckBox and eExcelCheckBox, but isControl and isValidObjectType recognise
     * only the 101 and 102 codes.
     */
    public static final short eLine = 1;
    public static final short eRectangle = 2;
    public static final short eOval = 3;
    public static final short eArc = 4;
    public static final short eChart = 5;
    public static final short eTextBox = 6;
    public static final short eButton = 7;
    public static final short ePicture = 8;
    public static final short ePolygon = 9;
    public static final short eDropDown = 101;
    public static final short eExcelDropDown = 20;
    public static final short eCheckBox = 102;
    public static final short eExcelCheckBox = 11;
    /**
     * Arrow style and arrow size codes; setArrowLength and setArrowWidth accept 0..2, while
     * setArrowStyle accepts 0..5.
     */
    public static final short eArrowNone = 0;
    public static final short eArrowHollow = 1;
    public static final short eArrowFilled = 2;
    public static final short eArrowSmall = 0;
    public static final short eArrowMedium = 1;
    public static final short eArrowLarge = 2;
    /**
     * Copied by copy, returned by getID and appended to the default caption in beginPlacement, so
     * a button with id 4 starts as "Button 4".
     */
    int objectId;
    /**
     * These flags are copied as a group by copy(GRObject, Scope); the constructor sets clonable,
     * resizable, hasBrush and visible to true and leaves the others false.
     */
    boolean absolute;
    boolean visible;
    boolean fixedSize;
    boolean resizable;
    boolean clonable;
    boolean selectable;
    boolean locked;
    boolean drawn;
    boolean hasBrush;
    /**
     * getNextObject skips siblings that have this set, so a deleted object stays linked but is not
     * returned while walking the list.
     */
    public boolean m_bDeleted;
    int layerIndex;
    /**
     * Cell-based anchor of the object; setShapeBounds writes it from pixel rectangles in
     * beginPlacement, invalidate and updateSS, setPos and restoreState write it directly, and
     * getPos reads it under the lock.
     */
    public CellBounds m_pos;
    /**
     * Links in the owner's list of objects; getNextObject walks nextSibling forward.
     */
    GRObject nextSibling;
    GRObject prevSibling;
    /**
     * Gives access to the workbook (lock, palette), to refreshObject through update, and to the
     * protection state read by isReadOnly.
     */
    AxisMetrics owner;
    String name;
    /**
     * Pixel rectangle of the current drag preview: moveHandle writes it through its oldBounds
     * argument, paintWith draws relative to its corner and invalidate converts it into m_pos. Its
     * width or height can be negative when an edge was dragged past the opposite one.
     */
    Margins extent = new Margins();
    /**
     * Pointer position where editing or placement began; moveHandle adds the drag delta to it to
     * get the current target point.
     */
    Point2 anchorPoint = new Point2();
    Point2 dragPoint = new Point2();
    /**
     * Rectangle at the start of the edit, held with inclusive right and bottom (beginEdit
     * subtracts one from each). A whole-object move keeps its width and height.
     */
    Margins lastExtent = new Margins();
    /**
     * While true, setupGraphics switches the canvas into XOR mode and shouldPaint suppresses the
     * preview for controls.
     */
    boolean previewing;
    /**
     * Whether the preview is currently on screen. paint draws only when this is set, and calls
     * come in pairs around a change: one to take the old preview off, one to draw the new one.
     */
    boolean painted;
    /**
     * Index of the handle that hitHandle matched; after a miss it is left equal to countHandles.
     */
    short handleIndex;
    /**
     * Which part a drag acts on: 0..7 move the matching handle's edges, 8 (set by hitTest) moves
     * the whole object, and 9 grows the rectangle to take in the pointer. beginPlacement sets 7 so
     * a new object grows from its bottom-right corner.
     */
    short hitKind;
    /**
     * Indexed by handle number through getLineWeightAt, so it needs an entry for each of the
     * countHandles handles (eight by default).
     */
    static final short[] lineWeights = {8, 1, 2, 7, 3, 6, 5, 4};
    /**
     * Singly linked list through ShapeNode.nextHandle, newest first because addHandle pushes at
     * the head.
     */
    ShapeNode handles;
    /**
     * One queue for every object in the process, created on first use by queueUpdate and emptied
     * by updateObjs.
     */
    private static Vector pendingObjects = null;


    /**
     * Package-private, so objects come from createByType or subclasses; m_pos gets its own
     * CellBounds, which copy and restoreState later fill in place.
     */
    GRObject( AxisMetrics axes) {
        owner = axes;
        m_pos = new CellBounds();
        clonable = true;
        resizable = true;
        hasBrush = true;
        visible = true;
    }

    /**
     * Optional external reference: when set, the arrow accessors, the brush and pen transfer
     * methods, invalidate and updateSS mirror state into it; when null only local state changes.
     */
    protected CellRef grobjss;
    public final CellRef getSSGRObject() {
        return grobjss;
    }
    public final CellContent getShapeImpl() {
        CellRef ref = getSSGRObject();
        return ref != null ? ref.getSource() : null;
    }


    /**
     * Turns a colour into a palette index of the given kind; setLineColor and setPatternBG pass
     * kind 0, setPatternFG passes kind 1, and colorOf maps an index back to a colour.
     */
    private final int toNativeCoord( int color,  int kind) {
        return owner.getWorkbook().getPalette().resolveIndex(color, kind);
    }


    void onAttach( ShapeNode handle) throws CellException {
        // On screen a drawn object shows through a hit target of its own over the grid, which
        // paints it (SheetView.onPaint); a printed grid draws it itself.
        app.ui.Palette pane = handle.view.host == null ? null : handle.view.host.getSheet2();
        // The assignment inside the condition stores whatever createHitTarget returns, null
        // included, once the pane checks pass; registration and sizing follow only for a non-null
        // target.
        if (pane != null && pane.container != null && !handle.view.isCompact() && (handle.component = (java.awt.Component) pane.createHitTarget()) != null) {
            pane.setValue(handle.component, true);
            // Positions the new target at the handle's offset rectangle.
            handle.setBounds(handle.offset.left, handle.offset.top, handle.offset.right, handle.offset.bottom);
        }
    }
    public void addItem( String item) throws CellException {
        throw new CellException((short)37);
    }

    /**
     * Constant-time push at the head; removeHandle unlinks.
     */
    final void addHandle( ShapeNode handle) {
        handle.nextHandle = handles;
        handles = handle;
    }
    /**
     * The canvas comes from the sheet and goes back to RenderPool at the end, so it must not be
     * kept past this call; paintWith checks the same condition again.
     */
    final void paint( CellEditor editor) {
        if(painted && shouldPaint(editor)) {
            Canvas canvas = editor.getSheet().getCanvas();
            paintWith(editor, canvas);
            app.ui.RenderPool.getInstance().release(canvas);
        }
    }


    /**
     * Steps run in a fixed order: setupGraphics prepares mode and clip, the origin moves to
     * extent's corner, the outline is drawn, the origin moves back, and finishGraphics flushes.
     * Skipping the translate back would offset later drawing on the same canvas.
     */
    final void paintWith( CellEditor editor,  Canvas canvas) {
        if(painted && shouldPaint(editor)) {
            setupGraphics(editor, canvas);
            canvas.translate(extent.left, extent.top);
            int width = extent.width();
            int height = extent.height();
            // Grows each size by one pixel away from zero so the outline covers both edge pixels:
            // a width of 10 becomes 11, a width of -5 becomes -6.
            if(width < 0) {
                --width;
            } else {
                ++width;
            }

            if(height < 0) {
                --height;
            } else {
                ++height;
            }

            setClipRect(editor, canvas, width, height);
            canvas.translate(-extent.left,  -extent.top);
            finishGraphics(canvas);
        }
    }


    /**
     * Empty hook; the base class ignores view events.
     */
    void handleEvent( ViewState event) {
    }


    /**
     * Starts a preview from the given rectangle with nothing yet on screen; dragTo then shows the
     * preview if the pointer is over the object.
     */
    final void beginDrag( CellEditor editor,  Margins bounds,  int x,  int y) {
        extent.copy(bounds);
        painted = false;
        previewing = true;
        dragTo(editor, x, y);
    }


    /**
     * Tests the pointer relative to extent's corner with handles ignored, which also sets hitKind
     * to 8. When the hit state differs from painted, painted is forced true so paint runs once,
     * which toggles the XOR preview on or off, and then painted records the new hit state.
     */
    final void dragTo( CellEditor editor,  int x,  int y) {
        int dx = x - extent.left;
        int dy = y - extent.top;
        boolean hit = hitTest(editor, extent.width(), extent.height(), dx, dy, false, (ViewState)null);
        if(hit != painted) {
            painted = true;
            paint(editor);
            painted = hit;
        }

    }


    /**
     * Commits the object through the editor only if the pointer ends over it; otherwise the
     * preview is already off and the drag just stops.
     */
    final void endDrag( CellEditor editor,  int x,  int y) {
        dragTo(editor, x, y);
        if(painted) {
            paint(editor);
            previewing = false;
            painted = false;
            editor.commitObject(this);
        }

        previewing = false;
    }


    /**
     * Subclasses build a fresh object of their own kind for the given axes; duplicate2 passes
     * owner so the copy belongs to the same sheet.
     */
    abstract GRObject createCopy( AxisMetrics axes,  Scope scope);


    public Copyable duplicate2( Scope scope) {
        return this.createCopy(this.owner, scope);
    }
    /**
     * Copies name, id, flags and anchor; extent and the other drag state, handles, sibling links
     * and grobjss stay as the target had them. m_pos is filled in place, so the two objects never
     * share one CellBounds.
     */
    void copy( GRObject other,  Scope scope) {
        this.setName(other.name);
        this.objectId = other.objectId;
        this.absolute = other.absolute;
        this.visible = other.visible;
        this.hasBrush = other.hasBrush;
        this.fixedSize = other.fixedSize;
        this.resizable = other.resizable;
        this.clonable = other.clonable;
        this.selectable = other.selectable;
        this.locked = other.locked;
        this.drawn = other.drawn;
        this.m_bDeleted = other.m_bDeleted;
        this.m_pos.copy(other.m_pos);
    }
    /**
     * The value must be a GRObject, or the cast throws ClassCastException.
     */
    public final void copy( BaseValue value,  Scope scope) {
        this.copy((GRObject)value, scope);
    }



    /**
     * Starts placing a new object at pixel (x, y): it is marked drawn, and buttons and eCheckBox
     * (102) objects get a default caption. The anchor, start rectangle and m_pos all collapse to
     * that point, and the result is always false.
     */
    boolean beginPlacement( CellEditor editor,  int x,  int y) {
        this.drawn = true;
        String prefix = null;
        switch(this.getType()) {
            case eButton:
                prefix = "Button ";
                break;
            case eCheckBox:
                prefix = "CheckBox ";
        }

        if(prefix != null) {
            // The base setText throws CellException 37, so a failure here is dropped and the
            // object keeps no caption.
            try {
                this.setText(prefix + this.objectId);
            } catch (Throwable e) {
            }
        }

        editor.getCellSpace().markShapesDirty();
        Point2 point = new Point2(x, y);
        if(this.isLocked(editor)) {
            editor.getCellSpace().extendTo(point);
        }

        editor.getCellSpace().setShapeBounds(this.m_pos,  point.x,  point.y,  point.x,  point.y);
        this.lastExtent.set(point.x, point.y, point.x, point.y);
        this.anchorPoint.set(point.x, point.y);
        // With hitKind 7 the next moveHandle drags the bottom-right corner: a click at (40,30) and
        // a delta of (20,10) give a target of (60,40), so the bounds become 40..60 by 30..40.
        this.hitKind = 7;
        this.painted = false;
        return false;
    }


    void dragMove( CellEditor editor,  int dx,  int dy) {
        this.updateDrag(editor, dx, dy);
    }



    /**
     * Returns null for an unknown code or when a constructor throws (the stack trace is printed),
     * so callers must check the result.
     */
    static final GRObject createByType( short type,  AxisMetrics axes) {
        try {
            switch(type) {
                case eLine:
                    return new GRLine(axes);
                case eRectangle:
                    return new GRRectangle(axes);
                case eOval:
                    return new PenObject(axes);
                case eArc:
                    return new ShapeObject(axes);
                case eChart:
                    return new GRChart(axes);
                case eTextBox:
                    return new TextShape(axes);
                case eButton:
                    return new GRButton(axes);
                case ePicture:
                    return new GRPicture(axes);
                case ePolygon:
                    return new PolyLineShape(axes);
                case eExcelDropDown:
                case eDropDown:
                    return new GRDropDown(axes);
                case eExcelCheckBox:
                case eCheckBox:
                    return new GRCheckBox(axes);
                default:
                    return null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Ends the drag first, which writes any moved extent into m_pos. A non-zero OR of the deltas
     * means the pointer moved in either direction, negative moves included; a pure click selects
     * the object instead, and the result is always true.
     */
    boolean mouseDown( CellEditor editor,  int dx,  int dy) {
        drawn = false;
        finishDrag(editor, dx, dy);
        if((dx | dy) != 0) {
            editor.getTableState().removeObject(this);
            afterPaint(editor);
        } else {
            editor.getTableState().select(this);
        }

        return true;
    }


    /**
     * The base version ignores the object and returns the host's state.
     */
    ViewState getHandleInfo( Controller host) {
        return host.getState2();
    }
    abstract void layoutHandle( CellGridView view,  ShapeNode handle,  int width,  int height,  Margins bounds);


    public void deleteItem( int index) throws CellException {
        throw new CellException((short)37);
    }
    void afterPaint( CellEditor editor) {
    }
    void reset() {
    }
    /**
     * Each arrow accessor pairs one arrow field with one field of grobjss: length with end angle
     * and line style, style with style and border style, width with start angle and fill style.
     * When linked, the getter first copies the reference's value into the arrow, so the reference
     * wins; the base getArrow throws 37.
     */
    public final short getArrowLength() throws CellException, CodeException {
        if(grobjss != null) {
            this.getArrow().setEndAngle(grobjss.getLineStyle());
        }
        return this.getArrow().getEndAngle();
    }
    public final short getArrowStyle() throws CellException, CodeException {
        if(grobjss != null) {
            this.getArrow().setStyle(grobjss.getBorderStyle());
        }
        return this.getArrow().getStyle();
    }
    public final short getArrowWidth() throws CellException, CodeException {
        if(grobjss != null) {
            this.getArrow().setStartAngle(grobjss.getFillStyle());
        }
        return this.getArrow().getStartAngle();
    }
    /**
     * No brush by default; requireBrush turns that into CellException 37 for the pattern
     * accessors.
     */
    public PatternStyle getBrush() {
        return null;
    }
    /**
     * Cell-link accessors are unsupported at this level and throw 37.
     */
    public int getCellCol() throws CellException {
        throw new CellException((short)37);
    }
    public int getCellRow() throws CellException {
        throw new CellException((short)37);
    }
    public short getCellType() throws CellException {
        throw new CellException((short)37);
    }

    ArrowStyle getArrow() throws CellException {
        throw new CellException((short)37);
    }
    /**
     * A missing brush gives the same error code as an unsupported operation, so pattern calls fail
     * uniformly on objects that cannot be filled.
     */
    private PatternStyle requireBrush() throws CellException {
        PatternStyle brush = this.getBrush();
        if(brush == null) {
            throw new CellException((short)37);
        } else {
            return brush;
        }
    }
    private Fill2 requirePen() throws CellException {
        Fill2 pen = this.getPen();
        if(pen == null) {
            throw new CellException((short)37);
        } else {
            return pen;
        }
    }
    int getMaxHandles() {
        return 9;
    }
    /**
     * Zeroes all four sides; the canvas is not used here.
     */
    void clearBounds( Canvas canvas,  Margins bounds) {
        bounds.bottom = 0;
        bounds.right = 0;
        bounds.top = 0;
        bounds.left = 0;
    }


    /**
     * The base class reports no bounds at a point.
     */
    Margins getBoundsAt( Canvas canvas,  int x,  int y) {
        return null;
    }

    /**
     * The base object has no formulas; releaseView walks these three methods.
     */
    public Formula2 getFormula( int index) {
        return null;
    }

    public NameTableSource getFormulaContainer(int index) {
        return null;
    }

    public int getFormulaCount() {
        return 0;
    }

    /**
     * Read without the workbook lock.
     */
    public final int getID() {
        return this.objectId;
    }

    /**
     * Image and item operations throw 37 unless a subclass overrides them.
     */
    public byte[] getImage() throws CellException {
        throw new CellException((short)37);
    }

    public String getImageFileName() throws CellException {
        throw new CellException((short)37);
    }

    public String getImageURL() throws CellException {
        throw new CellException((short)37);
    }

    public String getItem( int index) throws CellException {
        throw new CellException((short)37);
    }

    public int getItemCount() throws CellException {
        throw new CellException((short)37);
    }

    public String getItems() throws CellException {
        throw new CellException((short)37);
    }


    // Handle 0 is the top-left corner; 1..7 run along the edges to the bottom-right corner.
    void computeHandle( CellEditor editor,  int width,  int height,  int index,  Margins bounds) {
        // Handles are numbered 0 top-left, 1 top-centre, 2 top-right, 3 middle-left, 4
        // middle-right, 5 bottom-left, 6 bottom-centre, 7 bottom-right, matching the edges
        // moveHandle changes for each hitKind; any other index lands at the origin like handle 0.
        Point2 point = new Point2(0, 0);
        int right = width - 1;
        int centerX = width / 2;
        int bottom = height - 1;
        int centerY = height / 2;
        switch(index) {
            case 1:
                point.x = centerX;
                break;
            case 2:
                point.x = right;
                break;
            case 3:
                point.y = centerY;
                break;
            case 4:
                point.x = right;
                point.y = centerY;
                break;
            case 5:
                point.y = bottom;
                break;
            case 6:
                point.x = centerX;
                point.y = bottom;
                break;
            case 7:
                point.x = right;
                point.y = bottom;
        }

        // A 5 by 5 box around the point. For width 11 and height 7, handle 4 sits at (10,3) and
        // gets the box (8,1)-(13,6).
        bounds.set(point.x - 2, point.y - 2, point.x + 3, point.y + 3);
    }
    /**
     * Must agree with computeHandle's eight positions and lineWeights' eight entries.
     */
    int countHandles( CellEditor editor) {
        return 8;
    }

    /**
     * An index outside 0..7 throws ArrayIndexOutOfBoundsException.
     */
    short getLineWeightAt( CellEditor editor,  int index) {
        return lineWeights[index];
    }
    /**
     * Starts the region from handle 0 and adds the others from count-1 down to 1; a count of zero
     * leaves the region untouched.
     */
    final void buildHandles( CellEditor editor,  CellRegion region,  int width,  int height) {
        int count = this.countHandles(editor);
        if(count != 0) {
            Margins bounds = new Margins();
            this.computeHandle(editor, width, height, 0, bounds);
            region.setFromRect(bounds);

            while(--count > 0) {
                this.computeHandle(editor, width, height, count, bounds);
                region.addRect(bounds);
            }
        }

    }
    /**
     * Reads the pen's arity() value as a palette index and maps it to a colour under the lock; the
     * finally block releases the lock even when requirePen throws 37.
     */
    public final int getLineColor() throws CellException {
        this.lock();

        int color;
        try {
            color = this.colorOf(this.requirePen().arity());
        } finally {
            this.unlock();
        }

        return color;
    }
    public final short getLineStyle() throws CellException {
        return (short)this.requirePen().getStyle();
    }
    public final int getLineWeight() throws CellException {
        return this.requirePen().getWeight();
    }
    /**
     * Workbook-wide lock, paired with unlock in a finally block by each locking method here.
     */
    final void lock() {
        this.owner.getWorkbook().lock();
    }
    public final String getName() {
        return name;
    }
    /**
     * Computes the new rectangle for the current drag into oldBounds and returns whether the
     * pointer moved. The pointer is the anchor plus (dx, dy), clamped to the rectangle
     * computeShapeRect gives for the range in its arguments; hitKind then picks which edges move.
     * Resizing can leave left above right or top above bottom, which paintWith, setClipRect,
     * invalidate and updateSS accept as negative sizes.
     */
    final boolean moveHandle(CellEditor pane,  boolean proportional, Margins oldBounds, int dx, int dy ) {

        boolean moved = false;
        Margins sheetBounds = new Margins();
        // These bounds serve only as the limits the pointer and a moved rectangle are clamped to.
        pane.getCellSpace().computeShapeRect(0, (short)0, 0, (short)0, 1000000, (short)256, 32767, (short)1024, sheetBounds);
        Margins shapeBounds = new Margins();
        // Resize cases start from the object's current anchor turned into pixels.
        pane.getCellSpace().computeShapeRectFor(this.m_pos, shapeBounds);
        this.dragPoint.x = this.anchorPoint.x + dx;
        this.dragPoint.y = this.anchorPoint.y + dy;
        if(this.dragPoint.x < sheetBounds.left) {
            this.dragPoint.x = sheetBounds.left;
        } else if(this.dragPoint.x > sheetBounds.right) {
            this.dragPoint.x = sheetBounds.right;
        }

        if(this.dragPoint.y < sheetBounds.top) {
            this.dragPoint.y = sheetBounds.top;
        } else if(this.dragPoint.y > sheetBounds.bottom) {
            this.dragPoint.y = sheetBounds.bottom;
        }

        Point2 target = new Point2(this.dragPoint.x, this.dragPoint.y);
        if(proportional) {
            pane.getCellSpace().extendTo(target);
        }

        // With no movement, oldBounds ends as the start rectangle and the result is false.
        oldBounds.copy(this.lastExtent);
        if((dx | dy) != 0) {
            // 0..7 resize by one handle, 9 grows to the point, anything else moves the whole shape
            switch(this.hitKind) {
                case 0:
                    shapeBounds.left = target.x;
                    shapeBounds.top = target.y;
                    break;
                case 1:
                    shapeBounds.top = target.y;
                    break;
                case 2:
                    shapeBounds.right = target.x;
                    shapeBounds.top = target.y;
                    break;
                case 3:
                    shapeBounds.left = target.x;
                    break;
                case 4:
                    shapeBounds.right = target.x;
                    break;
                case 5:
                    shapeBounds.left = target.x;
                    shapeBounds.bottom = target.y;
                    break;
                case 6:
                    shapeBounds.bottom = target.y;
                    break;
                case 7:
                    shapeBounds.right = target.x;
                    shapeBounds.bottom = target.y;
                    break;
                case 8:
                default:
                    // Moves the whole rectangle while keeping it inside the limits: with
                    // lastExtent spanning 100..150 and the left limit 0, dx = -130 is cut to -100,
                    // giving 0..50.
                    if(this.lastExtent.left + dx < sheetBounds.left) {
                        dx = sheetBounds.left - this.lastExtent.left;
                    } else if(this.lastExtent.right + dx > sheetBounds.right) {
                        dx = sheetBounds.right - this.lastExtent.right;
                    }

                    if(this.lastExtent.top + dy < sheetBounds.top) {
                        dy = sheetBounds.top - this.lastExtent.top;
                    } else if(this.lastExtent.bottom + dy > sheetBounds.bottom) {
                        dy = sheetBounds.bottom - this.lastExtent.bottom;
                    }

                    Point2 origin = new Point2(this.lastExtent.left + dx, this.lastExtent.top + dy);
                    if(proportional) {
                        pane.getCellSpace().extendTo(origin);
                    }

                    shapeBounds.left = origin.x;
                    shapeBounds.right = origin.x + this.lastExtent.width();
                    shapeBounds.top = origin.y;
                    shapeBounds.bottom = origin.y + this.lastExtent.height();
                    break;
                case 9:
                    // Grows only the side the target lies beyond, so a target inside the rectangle
                    // changes nothing.
                    if(target.x < shapeBounds.left) {
                        shapeBounds.left = target.x;
                    } else if(target.x > shapeBounds.right) {
                        shapeBounds.right = target.x;
                    }

                    if(target.y < shapeBounds.top) {
                        shapeBounds.top = target.y;
                    } else if(target.y > shapeBounds.bottom) {
                        shapeBounds.bottom = target.y;
                    }
            }

            // Overwrites the start rectangle copied above with the computed one.
            oldBounds.copy(shapeBounds);
            moved = true;
        }

        return moved;
    }
    /**
     * Walks forward under the lock past deleted siblings; null means no live object follows.
     */
    public final GRObject getNextObject() {
        this.lock();

        GRObject next;
        for(next = this.nextSibling; next != null && next.m_bDeleted; next = next.nextSibling) {
            ;
        }

        this.unlock();
        return next;
    }
    /**
     * Creates a handle bound to this object without linking it into handles; addHandle does that.
     */
    final ShapeNode newHandle( CellGridView view,  int x1,  int y1,  int x2,  int y2) {
        return new ShapeNode(view, this, x1, y1, x2, y2);
    }
    /**
     * Maps a handle slot to the hitKind it sets; the identity default makes handle n act as
     * moveHandle case n.
     */
    short getHandleIndex( CellEditor editor,  int index) {
        return this.handleIndex;
    }
    public final short getPattern() throws CellException {
        return (short)this.requireBrush().getPattern();
    }
    /**
     * Both pattern colour getters map the brush's stored index to a colour under the lock, like
     * getLineColor.
     */
    public final int getPatternBG() throws CellException {
        this.lock();

        int color;
        try {
            color = this.colorOf(this.requireBrush().getPatternColor());
        } finally {
            this.unlock();
        }

        return color;
    }
    public final int getPatternFG() throws CellException {
        this.lock();

        int color;
        try {
            color = this.colorOf(this.requireBrush().getFillColor());
        } finally {
            this.unlock();
        }

        return color;
    }
    public Fill2 getPen() {
        return null;
    }
    /**
     * Builds a new GRObjectPos from the four values read under the lock, so later changes to m_pos
     * do not reach the result.
     */
    public GRObjectPos getPos() {
        this.lock();

        GRObjectPos pos;
        try {
            pos = new GRObjectPos(m_pos.getLeft(), m_pos.getTop(), m_pos.getRight(), m_pos.getBottom());
        } finally {
            this.unlock();
        }
        return pos;
    }
    public String getText() throws CellException {
        throw new CellException((short)37);
    }
    /**
     * The code drives isControl, the default captions in beginPlacement and the drop-down height
     * rule in invalidate and updateSS.
     */
    public abstract short getType();
    public int getValue() throws CellException {
        throw new CellException((short)37);
    }
    /**
     * Grows the rectangle by three view units on each side, the room the selection handles need.
     */
    void scaleBounds( CellGridView view,  Margins source,  Margins target) {
        target.copy(source);
        target.inflate(view.unitWidth * 3, view.unitHeight * 3);
    }
    /**
     * Uses a 3-pixel tolerance. In border mode the point must lie within 3 of an edge, with the
     * other coordinate inside the widened span; otherwise any point in the widened box hits. For
     * width 100 and height 50, (50,2) hits the top border and (50,25) hits only in fill mode.
     */
    final boolean hitRect( int x,  int y,  int width,  int height,  boolean onBorder) {
        boolean hit = false;
        boolean inX = x >= -3 && x < width + 3;
        boolean inY = y >= -3 && y < height + 3;
        if(onBorder) {
            if(inX && (y >= -3 && y <= 3 || y >= height - 3 && y <= height + 3)) {
                hit = true;
            } else if(inY && (x >= -3 && x <= 3 || x >= width - 3 && x <= width + 3)) {
                hit = true;
            }
        } else {
            hit = inX & inY;
        }

        return hit;
    }
    /**
     * hitKind is set to 8 first so a plain body hit means a move; a handle hit then overwrites it.
     * The body test uses no tolerance: x in 0..width-1, y in 0..height-1.
     */
    boolean hitTest( CellEditor editor,  int width,  int height,  int x,  int y,  boolean checkHandles,  ViewState state) {
        hitKind = 8;
        return checkHandles && hitHandle(editor, width, height, x, y, state) || x >= 0 && x < width && y >= 0 && y < height;
    }


    /**
     * Tries handles in order from 0 and takes the first whose box, widened by one pixel to 7 by 7,
     * contains the point; a miss leaves hitKind unchanged.
     */
    final boolean hitHandle( CellEditor editor,  int width,  int height,  int x,  int y,  ViewState state) {
        int count = this.countHandles(editor);
        Margins bounds = new Margins();
        this.handleIndex = 0;

        while(this.handleIndex < count) {
            this.computeHandle(editor, width, height, this.handleIndex, bounds);
            bounds.inflate(1, 1);
            if(bounds.hitTest(x, y)) {
                if(state != null) {
                    state.setType(this.getLineWeightAt(editor, this.handleIndex));
                }

                this.hitKind = this.getHandleIndex(editor, this.handleIndex);
                return true;
            }

            this.handleIndex++;
        }

        return false;
    }
    // Projects the point onto the ellipse inscribed in width x height and compares against it.
    static final boolean hitEllipse( int width,  int height,  int x,  int y,  boolean onBorder) {
        // The centre is (radiusX, radiusY) and dy is flipped so up is positive. atan2 on
        // radius-scaled deltas gives the parametric angle whose ellipse point lies on the ray
        // through the point: for width 100, height 50 and point (100,25), dx = 50, dy = 0, angle 0
        // and edge (50,0), so the point counts as inside.
        double radiusX = (double)width / 2.0D;
        double radiusY = (double)height / 2.0D;
        double dx = (double)x - radiusX;
        double dy = radiusY - (double)y;
        double angle = Math.atan2(radiusX * dy, radiusY * dx);
        double edgeX = (double)((int)(radiusX * Math.cos(angle)));
        double edgeY = (double)((int)(radiusY * Math.sin(angle)));
        if(onBorder) {
            // The border allows 3 pixels of horizontal and 9 of vertical distance from the
            // truncated edge point.
            return Math.abs(edgeX - dx) <= 3.0D && Math.abs(edgeY - dy) <= 9.0D;
        } else {
            return edgeX * edgeX + edgeY * edgeY >= dx * dx + dy * dy;
        }
    }
    private final int colorOf( int index) {
        return owner.getWorkbook().getPalette().getColor(index);
    }
    public void insertItem( int index,  String item) throws CellException {
        throw new CellException((short)37);
    }
    /**
     * Draws the outline rectangle, moving the origin when a size is negative: a width of -11 draws
     * from -11 with width 11, so a shape dragged leftward extends left of extent's corner.
     */
    void setClipRect( CellEditor editor,  Canvas canvas,  int width,  int height) {
        int left = 0;
        int top = 0;
        if(width < 0) {
            left = width;
            width = -width;
        }

        if(height < 0) {
            top = height;
            height = -height;
        }

        canvas.drawRect(left, top, width, height);
    }
    /**
     * Controls get no drag preview: shouldPaint refuses one while previewing.
     */
    final boolean isControl() {
        switch(this.getType()) {
            case eChart:
            case eButton:
            case eDropDown:
            case eCheckBox:
                return true;
            default:
                return false;
        }
    }

    final boolean isDrawn() {
        return this.drawn;
    }

    /**
     * BiffStreamWriter is passed here as a BiffHeader by writeBrush and writePen, so these checks
     * read the writer's format too.
     */
    protected final boolean isExcel97(BiffHeader header) {
        return header.biff8 && header.version == 11;
    }

    protected final boolean isVts(BiffHeader header) {
        return this.isCurVer(header) || header.version == 5 || header.version == 12;
    }

    protected final boolean isCurVer(BiffHeader header) {
        return header.biff8 && header.version == 13;
    }

    public final boolean isLineAuto() throws CellException {
        return this.requirePen().isAuto();
    }

    final boolean isLocked(CellEditor editor) {
        return false;
    }

    /**
     * A locked object on a protected sheet can be neither clicked nor moved.
     */
    final boolean isReadOnly() {
        return locked && owner.isProtected();
    }

    /**
     * Accepts the native codes only: eTextBox, eExcelDropDown and eExcelCheckBox are rejected even
     * though createByType builds objects for them.
     */
    public static final boolean isValidObjectType( short type) {
        switch(type) {
            case eLine:
            case eRectangle:
            case eOval:
            case eArc:
            case eChart:
            case eButton:
            case ePicture:
            case ePolygon:
            case eDropDown:
            case eCheckBox:
                return true;
            default:
                return false;
        }
    }

    public final boolean isVisible() {
        return this.visible;
    }

    /**
     * Starts editing an existing object from its pixel bounds and the pointer. Right and bottom
     * are made inclusive: bounds (10,20,50,60) give lastExtent (10,20,49,59).
     */
    void beginEdit( CellEditor editor,  Margins bounds,  int x,  int y) {
        previewing = false;
        if(editor.isReadOnly()) {
            editor.getTableState().addObject(this);
        } else {
            editor.getTableState().removeObject(this);
        }

        lastExtent.copy(bounds);
        --lastExtent.right;
        --lastExtent.bottom;
        anchorPoint.set(x, y);
        painted = false;
    }

    /**
     * The first paint must run before moveHandle changes extent, or the old preview would be drawn
     * at the new place and stay on screen. When painting is off, as for a control's preview,
     * invalidate moves the object itself instead.
     */
    final void updateDrag( CellEditor editor,  int dx,  int dy) {
        this.paint(editor);
        this.painted = this.moveHandle(editor, this.isLocked(editor), extent, dx, dy);
        this.paint(editor);
        if(!this.shouldPaint(editor)) {
            this.invalidate(editor, this.extent);
        }

    }

    /**
     * If a preview is showing, it is taken off and extent is written into m_pos; if nothing moved,
     * moveHandle left painted false and nothing is committed.
     */
    void finishDrag( CellEditor editor,  int dx,  int dy) {
        this.updateDrag(editor, dx, dy);
        if(this.painted) {
            this.paint(editor);
            this.painted = false;
            this.invalidate(editor, this.extent);
        }

    }

    /**
     * Normalises negative sizes first: left 100 with width -40 becomes left 60, width 40. A
     * drop-down takes its component's preferred height instead of the dragged one. As in setPos
     * and setVisible, update runs before and after the anchor changes, and the new anchor is then
     * mirrored into grobjss.
     */
    void invalidate( CellEditor editor,  Margins bounds) {
        int left = bounds.left;
        int width = bounds.width();
        int top = bounds.top;
        int height = bounds.height();
        if(width < 0) {
            left += width;
            width = -width;
        }

        if(height < 0) {
            top += height;
            height = -height;
        }

        if(this.getType() == eDropDown && this.handles != null && this.handles.component != null) {
            height = this.handles.component.getPreferredSize().height;
        }

        this.update(true);
        editor.getCellSpace().setShapeBounds(this.m_pos,  left,  top, left + width,  top + height);
        if (grobjss != null) {
            AnchoredBounds rect = (AnchoredBounds) grobjss.getResultPool().getSelection();
            try {
                rect.setRange(m_pos.getLeft(), m_pos.getTop(), m_pos.getRight(), m_pos.getBottom());
                grobjss.getResultPool().setContent(rect);
            } catch (CodeException e) {
                e.printStackTrace();
            }
        }
        this.update(true);
    }
    /**
     * Shifts only the preview rectangle; m_pos is not touched.
     */
    void offsetBy( int dx,  int dy) {
        extent.offset(dx, dy);
    }
    // Returns 0 when y is outside the segment's vertical span, else 2 if x is on or right of the segment, 1 if left.
    static final short hitSegment( Point2 from,  Point2 to,  int x,  int y,  boolean exclusive) {
        // With exclusive set, the row of the to endpoint is left out. Example: from (0,0) to
        // (10,10) at y 5 puts the crossing at x 5, so x 7 gives 2 and x 3 gives 1.
        if(from.y < to.y) {
            if(y < from.y || y > to.y - (exclusive?1:0)) {
                return 0;
            }
        } else if(y > from.y || y < to.y + (exclusive?1:0)) {
            return 0;
        }

        return (short)(x >= (int)((double)from.x + (double)(y - from.y) / (double)(to.y - from.y) * (double)(to.x - from.x))?2:1);
    }

    /**
     * The base class skips the record without reading its contents.
     */
    void readData( SheetReader reader) throws IOException {
        reader.skip();
    }

    /**
     * Version 12 files store a character count followed by the string; other versions store a
     * short string.
     */
    public final void readName( SheetReader reader) throws IOException {
        if(reader.version == 12) {
            this.setName(this.readObjString(reader, reader.readCharCount()));
        } else {
            this.setName(reader.readShortString());
        }

    }

    /**
     * Reads with biff8 cleared and restores the saved flag even when the read throws.
     */
    protected final String readObjString( SheetReader reader,  int length) throws IOException {
        boolean saved = reader.biff8;
        reader.biff8 = false;
        Object unused = null;

        String result;
        try {
            result = reader.readString(length);
        } finally {
            reader.biff8 = saved;
        }

        return result;
    }
    public void recalc() throws CellException {
    }
    final void unlock() {
        this.owner.getWorkbook().unlock();
    }
    /**
     * Unlinks the handle from the middle of the list through its predecessor, or advances the head
     * when it is the first node.
     */
    final void removeHandle( ShapeNode handle) {
        if(this.handles != null && handle != null) {
            ShapeNode previous = null;

            ShapeNode current;
            for(current = this.handles; current != null && current != handle; current = current.nextHandle) {
                previous = current;
            }

            if(previous != null) {
                previous.nextHandle = handle.nextHandle;
            } else if(current != null) {
                this.handles = current.nextHandle;
            }

        }
    }
    /**
     * Ends the drawing that setupGraphics began with beginPaint.
     */
    final void finishGraphics( Canvas canvas) {
        canvas.flush();
        canvas.endDrawing();
    }
    /**
     * Outside 0..2 it throws CellException 2 without changing anything; the lock is released in
     * both cases.
     */
    public final void setArrowLength( short length) throws CellException, CodeException {
        this.lock();

        try {
            if(length >= 0 && length <= 2) {
                this.getArrow().setEndAngle(length);
                if(grobjss != null) {
                    grobjss.setLineStyle(length);
                }
                this.update(true);
                return;
            }

            throw new CellException((short)2);
        } finally {
            this.unlock();
        }

    }
    /**
     * Accepts 0..5 and stores the value in the arrow and, when linked, in the reference's border
     * style.
     */
    public final void setArrowStyle( short style) throws CellException, CodeException {
        this.lock();

        try {
            if(style >= 0 && style <= 5) {
                this.getArrow().setStyle(style);
                if(grobjss != null) {
                    grobjss.setBorderStyle(style);
                }
                this.update(true);
                return;
            }

            throw new CellException((short)2);
        } finally {
            this.unlock();
        }

    }
    /**
     * Accepts 0..2, stored as the arrow's start angle and the reference's fill style.
     */
    public final void setArrowWidth( short width) throws CellException, CodeException {
        this.lock();

        try {
            if(width >= 0 && width <= 2) {
                this.getArrow().setStartAngle(width);
                if(grobjss != null) {
                    grobjss.setFillStyle(width);
                }
                this.update(true);
                return;
            }

            throw new CellException((short)2);
        } finally {
            this.unlock();
        }

    }
    public void setCell( short type,  int row,  int col) throws CellException {
        throw new CellException((short)37);
    }
    public void setCellCol( int col) throws CellException {
        throw new CellException((short)37);
    }
    public void setCellRow( int row) throws CellException {
        throw new CellException((short)37);
    }
    public void setCellType( short type) throws CellException {
        throw new CellException((short)37);
    }
    /**
     * Empty hooks in the base class.
     */
    public void setOrg() {
    }
    void onLoad() {
    }
    final void onUnload() {
    }
    public void setImage( byte[] data) throws CellException {
        throw new CellException((short)37);
    }
    public void setImageFileName( String fileName) throws CellException {
        throw new CellException((short)37);
    }
    public void setImageURL( String url) throws CellException {
        throw new CellException((short)37);
    }
    public void setItem( int index,  String item) throws CellException {
        throw new CellException((short) 37);
    }
    public void setItems(String str) throws CellException {
        throw new CellException((short) 37);
    }
    /**
     * The colour, style, auto and pattern setters call update(), while weight, arrows, position
     * and visibility call update(true).
     */
    public final void setLineAuto( boolean auto) throws CellException {
        this.lock();

        try {
            this.requirePen().setAutoValue(auto);
            this.update();
        } finally {
            this.unlock();
        }

    }
    /**
     * Stores the palette index of kind 0 that toNativeCoord returns; getLineColor maps it back.
     */
    public final void setLineColor( int color) throws CellException {
        this.lock();

        try {
            this.requirePen().setColor(this.toNativeCoord(color, 0));
            this.update();
        } finally {
            this.unlock();
        }

    }
    /**
     * Accepts 0..9 and 255; writePen translates these codes for older formats.
     */
    public final void setLineStyle( short style) throws CellException {
        this.lock();

        try {
            if((style < 0 || style > 9) && style != 255) {
                throw new CellException((short)2);
            }

            this.requirePen().setStyle(style);
            this.update();
        } finally {
            this.unlock();
        }

    }
    /**
     * Only negative weights are rejected; there is no upper bound here.
     */
    public final void setLineWeight( int weight) throws CellException {
        this.lock();

        try {
            if(weight < 0) {
                throw new CellException((short)2);
            }

            this.requirePen().setWeight(weight);
            this.update(true);
        } finally {
            this.unlock();
        }

    }

    /**
     * Taken under the lock; null is stored as given.
     */
    public final void setName(String name) {
        this.lock();

        try {
            this.name = name;
        } finally {
            this.unlock();
        }

    }

    /**
     * The pattern is not range-checked here; writeBrush turns codes above 18 into 1 for older
     * formats.
     */
    public final void setPattern( short pattern) throws CellException {
        this.lock();

        try {
            this.requireBrush().setPattern(pattern);
            this.update();
        } finally {
            this.unlock();
        }

    }
    public final void setPatternBG( int color) throws CellException {
        this.lock();

        try {
            this.requireBrush().setPatternColor(this.toNativeCoord(color, 0));
            this.update();
        } finally {
            this.unlock();
        }

    }
    /**
     * Uses palette kind 1, whereas the background colour and line colour use kind 0.
     */
    public final void setPatternFG( int color) throws CellException {
        this.lock();

        try {
            this.requireBrush().setFillColor(this.toNativeCoord(color, 1));
            this.update();
        } finally {
            this.unlock();
        }

    }
    public void setPoints( Point[] points,  boolean closed) throws CellException {
        throw new CellException((short)37);
    }


    /**
     * The two update calls surround the change, so the owner refreshes at the old and the new
     * position.
     */
    public void setPos( double x1,  double y1,  double x2,  double y2) throws CellException {
        this.lock();

        try {
            this.update(true);
            this.m_pos.setRange(x1, y1, x2, y2);
            this.update(true);
        } finally {
            this.unlock();
        }

    }
    public void setText( String text) throws CellException {
        throw new CellException((short)37);
    }
    public void setValue( int value) throws CellException {
        throw new CellException((short)37);
    }
    /**
     * Nothing happens when the flag already has the requested value.
     */
    public final void setVisible( boolean visible) {
        this.lock();

        try {
            if(this.visible != visible) {
                this.update(true);
                this.visible = visible;
                this.update(true);
            }
        } finally {
            this.unlock();
        }

    }
    /**
     * Sets the mode and clips drawing to the visible cell area: the clip starts one pixel past
     * each axis's endBeforeFirst and is no larger than either axis's endOffset or pixelLimit.
     */
    final void setupGraphics( CellEditor editor,  Canvas canvas) {
        canvas.beginPaint();
        int left;
        int top;
        int width;
        int height;
        // The preview uses line style 1 in XOR mode; a final paint uses normal mode with fill mode
        // 0.
        if(previewing) {
            canvas.setLineStyle(1);
            canvas.setXorMode();
        } else {
            canvas.setPaintMode();
            canvas.setFillMode(0);
        }

        canvas.clearBuffer();
        left = editor.getCellSpace().colAxis.endBeforeFirst + 1;
        top = editor.getCellSpace().rowAxis.endBeforeFirst + 1;
        width = editor.getCellSpace().colAxis.endOffset;
        // height briefly holds the column axis limit: endOffset 800 against pixelLimit 640 gives a
        // width of 640.
        height = editor.getCellSpace().colAxis.pixelLimit;
        if(width >= height) {
            width = height;
        }

        height = editor.getCellSpace().rowAxis.endOffset;
        int total = editor.getCellSpace().rowAxis.pixelLimit;
        if(height >= total) {
            height = total;
        }

        canvas.setClip(left, top, width, height);
    }
    public final void update() {
        this.update(false);
    }

    /**
     * Asks the owner to refresh this object; redraw is passed through and the third argument is
     * always false here.
     */
    public final void update(boolean redraw) {
        this.owner.refreshObject(this, redraw, false);
    }

    /**
     * Queues this object for updateObjs, but only when it has handles, and then has the host
     * validate again (SheetView.validateView runs updateObjs).
     */
    final void queueUpdate() {
        // Objects without handles are not queued, and an object queued twice gets setText twice;
        // host must be non-null.
        if(this.handles != null) {
            if(pendingObjects == null) {
                pendingObjects = new Vector();
            }

            pendingObjects.addElement(this);
            this.handles.view.host.invalidateView();
        }

    }

    /**
     * The no-argument overload is the refresh hook updateObjs calls; unlike setText(String) it
     * does not throw.
     */
    protected void setText() {
        this.update();
    }

    /**
     * Drains the queue from the front, removing each object after its setText runs, so objects
     * queued during the drain are handled in the same call. If setText throws, that object stays
     * at the front.
     */
    public static final void updateObjs() {
        if(pendingObjects != null) {
            if(pendingObjects.size() > 0) {
                while(pendingObjects.size() > 0) {
                    GRObject pending = (GRObject)pendingObjects.elementAt(0);
                    pending.setText();
                    pendingObjects.removeElementAt(0);
                }

            }
        }
    }

    /**
     * While previewing this depends only on the type; otherwise it follows the sheet's repaint
     * setting.
     */
    boolean shouldPaint( CellEditor pane) {
        if(this.previewing) {
            return !this.isControl();
        } else {
            return pane.getSheet().isRepaintEnabled();
        }
    }

    final boolean isNeither(boolean b1, boolean b2) {
        return !b1 && !b2;
    }

    /**
     * Writes four bytes: pattern colour, fill colour, pattern and auto flag. For formats other
     * than the current one, a normal pattern has its two colours swapped, and pattern codes above
     * 18 become 1.
     */
    protected final void writeBrush( BiffStreamWriter writer,  PatternStyle brush) throws IOException {
        byte fillColor = (byte)writer.clampToMin(brush.getFillColor(), 65);
        byte patternColor = (byte)writer.clampToMin(brush.getPatternColor(), 64);
        if(!this.isCurVer(writer)) {
            if(brush.isNormalPattern()) {
                byte swap = fillColor;
                fillColor = patternColor;
                patternColor = swap;
            }
        }

        writer.writeByte(patternColor);
        writer.writeByte(fillColor);
        byte pattern = (byte)brush.getPattern();
        if(!this.isCurVer(writer) && pattern > 18) {
            pattern = 1;
        }

        writer.writeByte(pattern);
        writer.writeByte((byte)(brush.isAuto()?1:0));
    }

    /**
     * The current format writes colour, style, a two-byte weight and the auto flag. Older formats
     * write colour, a translated style, a weight bucket and the auto flag, with unlisted styles
     * kept as 0 and 255 becoming -1.
     */
    protected final void writePen( BiffStreamWriter writer,  Fill2 pen) throws IOException {
        byte color = (byte)writer.clampToMin(pen.arity(), 64);
        writer.writeByte(color);
        if(this.isCurVer(writer)) {
            writer.writeByte((byte)pen.getStyle());
            writer.writeShort((short)pen.getWeight());
        } else {
            // older formats use their own line style codes and a 0..3 weight scale
            byte style = 0;
            switch(pen.getStyle()) {
                case 1:
                    style = 0;
                    break;
                case 2:
                case 3:
                    style = 2;
                    break;
                case 4:
                    style = 1;
                    break;
                case 5:
                    style = 3;
                    break;
                case 6:
                    style = 6;
                    break;
                case 7:
                    style = 7;
                    break;
                case 8:
                    style = 8;
                    break;
                case 9:
                    style = 4;
                    break;
                case 255:
                    style = -1;
            }

            writer.writeByte(style);
            // Divides by 20, rounds half up and caps at 3: weight 45 gives 2.75, stored as 2;
            // weight 9 gives 0; weight 70 gives 4, stored as 3.
            int weight = (int)((double)pen.getWeight() / 20.0D + 0.5D);
            if(weight < 1) {
                writer.writeByte((byte)0);
            } else if(weight < 2) {
                writer.writeByte((byte)1);
            } else if(weight < 3) {
                writer.writeByte((byte)2);
            } else {
                writer.writeByte((byte)3);
            }
        }

        writer.writeByte((byte)(pen.isAuto()?1:0));
    }
    /**
     * Mirrors readObjString: the text is written with biff8 cleared and the flag restored
     * afterwards.
     */
    protected final void writeObjString( BiffStreamWriter writer,  String text,  int length) throws IOException {
        boolean saved = writer.biff8;
        writer.biff8 = false;

        try {
            writer.writeStringFixed(text, length);
        } finally {
            writer.biff8 = saved;
        }

    }
    /**
     * Passing null unlinks the object, after which the mirroring methods change only local state.
     */
    public final void setGRObjectSS( CellRef ref) {
        this.grobjss = ref;
    }

    /**
     * Copies the reference's fill into the local brush through the locking setters. For patterns 2
     * and up the foreground and background come across as they are, while for 0 and 1 they are
     * swapped and the brush flags are not reset. An exception is printed and stops the remaining
     * steps, keeping the ones already done.
     */
    public final void getBrushX() {
        PatternStyle brush = this.getBrush();
        if(brush != null) {
            if(this.grobjss != null) {
                try {
                    short pattern = this.grobjss.getPattern();
                    this.setPattern(pattern);
                    this.setPatternFG(pattern >= 2?this.grobjss.getPatternFG():this.grobjss.getPatternBG());
                    this.setPatternBG(pattern >= 2?this.grobjss.getPatternBG():this.grobjss.getPatternFG());
                    if(pattern >= 2) {
                        brush.resetFlags();
                    }
                } catch (CellException | CodeException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Writes the local pattern and colours into the reference with the same swap rule as
     * getBrushX; a failure is printed and ends the transfer.
     */
    public final void setBrushX() {
        PatternStyle brush = this.getBrush();
        if(brush != null) {
            if(this.grobjss != null) {
                try {
                    short pattern = this.getPattern();
                    this.grobjss.setVAlign(pattern);
                    int patternFG = this.getPatternFG();
                    int patternBG = this.getPatternBG();
                    this.grobjss.setPatternColor(pattern >= 2?patternFG:patternBG);
                    this.grobjss.setBackColor(pattern >= 2?patternBG:patternFG);
                } catch (CellException | CodeException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Goes through the validating setters, so a line style outside 0..9 and 255 throws
     * CellException 2, which is printed here, and the colour and weight are then not applied.
     */
    public final void getPenX() {
        Fill2 pen = this.getPen();
        if(pen != null) {
            if(this.grobjss != null) {
                try {
                    this.setLineStyle(this.grobjss.getPenStyle());
                    this.setLineColor(this.grobjss.getPenColor());
                    this.setLineWeight(this.grobjss.getPenWeight());
                } catch (CellException | CodeException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Sends style, colour and weight to the reference in that order; the first failure stops the
     * rest.
     */
    public final void setPenX() {
        Fill2 pen = this.getPen();
        if(pen != null) {
            if(this.grobjss != null) {
                try {
                    this.grobjss.setHAlign(this.getLineStyle());
                    this.grobjss.setForeColor(this.getLineColor());
                    this.grobjss.setFillColor(this.getLineWeight());
                } catch (CellException | CodeException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Does what invalidate does but through the given grid, and calls no update, so refreshing is
     * left to the caller.
     */
    final void updateSS(CellGridView grid, Margins bounds) {
        int left = bounds.left;
        int width = bounds.width();
        int top = bounds.top;
        int height = bounds.height();
        if (width < 0) {
            left += width;
            width = -width;
        }

        if (height < 0) {
            top += height;
            height = -height;
        }

        if (this.getType() == eDropDown && this.handles != null && this.handles.component != null) {
            height = this.handles.component.getPreferredSize().height;
        }

        grid.setShapeBounds(this.m_pos, left, top, left + width, top + height);

        if(grobjss != null) {
            AnchoredBounds result = (AnchoredBounds)grobjss.getResultPool().getSelection();
            try {
                // The bounds come from getPos, which reads the object's own position under the
                // workbook lock.
                result.setRange(getPos().getX1(), getPos().getY1(), getPos().getX2(), getPos().getY2());
                grobjss.getResultPool().setContent(result);
            } catch (CodeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lets go of the object's formulas, for a copy no longer used (an undo step's saved object),
     * so that the calc engine drops them.
     */
    public final void releaseView() {
        // Walks the formulas from last to first and skips null entries.
        for (int f = getFormulaCount(); f-- > 0;)
            if (getFormula(f) != null)
                getFormula(f).markStale();
    }

    /** Whether the object is among the selected objects that its sheet keeps while another sheet is shown. */
    boolean selected;

    /**
     * How far, in screen pixels, the selection handles stand out of the object's rectangle (the
     * three units scaleBounds grows it by at 100%): a view repaints that much around the object.
     */
    final int getBorderPadding() {
        // (dpi + 36) / 72 rounds dpi / 72 to the nearest integer, at least 1: 96 dpi gives 3
        // pixels, 144 dpi gives 6, and 30 dpi still gives 3.
        return 3 * Math.max((screenDpiX + 36) / 72, 1);
    }

    /**
     * Whether the drag that shows this object's preview (beginDrag to endDrag) is the given
     * editor's: its move tool holds the object.
     */
    final boolean isEditedBy(CellEditor editor) {
        // editor.moveState must be an ObjectDragTool, or the cast throws ClassCastException.
        return ((ObjectDragTool) editor.moveState).hitObject == this;
    }

    /**
     * Puts the object back to an anchor a view saved for it; null leaves it where it is.
     */
    final void restoreState(CellBounds saved) {
        // Copies into the existing m_pos and calls no update, so the caller must refresh the view.
        if (saved != null) {
            m_pos.copy(saved);
        }
    }
}
