package com.mirafen;

import formula2.Formula2;

/**
 * One saved cell formula of an undo step: the source it came from and the formula it held. The
 * entries of a step are chained through next, newest first.
 */
final class CellChange {

    /**
     * The owner is fixed when the entry is made; source, value and next are filled in afterwards.
     */
    CellChange(UndoableCellEdit owner) {
        this.owner = owner;
    }

    final UndoableCellEdit owner;
    NameTableSource source;
    Formula2 value;
    CellChange next;
}
