package com.mirafen;

/**
 * Callback receiving two-int notifications for moves and resizes.
 */
public interface PairListener {
	void onMove(int row, int col);
	void onResize(int rep, int horStart);
	}
