package com.mirafen;

/**
 * The editor's mouse state between the object tool and the hyperlink state. Nothing in the code
 * says what it picks, so it keeps ViewState's answers: it never takes the pointer, and the editor
 * goes on to the states after it.
 */
class FunctionBase extends report.ViewState implements SheetState {
    FunctionBase(CellEditor cellEditor) {
        // Passing false makes it decline the pointer, so the editor tries the next state.
        super(cellEditor, (short) 0, false);
    }
}
