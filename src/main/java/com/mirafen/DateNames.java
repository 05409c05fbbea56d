/*
 * Keeps delimited name lists, seeded with short and long weekday and month names, used to continue
 * a series of text cells. matchSequence walks back from a cell to find which list and position the
 * earlier cells follow, and fillCells uses that result to write the next names into further cells,
 * cycling through the list. Each list is parsed with the platform list separator and stored by
 * index in the inherited items array.
 */
package com.mirafen;

import com.mirafen.util.ObjectList;

public class DateNames extends ObjectList
{

  DateNames(Workbook workbook)
  {
    owner = workbook;
    addNameList("Sun;Mon;Tue;Wed;Thu;Fri;Sat");
    addNameList("Sunday;Monday;Tuesday;Wednesday;Thursday;Friday;Saturday");
    addNameList("Jan;Feb;Mar;Apr;May;Jun;Jul;Aug;Sep;Oct;Nov;Dec");
    addNameList("January;February;March;April;May;June;July;August;September;October;November;December");
  }

  public final void addNameList(String s)
  {
    // Passing the current size appends the list after the last one.
    putName(size, s);
  }

  public final void resize(int i)
  {
    resize(i, true);
    release2();
  }

  public final String getName(int i)
  {
    return new String(((DelimitedList)items[i]).chars);
  }

  // Looks for the name list whose entries run backwards from the cell at (i, j),
  // stepping along rows when k is non-zero and along columns otherwise.
  final boolean matchSequence(AxisMetrics axismetrics, int i, int j, DelimitedList anamelist[], int ai[], int ai1[], int k, int l)
      throws CellException
  {
    CellRef2 cellrecordref = axismetrics.cellAt(i, j);
    DelimitedList namelist = null;
    int i1 = 0;
    int j1 = 0;
    if(cellrecordref != null && cellrecordref.type == 2)
    {
      label0:
      for(int k1 = 0; k1 < size; k1++)
      {
        DelimitedList namelist1 = (DelimitedList)items[k1];
        int i2 = namelist1.getCount();
        int l1 = 0;
        do
        {
          if(l1 >= i2)
            continue label0;
          if(!namelist1.matches(cellrecordref.text, l1))
          {
            l1++;
            continue;
          }
          int j2 = 1;
          // k2 is the larger of k and l and caps how many earlier cells are compared.
          int k2 = k <= l ? l : k;
          int i3 = l1;
          int l2 = i;
          int i4 = j;
          for(; j2 < i2; j2++)
          {
            if(k2-- <= 0)
              break;
            if(k != 0)
              l2--;
            else
              i4--;
            CellRef2 cellrecordref1 = axismetrics.cellAt(l2, i4);
            if(cellrecordref1 == null || cellrecordref1.type != 2)
              break;
            // Stepping back before the first entry wraps to the last, so a Sun cell preceded by
            // Sat still counts as part of the run.
            if(i3 == 0)
              i3 = i2;
            i3--;
            if(namelist1.matches(cellrecordref1.text, i3))
              continue;
            break;
          }

          // Only the first entry matching the start cell is tried in each list; the longest run
          // wins, ties keeping the earlier list. i1 is the entry after the start: Sat at index 6
          // of a 7-entry list gives 0.
          if(j2 > j1)
          {
            i1 = (l1 + 1) % i2;
            namelist = namelist1;
            j1 = j2;
          }
          continue label0;
        } while(true);
      }

    }
    if(ai1 != null)
      ai1[0] = j1;
    anamelist[0] = namelist;
    ai[0] = i1;
    return j1 != 0;
  }

  public final void putName(int i, String s)
  {
    DelimitedList namelist = new DelimitedList(platformInstance().listSeparator);
    namelist.setValue(s);
    ensureSize(i + 1);
    clearAt(i);
    items[i] = namelist;
  }

  final void fillCells(AxisMetrics axismetrics, int i, int j, int k, int l, int i1, 
      int j1, int k1)
      throws CellException
  {
    DelimitedList anamelist[] = new DelimitedList[1];
    int ai[] = new int[1];
    int ai1[] = new int[1];
    // Fails with code 1 when no list matches or the run is shorter than k1 cells.
    if (!matchSequence(axismetrics, i, j, anamelist, ai, ai1, i1, j1)
        || ai1[0] < k1) {
      throw new CellException((short)1);
    }
    int l1 = anamelist[0].getCount();
int i2;
    do
    {
      // Writes down the rows while k is positive, otherwise along the columns counting l down;
      // with a start of Mon in the short weekday list and k 0, l 2, Tue and Wed go into the next
      // two columns.
      if(k > 0)
      {
        i++;
        k--;
      } else
      {
        j++;
        l--;
      }
      axismetrics.setText(i, j, anamelist[0].getItem(ai[0]));
      ai[0] = (ai[0] + 1) % l1;
      i2 = k | l;
    } while(i2 != 0);
  }

  Workbook owner;
}
