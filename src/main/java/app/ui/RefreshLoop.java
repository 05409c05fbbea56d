/*
 * Asks the owning palette to repaint every 100 milliseconds while its dragging flag stays true. An
 * interrupt or any error ends the loop silently.
 */
package app.ui;

class RefreshLoop implements Runnable {

	private final Palette owner;

	RefreshLoop(Palette owner) {
		this.owner = owner;
	}

	public final void run() {
		try {
			while(owner.dragging) {
				Thread.sleep(100);
				owner.requestRepaint();
			}
		} catch (Throwable ignore_e) {
		}
	}

}
