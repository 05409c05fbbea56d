/*
 * Holds a ChartGroupRenderer, axisModel, plus a growable list of SeriesLayer entries, one per item
 * in the model's first header metrics. update resizes that list and pushes the model into every
 * layer. The layout, drawing and selection passes each visit the layers in index order, and most
 * run axisModel first. drawLabels takes its bounds from the AxisGroup region and spreads the
 * layers at equal angles from -90 degrees.
 */
package com.mirafen.chart;

import app.format.Canvas;
import app.format.Rectangle2;
import com.mirafen.util.ObjectArrayList;

class SeriesList {

	ChartCanvas chart;

	Rectangle2 bounds;
	private ChartGroupRenderer axisModel;
	private ObjectArrayList series;

	SeriesList(ChartCanvas owner) {
		chart = owner;
		// The element class is taken from the static seriesClass field, which is set to
		// SeriesLayer.class on first construction.
		series = new ObjectArrayList(
			seriesClass == null
				? (seriesClass = SeriesLayer.class)
				: seriesClass);
		bounds = new Rectangle2();
		axisModel = new ChartGroupRenderer(this);
	}

	final void layout(Rectangle2 rect) {

		axisModel.paintGraphics(rect);

		SeriesLayer series;
		series = null;

		final int count;
		count = size();

		for (int index = 0; index < count; index++) {

			series = getSeries(index);
			series.paintGraphics(rect);
		}
	}

	final void paintAll(Canvas canvas, SelectionHandle handle) {

		final int count;
		count = size();

		for (int index = 0; index < count; index++)
			getSeries(index).handleEvent(canvas, handle);
	}

	final void paintSelected(Canvas canvas, SelectionHandle handle) {

		final int count;
		count = size();

		for (int index = 0; index < count; index++)
			getSeries(index).renderOverlay(canvas, handle);
	}

	final void drawAll(Canvas canvas, SelectionHandle handle) {

		axisModel.renderSelection(canvas, handle);

		final int count;
		count = size();

		for (int index = 0; index < count; index++)
			getSeries(index).renderSelection(canvas, handle);
	}

	// Series Methods.

	final SeriesLayer getSeries(int index) {

		return (SeriesLayer) series.getAt(index);
	}

	private final int size() {

		return series.size();
	}

	private final int indexOf(SeriesLayer entry) {

		return series.indexOf(entry);
	}

	private final SeriesLayer first() {

		return getSeries(0);
	}

	final SeriesLayer next(SeriesLayer entry) {

		int index;
		index = indexOf(entry);
		// Wraps around: with 3 layers, the layer after index 2 is index 0.
		return getSeries(index != size() - 1 ? index + 1 : 0);
	}

	// Model Methods.

	final ChartElement4 getModel() {

		return chart.getStyle();
	}

	private final AxisGroup getRegion() {

		return (AxisGroup) chart.getTextFormat();
	}

	// Update Methods.

	/**
	 * Updates to the internal model for the object.
	 *
	 * @param base ChartElement.
	 */
	final void update(ChartElement2 base) {

		final ChartElement2 element;
		element = getModel().getHeader(0);

		final int count;
		// The layer count follows the first header's item count. Only the newly added slots get
		// fresh layers, while existing ones are reused.
		count = element.getMetrics().getItemCount();

		final int oldCount;
		oldCount = size();

		axisModel.setModel(element);
		axisModel.refreshFlags();

		if (oldCount != count) {

			series.resize(count, true);

			for (int index = oldCount; index < count; index++)
				series.set(index, new SeriesLayer(this));
		}

		for (int index = 0; index < count; index++) {

			SeriesLayer series;
			series = getSeries(index);

			// Every layer receives the caller's base element, while axisModel gets the first
			// header.
			series.setModel(base);
			series.refreshFlags();
		}
	}

	final boolean isSelected() {

		return getRegion().isFirstChild(this);
	}

	final boolean isSelectedSeries(SeriesLayer entry) {

		return entry == first();
	}

	final boolean hasData() {

		// False for an empty list, or when the first layer has no series.
		return size() > 0 && first().seriesCount() > 0;
	}

	// Drawing Methods.

	final void draw(Canvas canvas) {

		axisModel.paintAll(canvas);

		final int count;
		count = size();

		for (int index = 0; index < count; index++)
			getSeries(index).paintAll(canvas);
	}

	final void drawLabels(Canvas canvas) {

		axisModel.refresh(canvas);

		final AxisGroup region;
		region = getRegion();

		// Only the region's first child fits the region to its content.
		if (isSelected())
			region.fitToContent(axisModel);

		// Width and height are reduced by one before the bounds are normalised.
		bounds.setBounds(region.x, region.y, region.width - 1, region.height - 1);
		ChartCanvas.normalize(bounds);

		double start;
		start = -90.0;

		final int count;
		count = size();

		double degree;
		// Layers are spaced evenly: 4 layers start at -90, 0, 90 and 180 degrees. With no layers
		// the loop does not run.
		degree = 360.0 / count;

		for (int i = 0; i < count; i++, start += degree) {

			final SeriesLayer entry;
			entry = getSeries(i);

			entry.applyScale(start);

			// Only the first layer lays out its labels; the others have theirs cleared.
			if (i == 0)
				entry.refresh(canvas);
			else
				entry.clearLabels();
		}

	}

	// Helper Methods

	private static final Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (final ClassNotFoundException cnfe) {
			// A missing class surfaces as NoClassDefFoundError carrying the lookup's message.
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

	static Class seriesClass;

}
