package app.render;

import com.mirafen.CellRangeView;

/**
 * What a drawing's content is handed to in its sheet (app.sheet.CellData): the range view that
 * places the content in the sheet's object index.
 */
public interface ContentHolder {

    public CellRangeView getView();
}
