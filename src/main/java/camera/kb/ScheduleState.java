package camera.kb;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Shared between a scheduler thread and the executor it schedules on.
 */
public class ScheduleState {

	public ScheduledExecutorService executor = null;

	/** Cleared once the scheduler thread has run. */
	public boolean enabled = true;
}
