package fntd.core.output;

import fntd.core.workflow.workers.FNTDswingWorker;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Console reporting of the FNTD workflow: messages, warnings, errors and progress bars.
 * An instance runs a progress thread that follows a CountDownLatch of parallel work units.
 */
public class FNTDoutput {

	/** messages with a higher level (more detail) are not printed */
	private static final int MAX_LEVEL = 1;
	private static final int BAR_LENGTH = 40;
	private static final char[] SPINNER = { '|', '/', '-', '\\' };

	private Thread progressThread;
	private volatile boolean running;

	/**
	 * Prints a message without a line break, to be finished by finishMessage.
	 */
	public static void startMessage(String message) {
		System.out.print(message);
	}

	/**
	 * Finishes a message started by startMessage.
	 *
	 * @param onNewLine true if output (e.g. a progress bar) came in between, so "done" goes on a new line
	 */
	public static void finishMessage(boolean onNewLine) {
		System.out.println(onNewLine ? "\n...done." : " done.");
	}

	/**
	 * Prints a message on a line of its own, indented by its level of detail.
	 *
	 * @param message the text
	 * @param level 0 for main steps, higher for details
	 */
	public static void message(String message, int level) {
		if (level > MAX_LEVEL) {
			return;
		}
		StringBuilder indent = new StringBuilder();
		for (int i = 0; i < level; i++) {
			indent.append("   ");
		}
		System.out.println(indent + message);
	}

	public static void warning(String message) {
		System.err.println("Warning: " + message);
	}

	/**
	 * Prints the error and ends the program with exit code 1.
	 */
	public static void error(String message) {
		System.err.println("Error: " + message);
		System.exit(1);
	}

	public static void updateProgress(double fraction) {
		updateProgress(fraction, 0);
	}

	/**
	 * Redraws the progress bar on the current line.
	 *
	 * @param fraction done part, 0..1
	 * @param spinnerState position of the spinner, shows that work goes on
	 */
	public static void updateProgress(double fraction, int spinnerState) {
		int filled = (int) Math.round(Math.max(0, Math.min(1, fraction)) * BAR_LENGTH);
		StringBuilder bar = new StringBuilder("\r   [");
		for (int i = 0; i < BAR_LENGTH; i++) {
			bar.append(i < filled ? '=' : ' ');
		}
		bar.append(String.format("] %3d%% %c", (int) Math.round(fraction * 100), SPINNER[spinnerState % SPINNER.length]));
		System.out.print(bar);
	}

	public static void finishProgress() {
		updateProgress(1.0);
		System.out.println();
	}

	public void startProgressThread(CountDownLatch latch, int nUnits) {
		startProgressThread(latch, nUnits, null);
	}

	/**
	 * Starts a thread that shows the progress of nUnits work units counted down by the latch,
	 * on the console and, if given, as the progress of the worker.
	 */
	public void startProgressThread(final CountDownLatch latch, final int nUnits, final FNTDswingWorker worker) {
		running = true;
		progressThread = new Thread(() -> {
			int state = 0;
			while (running) {
				double fraction = nUnits > 0 ? (double) (nUnits - latch.getCount()) / nUnits : 1.0;
				updateProgress(fraction, state++);
				if (worker != null) {
					worker.setProgressValue((int) (fraction * 100));
				}
				try {
					if (latch.await(250, TimeUnit.MILLISECONDS)) {
						running = false;
					}
				} catch (InterruptedException ex) {
					running = false;
				}
			}
		});
		progressThread.setDaemon(true);
		progressThread.start();
	}

	/**
	 * Stops the progress thread and completes the bar.
	 */
	public void stopProgressThread() {
		running = false;
		try {
			progressThread.join();
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		finishProgress();
	}
}
