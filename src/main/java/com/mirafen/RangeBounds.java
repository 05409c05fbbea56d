package com.mirafen;

/**
 * One band of an axis layout (the frozen band or the scrolled one): its first and last segment,
 * the first and last index they show, and the pixels from its start to its end.
 */
class RangeBounds
{
    int firstSegment;
    int lastSegment;
    int firstItem;
    int lastItem;
    int startPos;
    int endPos;
}
