/*
 * ContainerBase subtype that only passes its owner to the base constructor.
 */
package app.render;

public class RegistryFactory extends ContainerBase {

    RegistryFactory(ContainerOwner owner) {
        super(owner);
    }
}
