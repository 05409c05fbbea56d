package app.chart.bar;

import drawing.Vector3;

/**
 * Holds a point together with a row and a column index.
 */
class LabelBounds
{
   /**
    * Created with each instance, so it is never null.
    */
   Vector3 point = new Vector3();
   int rowIndex;
   int colIndex;
}
