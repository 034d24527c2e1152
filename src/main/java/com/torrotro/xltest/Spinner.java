package com.torrotro.xltest;

/**
 * Shows a message with a turning bar on the console while a long step runs. finish() ends the line
 * with "done", finishQuietly() only ends the line (a failure banner follows).
 */
public class Spinner {

	private static final char[] FRAMES = {'|', '/', '-', '\\'};

	private final String message;
	private Thread thread;

	public Spinner(String message) {
		this.message = message;
	}

	public void start() {
		System.out.print(message + "  ");
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					for (int i = 0; ; i++) {
						System.out.print("\b" + FRAMES[i % FRAMES.length]);
						System.out.flush();
						Thread.sleep(250);
					}
				} catch (InterruptedException e) {
					// stopped by finish or finishQuietly
				}
			}
		}, "spinner");
		thread.setDaemon(true);
		thread.start();
	}

	public void finish() {
		stop();
		System.out.println("\bdone");
	}

	public void finishQuietly() {
		stop();
		System.out.println("\b ");
	}

	private void stop() {
		if (thread == null) {
			return;
		}
		thread.interrupt();
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		thread = null;
	}
}
