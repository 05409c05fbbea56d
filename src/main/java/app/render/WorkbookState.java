package app.render;

public class WorkbookState {
}
