package math;

import app.format.Point2;

import com.mirafen.util.BaseValue;

// Angle, distance and projection helpers for integer coordinates.
public class Geometry
	extends BaseValue
{
	// Angle in degrees of the vector from (tx, ty) to (fx, fy).
	public final static double angleDegrees(
	    int fx, int fy, int tx, int ty)
	{
	    // atan2 returns -180..180; with y growing downward, positive angles run clockwise on
	    // screen.
	    return (Math.atan2(fy - ty, fx - tx) * 180 / Math.PI);
	}
	// Horizontal component of a length at the given angle in degrees.
	public final static double projectX(
	    double length, double angle)
	{
	    return length * MathUtil.cosDegrees(angle);
	}
	// Vertical component of a length at the given angle in degrees.
	public final static double projectY(
	    double length, double angle)
	{
	    return length * MathUtil.sinDegrees(angle);
	}
	// Length of the vector (x, y).
	public final static double length(int x, int y)
	{
	    // x*x + y*y is computed in int and overflows once it passes Integer.MAX_VALUE, roughly
	    // |x|, |y| above 32767.
	    return Math.sqrt(x * x + y * y);
	}

	// Sets the endpoints of a segment of the given length, centred on the point
	// and perpendicular to the given angle in degrees.
	public static final void setLineEndpoints(int from_x_to_x, int from_y_to_y,
	    double length, double angle, Point2 out_from, Point2 out_to)
	{
	    // Half the length is taken on each side of the point, so the segment is centred on it.
	    length /= 2;
	    double lengthSin = length * MathUtil.sinDegrees(angle);
	    double lengthCos = length * MathUtil.cosDegrees(angle);
	    // Offsetting by (-sin, +cos) is perpendicular to the direction (cos, sin): angle 0 and
	    // length 10 give (x, y+5) and (x, y-5). The int casts truncate toward zero.
	    out_from.set((int)(from_x_to_x - lengthSin), (int)(from_y_to_y + lengthCos));
	    out_to.set((int)(from_x_to_x + lengthSin), (int)(from_y_to_y - lengthCos));
	}
	// Get distance between two points.
	public final static double distance(int fx, int fy, int tx, int ty)
	{
	    return length(fx-tx, fy-ty);
	}
}
