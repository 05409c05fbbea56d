package app.widgets;

import report.Command;

/**
 * UndoableEditWrapper
 * Adapts a command to the Swing undo framework
 */
public class UndoableEditWrapper extends javax.swing.undo.AbstractUndoableEdit {
   private Command target;
   
   public UndoableEditWrapper(Command command) {
      target = command;
   }
   public final void   die() {
      // When the edit is discarded, the wrapped command ends its step (execute does not run it
      // again: UndoableCellEdit.execute drops its listener, saved state and workbook lock), then
      // it is dropped, so any later call through this edit fails on the null target.
      target.execute(); target = null; super.die();
   }
   public final String getPresentationName()   { return target.getDescription(); }
   public final void   redo() {
      // Any failure of the command, checked or not, is reported to the undo manager as the Swing
      // exception it expects.
      try { target.redo(); } catch (Throwable t) { throw new javax.swing.undo.CannotRedoException(); }
      super.redo();
   }
   public final void   undo() {
      try { target.undo(); } catch (Throwable t) { throw new javax.swing.undo.CannotUndoException(); }
      super.undo();
   }
}
