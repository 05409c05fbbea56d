/*
 * Asks the owning palette for one repaint while holding its thread context's lock. It retries if
 * the palette's context changed while the lock was being taken, and returns without repainting if
 * there is no context. pending is cleared first, so a new request can be queued.
 */
package app.ui;

import com.mirafen.util.ThreadContext;

class RepaintTask implements Runnable {

	transient boolean pending;
	private final Palette owner;

	RepaintTask(Palette owner) {
		this.owner = owner;
	}

	public final void run() {
		do {
			synchronized (this) {
				pending = false;
			}
			ThreadContext context = owner.getContext();
			if(context == null) {
				return;
			}
			context.lock();
			try {
				if(context != owner.getContext()) continue;
				owner.requestRepaint();
			} finally {
				context.unlock();
			}
			return;
		} while(true);
	}

}
