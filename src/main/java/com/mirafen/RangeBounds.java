package com.mirafen;

/**
 * Mutable holder for an index, position, flags and size.
 */
class RangeBounds {
	int index;
	int row;
	int column;
	int flags;
	int width;
	int height;
}
