package app.render;

/**
 * What the program holds a sheet drawing by: the wrapper a drawing hands out (ViewAdapter).
 */
public interface ViewAccess {
}
