package com.mirafen.util;

/**
 * Thread pool for use in back-ground calculation tasks.
 */
public final class ThreadPool extends BaseValue implements Runnable {
	/**
	 * Maximum of threads to be created.
	 */
	int maxThreads;
	/**
	 * Current count of threads in this pool.
	 */
	int threadCount;
	/**
	 * Count of threads waiting for a calculation.
	 */
	int idleCount;
	/**
	 * Head of circular calculation queue.
	 */
	int head;
	/**
	 * Tail of circular calculation queue.
	 */
	int tail;
	/**
	 * Count of calculation entries.
	 */
	int queued;
	/**
	 * Count of threads ever started in this pool; the last one serves as the
	 * id of the newest thread.
	 */
	long issued;
	/**
	 * Threads with an id up to this value stop working.
	 */
	long stopBelow;
	/**
	 * Circular calculation queue.
	 */
	Runnable[] queue = new Runnable[8];

	/**
	 * Construct thread pool.
	 * 
	 * @param minThreads Count of threads to start at once.
	 * @param maxThreads Maximum count of threads to be created in this pool.
	 */
	public ThreadPool(int minThreads, int maxThreads) {
		// Threads are counted here, not in run, so execute sees them at once. Each thread takes
		// its id only when it starts running.
		this.maxThreads = maxThreads;

		while (threadCount < minThreads) {
			new Thread(this).start();
			++threadCount;
		}
	}

	/**
	 * Queues calculation to be done.
	 * 
	 * @param calc Calculation to do.
	 */
	public final synchronized void execute(Runnable calc) {
		// expand calculation queue if necessary
		if (queued == queue.length) {
			// A full queue doubles. Entries are unrolled from head so their order is kept: with
			// capacity 8 and head 5, slots 5,6,7,0..4 land in 0..7 and tail becomes 8.
			Runnable[] larger = new Runnable[queue.length * 2];

			for (int n = 0; n < queued; ++n)
				larger[n] = queue[(head + n) % queue.length];

			queue = larger;
			head = 0;
			tail = queued;
		}

		queue[tail++] = calc; // append calculation to end of queue

		if (tail == queue.length)
			tail = 0;

		++queued;

		// if more calculations are waiting than threads are idle and pool
		// size is below maximum then create a new thread
		if ((queued > idleCount) && (threadCount < maxThreads)) {
			// A thread is added only while queued work outnumbers idle threads and the maximum
			// allows. Otherwise the work waits for a running thread.
			new Thread(this).start();
			++threadCount; // increase current count of threads
		}

		// One entry was added, so waking one waiting thread is enough.
		notify(); // signal waiting threads to restart work
	}

	/**
	 * Empties pool from threads.
	 */
	public final synchronized void shutdown() {
		// Only threads that already took an id retire. A thread whose run has not yet reached that
		// step gets a larger id and keeps working.
		stopBelow = issued; // retire all threads started so far
		notifyAll(); // signal waiting threads to finish work
	}

	/**
	 * Thread task.
	 */
	public final void run() {
		System.currentTimeMillis();

		long id;

		synchronized (this) {
			id = ++issued; // compared against stopBelow on shutdown
		}

		while (true) {
			long waitStart = System.currentTimeMillis();
			Runnable calc;

			synchronized (this) // synchronize on pool
			{
				// Checked every round, so a busy thread retires only after its current calculation
				// ends.
				if (id <= stopBelow) {
					--threadCount;
					break;
				}

				++idleCount;

				// wait for notification that there is a calculation in the pool;
				// wait maximum of 2.5 seconds
				if (queued == 0) {
					try {
						wait(2500L);
					} catch (Throwable exception) {
					}
				}

				--idleCount;

				// A thread woken without work (another thread took it, or shutdown was called)
				// loops back to the stop check. Only a full 2.5 second idle wait ends the thread.
				if (queued == 0) {
					// end thread once it has been idle for 2.5 seconds
					if ((System.currentTimeMillis() - waitStart) >= 2500L) {
						--threadCount;
						break;
					}

					continue;
				}

				calc = queue[head];
				// Clears the slot so the queue holds no reference to taken work.
				queue[head++] = null;

				if (head == queue.length)
					head = 0;

				--queued;
			}

			try {
				// Runs outside the lock so other threads can queue and take work meanwhile.
				calc.run();
			} catch (Throwable exception) // never propagate exception from
											// calculation work
			{
			}
		}

		// if there are no more calculations in the calculation queue and no
		// more threads in the pool then garbage collect now
		if ((queued != 0) || (threadCount != 0))
			return;

		System.gc();
	}
}
