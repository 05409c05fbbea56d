/*
 * Copies the cell ranges of a source area onto a target area, possibly on another sheet, by tiling
 * the source over the target. The constructor checks the overlap and works out the flags a target
 * range needs. It then sorts the ranges it finds into borderList (source only), fillList (target
 * only) and cornerList (both), repeating the search while the pending hit list reports hits.
 * execute uses those lists to add, move and remove ranges and then refreshes rows. release frees
 * the lists and the shared CellRangeSpec context.
 */
package com.mirafen;

import app.sheet.RangeException;

import com.mirafen.util.CodeException;

class FillOperation {
	CellArea area;
	AxisMetrics sourceSheet;
	CellRegion source;
	AxisMetrics target;
	short flags;
	boolean fillDown;
	short mode;
	boolean keepSource;
	boolean skipEmpty;
	private final boolean isSecondary;
	private final boolean isTopLevel;
	/**
	 * Holds ranges that overlap an area only partly and report empty after updateHit; the
	 * constructor's search repeats while it reports hits.
	 */
	private final HitList pending;
	CellRangeView fillList;
	CellRangeView borderList;
	CellRangeView cornerList;
	CellRangeSpec context;
	private final AxisMetrics dest;

	/**
	 * Runs at the start of each search pass, so every pass builds the lists from empty.
	 */
	private void releaseLists() {
		if (fillList != null) {
			fillList.dispose();
			fillList = null;

		}
		if (borderList != null) {
			borderList.dispose();
			borderList = null;

		}
		if (cornerList != null) {
			cornerList.dispose();
			cornerList = null;

		}
	}
	private void prepareCell(CellRangeView cell) throws CodeException {
		cell.updateHit(context);

		if (cell.isEmpty()) {
			pending.add(cell);
		}
	}
	/**
	 * Applies only when source and target share a sheet and overlap. If source.lastRow() and
	 * lastCol() differ from area.width() and height(), the area's start must lie a whole number of
	 * source steps from the source. With left cell 10, source.width() 4 and lastCol() 3, (10 - 4)
	 * % 3 is 0 and passes; a left cell of 11 leaves 1 and throws SIZE_MISMATCH.
	 */
	private void checkOverlap() throws CellStyleKeys, RangeException {

		if (sourceSheet != this.dest || !source.overlapsCell(area)) {
			return;
		}

		if (!(source.lastRow() == area.width() && source.lastCol() == area.height())) {

			if ((area.getLeftCell() - source.width()) % source.lastCol() != 0
				|| (area.getTopCell() - source.firstRow()) % source.lastRow() != 0) {
				throw new RangeException(RangeException.SIZE_MISMATCH);
			}
		}

		if (AxisMetrics.hasOverlap(
			this.dest,
			source.width(),
			source.firstRow(),
			source.height(),
			source.firstCol())) {
			throw new CellStyleKeys(CellStyleKeys.KEY_BORDER);
		}
	}
	private void execute() {

		AxisMetrics srcSheet = sourceSheet;
		AxisMetrics targetSheet = target;
		boolean renderBottom = true;
		{
			// Mode bit 0 implies bit 1.
			boolean skipGrids = (mode & 1) != 0;
			if (skipGrids) {
				mode |= 2;
			}
			CellSpan span = new CellSpan(this.dest, srcSheet);

			// A single target cell with fillDown grows to the source's size, capped at 1073741823
			// and 32767. For example, left cell 5 with lastCol() 3 gives right cell 7.
			if (area.height() == 1 && area.width() == 1 && fillDown) {

				int refreshBottom = area.getLeftCell() + source.lastCol() - 1;
				if (refreshBottom > 1073741823) {
					refreshBottom = 1073741823;
				}
				area.setRightCell(refreshBottom);

				int spanStart = area.getTopCell() + source.lastRow() - 1;
				if (spanStart > 32767) {
					spanStart = 32767;
				}
				area.setBottomCell(spanStart);
			}

			int spanStart = area.height();
			int refreshBottom = source.lastCol();
			// x steps by lastCol() and y by lastRow(), so an area from 10 to 15 with lastCol() 3
			// gets tiles at 10 and 13. At each tile, every border range is bound at the tile's
			// offset from the source origin and added to the target inside its own span frame.
			for (int x = area.getLeftCell();
				x <= area.getRightCell();
				x += source.lastCol()) {
				for (int y = area.getTopCell();
					y <= area.getBottomCell();
					y += source.lastRow()) {
					span.pushFrame();
					for (CellRangeView copy = borderList;
						copy != null;
						copy = copy.next()) {
						copy.bindTo(
							span,
							x - source.width(),
							y - source.firstRow()).addTo(this.dest, false);
					}
					span.popFrame();
				}
			}
			// Corner cells are applied once, at the area origin, and then leave the source sheet;
			// the ranges of the fill list, which the fill overwrites, leave the target.
			for (CellRangeView copy = cornerList;
				copy != null;
				copy = copy.next()) {
				copy.bindTo(
					span,
					area.getLeftCell() - source.width(),
					area.getTopCell() - source.firstRow()).addTo(this.dest, false);
				copy.removeFrom(srcSheet, false);
			}
			for (CellRangeView copy = fillList;
				copy != null;
				copy = copy.next()) {
				copy.removeFrom(this.dest, false);
			}
			this.dest.markRange(
				area.getLeftCell(),
				area.getRightCell(),
				false,
				true);

			// When the area's height equals source.lastCol(), the refresh count shrinks by the
			// span both sheets' offsets allow. With refreshTop 5 and boundsHeight 2 it becomes 3,
			// and row left + 2 is refreshed; a boundsHeight above 5 drops the refresh.
			int refreshTop = spanStart;
			if (refreshTop == refreshBottom) {
				int boundsHeight = Math.min(
					source.height() - srcSheet.getOffset(),
					area.getRightCell() - this.dest.getOffset());
				if (boundsHeight > refreshTop) {
					refreshTop = 0;
				} else if (boundsHeight > 0) {
					refreshTop -= boundsHeight;
				}
			}
			if (refreshTop > 0) {
				this.dest.refreshRow(
					area.getLeftCell() + refreshTop - 1,
					renderBottom);
			}
			this.dest.release2();
		}

		pending.clearSelection();

		if (!renderBottom) {
			this.dest.getWorkbook().notifyChanged();
		}
	}
	/**
	 * execute reads the lists and the context, so this belongs after it.
	 */
	final void release() {
		ChartAxis.releaseChain(fillList);
		ChartAxis.releaseChain(borderList);
		ChartAxis.releaseChain(cornerList);
		context = null;
	}
	FillOperation(
		AxisMetrics dest,
		CellRegion region,
		AxisMetrics sheet,
		CellRegion source,
		AxisMetrics target,
		short flags,
		boolean fillDown,
		short mode,
		boolean keepSource,
		boolean secondary,
		boolean topLevel)
		throws com.mirafen.util.CodeException {

		this.dest = dest;

		this.pending = new DefaultHitList(dest, null);
		this.area = new CellArea(region);
		this.sourceSheet = sheet;
		this.source = source;
		this.target = target;
		this.flags = flags;
		this.fillDown = fillDown;
		this.mode = mode;
		this.keepSource = keepSource;
		this.isSecondary = secondary;
		this.isTopLevel = topLevel;

		if (this.mode == 4) {
			this.flags |= 0x4000;
		}

		// Runs before any list is built, so a refused overlap throws with nothing collected.
		this.checkOverlap();

		AxisMetrics srcSheet = this.sourceSheet;

		short cellFlags = 0;

		// Mode bit 2 requires cell flag bit 0. The bit is dropped from both the mode and the cell
		// flags when four things hold: the source reports isEmpty4, both corner cells exist, both
		// are in bounds, and the first object selected there overlaps the region.
		if ((this.mode & 4) != 0) {
			cellFlags |= 1;

			if (this.source.isEmpty4()) {
				CellRef2 topLeft = this.dest.cellAt(
					region.width(),
					region.firstRow());
				CellRef2 bottomRight = this.dest.cellAt(
					region.height(),
					region.firstCol());

				boolean bounds = this.dest.checkBounds(
					region.width(),
					region.firstRow(),
					region.width(),
					region.firstRow());
				bounds &= this.dest.checkBounds(
					region.height(),
					region.firstCol(),
					region.height(),
					region.firstCol());

				if (topLeft != null && bottomRight != null && bounds) {
					app.format.ObjectIterator cursor = this.dest.selectCells(
						region.width(),
						region.firstRow(),
						region.height(),
						region.firstCol());
					SheetObject selection = (SheetObject)cursor.next();
					if (selection != null && selection.overlapsRegion(region)) {
						this.mode &= ~4;
						cellFlags &= ~1;
					}
					cursor.release();
				}
			}
		}

		// Mode bit 0 or 1 requires cell flag bits 1 and 2.
		if ((this.mode & 3) != 0) {
			cellFlags |= (1 << 1) | (1 << 2);
		}

		// A secondary operation builds neither the context nor the lists, so execute only marks
		// and refreshes the area.
		if (!isSecondary) {

			this.context = CellRangeSpec.create(
				this.mode,
				srcSheet,
				source.width(),
				source.firstRow(),
				source.height(),
				source.firstCol(),
				this.dest,
				region.width(),
				region.firstRow(),
				keepSource);

			do {

				this.releaseLists();
				app.format.ObjectIterator cursor = this.dest.objectIndex.findCells(
					null,
					source,
					region);
				// On one sheet, a single search covers both areas, and a range that overlaps
				// either area without covering it is queued. A non-empty range goes to cornerList
				// if it passes both tests: it covers the source with the mode's type, and it
				// covers the region with the required flags. It goes to borderList if only the
				// source test holds, and to fillList if only the region test holds.
				if (srcSheet == this.dest) {
					while (cursor.hasNext()) {
						CellRangeView cell = (CellRangeView)cursor.next();

						boolean srcIntersects = cell.coversBounds(
							source.width(),
							source.firstRow(),
							source.height(),
							source.firstCol());
						boolean res = cell.coversBounds(
							region.width(),
							region.firstRow(),
							region.height(),
							region.firstCol());

						if ((!srcIntersects
							&& cell.overlaps(
								source.width(),
								source.firstRow(),
								source.height(),
								source.firstCol()))
							|| (!res
								&& cell.overlaps(
								region.width(),
								region.firstRow(),
								region.height(),
								region.firstCol()))) {
							this.prepareCell(cell);
						}

						if (!cell.isEmpty()) {
							srcIntersects = srcIntersects
								&& cell.isOfType(this.mode);
							res = cell.hasFlags(cellFlags) && res;

							if (srcIntersects) {
								cell.bindSource(this.context);
								if (res) {
									cell.bindDest(this.context);
									cell.setNext(this.cornerList);
									// Each list grows by prepending, so it runs in reverse search
									// order.
									this.cornerList = cell;
								} else {
									cell.setNext(this.borderList);
									this.borderList = cell;
								}
							} else if (res) {
								cell.bindDest(this.context);
								cell.setNext(this.fillList);
								this.fillList = cell;
							}
						}
					}
					cursor.release();
				} else {
					// Across sheets, source and target are searched separately. borderList gets
					// covering source ranges of the mode's type; with keepSource set, they must
					// also be visible. fillList gets covering, non-empty target ranges that have
					// the required flags.
					app.format.ObjectIterator cursor2 = srcSheet.objectIndex.findCells(
						null,
						source);
					while (cursor2.hasNext()) {
						CellRangeView cell = (CellRangeView)cursor2.next();
						if (cell.coversBounds(
							source.width(),
							source.firstRow(),
							source.height(),
							source.firstCol())) {
							if (!cell.isEmpty()
								&& cell.isOfType(this.mode)
								&& (!this.keepSource || cell.isVisible())) {
								cell.bindSource(this.context);
								if (this.keepSource) {
									cell.setSpanContext(this.context);
								}
								cell.setNext(this.borderList);
								this.borderList = cell;
							}
						} else {
							this.prepareCell(cell);
						}
					}
					cursor2.release();

					cursor = this.dest.objectIndex.findCells(
						null,
						region);
					while (cursor.hasNext()) {
						CellRangeView cell = (CellRangeView)cursor.next();
						if (!cell.isEmpty()
							&& cell.coversBounds(
							region.width(),
							region.firstRow(),
							region.height(),
							region.firstCol())) {
							if (cell.hasFlags(cellFlags)) {
								cell.bindDest(this.context);
								cell.setNext(this.fillList);
								this.fillList = cell;
							}
						} else if (!this.skipEmpty) {
							this.prepareCell(cell);
						}
					}
					cursor.release();
				}
			} while (this.pending.hitRects(source, region));
		}
	}
	final static void executeOn(FillOperation op) {
		op.execute();
	}
}
