package drawing;

/**
 * Describes a light's position and intensity.
 */
public class Bounds{

    /**
     * Contains the get/set value for the position property.
     *
     *@see #getPosition
     */
    private Vector3 position = new Vector3();

    /**
     * Contains the get/set value for the weight property.
     *
     *@see #getWeight
     */
    private float weight;

    /**
     * Package-private: only classes in the drawing package create instances.
     */
    Bounds() {}

    /**
     * Returns the position vector of the light.
     *
     *@return  The light's position vector.
     */
    public final Vector3 getPosition(){
        // Returns the stored vector itself; setValues writes into this same object, so a held
        // reference sees later values.
        return position;
    }

    /**
     * Returns the light's intensity.
     *
     *@return  The weight value
     */
    public final float getWeight(){
        return weight;
    }

    /**
     * Initializes the light's position and intensity. The "x", "y", and "z"
     * parameters specify the light's position as a vector. The "weight"
     * parameter specifies the light's intensity.
     *
     *@param  x       The x-component of the position vector.
     *@param  y       The y-component of the position vector.
     *@param  z       The z-component of the position vector.
     *@param  weight  The weight
     */
    public final void setValues(float x, float y, float z, float weight){
        position.setComponents(x, y, z);
        this.weight = weight;
    }
}
