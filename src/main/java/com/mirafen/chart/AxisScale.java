/*
 * Builds and maintains a date axis whose values are date serials. rebuildTicks first runs
 * autoScale, which derives the base step (unitLevel with majorUnit) and any automatic bounds from
 * the numeric data cells read through super.getCell. It then walks from minValue to maxValue by
 * that step into ticks, and update derives the major marks into cells, either by a coarser walk or
 * by striding over the base ticks. Setters that change a bound or an automatic flag call
 * fireUpdate, which rebuilds and then invalidates the sheet. The tracker and dateValue fields are
 * scratch state shared by every method, so no two walks or conversions may interleave.
 */
package com.mirafen.chart;

import com.mirafen.util.CellContext;
import com.mirafen.util.CellRecord;
import com.mirafen.util.Copyable;
import com.mirafen.util.DateTimeValue;
import com.mirafen.util.FormulaWriter;
import com.mirafen.util.ObjectList;
import com.mirafen.util.Scope;
import com.mirafen.util.ThreadContext;
import com.mirafen.util.TransientNode;
import math.MathUtil;

public class AxisScale extends ChartElement3
{
   /**
    * When set, autoScale takes the lower bound from the data; setReady toggles it, and setRange
    * neither checks nor stores a minimum while it is set.
    */
   public boolean autoMin;
   /**
    * When set, autoScale takes the upper bound from the data, and getMaxValue reports no limit;
    * setFlagged toggles it.
    */
   public boolean autoMax;
   /**
    * When set, autoScale picks unitLevel from the spacing of the data and resets majorUnit to 1.
    */
   public boolean autoUnits;
   
   /**
    * When set, the major step is tied to the base step in autoScale, and minorFixed ties the minor
    * marks to the major ones; isReversed reports majorFixed.
    */
   public boolean majorFixed;
   public boolean minorFixed;
   
   /**
    * Bounds as date serials, rounded by autoScale to the base unit and, for automatic bounds,
    * widened by the sheet padding.
    */
   public double minValue;
   public double maxValue;
   /**
    * Levels run from 0 to 7, seconds to years as the switch cases label them; unitLevel is the
    * base tick step, majorLevel and minorLevel the coarser marks.
    */
   public short unitLevel;
   public short majorLevel;
   public short minorLevel;
   
   /**
    * majorUnit counts unitLevel units per base tick, while majorCount and minorCount count units
    * of their own level per mark.
    */
   public int majorUnit;
   public int majorCount;
   public int minorCount;
   
   // Dates sit between the tick marks, as categories do.
   public boolean visible;

   // Date mode flag.
   private boolean dateMode;
   /**
    * Scratch cursor: isValidIndex loads data numbers into current and the tick walks advance it,
    * so its value holds only until the next such call.
    */
   private ValueTracker tracker = new ValueTracker();
   /**
    * Base ticks, one serial per base step from minValue up to maxValue.
    */
   private ObjectList ticks = new ObjectList();
   /**
    * Major marks; left empty when the major step equals the base step, and the getters then fall
    * back to ticks.
    */
   private ObjectList cells = new ObjectList();
   /**
    * Scratch converter shared by advance, roundToUnit, autoScale and adjustValue.
    */
   private DateTimeValue dateValue = new DateTimeValue();
   /**
    * Holds the label format set by updateUnitFormat; recordAt returns it for every index.
    */
   private CellRecord emptyRecord = new CellRecord(0, false);
   
   AxisScale(SheetModel sheet)
   {
      super(sheet);
   }

   protected AxisScale(AxisScale source, Scope scope)
   {
      super(source, scope);
   }

   public final TransientNode copyWith(Scope scope)
   {
      return new AxisScale(this, scope);
   }
   
   /**
    * Copies the settings only; the tick lists of this instance are left as they are.
    */
   public final void copy(Copyable source, Scope scope)
   {
      AxisScale other = (AxisScale)source;
      minValue = other.minValue;
      maxValue = other.maxValue;
      unitLevel = other.unitLevel;
      majorLevel = other.majorLevel;
      minorLevel = other.minorLevel;
      majorUnit = other.majorUnit;
      majorCount = other.majorCount;
      minorCount = other.minorCount;
      autoUnits = other.autoUnits;
      autoMin = other.autoMin;
      autoMax = other.autoMax;
      majorFixed = other.majorFixed;
      minorFixed = other.minorFixed;
      dateMode = other.dateMode;
      visible = other.visible;

      super.copy(source, scope);
   }
   
   public final boolean isSelected()
   {
      return false;
   }

   public final boolean isVisible()
   {
      return visible;
   }

   /**
    * The number of major intervals.
    */
   public final int getMode()
   {
      // Six marks bound five intervals, so this gives 5.
      return getSize() - 1;
   }

   private double getFixedWidth()
   {
      return indexOfValue(maxValue);
   }
   
   public final int getLevel()
   {
      return 0;
   }
   
   /**
    * Maps a serial to the base tick index that holds it via indexOfValue; the empty, ready and
    * ratio members come from the superclass.
    */
   public final double getWidth()
   {
      if (empty)
      {
         return getFixedWidth();
      }
      if (ready)
      {
         return 0;
      }
      return indexOfValue(ratio);
   }
   
   public final int getSize()
   {
      // Counts major marks when any exist, otherwise base ticks.
      return hasTicks() ? tickCount() : getItemCount();
   }
   
   /**
    * Maps a major mark index to the base tick whose interval holds its value, so weekly marks over
    * daily ticks starting at day 0 give 0, 7, 14. When cellAtIndex yields null the result is
    * getItemCount, one past the last base tick.
    */
   public final int getPosition(int index)
   {
      if (hasTicks())
      {
         CellContext cell = cellAtIndex(index);
         return cell == null ? getItemCount() : indexOfValue(cell.getNumber());
      }
      return index;
   }
   
   public final int getSeriesCount()
   {
      return 1;
   }
   
   public final int getDepth(boolean format)
   {
      if (format)
      {
         int size = getSize();
         return isVisible() ? size + 1 : size;
      }
      return 0;
   }
   
   public final int getIndexOf(int column, boolean included)
   {
      if (included)
      {
         return getPosition(column);
      }
      return 0;
   }
   
   public final short getKind()
   {
      return 2;
   }

   /**
    * Ignores row and reads the base tick list; isValidIndex bypasses this override through
    * super.getCell to reach the data.
    */
   public final CellContext getCell(int row, int index)
   {
      return (CellContext)ticks.get2(index);
   }
   
   public final int getItemCount()
   {
      return ticks.getSize();
   }

   public final boolean isReversed()
   {
      return majorFixed;
   }
   
   /**
    * A count of 1 resets the major step to the base step without firing an update. Any other count
    * moves it one notch coarser along a fixed ladder: 7 minutes become 10, 30 minutes become one
    * hour, 14 days become one month (days skip the week level), and 6 months become one year. A
    * level outside 0 to 7 is left unchanged.
    */
   public final void setSlotCount(int count)
   {
      if (count == 1)
      {
         startTrackerUnits();
      }
      else
      {
         switch (majorLevel)
         {
            case 0: // Seconds
            case 1: // Minutes
               if (majorCount < 5)
               {
                  majorCount ++;
               }
               else if (majorCount < 10)
               {
                  majorCount = 10;
               }
               else if (majorCount < 15)
               {
                  majorCount = 15;
               }
               else if (majorCount < 30)
               {
                  majorCount = 30;
               }
               else
               {
                  majorLevel ++;
                  majorCount = 1;
               }
               break;
            case 2: // Hours
               if (majorCount < 2)
               {
                  majorCount ++;
               }
               else if (majorCount < 6)
               {
                  majorCount = 6;
               }
               else if (majorCount < 12)
               {
                  majorCount = 12;
               }
               else
               {
                  majorLevel = 3;
                  majorCount = 1;
               }
               break;
            case 3: // Days
               if (majorCount < 2)
               {
                  majorCount ++;
               }
               else if (majorCount < 7)
               {
                  majorCount = 7;
               }
               else if (majorCount < 14)
               {
                  majorCount = 14;
               }
               else
               {
                  majorLevel = 5;
                  majorCount = 1;
               }
               break;
            case 4: // Weeks
               if (majorCount < 2)
               {
                  majorCount ++;
               }
               else
               {
                  majorLevel = 5;
                  majorCount = 1;
               }
               break;
            case 5: // Months
               if (majorCount < 4)
               {
                  majorCount ++;
               }
               else if (majorCount < 6)
               {
                  majorCount = 6;
               }
               else
               {
                  majorLevel = 7;
                  majorCount = 1;
               }
               break;
            case 6: // Quarters
               if (majorCount < 2)
               {
                  majorCount ++;
               }
               else
               {
                  majorLevel = 7;
                  majorCount = 1;
               }
               break;
            case 7: // Years
               majorCount ++;
               break;
         }
      }
   }
   
   /**
    * Only switching autoMax on rebuilds, so switching it off keeps the last computed maximum as
    * the fixed one.
    */
   public final void setFlagged(boolean flagged)
   {
      if (autoMax != flagged)
      {
         autoMax = flagged;
         if (flagged)
         {
            fireUpdate();
         }
      }
   }
   
   /**
    * Only switching autoMin on rebuilds, so switching it off keeps the last computed minimum as
    * the fixed one.
    */
   public final void setReady(boolean ready)
   {
      if (autoMin != ready)
      {
         autoMin = ready;
         if (ready)
         {
            fireUpdate();
         }
      }
   }
   
   /**
    * Reports whether the stored maximum changed; unlike setRange it neither validates nor
    * rebuilds.
    */
   public final boolean setMaxIfChanged(double value)
   {
      if (maxValue != value)
      {
         maxValue = value;
         return true;
      }
      return false;
   }
   
   public final boolean setMinIfChanged(double value)
   {
      if (minValue != value)
      {
         minValue = value;
         return true;
      }
      return false;
   }
   
   /**
    * cachedValue is the new minimum and blankValue the new maximum, and only bounds not set to
    * automatic are checked and stored. Every check runs before any assignment, and a single
    * fireUpdate covers both bounds.
    */
   public final void setRange(double cachedValue, double blankValue)
         throws com.mirafen.util.StyleUnits
   {
      if (!autoMin && !autoMax && cachedValue > blankValue)
      {
         throwUnsupported();
      }
      if (!autoMin && !DateTimeValue.isSerialValid(cachedValue))
      {
         throwUnsupported();
      }
      if (!autoMax && !DateTimeValue.isSerialValid(blankValue))
      {
         throwUnsupported();
      }
      
      boolean changed = false;
      if (!autoMin)
      {
         if (setMinIfChanged(cachedValue))
         {
            changed = true;
         }
      }
      if (!autoMax)
      {
         if (setMaxIfChanged(blankValue))
         {
            changed = true;
         }
      }
      if (changed)
      {
         fireUpdate();
      }
   }
   
   /**
    * When majorLevel differs from unitLevel, this walks from minValue by majorLevel and
    * majorCount. With the same level but a different count, it keeps every majorCount-th base
    * tick, so daily ticks with majorCount 7 keep indexes 0, 7 and 14. Equal level and count leave
    * cells empty.
    */
   public final void update()
   {
      ensureSize(cells, 0);
      
      boolean levelChanged = majorLevel != unitLevel;
      boolean countChanged = majorCount != majorUnit;
      if (levelChanged)
      {
         for (ValueTracker step = startTracker(); step != null; step = advanceTracker(majorLevel, majorCount))
         {
            appendValue(cells, step.current);
         }
      }
      else if (countChanged)
      {
         int count = getItemCount();
         for (int i = 0; i < count; i += majorCount)
         {
            appendValue(cells, tickValue(i));
         }
      }
   }
   
   public final void refreshView()
   {
   }
   
   public final FormulaWriter applyFormat(int itemId, int index, FormulaWriter writer)
   {
      return formatCell(itemId, index, writer);
   }
   
   final double valueAt(int index)
   {
      // Snaps the data value at index down to the base tick holding it and returns that tick's
      // serial.
      return tickValue(positionOf(index));
   }
   
   final int positionOf(int index)
   {
      // Called for its side effect of loading the data number into tracker.current; its result is
      // not used here.
      isValidIndex(index);
      return indexOfValue(tracker.current);
   }
   
   final CellContext cellFor(int row, int index)
   {
      return hasTicks() ? cellAtIndex(index) : getCell(row, index);
   }
   
   final CellRecord recordAt(int i)
   {
      // Every index shares the one record that holds the unit label format.
      return emptyRecord;
   }
   
   /**
    * Gives the lower limit in step units, adding 0.5 while visible. For a fixed minimum it is the
    * padding left between the padded data start and minValue, never below the offset. With a step
    * of 1, padding 2 and data starting at 100, start is 98, and a minValue of 99 gives 2 - 1 = 1.
    */
   final double getMinValue()
   {
      double offset = isVisible() ? 0.5 : 0;
      if (autoMin)
      {
         return roundToUnit(computeExtreme(true)) / unitSize() + offset;
      }
      double padding = ChartCore.roundToInt(sheet.getPadding(false)) * unitSize();
      double start = roundToUnit(computeExtreme(true)) - padding;
      return Math.max(offset, padding - (minValue - start) + offset);
   }
   
   /**
    * A fixed maximum mirrors getMinValue. With a step of 1, padding 2 and data ending at 200, end
    * is 202, and a maxValue of 201 gives 2 - 1 = 1.
    */
   final double getMaxValue()
   {
      if (autoMax)
      {
         return Double.MAX_VALUE;
      }
      double padding = ChartCore.roundToInt(sheet.getPadding(true)) * unitSize();
      double end = roundToUnit(computeExtreme(false)) + padding;
      double offset = isVisible() ? 0.5 : 0;
      return Math.max(offset, padding - (end - maxValue) + offset);
   }
   
   /**
    * Restores the defaults: bounds at 1, every count at 1, every level at days, minor and major
    * marks tied to the base step, both bounds and the units automatic, and then the day label
    * format.
    */
   public final void refresh()
   {
      super.refresh();
      maxValue = 1;
      minValue = 1;
      minorCount = 1;
      majorCount = 1;
      majorUnit = 1;
      minorLevel = 3;
      majorLevel = 3;
      unitLevel = 3;
      minorFixed = true;
      majorFixed = true;
      autoMax = true;
      autoMin = true;
      autoUnits = true;
      dateMode = false;
      updateUnitFormat();
   }
   
   /**
    * True only for a numeric data cell whose value, once rounded to the base unit, is not moved by
    * the weekend rule and lies between the first and last base ticks.
    */
   final boolean isValidTick(int index)
   {
      if (!isValidIndex(index))
      {
         return false;
      }
      double value = roundToUnit(tracker.current);
      if (adjustValue(value, true) != value)
      {
         return false;
      }
      return value >= tickValue(0) && value <= tickValue(getItemCount() - 1);
   }
   
   public final void reset()
   {
      super.reset();
      rebuildTicks();
   }
   
   /**
    * Reads the data through super.getCell, because this class's getCell returns ticks; on success
    * the number is left in tracker.current for the caller.
    */
   private boolean isValidIndex(int index)
   {
      CellContext cell = super.getCell(0, index);
      if (cell == null || !cell.isNumber())
      {
         return false;
      }
      tracker.current = cell.getNumber();
      return true;
   }
   
   private double clampSerial(double value)
   {
      // Applied after padding and extreme searches so that serials stay within 0 and 2.958465E06.
      return MathUtil.clampDouble(0, value, 2.958465E06);
   }
   
   private double unitSize()
   {
      // Length of one base step as a serial: serial 0 advanced by majorUnit units of unitLevel.
      return advance(0, unitLevel, majorUnit);
   }
   
   private double tickValue(int index)
   {
      return getCell(0, index).getNumber();
   }
   
   private ValueTracker startTracker()
   {
      // Every walk starts at minValue, and because the tracker is shared, starting one overwrites
      // whatever isValidIndex left in it.
      tracker.reset(true);
      tracker.current = minValue;
      return tracker;
   }
   
   /**
    * Skips non-numeric cells; with no number at all the result is 0, and it is then clamped to the
    * serial range.
    */
   private double computeExtreme(boolean smallest)
   {
      double result = Double.NaN;
      
      for (int i = 0, count = itemCount(); i < count; i ++)
      {
         if (!isValidIndex(i))
         {
            continue;
         }
         double current = tracker.current;
         if (Double.isNaN(result))
         {
            result = current;
         }
         else
         {
            result = smallest ? Math.min(current, result) : Math.max(current, result);
         }
      }
      
      return clampSerial(Double.isNaN(result) ? 0 : result);
   }
   
   private CellContext cellAtIndex(int row)
   {
      return (CellContext)cells.get2(row);
   }
   
   private int tickCount()
   {
      return cells.getSize();
   }
   
   /**
    * Finds the smallest gap between numbers adjacent in data order, not sorted order, skipping
    * non-numbers: 1, 4, 6 give gaps 3 and 2, so 2. Fewer than two numbers give 0.
    */
   private double minStep()
   {
      double previous = Double.NaN;
      double step = Double.NaN;
      for (int i = 0, count = itemCount(); i < count; i ++)
      {
         if (!isValidIndex(i))
         {
            continue;
         }
         double current = tracker.current;
         if (!Double.isNaN(previous))
         {
            double distance = Math.abs(current - previous);
            step = Double.isNaN(step) ? distance : Math.min(step, distance);
            // Exit if zero is found.
            if (step == 0)
            {
               break;
            }
         }
         previous = current;
      }
      return Double.isNaN(step) ? 0 : step;
   }
   
   /**
    * Second, minute and hour steps go through the date-and-time fields, the others through the
    * date fields. Weeks add seven days and quarters three months. Day steps also pass through
    * adjustDate, so in date mode with day units a step that lands on a weekend moves on to Monday.
    */
   private double advance(double value, short level, int count)
   {
      if (isSimpleUnit(level))
      {
         dateValue.setSerialAndDateTime(value, 0);
         switch (level)
         {
            case 0: // Second
               dateValue.second += count;
               break;
            case 1: // Minute
               dateValue.minute += count;
               break;
            case 2: // Hour
               dateValue.hour += count;
               break;
         }
         dateValue.isValid();
      }
      else
      {
         dateValue.setSerialAndDate(value, 0);
         switch (level)
         {
            case 3: // Day
               dateValue.day += count;
               adjustDate(dateValue, true);
               break;
            case 4: // Week
               dateValue.day += count * 7;
               break;
            case 5: // Month
               dateValue.month += count;
               break;
            case 6: // Quarter
               dateValue.month += count * 3;
               break;
            case 7: // Year
               dateValue.year += count;
               break;
         }
         dateValue.calcSerial();
      }
      return dateValue.serial;
   }
   
   private ValueTracker advanceTracker(short level, int count)
   {
      tracker.current = advance(tracker.current, level, count);
      // A null result ends the tick walks; a step that lands exactly on maxValue is still kept, so
      // daily steps from 10 to 12 yield 10, 11 and 12.
      return tracker.current > maxValue ? null : tracker;
   }
   
   /**
    * Ticks are rebuilt before the sheet is invalidated and updated, so the redraw reads the new
    * ticks.
    */
   private void fireUpdate()
   {
      rebuildTicks();
      sheet.invalidate();
      super.updateSheet(true);
   }
   
   private boolean hasTicks()
   {
      return tickCount() > 0;
   }
   
   /**
    * These are the levels measured within a day, so they keep the time of day.
    */
   private boolean isSimpleUnit(short level)
   {
      return level == 0 || level == 1 || level == 2;
   }
   
   /**
    * An automatic bound comes from the data but gives way to a fixed bound lying on the wrong side
    * of it. The level follows the span and the smallest data gap. A zero span or gap gives days. A
    * span under 1 gives seconds, minutes or hours by gap size. Otherwise a gap under 28 gives
    * days, under 365 months, and anything larger years. Weeks and quarters are never chosen here;
    * for example, gaps of 30 over a span of 300 give months.
    */
   private void autoScale()
   {
      double minv = minValue;
      double maxv = maxValue;

      if (autoMax)
      {
         maxv = computeExtreme(false);
         if (!autoMin && minv > maxv)
         {
            maxv = minv;
         }
      }
      if (autoMin)
      {
         minv = computeExtreme(true);
         if (!autoMax && maxv < minv)
         {
            minv = maxv;
         }
      }
      
      // average holds the span maxv - minv.
      double average = maxv - minv;
      
      int level;
      
      if (average == 0)
      {
         level = 3;
      }
      else
      {
         double minStep = minStep();
         
         if (minStep == 0)
         {
            level = 3;
         }
         else if (average < 1)
         {
            dateValue.setSerialAndDateTime(minStep, 0);
            if (dateValue.totalMinutes() < 1)
            {
               level = 0;
            }
            else if (dateValue.totalHours() < 1)
            {
               level = 1;
            }
            else
            {
               level = 2;
            }
         }
         else if (minStep < 28)
         {
            level = 3;
         }
         else if (minStep < 365)
         {
            level = 5;
         }
         else
         {
            level = 7;
         }
      }
      
      // The base step may be no coarser than an unfixed major or minor mark, so its level and
      // count drop to theirs.
      if (autoUnits)
      {
         unitLevel = (short)level;
         majorUnit = 1;
         if (!majorFixed)
         {
            if (majorLevel < unitLevel)
            {
               unitLevel = majorLevel;
            }
            if (majorCount < majorUnit)
            {
               majorUnit = majorCount;
            }
         }
         if (!minorFixed)
         {
            if (minorLevel < unitLevel)
            {
               unitLevel = minorLevel;
            }
            if (minorCount < majorUnit)
            {
               majorUnit = minorCount;
            }
         }
      }
      // Tied marks take the base step just chosen, so this must follow the unit choice.
      if (majorFixed)
      {
         startTrackerUnits();
      }
      if (minorFixed)
      {
         minorLevel = majorLevel;
         minorCount = majorCount;
      }
      // Bounds are rounded to the base unit. Then, in date mode with day units, a weekend minimum
      // moves forward and a weekend maximum moves back. Saturday to Sunday becomes Monday to
      // Friday, which the check below collapses to Monday alone.
      minValue = roundToUnit(minv);
      maxValue = roundToUnit(maxv);
      minValue = adjustValue(minValue, true);
      maxValue = adjustValue(maxValue, false);
      
      if (maxValue < minValue)
      {
         maxValue = minValue;
      }
      
      // Only automatic bounds are padded, by the sheet padding rounded to whole base steps, and
      // then clamped again.
      if (autoMin)
      {
         double d = sheet.getPadding(false);
         if (d != 0)
         {
            minValue -= ChartCore.roundToInt(d) * unitSize();
            minValue = clampSerial(minValue);
         }
      }
      if (autoMax)
      {
         double d = sheet.getPadding(true);
         if (d != 0)
         {
            maxValue += ChartCore.roundToInt(d) * unitSize();
            maxValue = clampSerial(maxValue);
         }
      }
   }
   
   /**
    * Ties the major step to the base step. When the minor mark is not fixed, it then raises the
    * level and the count separately to the minor's.
    */
   private void startTrackerUnits()
   {
      majorLevel = unitLevel;
      majorCount = majorUnit;
      if (!minorFixed)
      {
         if (minorLevel > majorLevel)
         {
            majorLevel = minorLevel;
         }
         if (minorCount > majorCount)
         {
            majorCount = minorCount;
         }
      }
   }
   
   /**
    * Truncates a serial to the start of its base unit. Sub-day levels drop milliseconds, seconds
    * or minutes. Weeks go back to weekday 1, so a Wednesday (weekday 4) moves back 3 days. Months
    * and quarters go to day 1, and years to the first month and day.
    */
   private double roundToUnit(double value)
   {
      if (isSimpleUnit(unitLevel))
      {
         dateValue.setSerialAndDateTime(value, 0);
         
         switch (unitLevel)
         {
            case 0: // Second
               dateValue.millisecond = 0;
               break;
            case 1: // Minute
               dateValue.second = dateValue.millisecond = 0;
               break;
            case 2: // Hour
               dateValue.minute = dateValue.second = dateValue.millisecond = 0;
               break;
         }
         dateValue.isValid();
      }
      else
      {
         dateValue.setSerialAndDate(value, 0);
         
         switch (unitLevel)
         {
            case 3: // Day
               break;
            case 4: // Week
               dateValue.day -= dateValue.weekday - 1;
               break;
            case 5: // Month
               dateValue.day = 1;
               break;
            case 6: // Quarter
               dateValue.month = dateValue.setQuarter();
               dateValue.day = 1;
               break;
            case 7: // Year
               dateValue.month = dateValue.day = 1;
               break;
         }
         dateValue.calcSerial();
      }
      
      return dateValue.serial;
   }
   
   /**
    * autoScale must run first because the format and the walk use its bounds and step, and update
    * must run last because it strides over the fresh base ticks.
    */
   private void rebuildTicks()
   {
      autoScale();
      updateUnitFormat();
      ensureSize(ticks, 0);
      for (ValueTracker step = startTracker(); step != null; step = advanceTracker(unitLevel, majorUnit))
      {
         appendValue(ticks, step.current);
      }
      update();
   }
   
   /**
    * Weeks share the day format and quarters the month format; the index counts down from seconds
    * (5) to years (0).
    */
   private void updateUnitFormat()
   {
      int fmt = -1;
      
      switch (unitLevel)
      {
         case 0: // Seconds
            fmt = 5;
            break;
         case 1: // Minutes
            fmt = 4;
            break;
         case 2: // Hours
            fmt = 3;
            break;
         case 3: // Days
         case 4: // Weeks
            fmt = 2;
            break;
         case 5: // Months
         case 6: // Quarters
            fmt = 1;
            break;
         case 7: // Years
            fmt = 0;
            break;
      }
      
      ThreadContext context = getFormatter();
      ChartCore.applyPercentText(emptyRecord, context, unitFormats[fmt]);
   }
   
   /**
    * Returns the base tick interval that holds value, or 0 below minValue or with at most one
    * tick; a value beyond every interval gives the last index. The scan starts from a proportional
    * estimate. With bounds 0 to 100, 11 ticks 10 apart and value 55, first is (int)(55/100*11 - 1)
    * = 5, and tick 5 (50) <= 55 < tick 6 (60) returns 5.
    */
   private int indexOfValue(double value)
   {
      if (value < minValue)
      {
         return 0;
      }
      
      int count = getItemCount();
      
      if (count > 1)
      {
         int first = (int)Math.max((value - minValue) / (maxValue - minValue) * count - 1, 0);
         
         int last = count - 1;
         for (int i = first; i < last; i ++)
         {
            if (value < tickValue(i))
            {
               continue;
            }
            if (value < tickValue(i + 1))
            {
               return i;
            }
         }
         
         return last;
      }
      
      return 0;
   }
   
   /**
    * In date mode with day units, a weekend serial moves forward to Monday or back to Friday; any
    * other value is returned unchanged.
    */
   private double adjustValue(double value, boolean forward)
   {
      if (isAutoScaling())
      {
         dateValue.setSerialAndDate(value, 0);
         if (dateValue.isWeekend())
         {
            shiftDate(dateValue, forward);
            dateValue.calcSerial();
            value = dateValue.serial;
         }
      }
      return value;
   }
   
   /**
    * Recomputes serial and date after days were added, so weekday is current before shifting; the
    * caller recalculates the serial afterwards.
    */
   private void adjustDate(DateTimeValue date, boolean forward)
   {
      if (isAutoScaling())
      {
         date.calcSerial();
         date.computeDate(0);
         shiftDate(date, forward);
      }
   }
   
   private boolean isAutoScaling()
   {
      return dateMode && unitLevel == 3;
   }
   
   /**
    * Only weekdays 1 and 7 move: forward lands on Monday, backward on Friday.
    */
   private void shiftDate(DateTimeValue date, boolean forward)
   {
      switch (date.weekday)
      {
         case 1: // Sunday
            date.day += forward ? 1 : -2;
            break;
         case 7: // Saturday
            date.day += forward ? 2 : -1;
            break;
      }
   }

   /**
    * The tick labels' number format for each base unit, as updateUnitFormat numbers them: years,
    * months, days, hours, minutes, seconds.
    */
   private static final String[] unitFormats =
      {"yyyy", "mmm-yy", "m/d/yyyy", "m/d/yyyy h:mm", "h:mm", "h:mm:ss"};
}
