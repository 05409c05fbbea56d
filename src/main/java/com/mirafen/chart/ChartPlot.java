/*
 * Lays out a pie whose last slice is expanded into a second plot, seriesGroup, which is created
 * with this plot as parent. Rendering, clicks, events and updates run on this plot first and then
 * on seriesGroup. seriesCount, seriesAt, countVisible and collectChildren treat this plot's
 * children followed by the group's as one series list. An optional markerLayer holds two line
 * segments joining the last sector to the second plot. drawContent rebuilds them after the labels
 * and the group have been laid out.
 */
package com.mirafen.chart;

import app.format.Canvas;
import app.format.Point2;
import app.format.Rectangle2;
import app.format.CellRegion;
import com.mirafen.util.ObjectArrayList;

class ChartPlot extends BarPlot {

	private ChartPlotLayout seriesGroup;
	/**
	 * Null unless the series collection's label data is enabled. It is created in attachModel with
	 * two areas: area 0 joins the start point to point1 and area 1 joins point2 to point3.
	 */
	private HitArea markerLayer;

	ChartPlot(ChartCanvas ctx) {
		super(ctx);
		seriesGroup = new ChartPlotLayout(ctx, this);
	}

	public final void drawChildren(Rectangle2 rect) {
		super.drawChildren(rect);
		seriesGroup.drawChildren(rect);
	}

	public final boolean acceptsModel(ChartModel2 model) {

		return model.getChartType() == 10;
	}

	/**
	 * The item becomes the target when the handle is already confirmed or its data is the plot
	 * info of either plot or of any child in either. Anything else is passed up to the layout
	 * host.
	 */
	public final void dispatchToItem(SelectionHandle handle, DrawingObject item) {

		boolean hit = false;

		Object sender;
		sender = handle.getTargetData();

		if (handle.isConfirmed()
			|| sender == model.getPlotInfo()
			|| sender == seriesGroup.model.getPlotInfo()) {

			hit = true;
		} else {

			for (int i = 0; i < childCount(); i++) {

				if (sender == getValue(i).getPlotInfo()) {

					hit = true;
					break;
				}
			}

			if (hit == false) {

				for (int i = 0; i < seriesGroup.childCount(); i++) {

					if (sender == seriesGroup.getValue(i).getPlotInfo()) {

						hit = true;
						break;
					}
				}
			}
		}

		if (hit)
			handle.setTarget((ChartItem2) item);
		else
			// Let the plot group handle the event.
			getLayoutHost().dispatchTo(handle, this);
	}

	/**
	 * Unlike dispatchToItem, this compares the sender with the models and children themselves. A
	 * null item always leaves this plot as the target.
	 */
	public final void dispatchToGroup(SelectionHandle handle, ChartItem item) {

		boolean hit = false;

		if (item != null) {

			Object sender;
			sender = handle.getTargetData();

			if (handle.isConfirmed()
				|| sender == model
				|| sender == seriesGroup.model) {

				hit = true;
			} else {

				for (int i = 0; i < childCount(); i++) {

					if (sender == getValue(i)) {

						hit = true;
						break;
					}
				}

				if (hit == false) {

					for (int i = 0; i < seriesGroup.childCount(); i++) {

						if (sender == seriesGroup.getValue(i)) {

							hit = true;
							break;
						}
					}
				}
			}
		}

		if (hit)
			handle.setTarget(item);
		else
			handle.setTarget(this);
	}

	public final ChartPlotLayout getSeriesGroup() {

		return seriesGroup;
	}

	public final void render(Canvas canvas) {

		super.render(canvas);
		seriesGroup.render(canvas);
	}

	public final int seriesCount() {

		return childCount() + seriesGroup.childCount();
	}

	public final ChartItem seriesAt(int index) {

		if (index < childCount()) {

			return getChildAt(index);
		} else {

			// Indexes past this plot's children continue into the group. For example, with 3 own
			// children, index 4 is the group's child 1.
			return seriesGroup.getChildAt(
				index - childCount());
		}
	}

	public final DrawingObject legendAt(int p) {

		ChartItem item;
		item = seriesAt(p);

		return item != null ? item.drawing : null;
	}

	/**
	 * The group is updated with series set to false, so the update does not recurse further.
	 */
	public final void updateAll(CellRegion region, boolean series) {
		super.onChange(region);
		if (series)
			seriesGroup.updateAll(region, false);
	}

	public final void onChange(CellRegion region) {
		updateAll(region, true);
	}

	public final void onChangeAt(CellRegion region, int index) {
		super.onChangeAt(region, index);
	}

	/**
	 * Half the angle swept by the last series' share of the total. For example, value 25 of 100
	 * gives 90 degrees and returns 45. A non-positive total counts as a full circle and returns
	 * 180. The int cast happens before the halving, so 91.6 degrees becomes 91 / 2 = 45.
	 */
	public final int getStartAngle() {

		final SeriesView view;
		view = lastAxis();

		double angle = 0.0;

		if (!view.isEmpty()) {

			final double total;
			total = formatter.scale;

			if (total > 0.0)
				angle = 360.0 * (view.getValue() / total);
			else
				angle = 360.0;
		}

		return (int) angle / 2;
	}

	final int countVisible() {

		int count;
		count = 0;

		// Post-decrement visits childCount()-1 down to 0. This count must match the slots that
		// collectChildren fills.
		for (int index = childCount();; ) {

			if (index-- > 0) {

				if (legendAt(index).isVisible())
					count++;
			} else {

				break;
			}
		}

		for (int index = seriesGroup.childCount();; ) {

			if (index-- > 0) {

				if (seriesGroup.getItemAt(index).isVisible())
					count++;
			} else {

				return count;
			}
		}
	}

	public final void attachModel(ChartModel2 model) {

		super.attachModel(model);

		// The group follows the same model, with false passed for syncModel's flag.
		seriesGroup.syncModel(model, false);

		final Formattable format;
		format = getSeriesCollection().getLabelData();

		if (format.isEnabled()) {
			// An existing layer is kept and only reformatted. Disabling the labels clears the
			// layer and drops it.
			if (hasMarker() == false) {
				markerLayer = new HitArea(
					owner,
					1073741840,
					(short) 0x000f,
					true, false);
			}
			markerLayer.setFormat(format);
			markerLayer.resize(2);
		} else if (hasMarker()) {
			markerLayer.clear();
			markerLayer = null;
		}
	}

	public final void drawContent(Canvas canvas) {

		final ChartElementGroup group;
		group = getLayoutHost();

		// Nothing is drawn for an empty host area. Leaders come last because they read sector
		// geometry from both plots.
		if (group.width > 0 && group.height > 0) {

			layoutLabels(canvas);
			seriesGroup.render(canvas);
			layoutLeaders();
		}
	}

	final void handleEvent(SelectionHandle handle) {

		super.handleEvent(handle);
		seriesGroup.handleEvent(handle);
	}

	final void onClick(SelectionHandle handle) {

		super.onClick(handle);
		seriesGroup.onClick(handle);
	}

	final void renderHover(Canvas canvas, SelectionHandle handle) {

		if (isVisible() && hasMarker()) {

			applyLayout(canvas);
			markerLayer.renderItems(canvas, handle);
			finishRender(canvas);
		}
	}

	final void collectChildren(ObjectList entries) {

		final ObjectArrayList list;
		list = entries.getList();
		// Sized to exactly the visible count, so count below ends at the list's size.
		list.resize(countVisible(), true);

		int count = 0;

		for (int i = 0; i < childCount(); i++) {

			final DrawingObject item;
			item = legendAt(i);

			if (item.isVisible())
				list.set(count++, item);
		}

		final int size;
		size = seriesGroup.childCount();

		for (int i = 0; i < size; i++) {

			final DrawingObject item;
			item = seriesGroup.getItemAt(i);

			if (item.isVisible())
				list.set(count++, item);
		}
	}

	private LabelLayout getDataArea() {

		return seriesGroup.formatter;
	}

	private SeriesView lastAxis() {

		return getValue(childCount() - 1);
	}

	// Marker Methods.

	private boolean hasMarker() {

		return markerLayer != null;
	}

	private void layoutLabels(Canvas canvas) {

		formatter.paintLabels(canvas);
		getSpec().applyLayout(formatter, canvas);

		final Rectangle2 area;
		area = formatter.bounds;

		final int size;
		size = getSeriesCollection().getLabelCount();

		final boolean horizontal;
		horizontal = area.height < area.width;

		int width;
		width = horizontal
			? area.height
			: area.width;

		// Beyond 100 labels the square shrinks in proportion; for example, 200 labels halve a
		// 300-pixel side to 150.
		if (size > 100)
			width = width * 100 / size;

		// The area becomes a square centred on the old one. For example, 400x300 gives side 300
		// and moves x right by 50, giving 300x300.
		if (horizontal)
			area.setBounds(
				area.x - (width - area.width) / 2,
				area.y - (width - area.height) / 2,
				width,
				width);
		else
			area.setBounds(
				area.x - (width - area.width) / 2,
				area.y - (width - area.height) / 2,
				width,
				width);

		// Invoke Layout for Each Series.

		layoutBars(canvas, true);

		// Only the last sector is drawn here, and only when the group's scale is positive.
		if (getDataArea().scale > 0.0) {

			drawSector(
				canvas,
				getSeriesPoint(childCount() - 1),
				getSector(childCount() - 1),
				0.0);
		}
	}

	private void layoutLeaders() {

		if (hasMarker()) {

			final Rectangle2 area;
			area = formatter.bounds;

			final ScaledBounds last;

			last = getSector(childCount() - 1);

			final LabelLayout dataArea;

			dataArea = getDataArea();

			// Leaders are computed only when the last sector extends past the group's data area on
			// the left or right. Otherwise both segments collapse to the plot centre.
			if (getDataArea().scale > 0.0 && (last.getBounds().x < dataArea.bounds.x || last.getBounds().right() > dataArea.bounds.right())) {
				Point2 point;
				Point2 point1;
				Point2 point2;
				Point2 point3;

				final int startX;
				final int startY;
				final int endX;
				final int endY;

				point = owner.acquirePoint();
				point1 = owner.acquirePoint();
				point2 = owner.acquirePoint();
				point3 = owner.acquirePoint();

				// Entries 1 and count-1 of the sector outline serve as default line ends. Entry 0
				// is used below as the centre passed to computeLinePoints.
				startX = last.xs[1];
				endX = last.xs[last.count - 1];

				startY = last.ys[1];
				endY = last.ys[last.count - 1];

				boolean leftLabel;
				leftLabel = last.getBounds().x < dataArea.bounds.x;

				point.x = startX;
				point2.x = endX;
				point.y = startY;
				point2.y = endY;

				// For the side-by-side layout, both targets sit on the data area's near edge, at
				// its top and bottom. Otherwise they sit at its centre.
				point1.x = point3.x =
					isSideBySide()
						? leftLabel
							? dataArea.bounds.x
							: dataArea.bounds.right()
						: dataArea.bounds.centerX();
				point1.y = isSideBySide()
					? dataArea.bounds.y
					: dataArea.bounds.centerY();
				point3.y = dataArea.bounds.bottom();

				int xc;
				int yc;

				int radius, outer;

				final ChartPlotLayout group;
				group = getSeriesGroup();

				final int gap;
				gap = group.getTheme().getGap();

				xc = last.xs[0];
				yc = last.ys[0];

				// The gap shrinks the radius: half-width 100 with gap 25 gives 100 - 2500 / 125 =
				// 80.
				radius = gap <= 0 ? area.halfWidth() : area.halfWidth() - gap * area.halfWidth() / (gap + 100);

				if (isSideBySide()) {

					if (last.xs[0] < dataArea.bounds.x || last.xs[0] > dataArea.bounds.right()) {

						LabelGeometry.computeLinePoints(xc, yc, point1.x, point1.y, radius, 0, leftLabel, point, point1);
						LabelGeometry.computeLinePoints(xc, yc, point3.x, point3.y, radius, 0, !leftLabel, point2, point3);

						// If either computed start point falls outside the last sector's bounds,
						// both revert to the outline ends.
						if (last.getBounds().containsPoint(point.x, point.y) == false
							|| last.getBounds().containsPoint(point2.x, point2.y) == false) {

							point.x = startX;
							point2.x = endX;
							point.y = startY;
							point2.y = endY;
						}
					} else {

						point.x = point1.x = point2.x = point3.x = area.centerX();
						point.y = point1.y = point2.y = point3.y = area.centerY();
					}
				} else {

					final int xm;
					final int ym;

					xm = dataArea.bounds.centerX();
					ym = dataArea.bounds.centerY();

					outer = gap <= 0 ? dataArea.bounds.halfWidth() : dataArea.bounds.halfWidth() - gap * dataArea.bounds.halfWidth() / (gap + 100);

					// When the sector runs past the right edge, the lines are computed from the
					// outline ends with a zero inner radius.
					if (last.getBounds().right() > dataArea.bounds.right()) {

						LabelGeometry.computeLinePoints(point.x, point.y, xm, ym, 0, outer, leftLabel, point, point1);
						LabelGeometry.computeLinePoints(point2.x, point2.y, xm, ym, 0, outer, !leftLabel, point2, point3);
					} else {

						LabelGeometry.computeLinePoints(xc, yc, xm, ym, radius, outer, leftLabel, point, point1);
						LabelGeometry.computeLinePoints(xc, yc, xm, ym, radius, outer, !leftLabel, point2, point3);

						if (last.getBounds().containsPoint(point.x, point.y) == false
							|| last.getBounds().containsPoint(point2.x, point2.y) == false) {

							point.x = startX;
							point2.x = endX;
							point.y = startY;
							point2.y = endY;

							LabelGeometry.computeLinePoints(point.x, point.y, xm, ym, 0, outer, leftLabel, point, point1);
							LabelGeometry.computeLinePoints(point2.x, point2.y, xm, ym, 0, outer, !leftLabel, point2, point3);
						}
					}

					// Snap the endpoints to the slices of the series group they fall into.
					if (getStyle().isLinked()) {

						double startDegree;
						double endDegree;
						double deltaDegree;
						final double offsetDegree;

						// The start angle is shifted by a full turn while the end angle is not.
						startDegree = LabelGeometry.angleDegrees(
							point1.x, point1.y,
							xm, ym) + 360.0;
						endDegree = LabelGeometry.angleDegrees(
							point3.x, point3.y,
							xm, ym);
						offsetDegree = 0.0;
						deltaDegree = group.getStartAngle();

						final FitResult fitResult;
						fitResult = group.getDataRangeFor(false);

						double degree;
						double degree2;

						for (int i = 0; i < group.childCount(); i++) {

							// Each slice spans its share of 360 degrees, and its start runs on
							// from the group's start angle.
							degree = 360.0 * (fitResult.getPoint(i).getY() / dataArea.scale);

							double sliceStart;
							sliceStart = deltaDegree;
							degree2 = deltaDegree + degree;

							if (sliceStart >= 360.0) {
								sliceStart %= 360.0;
								degree2 %= 360.0;
							}

							// A slice crossing 360 is moved back a turn: a start of 300 with a
							// span of 90 becomes -60 to 30.
							if (degree2 >= 360.0) {

								sliceStart -= 360.0;
								degree2 %= 360.0;
							}

							// Endpoints snap to a slice only when there is a gap or the slice's
							// series type is positive.
							if (gap > 0 //
									|| group.getValue(i).getType() > 0) {

								boolean mapModified;
								mapModified = false;

								if (startDegree >= sliceStart
									&& startDegree <= degree2) {

									final ScaledBounds slice;
									slice = group.getSector(i);
									LabelGeometry.computeLinePoints(
										point.x, point.y,
										slice.xs[0], slice.ys[0],
										0, outer, leftLabel,
										point, point1);

									mapModified = true;

									if (slice.getBounds().containsPoint(point1.x, point1.y) == false) {

										point1.x = leftLabel ? slice.xs[1] : slice.xs[slice.count - 1];
										point1.y = leftLabel ? slice.ys[1] : slice.ys[slice.count - 1];
									}
								}

								if (endDegree >= sliceStart
									&& endDegree <= degree2) {

									final ScaledBounds slice;
									slice = group.getSector(i);
									LabelGeometry.computeLinePoints(
										point2.x, point2.y,
										slice.xs[0], slice.ys[0],
										0, outer, !leftLabel,
										point2, point3);

									if (slice.getBounds().containsPoint(point3.x, point3.y) == false) {

										// Which outline end is used depends on the label side and
										// on whether the start point already snapped.
										point3.x = leftLabel && mapModified == false ? slice.xs[slice.count - 1] : slice.xs[1];
										point3.y = leftLabel && mapModified == false ? slice.ys[slice.count - 1] : slice.ys[1];
									}
								}
							}

							deltaDegree += degree;
						}
					}
				}

				// Both segments are stored and the host is invalidated so that they get repainted.
				markerLayer.setArea(0, point.x, point.y, point1.x, point1.y);
				markerLayer.setArea(1, point2.x, point2.y, point3.x, point3.y);
				getLayoutHost().invalidate();
			} else {

				final int x, y;
				x = area.centerX();
				y = area.centerY();
				markerLayer.setArea(0, x, y, x, y);
				markerLayer.setArea(1, x, y, x, y);
			}
		}
	}

	/**
	 * The second plot is a bar (bar of pie) rather than a pie: its series lines run to the bar's
	 * corners.
	 */
	private boolean isSideBySide() {

		return getStyle().isFilterEnabled();
	}

	/**
	 * The chart group's format: its pie-of-pie options and series lines.
	 */
	private ChartElement5 getStyle() {

		return (ChartElement5) getSeriesCollection();
	}
}
