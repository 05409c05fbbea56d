/*
 * A check box used as a report cell that hands painting, mouse events, action events, refresh and
 * clipped bounds to a Listener built around itself. paintSuper and processMouseSuper reach
 * JCheckBox's own painting and mouse handling, which the overridden paint and processMouseEvent do
 * not call.
 */
package com.mirafen;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;

import report.ReportComponent;

public class CheckBoxCell extends JCheckBox
    implements ActionListener, FocusAware
{

  public static final long serialVersionUID = 1L;
  private transient ReportComponent view;
  private transient Listener paint;

  public CheckBoxCell(ReportComponent component)
  {
    // Clicks do not pull keyboard focus to the box, in line with isFocus reporting false.
    setRequestFocusEnabled(false);
    view = component;
    paint = new Listener(this);
    addActionListener(this);
  }

  public final void actionPerformed(ActionEvent actionevent)
  {
    paint.handleAction(actionevent);
  }

  public final void destroy()
  {
  }

  public final ReportComponent getView()
  {
    return view;
  }

  public final boolean isFocus()
  {
    return false;
  }

  public final void paint(Graphics g)
  {
    paint.paintGraphics(g);
  }

  protected final void processMouseEvent(MouseEvent mouseevent)
  {
    paint.handleMouse(mouseevent);
  }

  public final void refresh()
  {
    paint.refresh();
  }

  /**
   * The eight bounds and clip values go to the listener unchanged.
   */
  public final void setBoundsWithClip(int i, int j, int k, int l, int i1, int j1, int k1, 
      int l1)
  {
    paint.setBoundsWithClip(i, j, k, l, i1, j1, k1, l1);
  }

  public final void paintSuper(Graphics g)
  {
    super.paint(g);
  }

  public final void processMouseSuper(MouseEvent mouseevent)
  {
    super.processMouseEvent(mouseevent);
  }
}
