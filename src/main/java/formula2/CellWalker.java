package formula2;

import com.mirafen.AxisMetrics;
import com.mirafen.Cursor;
import com.mirafen.GridPoint;
import com.mirafen.NameEntry;
import com.mirafen.WalkRange;
import com.mirafen.Workbook;

/**
Walks the formula chains of cells and defined names depth first so that
formulas are queued in recalculation order.  Walkers of interrupted levels
are kept on a parent chain and returned to the engine's free list.
**/
class CellWalker extends EvaluatorBase {
	AxisMetrics sheetCd;
	int row;
	int col;
	WalkRange range;
	NameEntry ref;
	CellWalker parent;
	CellNode2 node;
	ChainNode expr;
	RecalcEngine engine;
	boolean pending;

	CellWalker(RecalcEngine engine_) {
		engine = engine_;
		range = new WalkRange( null );
	}

	private final void copy(CellWalker walker) {
		sheetCd = walker.sheetCd;
		row = walker.row;
		col = walker.col;
		range.copy( walker.range );
		parent = walker.parent;
		node = walker.node;
		expr = walker.expr;
		pending = walker.pending;
		ref = walker.ref;
	}

	/**
		Computes the pending cells and marks all name formulas.  Returns false
		when there is nothing to do.
	**/
	private final boolean prepareWalk()
		throws InterruptedException {
		Cursor cursor = engine.cursor;

		// State 0 with no pending cells means there is nothing to recalculate.
		if ( engine.calcState == 0 && ! cursor.hasPending() )
			return false;

		boolean runNeeded = engine.forward;

		engine.calcState = 1;

		do {
			if ( runNeeded )
				engine.progress.checkWaiters();
			CellNode2 current = (CellNode2)cursor.current;
			current.sibling = null;
			// Clears the queue link before computing so stale ordering from an earlier run is
			// dropped.
			current.clearFlagX();
		}
		while ( cursor.advance() );

		// mark every defined name with a formula in every book
		com.mirafen.CellList scope = engine.sheet;
		Workbook book;

		for ( int ix = 0; ix < scope.size; ix++ ) {
			book = scope.getCell( ix );

			for ( int i = 0; i < book.getNameCount(); i++ ) {
				NameEntry name = book.nameAt( i );

				if ( name != null && name.formula != null )
					markDirty( name );
			}
		}
		// State 2 tells run that preparation is done, so an interrupted walk resumes in walkLoop.
		engine.calcState = 2;

		return true;
	}

	final void walkRange(int r0, int c0, int r1, int c1) {
		range.book = sheetCd.getWorkbook();
		// Both sheet indexes are set to the owner's sheetCount value, so the range covers one
		// sheet.
		range.firstSheet
			= range.lastSheet = node.sheet.getSheetIndex();
		int temp;

		// Corners are swapped so that top is not greater than bottom and left not greater than
		// right.
		if ( r0 > r1 ) {
			temp = r0;
			r0 = r1;
			r1 = temp;
		}

		if ( c0 > c1 ) {
			temp = c0;
			c0 = c1;
			c1 = temp;
		}

		range.top = r0;
		range.left = c0;
		range.bottom = r1;
		range.right = c1;

		if ( range.isValid() )
			walkNext();
		else
			expr = expr.next;
	}

	final void walkArea(Workbook wb, int ixc0, int ixcr0, int ixcc0, int ixc1, int ixcr1, int ixcc1) {
		range.book = wb;
		range.firstSheet = ixc0;
		range.top = ixcr0;
		range.left = ixcc0;
		range.lastSheet = ixc1;
		range.bottom = ixcr1;
		range.right = ixcc1;

		if ( range.isValid() )
			walkNext();
		else
			expr = expr.next;
	}

	private final void walkLoop()
		throws InterruptedException {
		Cursor cursor = engine.cursor;

		new GridPoint();

		boolean runNeeded = engine.forward;

		// Only a fresh walk starts at the cursor; in state 3 the walk continues from the saved
		// state.
		if ( engine.calcState == 2 ) {
			cursor.hasPending();
			start( (CellNode2)cursor.current );
		}

		engine.calcState = 3;

		walk:
		while ( true ) {
			// walking an operand may descend into another cell or name; a
			// finished chain leaves expr null.
			expr.walk( this );

			if ( expr == null ) {
				do {
					boolean pend = false;

					if ( ref == null ) {
						// a cell formula is finished: queue it.
						node.setHiddenFlag();

						// Finished formulas form a list linked by sibling, from startFormula to
						// firstFormula, in dependency order.
						if ( engine.firstFormula == null )
							engine.startFormula = node;
						else
							engine.firstFormula.sibling = node;

						engine.firstFormula = node;

						if ( parent == null ) {
							// top level: continue with the next cell of the cursor
							do {
								if ( ! cursor.advance() )
									return;
							}
							while ( ( cursor.current.styleIndex & 0x2000 ) != 0 );
							start( (CellNode2)cursor.current );

							if ( runNeeded )
								engine.progress.checkWaiters();

							continue walk;
						}
					}
					else {
						Formula2 formula = ref.formula;

						// Clears the visit mark 0x80 only when none of the bits in 0x1b0 are set,
						// so such names are walked again.
						if ( ( formula.flags & 0x1b0 ) == 0 )
							formula.flags &= 0xff7f;

						ref.setBusy( false );
						ref = null;
						pend = true;
					}

					// return to the parent level and free its walker
					CellWalker done = parent;
					// Restores the parent's state, then puts the parent walker on the free list
					// for reuse.
					copy( done );
					done.parent = engine.freeTasks;
					engine.freeTasks = done;

					// When returning from a cell of a range, the walk continues with the next cell
					// of that range.
					if ( pending ) {
						pending = false;

						if ( range.advance() )
							walkNext();
						else
							pend = true;
					}

					if ( pend )
						expr = expr.next;
				}
				while ( expr == null );

				if ( runNeeded )
					engine.progress.checkWaiters();
			}
		}
	}

	final void copy(NameEntry name) {
		if ( ! name.isBusy() ) {
			Formula2 formula = name.formula;

			// Only names marked with 0x80 and not busy are entered; others are skipped.
			if ( formula != null && ( formula.flags & 0x80 ) != 0 ) {
				enter( this, sheetCd, node, name, engine.acquireWalker() );
				return;
			}
		}

		expr = expr.next;
	}

	private final void walkNext() {
		do {
			if ( ( range.node.styleIndex & 0x4000 ) == 0 ) {
				pending = true;
				descend( this, range.sheet, (CellNode2)range.node );
				return;
			}
			else
				// the cell is already on the walk path: a circular reference
				engine.iterative = true;
		}
		while ( range.advance() );
		expr = expr.next;
	}

	final void visitCell(AxisMetrics table, int i, int j) {
		com.mirafen.CellRef2 entry = table.cellAt( i, j );

		// Only formula cells are followed; bit 0x4000 marks a cell already on the current path.
		if ( entry != null && ( entry.styleIndex & 0x3000 ) == 4096 ) {
			if ( ( entry.styleIndex & 0x4000 ) == 0 ) {
				descend( this, table, (CellNode2)entry );
				return;
			}

			// the cell is already on the walk path: a circular reference
			engine.iterative = true;
		}

		expr = expr.next;
	}

	private final void descend(CellWalker walker, AxisMetrics table, CellNode2 target) {
		CellWalker saved = engine.acquireWalker();

		saved.copy( walker );
		walker.startChild( table, target, saved );
		Formula2 formula = target.formula;

		// a cell of an array formula also depends on the array's anchor cell.
		if ( formula.isRowArray() ) {
			int rn = formula.getHeadRow();
			int cx = formula.getHeadColumn();

			// The anchor is followed only when the cell differs from it in row or column.
			if ( target.row != rn || target.col != cx ) {
				com.mirafen.CellRef2 entry = table.cellAt( rn, cx );

				if ( ( entry.styleIndex & 0x3000 ) == 4096 ) {
					if ( ( entry.styleIndex & 0x4000 ) != 0 ) {
						engine.iterative = true;
					}
					else
						descend( this, table, (CellNode2)entry );
				}
			}
		}
	}

	// saves the current state in saved and starts walking the name's formula.
	private static final void enter(CellWalker walker, AxisMetrics table, CellNode2 target, NameEntry name, CellWalker saved) {
		saved.copy( walker );
		walker.sheetCd = table;
		walker.expr = name.formula.head;
		walker.row = target.row;
		walker.col = target.col;
		walker.node = target;
		target.setFlagY();
		walker.parent = saved;
		walker.ref = name;

		name.setBusy( true );
	}

	private final void start(CellNode2 node_) {
		sheetCd = node_.sheet;
		expr = node_.formula.head;
		node = node_;
		node.setFlagY();
		row = node_.row;
		col = node_.col;
		ref = null;
	}

	private final void startChild(AxisMetrics table, CellNode2 node_, CellWalker saved) {
		sheetCd = table;
		expr = node_.formula.head;
		node = node_;
		node.setFlagY();
		row = node_.row;
		col = node_.col;
		ref = null;
		pending = false;
		parent = saved;
	}

	// sets bit 0x80 on a name formula so that the walk visits it.
	private final void markDirty(NameEntry name) {
		Formula2 formula = name.formula;
		short whichFrame = formula.flags;

		// A frame value of zero stays unmarked; otherwise 0x80 is added after bits 0x1f0 are
		// cleared.
		if ( whichFrame != 0 ) {
			whichFrame = 0x80;
		}

		formula.flags = (short)( formula.flags & ~0x1f0 | whichFrame );
	}

	final void run()
		throws InterruptedException {
		// Preparation runs only once; a later call after an interruption skips straight to the
		// walk.
		if ( engine.calcState < 2 && ! prepareWalk() )
			return;
		walkLoop();
	}
}
