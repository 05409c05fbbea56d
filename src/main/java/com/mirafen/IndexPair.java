/*
 * Holds a mutable row and column index as a BaseValue.
 */
package com.mirafen;

class IndexPair extends com.mirafen.util.BaseValue {
	int row;
	int col;
	IndexPair(int row, int col) {
		this.row = row;
		this.col = col;
	}
}
