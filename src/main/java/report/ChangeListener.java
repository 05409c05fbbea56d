/*
 * Receives commands fired by a Controller and reports whether it still has pending work.
 */
package report;

public interface ChangeListener {

  void onEvent(Command command);

  boolean hasPending();
}
