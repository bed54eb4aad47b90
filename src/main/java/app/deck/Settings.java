/*
 * Thread type whose threads, while paused is set, wait in 250 ms polls instead of sleeping for the
 * requested time.
 */
package app.deck;

public class Settings extends Thread {
	public static volatile boolean paused = false;

	public Settings() {
	}

	public Settings(Runnable runnable) {
		super(runnable);
	}

	public static void sleepUnlessPaused(long ms) throws InterruptedException {
		if (Thread.currentThread() instanceof Settings && paused) {
			while (paused) {
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					// ignore
				}
			}
		} else {
			Thread.sleep(ms);
		}
	}
}
