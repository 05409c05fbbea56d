/*
 * Undoable action with a description; both redo and undo may throw CellException.
 */
package report;

import com.mirafen.CellException;

public interface Command {

  void execute();

  String getDescription();

  void redo() throws CellException;

  void undo() throws CellException;
}
