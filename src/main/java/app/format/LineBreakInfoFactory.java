package app.format;

import com.mirafen.util.CachedValue;
import com.mirafen.util.ThreadContext;

/**
 * Creates a new ChartModelBase(null) for each context asking for the value.
 */
class LineBreakInfoFactory extends CachedValue {
  protected final Object create(ThreadContext mi) {
	return new ChartModelBase(null);
  }
}
