/*
 * Runs a repeating tick on its own thread: start marks the loop running and launches a thread on
 * run, which calls init once, then calls processInput each pass, sleeping sleepMillis between
 * passes when it is positive.
 */
package cave.game;

public abstract class GameLoop implements Runnable {

	private Thread thread;
	private long sleepMillis;
	private volatile boolean running, yieldEachTick;

	public GameLoop() {}

	public GameLoop(final long sleepMillis) {
		this.sleepMillis = sleepMillis;
	}

	public final void start() {
		startThread(Thread.MAX_PRIORITY);
	}

	private void startThread(int priority) {
		running = true;

		thread = new Thread(this);
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
	}

	public final void stop() {
		running = false;
	}

	@Override
	public void run() {
		try {
			init();

			// The flag is checked only between passes, so stop takes effect after the current
			// processInput returns.
			while (running) {
				processInput();
				if (sleepMillis > 0)
					try {
						Thread.sleep(sleepMillis);
					} catch (final InterruptedException e) {
						e.printStackTrace();
					}
				if (yieldEachTick)
					Thread.yield();
			}
		} catch (NetException e) {
			e.printStackTrace();
		}
	}

	// ---------------------------
	// Abstracts
	// ---------------------------
	/** Logic to process. */
	public abstract void processInput();

	public void init() throws NetException {}
}
