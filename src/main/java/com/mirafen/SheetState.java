package com.mirafen;

/**
 * Marks what takes part in a sheet's editing state: the editor (CellEditor), its tools
 * (RangeDragAction, HyperlinkFollower) and the callbacks it serves (ObjectSelectionListener,
 * ViewHandler, CellRangeView).
 */
public interface SheetState
{
}
