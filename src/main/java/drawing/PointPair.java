/*
 * Holds two mutable points. The getters return the held vectors themselves and the setters write
 * into them, so references taken earlier see later changes.
 */
package drawing;

public class PointPair
{
    private Vector3 start = new Vector3();
    private Vector3 end = new Vector3();

    public final Vector3 getEnd()
    {
        return end;
    }

    public final Vector3 getStart()
    {
        return start;
    }

    public final void setEnd(float x, float y, float z)
    {
        end.setComponents(x, y, z);
    }

    public final void setStart(float x, float y, float z)
    {
        start.setComponents(x, y, z);
    }
}
