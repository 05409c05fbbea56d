/*
 * One pooled entry of TransformBuilder's matrix stack, linked downward through next.
 */
package drawing;

class StateNode
{
    Matrix4 positionMatrix = new Matrix4();
    Matrix4 scaleMatrix = new Matrix4();
    Matrix4 rotationMatrix = new Matrix4();
    StateNode next;
    
    final void copyFrom(StateNode source)
    {
        // With a null source, only next is cleared; the matrices keep whatever they held before.
        next = source;
        if (source != null)
        {
            positionMatrix.copyFrom(source.positionMatrix);
            scaleMatrix.copyFrom(source.scaleMatrix);
            rotationMatrix.copyFrom(source.rotationMatrix);
        }
    }
}
