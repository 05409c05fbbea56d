package app.sheet;

import app.render.CellContent;
import app.render.CellList;
import app.render.CellStorage;
import app.render.SheetData;
import app.render.ObjectUtils;

import com.mirafen.AxisMetrics;
import com.mirafen.util.Copyable;
import com.mirafen.util.Handle;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;

import formula2.Formula2;

public class CellData extends ObjectBase implements Drawable, SheetData {

  private RangeView view = new RangeView(this);

  AnchoredShape recalc;
  private CellRef cursor;
  public short type;
  public int styleIndex;
  public boolean autoRecalc;
  public boolean hidden;
  public boolean printable;
  public boolean enabled;
  CellContent content;
  public ChartBase container;
  public int level;
  /** The object's id in its sheet (SheetStateManager hands ids out). */
  public int id;
  /** Locked against edits while the sheet is protected, as objects are by default. */
  public boolean locked = true;
  byte[] attributes;
  Formula2 dataCallback;

  public CellData () {
    // -1 marks that no style is assigned.
    this.styleIndex = -1; // no style by default
    this.enabled = true;
    this.printable = true;
    this.autoRecalc = true;
    this.hidden = false;
  }

  public CellData ( CellContent content ) {
    this();
    setContent(content);
  }

  protected CellData ( CellData original, Scope scope ) {
    super(original, scope);
    // This copy path needs content to be non-null; the chart container may be null.
    content = (CellContent) original.content.cloneFor(scope);
    container = original.container != null ?
                (ChartBase) original.container.cloneFor(scope) : null;
  }

  @Override
  protected TransientNode createCopy( Scope scope ) {
    return new CellData(this, scope);
  }

  @Override
  public final com.mirafen.CellRangeView getView() {
    return view;
  }

  @Override
  protected final void copyFrom ( Copyable original, Scope scope ) {
    CellData other = (CellData) original;
    type = other.type;
    styleIndex = other.styleIndex;
    autoRecalc = other.autoRecalc;
    hidden = other.hidden;
    printable = other.printable;
    enabled = other.enabled;
    // Content and container are taken from the other cell and remapped into the target scope.
    content = (CellContent) ObjectUtils.copyWith((Handle) other.content, scope);
    container = (ChartBase) ObjectUtils.copyWith((Handle) other.container, scope);
  }

  /**
   * Returns the cursor, created on first use for the container or the content.
   */
  public final CellRef getCursor() {
    if (cursor == null) {
      // A group container gets a delegating cursor; every other case wraps the content. The cursor
      // is cached, so a later container change does not replace it.
      if (container != null && container instanceof SheetEngine) {
        cursor = new DelegatingSheet((SheetEngine) container);
      } else {
        cursor = new CellRef(content);
      }
    }
    return cursor;
  }

  final AxisMetrics getAxisMetrics() {
    return AxisMetrics.of(content.parent.getOwner());
  }

  public final int getStyleIndex() { return styleIndex; }

  public final Formula2 getSeries(int i) {
    return (container != null ? container.getSeries(i) : null);
  }

  public final ShapeObject getItem(int i) {
    return (container != null ? container.getItem(i) : null);
  }

  public final int getCount() {
    return (container != null ? container.getCount() : 0);
  }

  public final boolean isFlagSet() {
    return content.hasFlag((short) 959);
  }

  public final void setFlagSet(boolean isFlagSet) {
    content.setFlag((short) 959, isFlagSet);
  }
  /**
   * Sets the content and derives the type from it.
   */
  public final void setContent(CellContent content) {
    this.content = content;
    // 30 is the type kept when the category matches none of the cases below.
    this.type = (short) 30;
    switch (content.kind) {
      case 3:
        this.type = (short) 8;
        break;
      case 2:
        if (content instanceof ChartBase) {
          // Only category 2 content that is a ChartBase becomes the container, and the type then
          // comes from its kind.
          container = (ChartBase) content;
          type = container.kind;
        }
        break;
      case 1:
        switch (content.type) {
          case 0:
            type = 2; break;
          case 1:
            type = 3; break;
          case 2:
            type = 1; break;
          case 3:
            type = 6; break;
          case 4:
            type = 25; break;
          case 9:
            type = 9; break;
          case 19:
            type = 4; break;
        }
        break;
    }
  }

  final AnchoredShape getAnchoredShape() {
    CellStorage cacheRect = content.getStorage();
    // The cached shape follows the content's storage whenever it changes.
    if (recalc != cacheRect) recalc = (AnchoredShape) cacheRect;
    return recalc;
  }

  public final void recalc () {
    if (container != null) container.recalc();
  }

  public final void refresh () {
    content.markChanged();
  }

  /**
   * Passes the kind on to each item of a list; other content marks its series formulas as in use
   * (markStale, as Workbook.clearSheets marks the cells' formulas before the engine's sweep).
   */
  public final void setKind (short id) {
    if (!content.isGroup()) {
      // Series are refreshed from the last to the first; getSeries must not return null while
      // getCount is above zero.
      for (int i = getCount(); i-->0;) {
        getSeries(i).markStale();
      }
    } else {
      CellList list =
              (CellList) content;
      for (int i = 0; i < list.childCount(); i++)
        list.getChild(i).cellData.setKind(id);
    }
    // The data callback is refreshed only when attributes were set, so setAttributes must pass a
    // callback together with non-null attributes.
    if (attributes != null) {
      getAxisMetrics().refresh(false, false, false);
      dataCallback.markStale();
    }
  }

  public final void setAttributes( byte[] attributes, Formula2 dataCallback ) {
    this.attributes = attributes;
    this.dataCallback = dataCallback;
  }

  public final byte[] getAttributes() {
    return attributes;
  }

  public final Formula2 getDataCallback() {
    return dataCallback;
  }

  /**
   * The cells the content is anchored to (its cell anchor).
   */
  public final com.mirafen.CellArea getArea() {
    return getAnchoredShape();
  }
}
