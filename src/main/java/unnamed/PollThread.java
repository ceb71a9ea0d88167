/*
 * Sleeps, then polls Constants.activePanel forever: a true poll restores 100 ms, the eleventh
 * false poll in a row or an absent panel sets 500 ms, and every exception is swallowed.
 */
package unnamed;

// Polls the active panel, backing off to 500 ms after repeated idle polls
public final class PollThread extends Thread {
	public final void run() {

		int consecutiveFailures = 0;
		long pollInterval = 100L;

		while (true) {
			try {
				Thread.sleep(pollInterval);
				Panel panel;

				if ((panel = Constants.activePanel) != null) {
					if (panel.poll()) {
						consecutiveFailures = 0;
						pollInterval = 100L;
					} else if (++consecutiveFailures > 10) {
						consecutiveFailures = 0;
						pollInterval = 500L;
					}
				} else {
					pollInterval = 500L;
				}
			} catch (InterruptedException e) {
			} catch (Exception e) {
			}
		}
	}
}
