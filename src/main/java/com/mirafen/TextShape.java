package com.mirafen;

class TextShape extends GRRectangle {

	/**
	 * Fixed type code 6 for this shape.
	 */
	public final short getType() {
		return 6;
	}
	/**
	 * The text of the box's shape in the sheet's drawing; null while it has none, as a text box
	 * drawn with the mouse (the one way to make one: View.addObject refuses the type).
	 */
	private final app.sheet.Annotation getTextImpl() {
		return getShapeImpl() == null ? null : getShapeImpl().annotation;
	}
	TextShape(AxisMetrics mSlot) {
		super(mSlot);
	}
	final GRObject createCopy(AxisMetrics mSlot, com.mirafen.util.Scope scope) {
		TextShape _dup = new TextShape(mSlot);
		_dup.copy(this, scope);
		return _dup;
	}
	final void layoutHandle(
		CellGridView grid,
		ShapeNode viewIn,
		int width,
		int height, app.format.Margins margins) {
		super.layoutHandle(grid, viewIn, width, height, margins);
		// The annotation may be absent. Text is drawn only when it exists, inside a rectangle from
		// 0,0 of the given width and height.
		if (getTextImpl() != null) {
			grid.setFont(owner.getWorkbook().getFont(0));
			grid.painter.setColor(
				app.ui.Palette.controlTextColor
					.getRGB());
			grid.painter.drawText(
				getTextImpl().getSettings().getText(),
				new app.format.Margins(0, 0, width, height),
				0L, getTextImpl().getSettings().getStyle());
		}
	}
	public final String getText() {
		return getTextImpl() == null ? null : getTextImpl().getText();
	}
	/**
	 * A box without a text (one drawn with the mouse) takes a shape in its sheet's drawing
	 * (AxisMetrics.addShape, as a save gives it) and the text in it.
	 */
	public final void setText(String value) {
		if (getTextImpl() == null && value != null) {
			try {
				if (getShapeImpl() == null)
					owner.addShape(this);
			} catch (CellException e) {
				return;
			}
			getShapeImpl().annotation = new app.sheet.Annotation();
		}
		if (getTextImpl() != null) {
			getTextImpl().setText(value);
			update();
		}
	}
	/**
	 * from must be a TextShape, or the cast throws ClassCastException. The copy of a box with a
	 * text takes it in a shape of its own in its sheet's drawing (setText).
	 */
	final void copy(GRObject from, com.mirafen.util.Scope scope) {
		super.copy(from, scope);
		String text = ((TextShape) from).getText();
		if (text != null)
			setText(text);
	}
}
