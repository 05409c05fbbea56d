/*
 * A fill format record for a series point that adds automatic colors and a stored data value to
 * ChartFormat. While array mode is on, the stored automatic colors are pushed into the fill, with
 * position as the fore color and valueIndex as the back. Turning array mode off, clearing the
 * pattern or disabling auto format leaves them unused. writeTo and readFrom map the record to and
 * from FillSettings, and the value travels in property 0x186 as a buffer that holds a Guid.
 */
package com.mirafen.chart;

import com.mirafen.util.Copyable;
import com.mirafen.util.Guid;
import com.mirafen.util.FormatSetter;
import com.mirafen.util.Scope;
import com.mirafen.util.StyleUnits;
import com.mirafen.util.TransientNode;
import app.render.CellValue;
import app.render.ChartFormat;
import app.render.DrawingHost;
import app.render.PropertyStore;
import app.io.Buffers;
import java.nio.ByteBuffer;
import app.format.PatternValue;
import app.format.PatternDef;

public class SeriesDataRecord extends ChartFormat implements RectDefaults
{
   private int valueIndex;
   private int position;
   private boolean arrayMode;
   private boolean reversed;
   private CellValue value;

   public SeriesDataRecord(DrawingHost owner)
   {
      super(owner);
   }

   /**
    * Defaults are back color 0, fore 1, array mode on, not reversed and not used, so writeTo
    * writes nothing until the record is marked used.
    */
   public final void reset()
   {
      super.reset();
      valueIndex = 0;
      setBackColorRaw(0);
      position = 1;
      setForeColorRaw(1);
      arrayMode = true;
      reversed = false;
      setUsed(false);
   }

   public final boolean getArray()
   {
      return arrayMode;
   }

   /**
    * Turning array mode on pushes the stored automatic colors before the flag is set; either way
    * changeAll is marked.
    */
   public final void setArray(boolean arrayMode)
   {
      if (arrayMode)
      {
         refreshPosition();
      }
      this.arrayMode = arrayMode;
      setChanged(changeAll, true);
   }

   /**
    * Turning array mode off first means the back color keeps the automatic index only as a plain
    * color.
    */
   public final void clearPattern()
   {
      setArray(false);
      setBackColorRaw(valueIndex);
      super.clearPattern();
   }

   public final void setAutoFormat(boolean enabled)
   {
      if (!enabled)
      {
         setArray(false);
      }
      super.setAutoFormat(enabled);
   }

   /**
    * Creates an empty record on the same owner; no field is copied here.
    */
   public final TransientNode copyWith(Scope scope)
   {
      return new SeriesDataRecord(this.owner);
   }

   public final void copy(Copyable source, Scope scope)
   {
      super.copy(source, scope);
      // Shares the source's CellValue object rather than duplicating it.
      value = ((SeriesDataRecord) source).value;
   }

   public final void checkSpec(FormatSetter source)
         throws StyleUnits
   {
      try
      {
         super.checkSpec(source);
      }
      catch (com.mirafen.util.StyleUnits e)
      {
         if (source instanceof PatternValue)
         {
            // Errors from lenient sources are ignored.
         }
         else
         {
            throw e;
         }
      }
   }

   /**
    * The automatic colors (position the fore, index the back palette index) are always stored, but
    * reach the fill only while array mode is on.
    */
   final void setDefaultColors(int position, int valueIndex)
   {
      this.position = position;
      this.valueIndex = valueIndex;
      if (getArray())
      {
         refreshPosition();
      }
   }

   private final void refreshPosition()
   {
      setBackColorRaw(valueIndex);
      setForeColorRaw(position);
   }

   /**
    * Only a used record writes anything, and the fill kind goes by priority. Array mode with
    * changeAll defined makes the fill active. Failing that, auto format off with autoChanged
    * defined gives no fill. Failing that, a defined pattern gives the default colors when there is
    * no fill, or a gradient otherwise. The reversed flag is written separately whenever it is
    * defined.
    */
   public final void writeTo(FillSettings fill)
   {
      if (isUsed())
      {
         if (getArray() && isDefined(changeAll))
         {
            fill.setActive();
         }
         else if (!isAutoFormat() && isDefined(autoChanged))
         {
            fill.setNone();
         }
         else if (isDefined(patternChanged))
         {
            if (isNoFill())
            {
               fill.setValues(getDefaultForeColor(), getDefaultBackColor());
            }
            else
            {
               fill.setGradientKind();
               writeTo(fill.getGradient(), true);
            }
         }
         if (isDefined(REVERSED))
         {
            fill.setInverted(reversed);
         }
      }
   }

   /**
    * A gradient is read by the superclass. Otherwise pattern and colors are marked changed, and a
    * pattern fill that is not active passes its second value before its first to setColors. Array
    * mode, auto format and reversed always come from the fill, with their change marks set.
    */
   public final void readFrom(FillSettings fill)
   {
      if (fill.hasGradient())
      {
         super.readFrom(fill.getGradient());
      }
      else
      {
         setChanged(patternChanged, true);
         setChanged(foreChanged, true);
         setChanged(backChanged, true);
         if (fill.isPattern() && !fill.isActive())
         {
            setColors(fill.getSecondValue(), fill.getFirstValue());
         }
      }
      setChanged(changeAll, true);
      setChanged(REVERSED, true);
      setChanged(autoChanged, true);
      arrayMode = fill.isActive();
      autoFormat = !fill.isSolid();
      reversed = fill.isInverted();
   }

   /**
    * The value is created from the index of the kind in propertyOrder; a kind not in that list
    * leaves the value unchanged.
    */
   protected final void updateDataIndex(PatternDef kind)
   {
      for (int i = 0; i < propertyOrder.length; i++)
      {
         if (kind == propertyOrder[i])
         {
            value = new CellValue(getFontTable().getPrimary(i));
            break;
         }
      }
   }

   /**
    * Offset 8 lies just past the two shorts and the four-byte length that writeDataIndex puts
    * first. The Guid picks the cell value, and its index in the font table picks the pattern kind.
    */
   protected final void readDataIndex(PropertyStore store)
   {
      if (store.isMarked((short)0x186))
      {
         byte[] bytes = store.getBuffer((short)0x186).array();
         Guid guid = new Guid(bytes, 8);
         value = new CellValue(getFontTable().findCell(guid));
         pattern = propertyOrder[getFontTable().indexOf(guid)];
      }
      else
      {
         super.readDataIndex(store);
      }
   }

   protected final void writeDataIndex(PropertyStore store)
   {
      int index = value.typeIndex();
      short code = value.typeCode(index);
      short flags = value.typeFlags(index);
      // size is the buffer size requested from the store; the length stored later is measured
      // separately.
      int size = 4 + 4 + value.getHashBuffer().bytes.length +
            (value.isArray() ? value.getValueBuffer().bytes.length : 0) +
            (value.isSpecial() ? 0 : 1) + value.getBytes().length;
      ByteBuffer byteBuffer = store.allocBuffer(
            (short)0x186,
            size);
      byteBuffer.putShort((short)(flags << 4));
      byteBuffer.putShort(code);
      int start = byteBuffer.position();
      // Room for the length, written once the value is in place.
      Buffers.reserve(byteBuffer, 4);
      value.writeTo(index, byteBuffer);
      // The length counts from the reserved slot, so a value that writes 20 bytes stores 24; the
      // absolute put leaves the position at the end of the value.
      byteBuffer.putInt(start, byteBuffer.position() - start);
      store.setBuffer((short)0x186, byteBuffer);
   }
}
