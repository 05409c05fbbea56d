/*
 * Child control that deep-copies its parser model when copied, runs its own onLoad hook before the
 * container activates its children, and sends refresh straight to the model.
 */
package report;

import com.mirafen.chart.CopyUtil;
import com.mirafen.util.Scope;

public abstract class BaseControl extends ContainerBase {

  protected BaseControl(BaseControl other, Scope scope) {
    super(other, scope);
    model = ((ParserBase) CopyUtil.copy(other.model, scope));
  }

  protected final ParserBase model;

  public void onLoad() {
  }

  public final void activate() {
    onLoad();
    super.activate();
  }

  public void destroy() {
  }

  public final void refresh() {
    model.refreshModel();
  }
}
