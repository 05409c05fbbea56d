package com.mirafen;

/**
 * Receives the row and the column of a reference's end 0 or 1 as they are read.
 */
public interface PairListener {
	void setRowAt(int end, int row);
	void setColumnAt(int end, int column);
	}
