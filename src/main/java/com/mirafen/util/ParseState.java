/*
 * Holds a parse position and two flags, which can be reset, copied from another instance, or
 * compared field by field.
 */
package com.mirafen.util;

class ParseState extends BaseValue {
  int index;
  boolean pending, done;

	public final void flush2() {
    index = 0;
    pending = done = false;
  }
  final void copy(ParseState other) {
    index = other.index;
    pending = other.pending;
    done = other.done;
  }
  final boolean sameAs(ParseState other) {
    return (index == other.index && pending == other.pending
      && done == other.done); }
}
