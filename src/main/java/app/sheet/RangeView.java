/*
 * Adapts one CellData to the com.mirafen.CellRangeView contract, so a drawn object can be
 * positioned, tested and indexed through that interface. Most geometric calls fetch the
 * AnchoredShape from CellData.getAnchoredShape and forward to it, and most setters then call
 * markChanged on the content. Objects of type 25 are read as ShapeNode content whose width and
 * height stand in for the row and column coordinates. Views are chained through a single next link
 * that dispose unlinks along the chain, several binding hooks do nothing, and clipTo and
 * refreshView throw NotSupportedException.
 */
package app.sheet;

import app.format.ChildItem;
import app.format.NodePool;
import app.format.NodeType;
import app.format.RectDouble;
import app.format.SpatialNode;
import app.render.CellContent;
import app.render.ShapeNode;

import com.mirafen.AxisMetrics;
import com.mirafen.CellArea;
import com.mirafen.util.BaseValue;
import com.mirafen.util.Copyable;
import com.mirafen.util.Scope;
import com.mirafen.util.StyleUnits;
import com.mirafen.util.TransientNode;

class RangeView extends BaseValue implements com.mirafen.CellRangeView {

  /**
   * Head of the view chain: setNext sets it, next returns it, and dispose clears it.
   */
  private com.mirafen.CellRangeView clone;
  /**
   * The wrapped CellData, fixed at construction; CellData builds its one view in a field
   * initializer, passing itself.
   */
  private final CellData copy;

  private final CellData getTarget() {
    return copy;
  }

  public final TransientNode copyWith (Scope scope) {
    // Clones the content into the scope and returns the view held by the clone's CellData, so no
    // RangeView is built directly here.
    return (TransientNode) ((CellContent) copy.content.cloneFor(scope)).cellData.getView();
  }

  public final void copy (Copyable original, Scope scope) {
    CellData other = ((RangeView) original).getTarget();
    // Content is copied in place, while the container is replaced by a clone for the scope, or by
    // null when the source has none.
    copy.content.copy(other.content, scope);
    copy.container = (other.container != null ? (ChartBase) other.
            container.cloneFor(scope) : null);
  }

  public final app.format.NodeType getRange() {
    return com.mirafen.CellRangeView.STYLE_PLAIN;
  }

  /**
   * Duplicates this view into the scope, then shifts the duplicate, so bindTo(scope, 2, 3) passes
   * 2 and 3 to offset on the copy and leaves this view unmoved.
   */
  public final com.mirafen.CellRangeView bindTo(
          Scope scope, int dRow, int dColumn) {
    com.mirafen.CellRangeView view =
            (com.mirafen.CellRangeView) duplicate2(scope);
    view.offset(dRow, dColumn);
    return view;
  }

  public final com.mirafen.CellRangeView copyEdge(
          com.mirafen.ObjectKind sizeType, boolean max) {
    return null;
  }

  /**
   * For type 25 the offsets also resize the shape: width 10 with dRow 5 becomes 15, and the short
   * cast wraps values past the short range.
   */
  public final void offset(int dRow, int dColumn) {
    copy.getAnchoredShape().translate(dRow, dColumn);
    copy.content.markChanged();
    if (copy.type == 25) {
      ShapeNode shape =
              (ShapeNode) copy.content;
      shape.setWidth((short) (shape.getWidth() + dRow));
      shape.setHeight((short) (shape.getHeight() + dColumn));
    }
  }

  /**
   * Uses moveBy instead of translate and, unlike offset, leaves a type-25 shape's width and height
   * unchanged.
   */
  public final void scrollTo (int dRow, int dColumn) {
    copy.getAnchoredShape().moveBy(dRow, dColumn);
    copy.content.markChanged();
  }

  public final void setLeft (int leftInsets) {
    copy.getAnchoredShape().setLeftInset(leftInsets);
    copy.content.markChanged();
  }

  public final void setTop (int topInsets) {
    copy.getAnchoredShape().setTopInset(topInsets);
    copy.content.markChanged();
  }

  public final void setRight (int rightInsets) {
    copy.getAnchoredShape().setRightInset(rightInsets);
    copy.content.markChanged();
  }

  public final void setBottom (int bottomInsets) {
    copy.getAnchoredShape().setBottomInset(bottomInsets);
    copy.content.markChanged();
  }

  public final void clipTo (int leftInset,
          int topInset, int rightInset, int bottomInset) {
    throw new com.mirafen.util.NotSupportedException();
  }

  public final void refreshView () {
    throw new com.mirafen.util.NotSupportedException();
  }

  /**
   * For type 25 both dimensions must lie within closed ranges: width 5 and height 7 against (0, 0,
   * 10, 10) gives true; other objects ask the anchored shape for intersection.
   */
  public final boolean overlaps (int minWidth, int minHeight,
          int minWidthFit, int minHeightFit) {
    if (copy.type == 25) {
      ShapeNode shape =
              (ShapeNode) copy.content;
      short width = shape.getWidth(),
              height = shape.getHeight();
      return width >= minWidth && width <= minWidthFit &&
              height >= minHeight && height <= minHeightFit;
    } else {
      return copy.getAnchoredShape().intersects(
                 minWidth, minHeight, minWidthFit, minHeightFit);
    }
  }

  /**
   * Same range test as overlaps for type 25; other objects ask the anchored shape for containment
   * instead of intersection.
   */
  public final boolean coversBounds (int minWidth, int minHeight,
          int maxWidth, int maxHeight) {
    if (copy.type == 25) {
      ShapeNode shape =
              (ShapeNode) copy.content;
      short width = shape.getWidth(),
              height = shape.getHeight();
      return width >= minWidth && height >= minHeight &&
              width <= maxWidth && height <= maxHeight;
    } else {
      return copy.getAnchoredShape().contains(
                 minWidth, minHeight, maxWidth, maxHeight);
    }
  }

  /**
   * For type 25, left and right both return the width and top and bottom the height, so the object
   * reads as a single point.
   */
  public final int getLeft() {
    if (copy.type == 25) {
      return ((ShapeNode) copy.content).getWidth();
    }
    return copy.getAnchoredShape().getFirstRow();
  }

  public final int getTop() {
    if (copy.type == 25) {
      return ((ShapeNode) copy.content).getHeight();
    }
    return copy.getAnchoredShape().getFirstColumn();
  }

  public final int getRight() {
    if (copy.type == 25) {
      return ((ShapeNode) copy.content).getWidth();
    }
    return copy.getAnchoredShape().getLastRow();
  }

  public final int getBottom() {
    if (copy.type == 25) {
      return ((ShapeNode) copy.content).getHeight();
    }
    return copy.getAnchoredShape().getLastColumn();
  }

  /**
   * Type 25 yields a one-point area built from width and height; other objects return the anchored
   * shape itself as the area.
   */
  public final CellArea nextCell() {
    if (copy.type == 25) {
      ShapeNode shape =
              (ShapeNode) copy.content;
      short width = shape.getWidth(),
              height = shape.getHeight();
      return new CellArea(width, height, width, height);
    } else {
      return copy.getAnchoredShape();
    }
  }

  /**
   * Returns true and recomputes bounds when a growing axis reaches its size: with rowSize 100, a
   * last row of 100 triggers, as does a row-anchored first row of 99.
   */
  public final boolean prepareMove (boolean increaseBounds,
          boolean increaseInsets, int rowSize, int columnSize) {
    AnchoredShape cachedShape = copy.getAnchoredShape();
    if ((increaseBounds && cachedShape.getLastRow() >= rowSize) ||
            (increaseInsets && cachedShape.getLastColumn() >= columnSize) ||
            (increaseBounds && cachedShape.isRowAnchored() &&
            cachedShape.getFirstRow() >= (rowSize - 1)) ||
            (increaseInsets && cachedShape.isColumnAnchored() &&
            cachedShape.getFirstColumn() >= (columnSize - 1))) {
      copy.content.resetBounds();
      cachedShape.computeBounds(AxisMetrics.of(copy.content.parent.getOwner()));
      return true;
    }
    return false;
  }

  /**
   * Returns nothing; bounds are reapplied and the content marked changed only when a last row or
   * column reaches its size.
   */
  public final void moveTo (boolean increaseBounds,
          boolean increaseInsets, int rowSize, int columnSize) {
    AnchoredShape cachedShape = copy.getAnchoredShape();
    // Unlike prepareMove, anchoring is not checked and bounds are only reapplied.
    if ((increaseBounds && cachedShape.getLastRow() >= rowSize) ||
            (increaseInsets && cachedShape.getLastColumn() >= columnSize)) {
      cachedShape.applyBounds(AxisMetrics.of(copy.content.parent.getOwner()));
      copy.content.markChanged();
    }
  }

  /**
   * Type 25 always counts as visible; otherwise visibility is the inverse of keepSize.
   */
  public final boolean isVisible () {
    if (copy.type == 25) return true;
    return !copy.getAnchoredShape().keepSize;
  }

  /**
   * The argument is ignored; true whenever the shape's visible flag is false.
   */
  public final boolean spansAll (boolean useStyle) {
    return !copy.getAnchoredShape().visible;
  }

  public final boolean isEdgeExpandable (boolean useStyle) {
    return false;
  }

  public final boolean canMoveAlong (boolean useStyle) {
    return false;
  }

  public final boolean isLeadingExpandable (boolean useStyle) {
    return false;
  }

  public final boolean canFollow (boolean useStyle) {
    return false;
  }

  /**
   * Only property 7 can match, and only for an object that is not hidden and whose shape does not
   * keep its size.
   */
  public final boolean isOfType (short property) {
    AnchoredShape cachedShape = copy.getAnchoredShape();
    return property == 7 && !copy.hidden && !cachedShape.keepSize;
  }

  /**
   * False only when the shape keeps its size while its visible flag is false.
   */
  public final boolean isShiftable() {
    AnchoredShape cachedShape = copy.getAnchoredShape();
    return !cachedShape.keepSize || cachedShape.visible;
  }

  /**
   * The argument is ignored; the answer depends only on whether the object is of type 25.
   */
  public final boolean hasFlags (short type) {
    if (copy.type == 25) {
      return true;
    }
    return false;
  }

  public final boolean isEmpty () {
    return false;
  }

  public final boolean isKind (com.mirafen.ObjectKind sizeType) {
    return false;
  }

  /**
   * Looks up the axis metrics of the content's parent owner and asks whether option 1 is allowed.
   */
  public final boolean isMerged () {
    return copy.getAxisMetrics().isAllowed(1);
  }

  /**
   * These range-spec hooks do nothing for drawn objects.
   */
  public final void updateOutside (com.mirafen.CellRangeSpec view) {}

  public final void bindOverflow (com.mirafen.CellRangeSpec view) {}

  public final void bindEdge (com.mirafen.CellRangeSpec view) {}

  public final void bindInside (com.mirafen.CellRangeSpec view) {}

  public final void updateHit (com.mirafen.CellRangeSpec view) {}

  public final void bindDropped (com.mirafen.CellRangeSpec view) {}

  public final void mergeItems (com.mirafen.CellRangeSpec view) {}

  /**
   * Walks the chain from the head, cutting each view's link before moving on, so every later view
   * is unlinked, then clears the head.
   */
  public final void dispose() {
    com.mirafen.CellRangeView view =
                             clone, next;
    while (view != null) {
      next = view.next();
      view.setNext((com.mirafen.CellRangeView) null);
      view = next;
    }
    clone = null;
  }

  public final void setNext (com.mirafen.CellRangeView originalView) {
    clone = originalView;
  }

  public final com.mirafen.CellRangeView next() {
    return clone;
  }

  /**
   * On the x axis this view itself goes into the table's object index (the cast needs it to be a
   * ChildItem at run time); otherwise the content is added to its parent.
   */
  public final void addTo(
          AxisMetrics table, boolean xAxis) {
    if (xAxis) {
      table.objectIndex.insert((ChildItem) this);
    } else copy.content.parent.add(copy.content);
  }

  /**
   * A StyleUnits thrown while removing the content from its parent is rethrown wrapped in
   * WrappedException.
   */
  public final void removeFrom(
          AxisMetrics table, boolean xAxis) {
    if (xAxis) {
      table.objectIndex.delete(this);
    } else try {
      copy.content.parent.remove(copy.content);
    } catch (StyleUnits ex) {
      throw new com.mirafen.util.WrappedException(ex);
    }
  }

  /**
   * Node-pool membership is not tracked, and asNode below returns null.
   */
  public final void addTo (NodePool tree1) {}

  public final void removeFrom (NodePool tree1) {}

  public final SpatialNode asNode () {
    return null;
  }

  public final NodeType getType () {
    return getRange();
  }

  /**
   * Spatial metrics come straight from the anchored shape, which getAnchoredShape refetches from
   * the content's storage on each call.
   */
  public final long enlargement (ChildItem x2) {
    return copy.getAnchoredShape().enlargement(x2);
  }

  public final long overlap (ChildItem x2) {
    return copy.getAnchoredShape().overlap(x2);
  }

  public final long getArea () {
    return copy.getAnchoredShape().getArea();
  }

  public final void copyTo (RectDouble obj) {
    copy.getAnchoredShape().copyTo(obj);
  }

  public final long overlapArea (RectDouble obj) {
    return copy.getAnchoredShape().overlapArea(obj);
  }

  public final void expandTo (RectDouble obj) {
    copy.getAnchoredShape().expandTo(obj);
  }

  public final boolean intersects (RectDouble obj) {
    return copy.getAnchoredShape().intersects(obj);
  }

  public final boolean isContainedBy (RectDouble obj) {
    return copy.getAnchoredShape().isContainedBy(obj);
  }

  /**
   * Package-private; the given CellData becomes the fixed target of every call.
   */
  RangeView(CellData proxy) {
    copy = proxy;
  }

  /**
   * A shape that neither moves nor sizes with its cells keeps its place: applyBounds puts its
   * anchors back on its stored position.
   */
  public final boolean isFixed() {
    AnchoredShape cachedShape = copy.getAnchoredShape();
    return cachedShape.visible && cachedShape.keepSize;
  }

  /**
   * Exactly the negation of isFixed, so both change with the same two shape flags.
   */
  public final boolean isInsideMovable() {
    return !isFixed();
  }

  /**
   * Tests against nextCell, so a type-25 object is covered when the area encloses its one-point
   * area.
   */
  public final boolean isCoveredBy(CellArea area) {
    return area.encloses(nextCell());
  }

  public final void bindSource (com.mirafen.CellRangeSpec view) {}

  public final void bindDest (com.mirafen.CellRangeSpec view) {}

  public final void setSpanContext (com.mirafen.CellRangeSpec view) {}
}
