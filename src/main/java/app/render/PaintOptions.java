package app.render;

public class PaintOptions {
}
