/*
 * Wraps a java.awt.geom.AffineTransform as a copyable value. The no-argument constructor starts
 * from the identity matrix, copy overwrites this holder's matrix in place, equalsValue compares
 * matrices and translate shifts by whole-number offsets.
 */
package app.format;

import com.mirafen.util.BaseValue;
import com.mirafen.util.Scope;
import com.mirafen.util.TransientNode;
import java.awt.geom.AffineTransform;

public class AffineTransformHolder extends BaseValue implements Cloneable {
  public AffineTransform transform;
  double[] coords = new double[2];

  public AffineTransformHolder() {
    this.transform = new AffineTransform();
    this.transform.setToIdentity();
  }

  public AffineTransformHolder(AffineTransform iTransform) {
    // Keeps the caller's transform by reference, so later copy or translate calls also change the
    // caller's object.
    this.transform = iTransform;
  }

  public final TransientNode copyWith(Scope iZScope) {
    return new AffineTransformHolder();
  }

  public final void copy(com.mirafen.util.Copyable iObject, Scope iScope) {
    this.copy((AffineTransformHolder)iObject);
  }

  public final void copy(AffineTransformHolder iObject) {
    // setTransform copies the six matrix values into the existing object rather than sharing the
    // other holder's instance.
    this.transform.setTransform(iObject.transform);
  }

	public final boolean equalsValue(com.mirafen.util.Copyable obj) {
		// The cast throws ClassCastException when obj is not an AffineTransformHolder.
		return transform.equals((((AffineTransformHolder) obj).transform));
	}

  public final void translate(long dx, long dy) {
    this.transform.translate(dx, dy);
  }
}
