/*
 * Runs criteria-table queries over a source range whose first row holds column headers. buildCells
 * turns each row of the target (criteria) range into a row of CriteriaMatcher objects tied to
 * source columns. collectMatches records the source rows that any criteria row accepts, and
 * aggregate reduces one column of those rows to counts, sums, extremes and a product. The range
 * setters must run first, then buildCells, collectMatches and aggregate in that order, since each
 * reads the fields the step before it filled.
 */
package formula2;

import com.mirafen.AxisMetrics;
import com.mirafen.CellArea;
import com.mirafen.CellException;
import com.mirafen.CellRef2;
import com.mirafen.CellRegion2;
import com.mirafen.util.CellContext;
import com.mirafen.util.CharBuffer;

// Criteria table matching and aggregation over the matching rows of a source range;
// value types: 1 number, 2 text, 3 boolean, 4 error

public
class Formula
{
  AxisMetrics sourceSheet=null, savedSheet=null, targetSheet=null;
  String sourceName=null, targetName=null, copyName=null;
  CellRegion2 sourceRange=new CellRegion2(),
                 targetRange=new CellRegion2(),
                 savedRange=new CellRegion2();
  /**
   * buildCells resets the slot after each row's last criterion, and collectMatches reads a row
   * only up to a matcher whose operator is -1.
   */
  CriteriaMatcher cells[][]=(CriteriaMatcher[][])null;
  CellArea areaA=new CellArea();
  CellArea areaB=new CellArea();
  int rowCount=0, allocatedRows=0, allocatedCols=0;
  int matchRows[] = null;
  int matchCapacity=0, matchCount;
  int matchColumns[]=null;
  int index = 0;
  int columnIndexes[]=null;
  double numericCount, countAll, countNonBlank, maximum, minimum, sum, sumCopy, sumOfSquares, product;
  int targetColumn;
  CellContext cellValue=new CellContext();

  public Formula()
  {
  }

  /**
   * Criteria rows are ORed and the criteria within a row are ANDed. A source row is kept as soon
   * as one criteria row accepts it on every criterion. The header row is skipped, so at most
   * last-first rows are stored.
   */
  final void collectMatches()
  {
    CellArea ed=sourceRange.getCell(0);
    AxisMetrics cd=sourceRange.sheet;
    int first=ed.getFirstRow();
    int last=ed.getLastRow();
    int col=ed.getFirstColumn();
    int count=last-first;
    matchCount=0;
    if(count>matchCapacity)
    {
      matchRows=new int[count];
      matchCapacity=count;
    }
    for(int row=first+1;row<=last;row++)
    {
      boolean matched=false;
      // A criteria row with no criteria ends at once with matched still true, so that row accepts
      // every source row.
      for(int c=0;!matched&&c<rowCount;c++)
      {
        matched=true;
        CriteriaMatcher f_s[]=cells[c];
        int k=0;
        for(;matched&&f_s[k].operator!=-1;k++)
          matched=f_s[k].matches((short)row,(short)col,cd);
        if(matched)
        {
          matchRows[matchCount++]=row;
          break;
        }
      }
    }
  }

  private final void ensureCapacity(int rows,int cols)
  {
    // New rows get the wider of the old and requested widths, so only rows that existed before
    // need widening below. allocatedRows is raised last so that the widening loop covers only
    // those older rows.
    int maxCols=Math.max(cols,allocatedCols);
    if(rows>allocatedRows)
    {
      CriteriaMatcher f_s[][]=new CriteriaMatcher[rows][];
      if(allocatedRows>0)
        System.arraycopy(cells,0,f_s,0,allocatedRows);
      for(int r=allocatedRows;r<rows;r++)
      {
        CriteriaMatcher[]f_s1=new CriteriaMatcher[maxCols];
        f_s[r]=f_s1;
        for(int c=0;c<maxCols;c++)
          f_s1[c]=new CriteriaMatcher();
      }
      cells=f_s;
    }
    if(cols>allocatedCols)
    {
      for(int r=0;r<allocatedRows;r++)
      {
        CriteriaMatcher[]f_s=new CriteriaMatcher[cols];
        if(allocatedCols>0)
          System.arraycopy(cells[r],0,f_s,0,allocatedCols);
        for(int c=allocatedCols;c<cols;c++)
          f_s[c]=new CriteriaMatcher();
        cells[r]=f_s;
      }
      allocatedCols=cols;
    }
    if(rows>allocatedRows)
      allocatedRows=rows;
  }

  // column of the header cell whose text equals e, or -1
  private final int findMatchRow(CharBuffer e,AxisMetrics cd,CellArea ed)
  {
    // Only the area's header row is searched, and the column returned is absolute, not an offset.
    int i = ed.getFirstRow();
    int i1 = ed.getLastColumn();
    for(int i2 = ed.getFirstColumn(); i2 <= i1; i2++)
    {
      CellRef2 ii=cd.cellAt(i,i2);
      if(ii!=null&&ii.type==2&&e.compareTo(ii.text)==0)
        return i2;
    }
    return -1;
  }

  final void aggregate(FormulaEvaluator ctx,CellRange y,CellRange y1)
  {
    y.type=1;
    y.number=0.0;
    numericCount=countAll=countNonBlank=0.0;
    // If no number, boolean or text is matched, the extremes keep these starting values.
    maximum=-Double.MAX_VALUE;
    minimum=Double.MAX_VALUE;
    sum=sumCopy=sumOfSquares=0.0;
    product=1.0;
    CellArea ed=sourceRange.getCell(0);
    AxisMetrics cd=sourceRange.sheet;
    int i = ed.getFirstColumn();
    int i1 = ed.getLastColumn();
    // Without a field argument, only the match count is reported, through countAll and
    // countNonBlank.
    if(y1==null)
    {
      countAll=countNonBlank=matchCount;
      return;
    }
    if(y1.type==1)
    {
      // A numeric field is a 1-based offset into the source columns. With source columns 3 to 6,
      // field 2 gives column 4, and any field outside 1 to 4 gives error 3.
      targetColumn=(int)y1.number;
      if(targetColumn<1||targetColumn>i1-i+1)
      {
        y.setError((short)3);
        return;
      }
      targetColumn+=i-1;
    }
    else if( y1.type!=2||
         ( targetColumn=findMatchRow(y1.text,cd,ed ) )==-1 )
    {
      y.setError((short)3);
      return;
    }
    for(int i2=0;i2<matchCount;i2++)
    {
      CellRef2 ii=cd.cellAt(matchRows[i2],targetColumn);
      if(ii!=null)
      {
        // The first matching row's cell is copied into cellValue, or cellValue is cleared when
        // that cell is empty.
        if(i2==0)
        cellValue.copyFrom(ii);
        if(ii.type==1)
        {
          double d=ii.number;
          numericCount++;
          countAll++;
          countNonBlank++;
          if(d>maximum)
            maximum=d;
          if(d<minimum)
            minimum=d;
          sum+=d;
          sumCopy+=d;
          sumOfSquares+=d*d;
          product*=d;
        }
        else if(ii.type==3)
        {
          countNonBlank++;
          // Booleans count as 1 or 0 in the sum, the product and the extremes, but not in
          // numericCount, sumCopy or sumOfSquares. They add to countAll only while the sheet is
          // calculating.
          double d=ii.getBoolean() ? 1.0 : 0.0;
          if(d>maximum)
            maximum=d;
          if(d<minimum)
            minimum=d;
          if(ctx.sheet.calculating)
            countAll++;
          sum+=d;
          product*=d;
        }
        else if(ii.type==2)
        {
          countNonBlank++;
          // Text acts as zero for the extremes and forces the product to zero, without touching
          // the sums.
          if(maximum<0.0)
            maximum=0.0;
          if(minimum>0.0)
            minimum=0.0;
          if(ctx.sheet.calculating)
            countAll++;
          product=0.0;
        }
        else if(ii.type==4)
        {
          countNonBlank++;
          // Only the first error found is kept in the result. Otherwise the result stays type 1.
          if(y.type!=4)
            y.setError(ii.getErrorCode());
        }
      }
      else if(i2==0)
        cellValue.flush2();
    }
  }

  public final void setTargetRange(CellRegion2 kb)
  {
    savedSheet=kb.sheet;
    targetName="";
    targetRange.copy(kb);
  }

  public final void setSourceRange(CellRegion2 kb)
  {
    sourceSheet=kb.sheet;
    sourceName="";
    sourceRange.copy(kb);
  }

  final void buildCells() throws CellException
  {
    CellArea ed = targetRange.getCell(0);
    CellArea ed1 = sourceRange.getCell(0);
    AxisMetrics cd = targetRange.sheet;
    AxisMetrics cd1 = sourceRange.sheet;
    int i = ed.getFirstRow();
    int i1 = ed.getLastRow();
    int i2 = ed.getFirstColumn();
    int i3 = ed.getLastColumn();
    int i4 = i1 - i;
    int i5 = i3 + 1 - i2;
    int i6 = ed1.getFirstRow();
    int i7 = ed1.getFirstColumn();
    // One extra column is reserved in each criteria row for the matcher that ends it.
    ensureCapacity( i4,i5+1);
    for(int i8=i+1;i8<=i1;i8++)
    {
      int i9 = 0;
      for(int i10=i2;i10<=i3;i10++)
      {
        CellRef2 ii = cd.cellAt(i8,i10);
        if(ii!=null)
        {
          CellRef2 ii1 = cd.cellAt(i,i10);
          // Every non-empty criteria cell needs a text header that names a source column,
          // otherwise a CellException with code 2 is thrown.
          if(ii1==null||ii1.type!=2)
            throw new CellException((short)2);
          int i11 = findMatchRow(ii1.text,cd1,ed1);
          if(i11==-1)
            throw new CellException((short)2);
          CriteriaMatcher f_ = cells[i8-(i+1)][i9];
          // A cell with style bit 0x1000 is treated as a formula. formatRef turns it into text,
          // compileRef recompiles that text against the source sheet at the row below the source
          // header in the source's first column, and the result is stored as operator 6 with the
          // source column.
          if((ii.styleIndex&0x1000)!=0)
          {
            f_.reset();
           CharBuffer e = cd.getWorkbook().getCalc().formatRef(ii.getContext(),cd.getWorkbook(),cd,i8,i10,768);
           Formula2 g=cd1.getWorkbook().getCalc().compileRef(e,cd1.getWorkbook(),cd1,i6+1,i7,3,768);
           short s = (short)i11;
           f_.operator = 6;
           f_.parsed=g;
           f_.operandType = s;
           i9++;
          }
          else if(ii.type==2||ii.type==1)
          {
            f_.setCriterion(cd,ii,(short)i11);
            i9++;
          }
        }
      }
      // i9 counts only the cells that became criteria, so blank cells leave no gaps in the row.
      cells[i8-(i+1)][i9].reset();
    }
    rowCount=i4;
  }

}
