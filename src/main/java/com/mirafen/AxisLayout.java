/*
 * Builds and queries the pixel layout of one grid axis. layout() fills the segments table from the
 * size table: first the frozen indices after the header and any outline area, then scrolled
 * indices from requestedIndex until pixelLimit is reached, skipping zero-size runs and flagging
 * indices that end at a page break. The setters (setSpan, setLimit, setOffset, ensureVisible,
 * requestRefresh) only record a request in needsRefresh or needsRelayout, and layout() consumes
 * it. computeDelta keeps a snapshot of the previous layout to measure how far the content moved.
 * Queries such as locate, computeSpan, lookupSegment and adjustRange read the tables from the last
 * layout() call, and extrapolate over runs of equal sizes for indices outside a band.
 */
package com.mirafen;

/**
 * Lays out one axis of a grid view: which indices are shown, and at which pixel ranges, as
 * CellSpan2 entries. Segments before baseSegment hold the frozen band; those from baseSegment to
 * segmentTotal-1 hold the scrolled band. Each segment's firstCol is an index and firstRow..lastRow
 * its pixel span, with hidden-size indices skipped.
 */
class AxisLayout extends com.mirafen.util.BaseValue {
    /**
     * Set by ensureVisible when the target lies past maxIndex; the next layout() then picks a
     * start so the requested index ends the scrolled band, and clears this flag.
     */
    public boolean needsRelayout;
    /**
     * Set whenever the start index must be recomputed; layout() clears it, and refreshIfNeeded
     * checks it with needsRelayout so a pending request is not overwritten.
     */
    public boolean needsRefresh;
    /**
     * Scratch bounds reused by adjustRange through prepareRange.
     */
    private RangeBounds range;
    public CellSpan2[] segments;
    int[] indices = new int[0];
    /**
     * Index chosen by applyPending; a change marks the host dirty.
     */
    public int drawnEnd;
    /**
     * Last index that fits fully within pixelLimit after layout(); an index that crosses the limit
     * is shown but counts here only if it ends exactly on the limit.
     */
    public int maxIndex;
    public int lastIndex;
    public int minIndex;
    /**
     * Where the next layout() starts the scrolled band, after it is raised to getMinVisible and
     * moved onto a visible index.
     */
    public int requestedIndex;
    public int initialIndex;
    /**
     * Pixel bound for both bands; layout() stops adding segments once the running pixel count
     * reaches it.
     */
    public int pixelLimit;
    public int frozenStart;
    public int frozenCount;
    public int baseSegment;
    public int currentIndex;
    public int lastShownIndex;
    /**
     * Last pixel of the header; frozen segments start one pixel later.
     */
    public int endBeforeFirst;
    /**
     * Last pixel of the frozen band, equal to endBeforeFirst when nothing is frozen; scrolled
     * segments start at frozenEnd + 1.
     */
    public int frozenEnd;
    /**
     * Last pixel of the last segment, or endBeforeFirst when there are no segments.
     */
    public int endOffset;
    public int startOffset;
    int outlineStart;
    int outlineEnd;
    int outlineLevels;
    public int segmentTotal;
    public int rangeStart;
    public int rangeEnd;
    public boolean primary;
    public boolean hidden;
    public boolean pendingApply;
    /**
     * State from before the latest computeDelta layout; the same object is reused between calls.
     */
    public AxisLayout snapshot;
    public CellGridView sheet;
    public boolean wrapping;
    /**
     * When set, layout() ignores page breaks.
     */
    public boolean unbounded;
    /**
     * Highest index layout() may reach; init starts it equal to lastIndex.
     */
    public int limit;
    /**
     * Scratch outputs: indexOut and subOut receive locatePosition results and spanOut receives
     * setRange results, which the getters read back. The search arrays are separate, so clamp does
     * not overwrite those results.
     */
    private int[] spanOut;
    private int[] indexOut;
    private short[] subOut;
    private int[] searchIndex;
    private short[] searchSub;
    private int[] searchSpan;

    AxisLayout() {
        this.range = new RangeBounds();
        this.spanOut = new int[2];
        this.indexOut = new int[1];
        this.subOut = new short[1];
        this.searchIndex = new int[1];
        this.searchSub = new short[1];
        this.searchSpan = new int[2];
    }

    AxisLayout(AxisLayout source) {
        this.range = new RangeBounds();
        this.spanOut = new int[2];
        this.indexOut = new int[1];
        this.subOut = new short[1];
        this.searchIndex = new int[1];
        this.searchSub = new short[1];
        this.searchSpan = new int[2];
        this.copy(source);
    }

    public final void locatePosition(long left, short growth) {
        this.locate(left, this.indexOut, this.subOut, growth);
    }

    public final void setRange(int from, int to, boolean append) {
        this.computeSpan(from, to, this.spanOut, append);
    }

    /**
     * Takes every layout field from source, including sheet, but not snapshot, unbounded,
     * pendingApply, drawnEnd, rangeStart, rangeEnd, indices or the outline fields.
     */
    public final void copy(AxisLayout source) {
        this.startOffset = source.startOffset;
        this.endBeforeFirst = source.endBeforeFirst;
        this.frozenEnd = source.frozenEnd;
        this.endOffset = source.endOffset;
        this.initialIndex = source.initialIndex;
        this.pixelLimit = source.pixelLimit;
        this.frozenStart = source.frozenStart;
        this.frozenCount = source.frozenCount;
        this.baseSegment = source.baseSegment;
        this.currentIndex = source.currentIndex;
        this.lastShownIndex = source.lastShownIndex;
        this.requestedIndex = source.requestedIndex;
        this.segmentTotal = source.segmentTotal;
        this.lastIndex = source.lastIndex;
        this.maxIndex = source.maxIndex;
        this.minIndex = source.minIndex;
        this.limit = source.limit;
        this.sheet = source.sheet;
        // Copies segment contents into this instance's own CellSpan2 objects rather than sharing
        // them, so later layouts of source leave this copy unchanged.
        this.copySegments(source.segments, source.segmentTotal);
        this.primary = source.primary;
        this.needsRefresh = source.needsRefresh;
        this.needsRelayout = source.needsRelayout;
        this.hidden = source.hidden;
        this.wrapping = source.wrapping;
    }

    /**
     * Copies from the highest index down, so the first segmentAt call grows the array once to hold
     * all segmentTotal entries.
     */
    public final void copySegments(CellSpan2[] segments, int segmentTotal) {
        while(true) {
            --segmentTotal;
            if (segmentTotal < 0) {
                return;
            }

            this.segmentAt(segmentTotal).copy(segments[segmentTotal]);
        }
    }

    /**
     * Clamps target into getMinVisible..limit, then steps from start one index at a time, forward
     * when start >= target and backward otherwise, and returns the first index of nonzero size. If
     * the walk leaves that range, it restarts at the end it crossed and scans toward target; it
     * returns target itself if nothing visible lies between. For example, start 5 and target 3,
     * with sizes of 5 and 6 zero and 7 nonzero, gives 7.
     */
    public final int findNearestVisible(int target, int start) {
        int minVisible = this.getMinVisible();
        byte dir = (byte)(start >= target ? 1 : -1);
        if (target < minVisible) {
            target = minVisible;
        } else if (target > this.limit) {
            target = this.limit;
        }

        int index = start;

        while(true) {
            if (index < minVisible) {
                index = minVisible;

                while(index < target && !this.visible(index)) {
                    ++index;
                }

                return index;
            }

            if (index > this.limit) {
                index = this.limit;

                while(index > target && !this.visible(index)) {
                    --index;
                }

                return index;
            }

            if (this.visible(index)) {
                return index;
            }

            index += dir;
        }
    }

    /**
     * Returns the segment at needed, growing the array first when needed is past its end. The
     * array grows to 12 when it is smaller than that, otherwise by half, and always to at least
     * needed + 1; new slots get fresh CellSpan2 objects. Existing objects stay in place, so length
     * 12 with needed 12 gives length 18 and the same first 12 objects.
     */
    private final CellSpan2 segmentAt(int needed) {
        int current = this.segments == null ? 0 : this.segments.length;
        if (needed >= current) {
            int capacity = current;
            if (current < 12) {
                capacity = 12;
            } else {
                capacity = current + current / 2;
            }

            if (capacity < needed + 1) {
                capacity = needed + 1;
            }

            CellSpan2[] curAry = new CellSpan2[capacity];
            if (current > 0) {
                System.arraycopy(this.segments, 0, curAry, 0, current);
            }

            while(current < capacity) {
                curAry[current++] = new CellSpan2();
            }

            this.segments = curAry;
        }

        return this.segments[needed];
    }

    /**
     * First index of the scrolled band, or currentIndex when layout() produced no scrolled
     * segment.
     */
    public final int getEndIndex() {
        return this.segmentTotal > this.baseSegment ? this.segments[this.baseSegment].firstCol : this.currentIndex;
    }

    public final int getCurrentIndex() {
        return this.currentIndex;
    }

    public final int getMaxIndex() {
        return this.maxIndex;
    }

    public final int getLastShownIndex() {
        return this.lastShownIndex;
    }

    public final int getLimit() {
        return this.limit;
    }

    /**
     * Lowest index the scrolled band may start at. It is minIndex, raised past the frozen indices
     * when any are frozen and the axis is not hidden, then capped at limit; minIndex 0,
     * frozenStart 0 and frozenCount 3 give 3.
     */
    public final int getMinVisible() {
        int minVisible = this.minIndex;
        if (!this.isHidden() && this.frozenCount != 0 && minVisible < this.frozenStart + this.frozenCount) {
            minVisible = this.frozenStart + this.frozenCount;
        }

        if (minVisible > this.limit) {
            minVisible = this.limit;
        }

        return minVisible;
    }

    /**
     * Picks the row or column break map from the print settings according to primary, matching
     * getSizes.
     */
    public final BreakMap getBreakMap() {
        PageStyle styles = this.getMetrics().getPrintSettings();
        return this.primary ? styles.getRowBreaks() : styles.getColBreaks();
    }

    /**
     * Turns a pixel position into an index plus a sub-position scaled to growth. The walk starts
     * at currentIndex and frozenEnd, going back while pos > left and then forward. It clamps at
     * index 0, and at lastIndex, where sub is growth. The sub value is rounded: left-pos 7, size
     * 20, growth 100 gives (700+10)/20 = 35. A zero size here would divide by zero. The walk only
     * stops on an index whose span contains left, which has nonzero size.
     */
    public final void locate(long left, int[] indexOut, short[] subOut, short growth) {
        int index = this.currentIndex;
        SizeTable rowCol = this.getSizes();

        int size = rowCol.sizeAt(index);
        int pos;
        // pos is the first pixel of index; this loop moves back until that start is at or before
        // left.
        for(pos = this.frozenEnd; (long)pos > left; pos -= size) {
            if (index == 0) {
                indexOut[0] = index;
                subOut[0] = 0;
                return;
            }

            --index;
            size = rowCol.sizeAt(index);
        }

        while(pos + size <= left) {
            if (index == this.lastIndex) {
                indexOut[0] = index;
                subOut[0] = growth;
                return;
            }

            pos += size;
            ++index;
            size = rowCol.sizeAt(index);
        }

        indexOut[0] = index;
        subOut[0] = (short)(int)(((left - (long)pos) * growth + size / 2) / size);
    }

    /**
     * Sub-position from the last locatePosition call; getIndexOffset gives the matching index.
     */
    public final short getSubOffset() {
        return this.subOut[0];
    }

    public final int getIndexOffset() {
        return this.indexOut[0];
    }

    /**
     * Maps a pixel position to an index by scanning only the scrolled segments for one whose pixel
     * span holds it. The index goes to point.row when primary and to point.column otherwise. If
     * nothing matches and hidden is set, a pixel at or before frozenEnd gives the index before
     * currentIndex (at least 0), and any other pixel gives lastShownIndex + 1 (at most limit).
     * Returns false, leaving point untouched, only when nothing matched and hidden is false.
     */
    public final boolean lookupSegment(int index, GridPoint point, boolean hidden) {
        boolean foundAny = false;
        int matchIndex = 0;
        int i = this.baseSegment;

        while(true) {
            while(i != this.segmentTotal) {
                if (index >= this.segments[i].firstRow && index <= this.segments[i].lastRow) {
                    matchIndex = this.segments[i].firstCol;
                    foundAny = true;
                    break;
                }

                ++i;
            }

            if (foundAny) {
                break;
            }

            if (hidden) {
                if (index <= this.frozenEnd) {
                    matchIndex = this.currentIndex - 1;
                    if (matchIndex < 0) {
                        matchIndex = 0;
                    }
                } else {
                    matchIndex = this.lastShownIndex + 1;
                    if (matchIndex > this.limit) {
                        matchIndex = this.limit;
                    }
                }

                foundAny = true;
            }
            break;
        }

        if (foundAny) {
            if (this.primary) {
                point.row = matchIndex;
            } else {
                point.column = matchIndex;
            }
        }

        return foundAny;
    }

    /**
     * Finds the pixel span of indices begin..end; above selects the scrolled band and false the
     * frozen band. Indices inside the band take pixels from its segments. Indices before or after
     * it are extrapolated from the band's edge one run at a time, as sizeAt times the run length
     * from getRun. Example: scrolled band starting at pixel 101 with currentIndex 10, all sizes
     * 20, begin = end = 7. Indices 8..9 are subtracted to give 61, endPos becomes 60, then 7 is
     * subtracted, giving 41..60.
     */
    public final void computeSpan(int begin, int end, int[] outSpan, boolean above) {
        SizeTable rowCol = this.getSizes();
        int runningPos = this.frozenEnd + 1;
        int lastEnd = this.endOffset;
        int loopEnd = this.baseSegment;
        int loopStart = this.segmentTotal - 1;
        int pageFirst = this.currentIndex;
        int pageLast = this.lastShownIndex;
        int beginPos = 0;
        int endPos = 0;
        byte isPage = 0;
        int seg;
        int i;
        int size;
        if (!above) {
            // Frozen band: it starts after the header, ends at frozenEnd and uses segments
            // 0..baseSegment-1; with no frozen segment, pageLast falls back to frozenStart.
            runningPos = this.endBeforeFirst + 1;
            lastEnd = this.frozenEnd;
            loopEnd = 0;
            loopStart = this.baseSegment - 1;
            pageFirst = this.frozenStart;
            pageLast = loopStart < 0 ? pageFirst : this.segments[loopStart].firstCol;
        }

        seg = loopEnd;
        if (begin < pageFirst) {
            beginPos = runningPos;

            i = pageFirst - 1;
            // Both ends lie before the band, so the indices after end are stepped over first to
            // find where end finishes; isPage records that endPos is already known.
            if (i >= end) {
                while(i > end) {
                    size = rowCol.getRun(i).first;
                    if (size < end + 1) {
                        size = end + 1;
                    }

                    beginPos -= rowCol.sizeAt(i) * (i - size + 1);
                    i = size - 1;
                }

                endPos = beginPos - 1;
                isPage = 1;
            }

            while(i >= begin) {
                size = rowCol.getRun(i).first;
                if (size < begin) {
                    size = begin;
                }

                beginPos -= rowCol.sizeAt(i) * (i - size + 1);
                i = size - 1;
            }
        } else if (begin <= pageLast) {
            // begin is inside the band: take the first segment whose index is at least begin, so a
            // hidden begin starts at the next shown index.
            while(begin > this.segments[seg].firstCol) {
                ++seg;
            }

            beginPos = this.segments[seg].firstRow;
        }

        if (isPage == 0) {
            if (end <= pageLast) {
                while(seg < loopStart && end >= this.segments[seg + 1].firstCol) {
                    ++seg;
                }

                // When end is not itself a shown index, the span stops one pixel before segment
                // seg.
                endPos = end != this.segments[seg].firstCol ? this.segments[seg].firstRow - 1 : this.segments[seg].lastRow;
            } else {
                endPos = lastEnd;

                // end is past the band: extrapolate forward from the band's last pixel; if begin
                // is also past it, the indices before begin are summed first so beginPos starts
                // right after them.
                i = pageLast + 1;
                if (i <= begin) {
                    while(i < begin) {
                        size = rowCol.getRun(i).last;
                        if (size > begin - 1) {
                            size = begin - 1;
                        }

                        endPos += rowCol.sizeAt(i) * (size - i + 1);
                        i = size + 1;
                    }

                    beginPos = endPos + 1;
                }

                while(i <= end) {
                    size = rowCol.getRun(i).last;
                    if (size > end) {
                        size = end;
                    }

                    endPos += rowCol.sizeAt(i) * (size - i + 1);
                    i = size + 1;
                }
            }
        }

        outSpan[0] = beginPos;
        outSpan[1] = endPos;
    }

    public final int getSpanStart() {
        return this.spanOut[0];
    }

    public final int getSpanEnd() {
        return this.spanOut[1];
    }

    /**
     * Sets rangeStart..rangeEnd to the pixels covering indices index..end in the band chosen by
     * above; the whole axis 0..lastIndex maps to 0..endOffset-1. Otherwise edges sit one pixel
     * inside shown segments, or two pixels outside the band when the range extends past it. An end
     * past the band becomes endPos - 1, or endPos + 2 once the band reaches pixelLimit. A range
     * only touching the band collapses to one pixel two outside the matching edge. Returns false
     * when prepareRange rejects the range.
     */
    public final boolean adjustRange(int index, int end, boolean above) {
        int i;
        if (index == 0 && end == this.lastIndex) {
            this.rangeStart = 0;
            this.rangeEnd = this.endOffset - 1;
        } else {
            if (!this.prepareRange(this.range, index, end, above)) {
                return false;
            }

            if (index <= this.range.lastItem && end >= this.range.firstItem) {
                i = this.range.firstSegment;
                if (index < this.range.firstItem) {
                    this.rangeStart = this.range.startPos - 2;
                } else {
                    while(index > this.segments[i].firstCol) {
                        ++i;
                    }

                    this.rangeStart = this.segments[i].firstRow + 1;
                }

                if (end > this.range.lastItem) {
                    this.rangeEnd = this.range.endPos + (this.range.endPos >= this.pixelLimit ? 2 : -1);
                } else {
                    while(end > this.segments[i].firstCol) {
                        ++i;
                    }

                    if (end < this.segments[i].firstCol) {
                        --i;
                    }

                    this.rangeEnd = this.segments[i].lastRow - 1;
                }
            } else if (end == this.range.firstItem - 1) {
                this.rangeStart = this.rangeEnd = this.range.startPos - 2;
            } else {
                this.rangeStart = this.rangeEnd = this.range.endPos + 2;
            }
        }

        return true;
    }

    public final AxisMetrics getMetrics() {
        return this.sheet.sheet;
    }

    public final SizeTable getSizes() {
        return this.primary ? this.sheet.rowLayout : this.sheet.colLayout;
    }

    /**
     * Fills target with the band's segment range, first and last shown index and pixel bounds;
     * before true selects the scrolled band and false the frozen one. Returns false when the band
     * has no segments, or when start..end ends more than one index before it or starts more than
     * one after it, so adjacent ranges still pass.
     */
    public final boolean prepareRange(RangeBounds target, int start, int end, boolean before) {
        if (before) {
            // The || chain short-circuits: item bounds are read only after the segment range is
            // known to be non-empty, so an empty band never indexes segments out of range. On
            // false, later target fields may be left unset.
            if ((target.firstSegment = this.baseSegment) > (target.lastSegment = this.segmentTotal - 1) || start - 1 > (target.lastItem = this.segments[target.lastSegment].firstCol) || end + 1 < (target.firstItem = this.segments[this.baseSegment].firstCol)) {
                return false;
            }

            target.startPos = this.frozenEnd + 1;
            target.endPos = this.endOffset;
        } else {
            target.firstSegment = 0;
            if (0 > (target.lastSegment = this.baseSegment - 1) || start - 1 > (target.lastItem = this.segments[target.lastSegment].firstCol) || end + 1 < (target.firstItem = this.segments[0].firstCol)) {
                return false;
            }

            target.startPos = this.endBeforeFirst + 1;
            target.endPos = this.frozenEnd;
        }

        return true;
    }

    /**
     * limit starts at lastIndex; needsRefresh and pendingApply start true, so a layout and an
     * applyPending pass are due.
     */
    final void init(CellGridView sheet, boolean primary, boolean hidden, int lastIndex, boolean wrapping) {
        this.sheet = sheet;
        this.primary = primary;
        this.hidden = hidden;
        this.lastIndex = lastIndex;
        this.limit = lastIndex;
        this.needsRefresh = true;
        this.pendingApply = true;
        this.wrapping = wrapping;
    }

    /**
     * Requests a refresh at currentIndex only when no refresh or relayout is already pending, so
     * an earlier requestedIndex is kept.
     */
    public final void refreshIfNeeded() {
        if (!this.needsUpdate()) {
            this.requestRefresh(this.currentIndex);
        }
    }

    public final boolean isHidden() {
        return this.hidden;
    }

    public final boolean visible(int index) {
        return this.getSizes().sizeAt(index) != 0;
    }

    /**
     * Checks whether any index of nonzero size lies between two positions, each given as an index
     * plus a sub-position. A to-position with sub 0 sits at the very start of toIndex, so that
     * index is left out.
     */
    public final boolean hasVisible(int fromIndex, short fromSub, int toIndex, short toSub) {
        if (toSub == 0) {
            --toIndex;
        }

        while(fromIndex <= toIndex) {
            if (this.visible(fromIndex)) {
                return true;
            }

            ++fromIndex;
        }

        return false;
    }

    public final void layout() {
        Border vborder = null;
        Border hborder = null;
        // Outline space is reserved only when the axis is not hidden, a host exists and its
        // settings are enabled; otherwise outlineEnd stays at initialIndex.
        this.outlineLevels = 0;
        this.outlineStart = this.outlineEnd = this.initialIndex;
        if (!this.isHidden() && this.sheet.host != null) {
            this.sheet.host.prepare();
            if (this.sheet.host.getSettings().isEnabled()) {
                AxisMetrics metrics = this.getMetrics();
                if (this.primary) {
                    hborder = metrics.primaryBorder;
                    vborder = metrics.secondaryBorder;
                } else {
                    hborder = metrics.secondaryBorder;
                    vborder = metrics.primaryBorder;
                }

                this.outlineLevels = hborder.levels;
                if (this.outlineLevels > 0) {
                    ++this.outlineLevels;
                    // Reserves 4 pixels plus 13 per level for the outline-style border area before
                    // the header. For example, 2 levels become outlineLevels 3 and 4+39 = 43 pixels.
                    this.outlineEnd += 4 + 13 * this.outlineLevels;
                }

                // A vborder without levels yields no per-index outline data, so the final pass
                // leaves lastCol, level and buttonState unchanged.
                if (vborder.levels == 0) {
                    vborder = null;
                }
            }
        }

        SizeTable rowCol = this.getSizes();
        // Header pixels follow the outline area. With initialIndex 0, no outline and header size
        // 20, the last header pixel is 19, so the first segment starts at 20.
        this.frozenEnd = this.endBeforeFirst = (this.startOffset = this.outlineEnd) + rowCol.getHeaderSize() - 1;
        this.segmentTotal = 0;
        int minIndex = this.getMinVisible();
        if (this.requestedIndex < minIndex) {
            this.requestedIndex = minIndex;
        }

        int count;
        int j;
        int size;
        if (this.frozenCount != 0) {
            int last = this.frozenStart + this.frozenCount - 1;
            // When requestedIndex lies inside the frozen range, the frozen band ends before it,
            // leaving those indices to the scrolled band.
            if (this.requestedIndex <= last) {
                last = this.requestedIndex - 1;
            }

            count = this.endBeforeFirst + 1;
            int i = this.frozenStart;

            while(i <= last) {
                size = rowCol.sizeAt(i);
                if (size != 0) {
                    CellSpan2 span = this.segmentAt(this.segmentTotal);
                    span.firstRow = count;
                    span.lastRow = count + size - 1;
                    this.lastShownIndex = i;
                    span.firstCol = i;
                    span.flag = false;
                    this.frozenEnd += size;
                    ++this.segmentTotal;
                    count += size;
                    // A segment that crosses pixelLimit is kept and ends the band.
                    if (count >= this.pixelLimit) {
                        break;
                    }
                }

                ++i;
            }

            if (this.segmentTotal != 0) {
                // Flags the last frozen segment, as the scrolled pass flags indices that end at a
                // page break or at the limit.
                this.segmentAt(this.segmentTotal - 1).flag = true;
            }
        }

        this.baseSegment = this.segmentTotal;
        boolean doRelayout = this.needsRelayout;

        int i;
        // Walk back from the last shown index to the earliest start that still fills the available space.
        while(doRelayout) {
            doRelayout = false;
            count = this.frozenEnd + 1;
            i = this.findNearestVisible(this.getMaxIndex(), this.requestedIndex);
            j = i;
            int attempts = 0;

            while(true) {
                size = rowCol.sizeAt(i);
                if (size != 0) {
                    if ((count += size) > this.pixelLimit) {
                        break;
                    }

                    j = i;
                    ++attempts;
                }

                int prev = i--;
                // Stops after minIndex is examined; j keeps the earliest index reached while the
                // sum still fits within pixelLimit.
                if (prev <= minIndex) {
                    break;
                }
            }

            this.needsRelayout = doRelayout;
            if (!doRelayout) {
                // The computed start replaces requestedIndex, and needsRelayout is now false.
                this.requestedIndex = j;
                this.needsRefresh = true;
                break;
            }
        }

        do {
            doRelayout = false;
            BreakMap breaks = this.getBreakMap();
            count = this.frozenEnd + 1;
            // Start of the scrolled band: requestedIndex moved onto a visible index, stepping
            // forward when requestedIndex >= currentIndex and backward otherwise.
            i = this.findNearestVisible(this.currentIndex, this.requestedIndex);
            j = this.segmentTotal;
            this.maxIndex = this.lastShownIndex = this.currentIndex = i;
            // nextBreak is the next page break after i; when unbounded it is never reached.
            int nextBreak = this.unbounded ? Integer.MAX_VALUE : breaks.next(i + 1) & 0x7fffffff;
            boolean lastInBand = false;

            while(true) {
                size = rowCol.sizeAt(i);
                // An index just before a break ends its band; if that index has zero size, the
                // flag carries over to the next shown segment.
                if (nextBreak == i + 1 && !this.hidden) {
                    lastInBand = true;
                }

                if (size != 0) {
                    CellSpan2 span = this.segmentAt(j);
                    span.firstRow = count;
                    span.lastRow = count + size - 1;
                    this.lastShownIndex = i;
                    span.firstCol = i;
                    span.flag = lastInBand;
                    lastInBand = false;
                    ++j;
                    count += size;
                    // On reaching pixelLimit, an exact fit counts i in maxIndex, while an overflow
                    // leaves maxIndex at the previous index. With wrapping and at least two
                    // scrolled segments, the crossing segment is dropped from the count and
                    // lastShownIndex moves back to the segment before it.
                    if (count >= this.pixelLimit) {
                        if (count == this.pixelLimit) {
                            this.maxIndex = i;
                        } else if (this.wrapping && j > this.baseSegment + 1) {
                            this.lastShownIndex = this.segmentAt(--j - 1).firstCol;
                        }
                        break;
                    }
                } else {
                    // A zero-size index jumps to the end of its run, capped at limit - 1 so the
                    // limit index itself is still examined; a run that crosses the next break
                    // flags the next shown segment.
                    int repeat = rowCol.getRun(i).last;
                    if (repeat >= this.limit) {
                        repeat = this.limit - 1;
                    }

                    if (repeat > i) {
                        i = repeat;
                        if (repeat >= nextBreak) {
                            lastInBand = true;
                        }
                    }
                }

                this.maxIndex = i++;
                // At limit the band ends, and its last segment is flagged when the axis is not
                // hidden.
                if (i - 1 >= this.limit) {
                    if (!this.hidden && j > this.baseSegment) {
                        this.segmentAt(j - 1).flag = true;
                    }
                    break;
                }

                // When hidden, the band ends at the first page break; otherwise the following
                // break is looked up.
                if (i >= nextBreak) {
                    if (this.hidden) {
                        break;
                    }

                    nextBreak = breaks.next(i + 1);
                }
            }
        } while(doRelayout);

        this.needsRefresh = false;
        this.segmentTotal = j;
        this.endOffset = this.segmentTotal == 0 ? this.endBeforeFirst : this.segmentAt(this.segmentTotal - 1).lastRow;
        if (!this.isHidden() && this.sheet.host != null) {
            this.sheet.host.needsRefresh = true;
            this.sheet.host.markDirty(false);
        }

        this.sheet.markShapesDirty();
        // indices mirrors each segment's firstCol and is reallocated only when the segment count
        // changes.
        if (this.indices.length != this.segmentTotal) {
            this.indices = new int[this.segmentTotal];
        }

        i = this.segmentTotal;

        while(true) {
            --i;
            if (i < 0) {
                return;
            }

            this.indices[i] = this.segments[i].firstCol;
            if (vborder != null) {
                this.segments[i].lastCol = vborder.getLastCol(this.indices[i]);
                this.segments[i].level = vborder.getIndex(this.indices[i]);
                // The index after a group (its summary) carries the group's button: expanded
                // while the group shows, collapsed once its indices are hidden.
                int before = this.indices[i] - 1;
                this.segments[i].buttonState = before < 0 || vborder.getIndex(before) <= this.segments[i].level ? 0 : this.visible(before) ? 1 : 2;
            }
        }
    }

    public final void requestRefresh(int index) {
        this.requestedIndex = index;
        this.needsRefresh = true;
    }

    public final boolean needsUpdate() {
        return this.needsRefresh || this.needsRelayout;
    }

    /**
     * Snaps a pixel to the nearest index boundary. locate gives the index and a sub-position out
     * of subPixel; the result is the pixel before that index's span when sub is under half, else
     * the span's last pixel. With subPixel 100 and sub 35, it returns the pixel before the index.
     */
    public final int clamp(int pixel, short subPixel) {
        this.locate((long)pixel, this.searchIndex, this.searchSub, subPixel);
        this.computeSpan(this.searchIndex[0], this.searchIndex[0], this.searchSpan, true);
        return this.searchSub[0] < subPixel / 2 ? this.searchSpan[0] - 1 : this.searchSpan[1];
    }

    /**
     * Re-lays the axis and reports how the scrolled content moved; the snapshot must be copied
     * before layout() overwrites the fields. When the old and new shown ranges overlap,
     * indexDelta[0] gets the pixel shift. Moving back gives the height of the newly shown indices
     * before the old first index; moving forward gives how far the end of the old last shown index
     * moved. sizeDelta gets the scrolled band start and two past the larger end offset, capped at
     * pixelLimit. Returns true only when currentIndex changed with overlap.
     */
    public final boolean computeDelta(int[] indexDelta, int[] sizeDelta) {
        AxisLayout prev;
        if ((prev = this.snapshot) != null) {
            prev.copy(this);
        } else {
            prev = this.snapshot = new AxisLayout(this);
        }

        this.layout();
        boolean changed = false;
        if (prev.currentIndex <= this.getMaxIndex() && prev.getMaxIndex() >= this.currentIndex) {
            int i;
            if (this.currentIndex < prev.currentIndex) {
                for(i = this.baseSegment; this.segments[i].firstCol < prev.currentIndex; ++i) {
                }

                if (i > this.baseSegment) {
                    indexDelta[0] = this.segments[i - 1].lastRow - this.frozenEnd;
                }

                changed = true;
            } else if (this.currentIndex > prev.currentIndex) {
                for(i = this.segmentTotal - 1; this.segments[i].firstCol > prev.lastShownIndex; --i) {
                }

                indexDelta[0] = this.segments[i].lastRow - prev.segments[prev.segmentTotal - 1].lastRow;
                changed = true;
            }
        }

        sizeDelta[0] = this.frozenEnd + 1;
        sizeDelta[1] = (this.endOffset <= prev.endOffset ? prev.endOffset : this.endOffset) + 2;
        if (sizeDelta[1] > this.pixelLimit) {
            sizeDelta[1] = this.pixelLimit;
        }

        return changed;
    }

    /**
     * Changes the frozen range. Clearing a non-empty range requests a refresh at the old
     * frozenStart so those indices start the scrolled band; that sets needsRefresh, so the
     * following refreshIfNeeded keeps this request.
     */
    public final void setSpan(int start, int count) {
        if (this.frozenCount > 0 && count == 0) {
            this.requestRefresh(this.frozenStart);
        }

        this.frozenStart = start;
        this.frozenCount = count;
        this.refreshIfNeeded();
    }

    /**
     * A new limit or minimum index requests a layout at currentIndex unless one is already
     * pending.
     */
    public final void setLimit(int limit) {
        this.limit = limit;
        this.refreshIfNeeded();
    }

    public final void setOffset(int minIndex) {
        this.minIndex = minIndex;
        this.refreshIfNeeded();
    }

    /**
     * Schedules a layout that brings index into the scrolled band. Before currentIndex, it becomes
     * the new start; past maxIndex, needsRelayout makes layout() choose a start so that index ends
     * the band. Returns false, changing nothing, when index already lies within
     * currentIndex..maxIndex.
     */
    public final boolean ensureVisible(int index) {
        boolean scrolled = true;
        if (index < this.currentIndex) {
            this.needsRefresh = true;
            this.requestedIndex = index;
        } else if (index > this.getMaxIndex()) {
            this.needsRelayout = true;
            this.requestedIndex = index;
        } else {
            scrolled = false;
        }

        return scrolled;
    }

    /**
     * Runs once per pendingApply. Unless the render configuration is locked, it walks back from
     * limit, summing visible sizes from frozenEnd + 1, and keeps the earliest index from which all
     * indices through limit still fit in pixelLimit; when locked, the target stays at limit. A
     * changed target is stored in drawnEnd and marks the host dirty.
     */
    public final void applyPending() {
        if (this.pendingApply) {
            this.pendingApply = false;
            int target = this.limit;
            if (!this.sheet.renderConfig.locked) {
                int start = target;
                int total = this.frozenEnd + 1;
                SizeTable rowCol = this.getSizes();

                int prev;
                do {
                    int dimension = rowCol.sizeAt(start);
                    if (dimension != 0) {
                        if ((total += dimension) > this.pixelLimit) {
                            break;
                        }

                        target = start;
                    }

                    prev = start--;
                } while(prev != 0);
            }

            if (this.drawnEnd != target) {
                this.sheet.host.markDirty(false);
                this.drawnEnd = target;
            }

        }
    }
}
