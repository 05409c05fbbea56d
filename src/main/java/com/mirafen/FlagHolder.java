/*
 * Read-only flags for horizontal centering and for row and column headings.
 */
package com.mirafen;

interface FlagHolder
{
	boolean isHCenter();
	boolean isRowHeading();
	boolean isColHeading();
}
