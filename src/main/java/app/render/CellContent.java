package app.render;

public class CellContent {
}
