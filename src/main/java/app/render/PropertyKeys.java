/*
 * Defines a fixed set of PropertyId constants built from small short ids; interface fields are
 * implicitly public static final, so every implementer shares them.
 */
package app.render;

public interface PropertyKeys extends Resettable {
    PropertyId KEY_0 = new PropertyId((short) 0);
    PropertyId KEY_1 = new PropertyId((short) 1);
    PropertyId KEY_2 = new PropertyId((short) 2);
    PropertyId KEY_3 = new PropertyId((short) 3);
    PropertyId KEY_4 = new PropertyId((short) 4);
    PropertyId KEY_9 = new PropertyId((short) 9);
    PropertyId KEY_19 = new PropertyId((short) 19);
}
