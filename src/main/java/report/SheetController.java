package report;

public class SheetController extends Controller {
  SheetTab sheetTab;

  public SheetController(SheetModel component) {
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
