package com.mirafen;

import com.mirafen.util.BaseValue;

/**
 * One saved drawing object of an undo step: the live object and a copy of its other state. The
 * entries of a step are chained through next, newest first.
 */
final class ObjectChange {

    ObjectChange(UndoableCellEdit owner) {
        this.owner = owner;
    }

    /**
     * The undo step this entry belongs to; it never changes.
     */
    final UndoableCellEdit owner;
    BaseValue target;
    BaseValue saved;
    ObjectChange next;
}
