/*
 * Holds a count with separate header and footer cell stores.
 */
package com.mirafen;

import com.mirafen.util.BaseValue;

class ViewState extends BaseValue {

	int count;

	CellStore headerCells = new CellStore();
	CellStore footerCells = new CellStore();
}
