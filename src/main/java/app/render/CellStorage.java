package app.render;

public interface CellStorage {
}
