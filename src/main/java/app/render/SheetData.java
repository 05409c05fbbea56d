package app.render;

import com.mirafen.CellArea;
import com.mirafen.CellRangeView;

/**
 * What a drawing's content is handed to in its sheet (app.sheet.CellData): the range view that
 * places the content in the sheet's object index, and the cells the content is anchored to.
 */
public interface SheetData {

    /**
     * The view that gives this content its place among the sheet's objects.
     */
    public CellRangeView getView();

    public CellArea getArea();
}
