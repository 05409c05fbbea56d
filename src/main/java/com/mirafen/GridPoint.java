/*
 * A mutable row and column pair with in-place arithmetic and row-major ordering. Most methods
 * overwrite or adjust this point's own fields; duplicate and the copy constructor make independent
 * points, and no method checks ranges.
 */
package com.mirafen;

import com.mirafen.util.BaseValue;

public class GridPoint extends BaseValue implements PairListener
{

  public GridPoint()
  {
  }

  public GridPoint(int i, int j)
  {
    row = i;
    column = j;
  }

  public GridPoint(GridPoint gridpoint)
  {
    row = gridpoint.row;
    column = gridpoint.column;
  }

  /**
   * Overwrites this point with gridpoint shifted by i rows and j columns; gridpoint may be this
   * point itself.
   */
  public final void addOffset(int i, int j, GridPoint gridpoint)
  {
    row = i + gridpoint.row;
    column = j + gridpoint.column;
  }

  public final GridPoint duplicate()
  {
    return new GridPoint(row, column);
  }

  /**
   * Rows decide first, then columns: (2,5) against (3,0) gives -1, against (2,1) gives 1, against
   * (2,5) gives 0.
   */
  public final int comparePosition(GridPoint gridpoint)
  {
    if(row < gridpoint.row)
      return -1;
    if(row == gridpoint.row)
    {
      if(column < gridpoint.column)
        return -1;
      return column != gridpoint.column ? 1 : 0;
    } else
    {
      return 1;
    }
  }

  public final void copy(GridPoint gridpoint)
  {
    row = gridpoint.row;
    column = gridpoint.column;
  }

  /**
   * The increment and decrement methods return the value after the change.
   */
  public final int decrementColumn()
  {
    return --column;
  }

  public final int decrementRow()
  {
    return --row;
  }

  public final boolean equalsAt(int i, int j)
  {
    return row == i && column == j;
  }

  public final int getColumn()
  {
    return column;
  }

  public final int getRow()
  {
    return row;
  }

  public final int incrementColumn()
  {
    return ++column;
  }

  public final int incrementRow()
  {
    return ++row;
  }

  public final void set(int i, int j)
  {
    row = i;
    column = j;
  }

  public final void setColumn(int i)
  {
    column = i;
  }

  public final void setRow(int i)
  {
    row = i;
  }

  public final void subtract(GridPoint gridpoint)
  {
    row -= gridpoint.row;
    column -= gridpoint.column;
  }

  /**
   * Sets this point to the first argument minus the second, component by component.
   */
  public final void setDifference(GridPoint gridpoint, GridPoint gridpoint1)
  {
    row = gridpoint.row - gridpoint1.row;
    column = gridpoint.column - gridpoint1.column;
  }

  /**
   * Only axis 0 is accepted; any other index throws AssertionError, as in setColumnAt.
   */
  public final void setRowAt(int i, int j)
  {
    switch(i)
    {
    case 0:
      row = j;
      return;
    }
    throw new AssertionError();
  }

  public final void setColumnAt(int i, int j)
  {
    switch(i)
    {
    case 0:
      column = j;
      return;
    }
    throw new AssertionError();
  }

  int row;
  int column;
}
