package camera.kb;

/**
 * Stand-in for the daily knowledge base update, run by the scheduler of KbSchedulerThread. No KB
 * source is named, so nothing is fetched: the KB the scan options give stands.
 */
public class KbUpdateTask implements Runnable {

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	public static KbUpdateTask instance = null;

	/** Set once the task is prepared for scheduling. */
	public boolean active = false;

	/** Time of the last KB update; nothing updates it. */
	public long updatedAt = 0;

	public static KbUpdateTask getInstance() {
		if (instance == null) instance = new KbUpdateTask();
		return instance;
	}

	public void prepare() {
		active = true;
	}

	/**
	 * Does nothing, so updatedAt stays 0 and the KB is never replaced.
	 */
	@Override
	public void run() {
		// Nothing to fetch.
	}
}
