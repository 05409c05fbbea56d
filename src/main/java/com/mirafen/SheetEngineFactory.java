package com.mirafen;

import com.mirafen.util.EngineState;
import com.mirafen.util.WorkbookSource;

/**
 * Creates the state objects of a workbook.
 */
class SheetEngineFactory extends WorkbookSource {
    /**
     * Owning workbook.
     */
    private final Workbook workbook;

    /**
     * Constructs the factory for a workbook.
     */
    SheetEngineFactory(Workbook workbook) {
        this.workbook = workbook;
    }

    /**
     * Creates a state object for the workbook.
     */
    protected final EngineState create() {
        // Each call builds a new state for the workbook's context.
        return new Evaluation.WorkbookState(Workbook.getContext(this.workbook));
    }

}
