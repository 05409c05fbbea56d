/*
 * Hosts a chart in a CellPanel. The constructor builds a ChartControl over the given core and the
 * inherited adapter, makes it the base view, and attaches a WrappedChartView to both. Painting,
 * refreshing and clipped bounds changes go to a Listener built on this component. paintBase and
 * processBaseMouseEvent reach the inherited CellPanel painting and mouse handling directly.
 */
package com.mirafen;

import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;

public class JChart extends CellPanel implements KeyListener, FocusAware {
	public static final long serialVersionUID = 1L;
	transient private com.mirafen.chart.ChartControl control;
	transient private com.mirafen.chart.WrappedChartView chartView;
	transient private com.mirafen.util.BaseValue handler;
	transient private Object[] handlerArgs;
	transient private Method paintMethod;
	transient private Method updateMethod;
	private transient Listener listener;

	public JChart() {
		// With no core given, the control is built over null.
		this(null);
	}
	public JChart(com.mirafen.chart.ChartCore core) {
		super();
		control = new com.mirafen.chart.ChartControl(core, adapter);
		m_BaseView = control;
		listener = new Listener(this);
		chartView =
			new com.mirafen.chart.WrappedChartView(control);
		m_BaseView.attach(chartView);
		adapter.attach(control, chartView);
		setOpaque(false);
	}

	public JChart(report.ChartModel m, report.Controller controller) {
		// The model must be a ChartCore, or the cast throws. The controller's listeners object is
		// then shared with this chart's controller.
		this((com.mirafen.chart.ChartCore) m);
		getController().listeners = controller.listeners;
	}
	/**
	 * Removes this key listener, flushes any handler and clears the reflective members before the
	 * panel's own cleanup runs.
	 */
	public final void destroy() {
		removeKeyListener(this);
		if (this.handler != null) {
			this.handler.flush2();
			handler = null;
			updateMethod = null;
			paintMethod = null;
			handlerArgs = null;
		}
		super.destroy();
	}
	public final FocusAware focusAware() {
		return this;
	}
	public final void keyPressed(KeyEvent e) {
		// Every key falls to the default branch, so key presses are ignored.
		switch (e.getKeyCode()) {
			default :
				return;
		}
	}
	public final void keyReleased(KeyEvent e) {
	}
	public final void keyTyped(KeyEvent e) {
	}
	public final void paint(Graphics g) {
		listener.onPaint(g);
	}
	protected final void processMouseEvent(MouseEvent e) {
		super.processMouseEvent(e);
	}
	public final void refresh() {
		listener.onRefresh();
	}
	public final void setBoundsWithClip(
		int left,
		int top,
		int width,
		int height,
		int cleft,
		int top_,
		int width_,
		int height_) {
		listener.onBoundsChanged(left, top, width, height, cleft, top_, width_, height_);
	}
	public final void setFrameIndex(int index) {
		control.setFrameIndex(index);
	}
	public final  void paintBase(Graphics g) {
		super.paint(g);
	}
	public final void processBaseMouseEvent(MouseEvent e) {
		super.processMouseEvent(e);
	}
}
