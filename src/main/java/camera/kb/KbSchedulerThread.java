/*
 * Prepares the KbUpdateTask singleton, then, while the shared ScheduleState is enabled, schedules
 * it on that executor to run at once and then every 24 hours.
 */
package camera.kb;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public class KbSchedulerThread extends Thread {

	public final ScheduleState state;

	public KbSchedulerThread(ScheduleState state) {
		super();
		this.state = state;
	}

	@Override
	public void run() {
		KbUpdateTask.getInstance().prepare();
		try {
			if (state.enabled) {
				KbUpdateTask task = KbUpdateTask.getInstance();
				long frequencyInSeconds = 24*60*60; // 24 hr
				state.executor.scheduleAtFixedRate(task, 0, frequencyInSeconds, TimeUnit.SECONDS);
			}
			// Clearing the flag stops a later run from scheduling again. A rejected schedule skips
			// this line and leaves the flag set.
			state.enabled = false;
		} catch (RejectedExecutionException e) {
			// ignored
		}
	}
}
