/*
 * Controller whose reset first tries the sheet-tab state, falling back to the default state when
 * the mouse is over neither a tab nor the splitter strip.
 */
package report;

public class SheetController extends Controller {
  SheetTab sheetTab;

  public SheetController(ScrollableView component) {
    super(component);
    sheetTab = new SheetTab(this);
  }

  public ViewState resetState() {
    if (sheetTab.canSelect()) {
      return currentState = sheetTab;
    }
    return super.resetState();
  }
}
