package app.render;

/**
 * Links a canvas to a render backend whose state it commits or begins.
 */
public class Slot implements SlotListener, SlotTarget {

    /**
     * The state must be assigned before this is called.
     */
    final void commitState() {
        state.commit();
    }

    final void beginState() {
        state.begin();
    }



    public Canvas canvas;
    DefaultRenderBackend state;
}
